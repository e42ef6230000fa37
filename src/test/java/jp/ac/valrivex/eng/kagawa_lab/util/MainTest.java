/*
 * Runs the headless server against an in-memory Docker engine and checks the jobs it does for a
 * page. Those jobs are creating only listed images with ports, volumes and host settings removed,
 * listing, controlling only the session's own containers, and copying files in and out. They also
 * cover deleting with its query passed on, relaying the attach socket, exec, CORS headers, and
 * removing containers when the server stops. start() runs once: it starts the engine on a free
 * port, points SSLConfig at it and starts one server that all tests share. The engine Session
 * talks to the engine directly, so tests can see what the server really forwarded.
 */
package jp.ac.valrivex.eng.kagawa_lab.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.asynchttpclient.Response;
import org.asynchttpclient.ws.WebSocket;
import org.eclipse.jetty.server.Server;
import org.junit.BeforeClass;
import org.junit.Test;

import docker.DockerStub;

/** The headless server's jobs, through Main.startServer against the Docker engine stand-in. */
public class MainTest {
    /**
     * Talks to the engine itself under /v1.25 and carries no session cookie, so it sees every
     * container regardless of who made it.
     */
    static Session engine;
    static String engineUrl;
    static String serverUrl;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 makes the engine bind a free port, and Session.url reads that port back from the
        // connector.
        engineUrl = Session.url(DockerStub.start(0));
        engine = new Session(engineUrl + "/v1.25");
        // The server reaches the engine through this URL; one attach test swaps it for a dead port
        // and then restores it.
        SSLConfig.initialize(engineUrl);
        // Port 0 again gives a free port; every test below talks to this one server.
        serverUrl = Session.url(Main.startServer("127.0.0.1", 0, null, null));
    }

    @Test
    public void createTakesOnlyListedImagesAndStripsPortsVolumesAndHostConfig() throws Exception {
        Session page = new Session(serverUrl);
        // The body carries exposed ports, volumes and host bindings, all of which the server must
        // drop before passing the create on.
        Response created = page.json("POST", "/containers/create", "{\"Image\": \"library/python\","
                + " \"Cmd\": [\"python3\"], \"ExposedPorts\": {\"80/tcp\": {}}, \"Volumes\": {\"/data\": {}},"
                + " \"HostConfig\": {\"Binds\": [\"/:/host\"], \"Privileged\": true}}");
        assertEquals(201, created.getStatusCode());
        String id = (String) Session.decode(created).get("Id");
        // The engine stub stores the forwarded body as Config, so a key missing here proves the
        // server removed it.
        @SuppressWarnings("unchecked")
        Map<String, Object> config = (Map<String, Object>) Session.decode(
                engine.send("GET", "/containers/" + id + "/json", null, null)).get("Config");
        assertEquals("library/python", config.get("Image"));
        assertTrue(config.containsKey("Cmd"));
        assertFalse(config.containsKey("ExposedPorts"));
        assertFalse(config.containsKey("Volumes"));
        assertFalse(config.containsKey("HostConfig"));
        // The session that created the container may read it through the server.
        assertEquals(200, page.json("GET", "/containers/" + id + "/json", null).getStatusCode());

        // A snapshot of every container on the engine, used to show that the refused create made
        // none.
        String before = engine.send("GET", "/containers/json?all=1", null, null).getResponseBody();
        Response refused = page.json("POST", "/containers/create", "{\"Image\": \"evil/image\"}");
        assertEquals(400, refused.getStatusCode());
        assertTrue(refused.getResponseBody().contains("bad image name (evil/image)"));
        // An unchanged list means the bad image never reached the engine.
        assertEquals(before, engine.send("GET", "/containers/json?all=1", null, null).getResponseBody());

        // a body sent in chunks, with no Content-Length
        Response chunked = Session.HTTP.preparePost(serverUrl + "/containers/create")
                .setHeader("Content-Type", "application/json")
                .setBody(new ByteArrayInputStream("{\"Image\": \"library/python\"}".getBytes(StandardCharsets.UTF_8)))
                .execute().get(20, TimeUnit.SECONDS);
        // The server must also accept a body with no Content-Length.
        assertEquals(201, chunked.getStatusCode());
    }

    @Test
    public void listForwardsTheEngineListAndQuery() throws Exception {
        // The container is never started, so only the all=1 list can show it.
        String id = new Session(serverUrl).create("library/ruby");
        Session other = new Session(serverUrl);
        // A second session sees it too, so the list is passed on as the engine gives it, not
        // filtered by session.
        assertFalse(other.json("GET", "/containers/json", null).getResponseBody().contains(id));
        assertTrue(other.json("GET", "/containers/json?all=1", null).getResponseBody().contains(id));
    }

    @Test
    public void ownContainerIsControlledAndOthersAreNotFound() throws Exception {
        Session page = new Session(serverUrl);
        String id = page.create("library/gcc");
        // Each pair is an action and the Running value expected after it; t=1 rides along as a
        // query on each.
        String[][] steps = { { "start", "true" }, { "stop", "false" }, { "restart", "true" }, { "kill", "false" } };
        for (String[] step : steps) {
            assertEquals(204, page.json("POST", "/containers/" + id + "/" + step[0] + "?t=1", null).getStatusCode());
            Response json = page.json("GET", "/containers/" + id + "/json", null);
            assertTrue(step[0], json.getResponseBody().contains("\"Running\":" + step[1]));
        }
        Session other = new Session(serverUrl);
        // A session that did not create the container tries each method, and every one must give
        // 404.
        for (String method : new String[] { "GET", "POST", "PUT", "DELETE" }) {
            // DELETE targets the container itself, POST its start action, and GET and PUT its
            // archive.
            String path = method.equals("DELETE") ? "/containers/" + id : "/containers/" + id
                    + (method.equals("POST") ? "/start" : "/archive?path=/tmp");
            // Only PUT gets a body, an empty one, so only it sends a Content-Type.
            Response refused = other.send(method, path, "application/x-tar", method.equals("PUT") ? new byte[0] : null);
            assertEquals(method, 404, refused.getStatusCode());
            // Jetty writes its error page, which holds the message, for GET and POST only
            String body = refused.getResponseBody();
            assertTrue(method, method.matches("PUT|DELETE") || body.contains("The container (" + id + ") is not registered"));
        }
        // The engine still has the container, so none of the refusals reached it.
        assertEquals(200, engine.send("GET", "/containers/" + id + "/json", null, null).getStatusCode());
    }

    @Test
    public void archivePutThenGetReturnsTheFile() throws Exception {
        Session page = new Session(serverUrl);
        String id = page.create("library/python");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] data = "print('hello')\n".getBytes(StandardCharsets.UTF_8);
        // Builds a one-file tar in memory; closing the stream at the end of the try writes the
        // tar's end blocks before toByteArray reads the bytes.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(bytes)) {
            TarArchiveEntry entry = new TarArchiveEntry("main.py");
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
        }
        // The file lands at /work/main.py because the engine joins the path parameter with the
        // entry name.
        Response put = page.send("PUT", "/containers/" + id + "/archive?path=/work", "application/x-tar",
                bytes.toByteArray());
        assertEquals(200, put.getStatusCode());
        Response got = page.send("GET", "/containers/" + id + "/archive?path=/work/main.py", null, null);
        assertEquals(200, got.getStatusCode());
        // The reply is itself a tar that holds just the file, under its base name.
        TarArchiveInputStream tar = new TarArchiveInputStream(got.getResponseBodyAsStream());
        assertEquals("main.py", tar.getNextEntry().getName());
        assertEquals("print('hello')\n", new String(IOUtils.toByteArray(tar), StandardCharsets.UTF_8));
        // A path that was never written gives 404 through the server.
        assertEquals(404, page.send("GET", "/containers/" + id + "/archive?path=/work/none", null, null)
                .getStatusCode());
    }

    @Test
    public void deleteForwardsItsQuery() throws Exception {
        Session page = new Session(serverUrl);
        String id = page.create("library/golang");
        page.json("POST", "/containers/" + id + "/start", null);
        // A running container can't be removed without force, so the 409 shows the engine's answer
        // came back unchanged, and the 204 after force=1 shows the query was passed on.
        assertEquals(409, page.json("DELETE", "/containers/" + id, null).getStatusCode());
        assertEquals(204, page.json("DELETE", "/containers/" + id + "?force=1", null).getStatusCode());
        assertEquals(404, engine.send("GET", "/containers/" + id + "/json", null, null).getStatusCode());
    }

    @Test
    public void attachRelaysTextBothWays() throws Exception {
        String id = new Session(serverUrl).create("library/haskell");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket socket = new Session(serverUrl).attach(id, received);
        // The engine's attach socket echoes text, so the same text coming back shows the server
        // relays in both directions.
        socket.sendMessage("main = print 42\n");
        assertEquals("main = print 42\n", received.poll(20, TimeUnit.SECONDS));
        socket.close();
    }

    @Test
    public void attachClosesThePageSocketWhenTheEngineCannotBeReached() throws Exception {
        String id = new Session(serverUrl).create("library/haskell");
        int closedPort;
        // Binds a free loopback port and closes it at once, leaving a port where nothing listens.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = free.getLocalPort();
        }
        // Points the server at the dead port, so its attach relay cannot reach the engine.
        SSLConfig.initialize("http://127.0.0.1:" + closedPort);
        try {
            WebSocket socket = new Session(serverUrl).attach(id, new LinkedBlockingQueue<>());
            // The server has to close the page's socket; waitFor gives it about ten seconds.
            Session.waitFor(() -> !socket.isOpen());
        } finally {
            // Restores the engine URL even if the test fails, because every other test shares it.
            SSLConfig.initialize(engineUrl);
        }
    }

    @Test
    public void anotherOriginGetsCrossSiteHeaders() throws Exception {
        Session page = new Session(serverUrl);
        String origin = "http://page.example";
        // The trailing arguments are header name and value pairs.
        Response listed = page.send("GET", "/containers/json", null, null, "Origin", origin);
        assertEquals(200, listed.getStatusCode());
        assertEquals(origin, listed.getHeader("Access-Control-Allow-Origin"));
        assertEquals("true", listed.getHeader("Access-Control-Allow-Credentials"));

        // This is the preflight a browser sends before a cross-origin JSON POST.
        Response preflight = page.send("OPTIONS", "/containers/create", null, null, "Origin", origin,
                "Access-Control-Request-Method", "POST", "Access-Control-Request-Headers", "content-type");
        // The 200 comes from the filter alone, since it ends the request there.
        assertEquals(200, preflight.getStatusCode());
        assertEquals(origin, preflight.getHeader("Access-Control-Allow-Origin"));
        assertEquals("true", preflight.getHeader("Access-Control-Allow-Credentials"));
        assertEquals("GET, POST, PUT, DELETE", preflight.getHeader("Access-Control-Allow-Methods"));
        assertEquals("content-type", preflight.getHeader("Access-Control-Allow-Headers"));

        // Without an Origin header, no CORS header is added.
        assertNull(page.send("GET", "/containers/json", null, null).getHeader("Access-Control-Allow-Origin"));
    }

    @Test
    public void execRunsForItsSessionOnly() throws Exception {
        Session page = new Session(serverUrl);
        String id = page.create("library/python");
        page.json("POST", "/containers/" + id + "/start", null);
        // The engine stub runs the Cmd as a local process, so echo must exist on the test machine.
        Response created = page.json("POST", "/containers/" + id + "/exec",
                "{\"AttachStdout\": true, \"Cmd\": [\"echo\", \"kagawa\"]}");
        assertEquals(201, created.getStatusCode());
        String exec = (String) Session.decode(created).get("Id");
        Response started = page.json("POST", "/exec/" + exec + "/start", "{\"Detach\": false, \"Tty\": false}");
        assertEquals(200, started.getStatusCode());
        // With Detach false, the start reply carries the command's output.
        assertEquals("kagawa\n", started.getResponseBody());
        Map<String, Object> info = Session.decode(page.json("GET", "/exec/" + exec + "/json", null));
        // The start reply returns only after the process ends, so Running is already false and the
        // exit code is set.
        assertEquals(Boolean.FALSE, info.get("Running"));
        assertEquals(0, ((Number) info.get("ExitCode")).intValue());

        // A fresh session has no cookie, so this exec id is unknown to it.
        Response refused = new Session(serverUrl).json("GET", "/exec/" + exec + "/json", null);
        assertEquals(404, refused.getStatusCode());
        assertTrue(refused.getResponseBody().contains("The exec instance (" + exec + ") is not registered"));
    }

    @Test
    public void stoppingTheServerRemovesTheSessionsContainers() throws Exception {
        // Started apart from the shared server, so stopping it leaves the other tests untouched.
        Server server = Main.startServer("127.0.0.1", 0, null, null);
        String id = new Session(Session.url(server)).create("library/rust");
        Session idle = new Session(Session.url(server));
        // A session without the creator's cookie gets 404, even though the engine holds the
        // container.
        assertEquals(404, idle.json("GET", "/containers/" + id + "/json", null).getStatusCode());
        assertEquals(200, engine.send("GET", "/containers/" + id + "/json", null, null).getStatusCode());
        Main.stopServer();
        assertTrue(server.isStopped());
        // Polls for up to about ten seconds after stopServer returns, until the engine no longer
        // knows the container.
        Session.waitFor(() -> engine.send("GET", "/containers/" + id + "/json", null, null).getStatusCode() == 404);
    }
}
