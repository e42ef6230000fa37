/*
 * Drives SwingMain's window through its components, found by type and text, against an in-memory
 * engine. start() opens the window with -url and -auto, presses Connect, and reads the server URL
 * from the field that showed "(not yet started)". Tests then make Session requests to that server
 * and check the window's tabs, dialogs and log. main lets a child JVM open the window, create a
 * container and close it, so one test can check that closing ends the program and removes the
 * container.
 */
package jp.ac.valrivex.eng.kagawa_lab.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.IOUtils;
import org.asynchttpclient.ws.WebSocket;
import org.junit.BeforeClass;
import org.junit.Test;

import docker.DockerStub;

/** The window's jobs, through SwingMain.main with -url pointing at the Docker engine stand-in. */
public class SwingMainTest {
    static String engineUrl;
    static Session engine;
    /**
     * The window found among the open frames; it is assigned on the event thread.
     */
    static SwingMain frame;
    static String serverUrl;

    @BeforeClass
    public static void start() throws Exception {
        engineUrl = Session.url(DockerStub.start(0));
        engine = new Session(engineUrl + "/v1.25");
        serverUrl = openAndConnect(engineUrl);
    }

    /** Starts the window on the engine's URL, presses Connect and returns the server's URL. */
    static String openAndConnect(String url) throws Exception {
        SwingMain.main(new String[] { "-url", url, "-auto" });
        // The window may appear after main returns, so wait until a SwingMain frame exists, then
        // read it on the event thread.
        Session.waitFor(() -> find(Frame.getFrames(), SwingMain.class, f -> true) != null);
        SwingUtilities.invokeAndWait(() -> frame = find(Frame.getFrames(), SwingMain.class, f -> true));
        // The field is found by its placeholder text before Connect replaces it.
        JTextField serverField = field(frame, "(not yet started)");
        SwingUtilities.invokeAndWait(() -> button(frame, "Connect").doClick());
        Session.waitFor(() -> serverField.getText().startsWith("http://localhost:"));
        return serverField.getText().replaceFirst("/$", "");
    }

