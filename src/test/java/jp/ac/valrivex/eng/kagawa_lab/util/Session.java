/*
 * Acts as one browser tab against a server. send builds each request as base plus path, adds the
 * stored cookie, and keeps the name=value part of any Set-Cookie reply, so later requests stay in
 * the session the server opened. json and create build on send. attach opens a socket through the
 * same shared client but sets no Cookie header itself. url, decode and waitFor are static helpers
 * that the tests call directly.
 */
package jp.ac.valrivex.eng.kagawa_lab.util;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.arnx.jsonic.JSON;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClient;
import org.asynchttpclient.RequestBuilder;
import org.asynchttpclient.Response;
import org.asynchttpclient.ws.WebSocket;
import org.asynchttpclient.ws.WebSocketTextListener;
import org.asynchttpclient.ws.WebSocketUpgradeHandler;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;

/** A browser session for the tests: requests to one server that carry the cookie it set. */
class Session {
    /**
     * One client shared by every Session; each call waits at most 20 seconds for a reply.
     */
    static final AsyncHttpClient HTTP = new DefaultAsyncHttpClient();
    final String base;
    String cookie;

    Session(String base) {
        this.base = base;
    }

    static String url(Server server) {
        // Reads the first connector's bound port, which is how tests learn a port chosen with 0.
        return "http://127.0.0.1:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
    }

    Response send(String method, String path, String contentType, byte[] body, String... headers)
            throws Exception {
        RequestBuilder builder = new RequestBuilder(method).setUrl(base + path);
        if (cookie != null) builder.setHeader("Cookie", cookie);
        if (body != null) builder.setHeader("Content-Type", contentType).setBody(body);
        // headers alternates name and value: index 0 is a name, 1 its value, and so on; an odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) builder.setHeader(headers[i], headers[i + 1]);
        Response response = HTTP.executeRequest(builder.build()).get(20, TimeUnit.SECONDS);
        String setCookie = response.getHeader("Set-Cookie");
        // Keeps only name=value, for example "SID=abc; Path=/" becomes "SID=abc", which is the
        // form a Cookie header carries.
        if (setCookie != null) cookie = setCookie.split(";")[0];
        return response;
    }

    Response json(String method, String path, String json) throws Exception {
        // A null json sends no body and therefore no Content-Type.
        return send(method, path, "application/json",
                json == null ? null : json.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, Object> decode(Response response) {
        return JSON.decode(response.getResponseBody());
    }

    /** Creates a container of the image and returns its id. */
    String create(String image) throws Exception {
        // The image name is put into the JSON unescaped, so it must hold no quote or backslash.
        Response response = json("POST", "/containers/create", "{\"Image\": \"" + image + "\"}");
        if (response.getStatusCode() != 201) throw new AssertionError(response.getResponseBody());
        return (String) decode(response).get("Id");
    }

    /** Opens the container's attach socket; what it receives goes to the queue. */
    WebSocket attach(String id, BlockingQueue<String> received) throws Exception {
        String url = base.replaceFirst("http", "ws") + "/containers/" + id + "/attach/ws?stream=1";
        return HTTP.prepareGet(url).execute(new WebSocketUpgradeHandler.Builder()
                .addWebSocketListener(new WebSocketTextListener() {
                    @Override public void onOpen(WebSocket websocket) {
                    }
                    @Override public void onClose(WebSocket websocket) {
                    }
                    @Override public void onError(Throwable t) {
                    }
                    @Override public void onMessage(String message) {
                        received.add(message);
                    }
                }).build()).get(20, TimeUnit.SECONDS);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks up to 200 times, 50 ms apart, which is about ten seconds, then checks once more
        // and fails if the condition is still false.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(50);
        if (!condition.call()) throw new AssertionError("timed out");
    }
}
