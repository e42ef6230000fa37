// A stand-in for the Docker engine's Remote API (v1.25), for tests and tries where no engine runs.
// It keeps its containers and exec instances in memory and serves, under /v1.25, only what this
// project forwards; an exec instance runs its Cmd as a local process.
// Start it with: docker.DockerStub PORT (it listens on 127.0.0.1).
package docker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.OnMessage;
import javax.websocket.server.ServerEndpoint;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.http.HttpCompliance;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

public class DockerStub extends HttpServlet {
    private static final long serialVersionUID = 1L;

    static class Container {
        String id;
        String image;
        Map<String, Object> config;
        String status = "created";
        Map<String, byte[]> files = new ConcurrentHashMap<>();
    }

    static class ExecInstance {
        String id;
        String containerId;
        List<String> cmd;
        boolean running;
        Integer exitCode;
    }

    private final Map<String, Container> containers = new ConcurrentHashMap<>();
    private final Map<String, ExecInstance> execs = new ConcurrentHashMap<>();

    /** The attach socket: each text message is sent back. */
    @ServerEndpoint("/v1.25/containers/{id}/attach/ws")
    public static class Echo {
        @OnMessage
        public String onMessage(String message) {
            return message;
        }
    }

    /** Starts a stand-in on 127.0.0.1:port (0 picks a free port). */
    public static Server start(int port) throws Exception {
        Server server = new Server();
        // like the engine, take Transfer-Encoding: chunked over a Content-Length sent with it
        ServerConnector connector = new ServerConnector(server,
                new HttpConnectionFactory(new HttpConfiguration(), HttpCompliance.RFC2616_LEGACY));
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new DockerStub()), "/v1.25/*");
        server.setHandler(context);
        WebSocketServerContainerInitializer.configureContext(context).addEndpoint(Echo.class);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.parseInt(args[0]));
        System.out.printf("Docker engine stand-in: http://127.0.0.1:%d/v1.25%n",
                ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        server.join();
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        String[] names = path.substring(1).split("/");
        String method = request.getMethod();
        if (names[0].equals("containers") && names.length == 2 && names[1].equals("create")
                && method.equals("POST")) {
            Container c = new Container();
            c.id = newId();
            // The whole create body is kept as Config, so a HostConfig that is sent shows up
            // inside Config, unlike the engine, which reports it separately. The image is not
            // checked either, whereas the engine answers 404 for a missing image.
            c.config = JSON.decode(request.getInputStream());
            c.image = (String) c.config.get("Image");
            containers.put(c.id, c);
            reply(response, 201, map("Id", c.id, "Warnings", null));
        } else if (names[0].equals("containers") && names.length == 2 && names[1].equals("json")
                && method.equals("GET")) {
            List<Object> list = new ArrayList<>();
            for (Container c : containers.values()) {
                if (flag(request, "all") || c.status.equals("running")) {
                    list.add(map("Id", c.id, "Image", c.image, "State", c.status));
                }
            }
            reply(response, 200, list);
        } else if (names[0].equals("containers") && names.length >= 2) {
            Container c = containers.get(names[1]);
            if (c == null) {
                error(response, 404, "No such container: " + names[1]);
            } else if (names.length == 2 && method.equals("DELETE")) {
                if (c.status.equals("running") && !flag(request, "force")) {
                    error(response, 409, "You cannot remove a running container " + c.id
                            + ". Stop the container before attempting removal or force remove");
                } else {
                    containers.remove(c.id);
                    response.setStatus(204);
                }
            } else if (names.length == 3) {
                container(request, response, method + " " + names[2], c);
            } else {
                error(response, 404, "page not found");
            }
        } else if (names[0].equals("exec") && names.length == 3) {
            ExecInstance e = execs.get(names[1]);
            if (e == null) {
                error(response, 404, "No such exec instance: " + names[1]);
            } else if (method.equals("POST") && names[2].equals("start")) {
                startExec(request, response, e);
            } else if (method.equals("GET") && names[2].equals("json")) {
                reply(response, 200, map("ID", e.id, "ContainerID", e.containerId,
                        "Running", e.running, "ExitCode", e.exitCode));
            } else {
                error(response, 404, "page not found");
            }
        } else {
            error(response, 404, "page not found");
        }
    }

    private void container(HttpServletRequest request, HttpServletResponse response, String route,
            Container c) throws IOException {
        switch (route) {
        case "GET json":
            reply(response, 200, map("Id", c.id, "Image", c.image, "Config", c.config,
                    "State", map("Status", c.status, "Running", c.status.equals("running"))));
            return;
        case "POST start":
        case "POST restart":
            // Start and restart give 204 every time here; the engine answers 304 for a container
            // that is already started.
            c.status = "running";
            response.setStatus(204);
            return;
        case "POST stop":
        case "POST kill":
            // Stop and kill only set the status; the engine answers 304 to stopping a stopped
            // container and 409 to killing one that is not running.
            c.status = "exited";
            response.setStatus(204);
            return;
        case "PUT archive": {
            String dir = request.getParameter("path");
            TarArchiveInputStream tar = new TarArchiveInputStream(request.getInputStream());
            for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null;) {
                if (!entry.isDirectory()) {
                    String file = Paths.get(dir, entry.getName()).normalize().toString();
                    c.files.put(file, IOUtils.toByteArray(tar));
                }
            }
            response.setStatus(200);
            return;
        }
        case "GET archive": {
            String file = Paths.get(request.getParameter("path")).normalize().toString();
            byte[] data = c.files.get(file);
            if (data == null) {
                error(response, 404, "Could not find the file " + file + " in container " + c.id);
                return;
            }
            response.setStatus(200);
            response.setContentType("application/x-tar");
            TarArchiveOutputStream tar = new TarArchiveOutputStream(response.getOutputStream());
            TarArchiveEntry entry = new TarArchiveEntry(Paths.get(file).getFileName().toString());
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
            tar.finish();
            return;
        }
        case "POST exec": {
            Map<String, Object> body = JSON.decode(request.getInputStream());
            ExecInstance e = new ExecInstance();
            e.id = newId();
            e.containerId = c.id;
            e.cmd = new ArrayList<>();
            for (Object arg : (List<?>) body.get("Cmd")) {
                e.cmd.add(String.valueOf(arg));
            }
            execs.put(e.id, e);
            reply(response, 201, map("Id", e.id));
            return;
        }
        default:
            error(response, 404, "page not found");
        }
    }

    private void startExec(HttpServletRequest request, HttpServletResponse response, ExecInstance e)
            throws IOException {
        String body = new String(IOUtils.toByteArray(request.getInputStream()), StandardCharsets.UTF_8);
        Object options = null;
        try {
            options = body.trim().isEmpty() ? null : JSON.decode(body);
        } catch (JSONException ex) {
        }
        if (!(options instanceof Map)) {
            error(response, 400, "the exec start options must be a JSON object: " + body);
            return;
        }
        e.running = true;
        // The Cmd runs as a process on this machine, not inside any container, with its stderr
        // merged into stdout.
        Process process = new ProcessBuilder(e.cmd).redirectErrorStream(true).start();
        byte[] output = IOUtils.toByteArray(process.getInputStream());
        try {
            e.exitCode = process.waitFor();
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        } finally {
            e.running = false;
        }
        response.setStatus(200);
        response.setContentType("application/vnd.docker.raw-stream");
        // The output is written as one raw stream, whereas the engine, without a tty, frames
        // stdout and stderr in headed blocks.
        response.getOutputStream().write(output);
    }

    private static String newId() {
        return (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "");
    }

    private static boolean flag(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        return "1".equals(value) || "true".equals(value);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void reply(HttpServletResponse response, int status, Object body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json");
        response.getOutputStream().write(JSON.encode(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void error(HttpServletResponse response, int status, String message)
            throws IOException {
        reply(response, status, map("message", message));
    }
}
