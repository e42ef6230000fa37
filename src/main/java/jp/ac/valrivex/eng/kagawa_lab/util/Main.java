/*
 * Starts an embedded Jetty server on localhost that serves the container and exec servlets and the
 * attach WebSocket endpoint behind a cross-site filter. The server is kept in a static field so
 * that stopServer and main can reach it after startServer has run. main parses the command line
 * and takes the Docker API URL given or guessed. It hands that URL to SSLConfig.initialize before
 * starting the server, then prints the port actually bound.
 */
package jp.ac.valrivex.eng.kagawa_lab.util;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.websocket.server.ServerContainer;

import jp.ac.valrivex.eng.kagawa_lab.filter.CrossSiteFilter;
import jp.ac.valrivex.eng.kagawa_lab.listener.ContainerRemover;
import jp.ac.valrivex.eng.kagawa_lab.servlet.Attach;
import jp.ac.valrivex.eng.kagawa_lab.servlet.Containers;
import jp.ac.valrivex.eng.kagawa_lab.servlet.Exec;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Response;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

public class Main {
    private static Server server;

    private static void accessTest(String url) {
        AsyncHttpClient client = SSLConfig.getClient();
        Future<Response> f = client.prepareGet(url).execute();
        try {
            Response r = f.get();
            System.out.println(r.getResponseBody());
            client.close();
        } catch (InterruptedException | ExecutionException | IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Must run before stopServer. The key/value pair is stored as a servlet context attribute only
     * when both are non-null, and only after start, so servlets can look it up by key.
     */
    public static Server startServer(String host, int port, String key, Object value) throws Exception {
        server = new Server();
        ServerConnector http = new ServerConnector(server);
        http.setHost(host);
        // Port 0 lets Jetty pick a free port, which callers then read back from this connector.
        http.setPort(port);
        http.setIdleTimeout(30000);
        server.addConnector(http);

        // SESSIONS turns on session handling, which the ContainerRemover listener and the
        // invalidate-on-shutdown setting below depend on.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        server.setHandler(context);
        context.addFilter(CrossSiteFilter.class, "/*", null);
        context.addServlet(Containers.class, "/containers/*");
        context.addServlet(Exec.class, "/exec/*");
        context.addEventListener(new ContainerRemover());
        ServerContainer wscontainer =
            WebSocketServerContainerInitializer.configureContext(context);
        wscontainer.addEndpoint(Attach.class);

        server.start();
        // end the sessions at stop, so that ContainerRemover deletes their containers
        context.getSessionHandler().getSessionCache().setInvalidateOnShutdown(true);
        if (key != null && value != null) context.getServletContext().setAttribute(key, value);
        return server;
    }
    /**
     * Any exception from stopping is swallowed. That includes the one raised when no server was
     * started and the field is still null.
     */
    public static void stopServer() {
        try {
            server.stop();
        } catch (Exception e) {
        }
    }
    private final static String dockerForWindowsPath = "c:/Program Files/Docker/Docker/Docker for Windows.exe";
    private final static String dockerToolboxPath = "c:/Program Files/Docker Toolbox";
    /**
     * Chooses by which Docker install path exists. The Docker for Windows executable gives the
     * plain port 2375 on loopback, and the Toolbox folder gives the TLS port 2376 at
     * 192.168.99.100. With neither present, the loopback URL is used as well.
     */
    static String guessURL() {
        String urlPrefix;
        if (new File(dockerForWindowsPath).exists()) {
            // docker for windows
            urlPrefix = "http://127.0.0.1:2375";
        } else if (new File(dockerToolboxPath).exists()) {
            // docker toolbox
            urlPrefix = "https://192.168.99.100:2376";
        } else {
            urlPrefix = "http://127.0.0.1:2375";
        }
        return urlPrefix;
    }

    public static void main(String[] args) throws Exception {
        String urlPrefix = null;
        int port = 8097;
        // Options are read left to right, so a later -p or -auto overrides an earlier one. Unknown
        // arguments are ignored.
        for (int i=0; i<args.length; i++) {
            switch (args[i]) {
            case "-url":
                try {
                    // The index is advanced before the read, so the URL is consumed and not taken
                    // as an option. With -url last, the message is printed and urlPrefix stays
                    // null, so guessURL supplies it.
                    urlPrefix = args[++i];
                } catch (ArrayIndexOutOfBoundsException e) {
                    System.err.printf("WappenLiteDocker.Url is not specified.%n");
                }
                break;
            case "-p":
                try {
                    // i is advanced only after a successful parse. A missing value (-p last) or a
                    // non-number lands in the catch. For example, -p abc sets port 0 and leaves
                    // abc to be skipped next as an unknown argument.
                    port = Integer.parseInt(args[i + 1]);
                    i++;
                    break;
                } catch (Exception e) {
                    System.err.printf("WappenLiteDocker.Port is specified but cannot be parsed (ignored).%n");
                }
                // an unparsable port falls back to an automatically chosen one
            case "-auto":
                port = 0;
                break;
            }
        }
        if (urlPrefix == null) urlPrefix = guessURL();
        System.out.println(urlPrefix);
        SSLConfig.initialize(urlPrefix);
        String host = "localhost";
        Main.startServer(host, port, null, null);
        // The first connector is the only one startServer adds, and getLocalPort reports the bound
        // port even when 0 was requested.
        NetworkConnector currentConnector = (NetworkConnector) server.getConnectors()[0];
        int realPort = currentConnector.getLocalPort();
        System.out.printf("Server URL: http://%s:%d/%n", host, realPort);
    }
}
