/*
 * Provides a desktop front end for the embedded server. A frame lets the user pick the Docker API
 * URL, a Connect button configures SSLConfig and starts the server through Main.startServer, and a
 * log tab receives everything sent to System.out and System.err. The frame passes itself to the
 * server as the context attribute named by FRAME, and addToConsole reaches the single static
 * instance that main creates. addContainer adds one tab per container and registers that tab's
 * console in consoleMap under the container id. init must run before addContainer or addToConsole
 * can find a console.
 */
package jp.ac.valrivex.eng.kagawa_lab.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Future;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import jp.ac.valrivex.eng.kagawa_lab.servlet.Containers;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Response;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;

public class SwingMain extends JFrame {
    private static final long serialVersionUID = 1L;
    /**
     * Context attribute key under which startServer stores this frame.
     */
    public static final String FRAME = "frame";
    private JPanel statusPanel;
    private JTextField serverUrlField;
    private JTabbedPane tabbedPane;
    /**
     * Set only by main on the event thread. It is null until then, and addToConsole does nothing
     * while it is null.
     */
    private static SwingMain mainFrame;
    /**
     * Maps each container id passed to addContainer to its console area. The map is created in
     * init.
     */
    private HashMap<String, JTextArea> consoleMap;
    private String urlPrefix;
    private int port;
    /**
     * Private so that frames come from main, which also calls init. u is the initial API URL and p
     * the server port, where 0 means any free port.
     */
    private SwingMain(String u, int p) {
        urlPrefix = u;
        port = p;
    }
    public void init() {
        consoleMap = new HashMap<>();

        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // Panel for the first row (URL selection)
        JPanel urlPanel = new JPanel();
        // Panel for the second row (Server status information)
        statusPanel = new JPanel();

        panel.add(urlPanel);
        panel.add(statusPanel);

        this.setLayout(new BorderLayout());
        this.add(BorderLayout.NORTH, panel);

        // urlPanel
        // "Supposed" Docker Remote API URL selector 
        JComboBox<String> comboBox = new JComboBox<>();
        comboBox.setEditable(false);
        comboBox.addItem("http://127.0.0.1:2375 (Docker for Windows)");
        comboBox.addItem("https://192.168.99.100:2376 (Docker Toolbox)");
        comboBox.addItem("(Your choice)");
        for (int i=0; i<comboBox.getItemCount(); i++) {
            if (comboBox.getItemAt(i).startsWith(urlPrefix)) {
                comboBox.setSelectedIndex(i);
                break;
            }
        }
        urlPanel.add(comboBox);
        // Text field holding the current Docker Remote API URL
        JTextField urlField = new JTextField(urlPrefix, 30);
        urlField.setEnabled(false);
        urlPanel.add(urlField);

        // Disable selected URL editing when URL is selected from candidates
        comboBox.addActionListener(e -> {
            switch (comboBox.getSelectedIndex()) {
            case 0: 
                urlField.setEnabled(false);
                urlField.setText(((String) comboBox.getSelectedItem()).split("\\s+")[0]);
                break;
            case 1:
                urlField.setEnabled(false);
                urlField.setText(((String) comboBox.getSelectedItem()).split("\\s+")[0]);
                break;
            default:
                // The last item only unlocks the field and keeps its current text for editing.
                urlField.setEnabled(true);
                break;
            }
        });
        // Button for executing server start up
        JButton connect = new JButton("Connect");
        connect.addActionListener(e -> {
            // Reads the text field, not the urlPrefix field, so the URL used is whatever is shown
            // at click time. Failures from starting are printed to System.err, which now feeds the
            // log tab.
            String urlPrefix = urlField.getText();
            SSLConfig.initialize(urlPrefix);
            try {
                startServer(port);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        urlPanel.add(connect);

        // statusPanel
        // checkbox for showing/hiding log
        JCheckBox toggle = new JCheckBox("Show Server Log");
        toggle.setSelected(true);
        statusPanel.add(toggle);

        // URL of the embedded server
        statusPanel.add(new JLabel("Server URL: "));
        serverUrlField = new JTextField("(not yet started)", 48);
        serverUrlField.setEditable(false);
        serverUrlField.setFont(new Font("Monospaced", Font.PLAIN, serverUrlField.getFont().getSize()));
        statusPanel.add(serverUrlField);

        tabbedPane = new JTabbedPane();
        this.add("Center", tabbedPane);

        // tab for Error message
        JTextArea error = new JTextArea(20, 80);
        error.setFont(new Font("Monospaced", Font.PLAIN, error.getFont().getSize()));
        error.setEditable(false);
        JScrollPane scroll = new JScrollPane(error);
        tabbedPane.addTab("Server log", scroll);

        // From here on, System.out and System.err output is appended to the log area and still
        // written to the original streams, which are read before they are replaced.
        System.setOut(new JTextAreaStream(error, System.out));
        System.setErr(new JTextAreaStream(error, System.err));

        // Change the visibility of log tab
        toggle.addChangeListener(e -> {
            // The tabbed pane shows its selected tab's content again on layout, so the log tab
            // is taken out of the pane to hide it.
            if (toggle.isSelected()) {
                if (tabbedPane.indexOfComponent(scroll) < 0) {
                    // Inserted at index 0 so the log stays the first tab when it is shown again.
                    tabbedPane.insertTab("Server log", null, scroll, null, 0);
                }
                // validate re-lays out the frame after the tab change.
                validate();
            } else {
                tabbedPane.remove(scroll);
                validate();
            }
        });

        // Stop the server once the frame has been closed
        this.addWindowListener(new WindowListener() {

            @Override
            public void windowOpened(WindowEvent e) {
            }

            @Override
            public void windowIconified(WindowEvent e) {
            }

            @Override
            public void windowDeiconified(WindowEvent e) {
            }

            @Override
            public void windowDeactivated(WindowEvent e) {
            }

            // EXIT_ON_CLOSE ends the program right after windowClosing, so windowClosed never comes.
            @Override
            public void windowClosing(WindowEvent e) {
                // stopServer swallows errors, so closing also works when Connect was never
                // pressed.
                Main.stopServer();
            }

            @Override
            public void windowClosed(WindowEvent e) {
            }

            @Override
            public void windowActivated(WindowEvent e) {
            }

        });
    }
    /**
     * Builds a tab for one container: a toolbar with Kill and Info buttons, the full id in a
     * read-only field, and a console registered for addToConsole. The id needs at least six
     * characters because the tab title uses the first six; for example, 4f3a9c21 gives #4f3a9c.
     */
    public void addContainer(String id) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setAlignmentY(Component.TOP_ALIGNMENT);

        // Buttons to operate containers
        JPanel toolBox = new JPanel();
        toolBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        toolBox.setLayout(new BoxLayout(toolBox, BoxLayout.X_AXIS));

        // Killer button
        JButton killButton = new JButton();
        // The symbol is used only if the button font can draw it; otherwise plain text is used.
        if (killButton.getFont().canDisplay(0x2620)) {
            killButton.setText("(\u2620) Kill Container");
        } else {
            killButton.setText("Kill Container");
        }
        killButton.addActionListener(e -> {
            // Nothing is sent unless the user confirms with Yes.
            int result = JOptionPane.showConfirmDialog(this, "Do you really want to kill the container?", "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (result == JOptionPane.YES_OPTION) {
                // Posts to the Docker kill endpoint under the versioned prefix and passes the
                // pending response to Containers.forwardResponse with null as its first argument.
                String url = SSLConfig.buildURL("/containers/" + id + "/kill");
                // Kill the corresponding container
                AsyncHttpClient client = SSLConfig.getClient();
                Future<Response> f = client.preparePost(url).execute();
                try {
                    Containers.forwardResponse(null, f, true);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        });

        toolBox.add(killButton);

        JTextPane info = new JTextPane();
        info.setContentType("text/html");
        info.setEditable(false);
        info.setBackground( null );
        info.setBorder( null );
        JScrollPane iScrollPane = new JScrollPane(info);
        iScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        iScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        iScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

        JButton infoButton = new JButton();
        if (infoButton.getFont().canDisplay(0x1f6c8)) {
            // The code point lies beyond the Basic Multilingual Plane, so it is built from an int
            // array, which yields a surrogate pair in the String.
            infoButton.setText("(" + new String(new int[] { 0x1f6c8 }, 0, 1) + ") Info");
        } else {
            infoButton.setText("Info");
        }
        infoButton.addActionListener(e -> {
            // Requests the container's JSON description; each entry of the returned map becomes
            // one key: value line inside a pre block.
            String url = SSLConfig.buildURL("/containers/" + id + "/json");
            // Retrieve information of the corresponding container
            AsyncHttpClient client = SSLConfig.getClient();
            Future<Response> f = client.prepareGet(url).execute();
            HashMap<String, String> ret = null;
            try {
                ret = Containers.forwardResponse(null, f, true);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            // A null map, whether returned or left in place by an IOException, shows the error
            // text instead.
            if (ret != null) {
                StringBuilder builder = new StringBuilder();
                for (String k : ret.keySet()) {
                    builder.append(String.format("%s: %s%n", k, ret.get(k)));
                }
                info.setText("<html><pre>" + builder.toString() + "</pre></html>");
            } else {
                String msg = "error in retrieving information";
                info.setText("<html><pre>" + msg + "</pre></html>");
            }
            // The same text pane and scroll pane are reused on every click; only their text is
            // replaced.
            JOptionPane.showConfirmDialog(this, iScrollPane, "Info", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
        });

        toolBox.add(infoButton);
        panel.add(toolBox);

        JPanel hBox = new JPanel();
        hBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        hBox.setLayout(new BoxLayout(hBox, BoxLayout.X_AXIS));
        hBox.add(new JLabel("Container Id: "));
        JTextField idLabel = new JTextField(id, 64);
        idLabel.setEditable(false);
        idLabel.setFont(new Font("Monospaced", Font.PLAIN, idLabel.getFont().getSize()));
        hBox.add(idLabel);

        panel.add(hBox);

        // JTextArea takes rows then columns, so this is 80 rows by 20 columns.
        JTextArea console = new JTextArea(80, 20);
        console.setFont(new Font("Monospaced", Font.PLAIN, console.getFont().getSize()));
        console.setEditable(false);
        // Registering the same id again replaces the earlier console in the map.
        consoleMap.put(id, console);
        JScrollPane scrollPane = new JScrollPane(console);
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(scrollPane);
        panel.validate();
        tabbedPane.addTab("#"+id.substring(0, 6), panel);
    }

    /**
     * Fire up the embedded JETTY server
     * @throws Exception
     */
    public void startServer(int port) throws Exception {
        String host = "localhost";
        // Stores this frame under FRAME in the servlet context. The bound port is read back from
        // the first connector, so a requested port 0 shows the port actually chosen.
        Server server = Main.startServer(host, port, FRAME, this);
        NetworkConnector currentConnector = (NetworkConnector) server.getConnectors()[0];
        int realPort = currentConnector.getLocalPort();
        String urlStr = String.format("http://%s:%d/", host, realPort);
        System.out.printf("Server URL: http://%s:%d/%n", host, realPort);
        // serverUrlField is null until init has run.
        if (serverUrlField != null) {
            serverUrlField.setText(urlStr);
            serverUrlField.requestFocusInWindow();
            serverUrlField.selectAll();
        }
    }

    /**
     * Callable from any thread, because the append is posted to the event thread. The id must
     * already have been registered by addContainer.
     */
    public static void addToConsole(String id, String str) {
        if (mainFrame == null) return;
        JTextArea console = mainFrame.consoleMap.get(id);
        SwingUtilities.invokeLater(() -> console.append(str));
    }

    /**
     * Accepts the same -url, -p and -auto options as Main.main, plus -t for the window title.
     * Unlike Main.main, it neither initializes SSLConfig nor starts the server; both wait for
     * Connect.
     */
    public static void main(String[] args) {
        String u = null;
        String t = "WappenLiteDocker";
        int p = 8097;
        for (int i=0; i<args.length; i++) {
            switch (args[i]) {
            case "-url":
                try {
                    u = args[++i];
                } catch (ArrayIndexOutOfBoundsException e) {
                    System.err.printf("WappenLiteDocker.Url is not specified.%n");
                }
                break;
            case "-p":
                try {
                    p = Integer.parseInt(args[i + 1]);
                    i++;
                    break;
                } catch (Exception e) {
                    System.err.printf("WappenLiteDocker.Port is specified but cannot be parsed (ignored).%n");
                }
                // an unparsable port falls back to an automatically chosen one
            case "-auto":
                p = 0;
                break;
            case "-t":
                try {
                    t = args[++i];
                } catch (ArrayIndexOutOfBoundsException e) {
                    System.err.printf("WappenLiteDocker.Title is not specified.%n");
                }
                break;
            }
        }
        final String title = t;
        // Without -url, the guessed URL only preselects the combo box and fills the text field.
        final String urlPrefix = (u == null) ? Main.guessURL() : u;
        final int port = p;
        // Swing components are built and shown on the event thread. init runs after setVisible,
        // and pack then sizes the frame to the components that init added.
        SwingUtilities.invokeLater(() -> {
            mainFrame = new SwingMain(urlPrefix, port);
            mainFrame.setVisible(true);
            mainFrame.init();
            mainFrame.setTitle(title);
            mainFrame.pack();
            mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        });
    }

}