    /** The window in a JVM of its own, which closing it ends: creates a container, then closes. */
    public static void main(String[] args) throws Exception {
        // Prints "created ID" for the parent test to parse.
        System.out.println("created " + new Session(openAndConnect(args[0])).create("library/gcc"));
        // Sends the same WINDOW_CLOSING event a user's close would, on the event thread.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    }

    @SuppressWarnings("unchecked")
    static <T> T find(Component[] roots, Class<T> type, Predicate<T> test) {
        for (Component c : roots) {
            if (type.isInstance(c) && test.test((T) c)) return (T) c;
            T found = (c instanceof Container) ? find(((Container) c).getComponents(), type, test) : null;
            if (found != null) return found;
        }
        return null;
    }

    static AbstractButton button(Component root, String text) {
        // Matching on the label's end also finds a button whose text has something in front of
        // these words.
        return find(new Component[] { root }, AbstractButton.class, b -> b.getText().endsWith(text));
    }

    static JTextField field(Component root, String text) {
        return find(new Component[] { root }, JTextField.class, f -> f.getText().equals(text));
    }

    static Component tab(String id) throws Exception {
        JTabbedPane tabs = find(frame.getComponents(), JTabbedPane.class, t -> true);
        // A container's tab title is # plus the first six characters of its id, for example
        // abcdef123… gives #abcdef; the wait covers a tab that appears after create returns.
        Session.waitFor(() -> tabs.indexOfTab("#" + id.substring(0, 6)) >= 0);
        return tabs.getComponentAt(tabs.indexOfTab("#" + id.substring(0, 6)));
    }

    /** Presses the button, which opens a dialog, and returns that dialog once it shows. */
    static JDialog pressForDialog(AbstractButton button) throws Exception {
        // invokeLater, not invokeAndWait, because a modal dialog blocks doClick until the dialog
        // closes, which would also block the test thread.
        SwingUtilities.invokeLater(button::doClick);
        // Any showing dialog counts, so only one may be open at a time.
        Session.waitFor(() -> find(Window.getWindows(), JDialog.class, Window::isShowing) != null);
        return find(Window.getWindows(), JDialog.class, Window::isShowing);
    }

    @Test
    public void connectStartsTheServerOnTheUrlField() throws Exception {
        // The URL field still holds the engine URL passed with -url.
        assertNotNull(field(frame, engineUrl));
        Session page = new Session(serverUrl);
        String id = page.create("library/python");
        assertEquals(200, engine.send("GET", "/containers/" + id + "/json", null, null).getStatusCode());
    }

    @Test
    public void createdContainerGetsATabWithItsConsole() throws Exception {
        String id = new Session(serverUrl).create("library/clojure");
        // The console is the first text area in the container's tab.
        JTextArea console = find(new Component[] { tab(id) }, JTextArea.class, a -> true);
        WebSocket socket = new Session(serverUrl).attach(id, new LinkedBlockingQueue<>());
        socket.sendMessage("(println 42)\n");
        // The engine echoes what the socket sends, and the console shows it.
        Session.waitFor(() -> console.getText().contains("(println 42)"));
        socket.close();
    }

    @Test
    public void killContainerAnsweredYesKillsIt() throws Exception {
        Session page = new Session(serverUrl);
        String id = page.create("library/openjdk");
        page.json("POST", "/containers/" + id + "/start", null);
        JDialog confirm = pressForDialog(button(tab(id), "Kill Container"));
        SwingUtilities.invokeAndWait(() -> button(confirm, "Yes").doClick());
        // Polls the engine until the kill has set the container's status to exited.
        Session.waitFor(() -> engine.send("GET", "/containers/" + id + "/json", null, null)
                .getResponseBody().contains("\"Status\":\"exited\""));
    }

    @Test
    public void infoShowsTheContainersFields() throws Exception {
        String id = new Session(serverUrl).create("library/swipl");
        JDialog info = pressForDialog(button(tab(id), "Info"));
        String text = find(info.getComponents(), JTextPane.class, p -> true).getText();
        assertTrue(text, text.contains("Id: " + id));
        assertTrue(text, text.contains("Image: library/swipl"));
        SwingUtilities.invokeAndWait(() -> button(info, "OK").doClick());
    }

    @Test
    public void logTabHoldsTheServerOutputAndToggles() throws Exception {
        // The log is the text area that contains the "Server URL: " line.
        JTextArea log = find(frame.getComponents(), JTextArea.class, a -> a.getText().contains("Server URL: "));
        assertTrue(log.getText().contains("Server URL: " + serverUrl + "/"));
        JTabbedPane tabs = find(frame.getComponents(), JTabbedPane.class, t -> true);
        AbstractButton toggle = button(frame, "Show Server Log");
        // The log tab starts shown: the first click hides it and the second brings it back.
        for (boolean shown : new boolean[] { false, true }) {
            SwingUtilities.invokeAndWait(toggle::doClick);
            assertEquals(shown, tabs.indexOfTab("Server log") >= 0);
        }
    }

    @Test
    public void closingTheWindowEndsTheProgramAndRemovesItsContainers() throws Exception {
        // Runs this class's main in a new JVM with the same classpath and passes the engine URL;
        // stderr is merged into the output read below.
        Process window = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), SwingMainTest.class.getName(), engineUrl)
                .redirectErrorStream(true).start();
        // If the child has not exited within 60 seconds, closing the window did not end it.
        if (!window.waitFor(60, TimeUnit.SECONDS)) {
            window.destroyForcibly();
            throw new AssertionError("closing the window did not end the program");
        }
        String output = new String(IOUtils.toByteArray(window.getInputStream()), StandardCharsets.UTF_8);
        // Pulls the id out of the "created ID" line, whatever else the child printed.
        String id = output.replaceFirst("(?s).*created (\\w+).*", "$1");
        Session.waitFor(() -> engine.send("GET", "/containers/" + id + "/json", null, null).getStatusCode() == 404);
    }
}
