/*
 * Bridges a browser WebSocket on /containers/{id}/attach/ws to the engine's own attach WebSocket
 * for the same container. onOpen opens the engine-side socket and blocks until the upgrade
 * finishes. From then on, text from the page goes through onMessage to the engine. Text from the
 * engine is written to the Swing console under the container id and echoed to the page. Closing
 * either side closes the other: an engine close closes the page session, and a page close closes
 * the engine socket. The two fields carry the engine-side client and socket from onOpen to the
 * other handlers.
 */
package jp.ac.valrivex.eng.kagawa_lab.servlet;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.PathParam;
import javax.websocket.server.ServerEndpoint;

import jp.ac.valrivex.eng.kagawa_lab.util.SSLConfig;
import jp.ac.valrivex.eng.kagawa_lab.util.SwingMain;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.ws.WebSocket;
import org.asynchttpclient.ws.WebSocketTextListener;
import org.asynchttpclient.ws.WebSocketUpgradeHandler;

/**
 * The {id} segment is bound to each handler's id parameter and reused unchanged in the engine
 * path.
 */
@ServerEndpoint("/containers/{id}/attach/ws")

/**
 * A WebSocket handler to handle "/containers/{name or ID}/attach/ws".
 *
 */
public class Attach {

    AsyncHttpClient client;
    /**
     * Assigned only when the upgrade in onOpen succeeds; it stays null if attaching failed, which
     * is why onClose checks it.
     */
    WebSocket webSocket;

    @OnMessage  public void onMessage(
            String message, Session session,
            @PathParam("id") String id) {
        // Relays the page's text as is to the engine socket, so it relies on onOpen having
        // completed the upgrade.
        webSocket.sendMessage(message);
    }

    @OnOpen  public void onOpen(Session session,
            EndpointConfig config,
            @PathParam("id") String id) {
        client = SSLConfig.getClient();
        try {
            String url = SSLConfig.buildURL("/containers/" + id + "/attach/ws")
                .replaceFirst("http", "ws");
            String qs = session.getQueryString();
            // The page's query string is passed on verbatim, for example "stream=1&stdin=1" gives
            // ".../attach/ws?stream=1&stdin=1".
            if (qs != null) url = url + "?" + qs;
            // get() blocks until the engine accepts the upgrade, so webSocket is set before this
            // handler returns and before any page message arrives.
            webSocket = client
                    .prepareGet(url).execute(
                            new WebSocketUpgradeHandler.Builder().addWebSocketListener(
                                    new WebSocketTextListener() {

                                        @Override  public void onOpen(WebSocket websocket) {
                                        }

                                        @Override  public void onError(Throwable t) {
                                        }

                                        // When the engine ends the attach stream, the page session
                                        // is closed too, so the browser sees the end of output;
                                        // close errors are ignored.
                                        @Override  public void onClose(WebSocket websocket) {
                                            try {
                                                session.close();
                                            } catch (IOException e1) {
                                            }
                                        }
                                        // Each engine text frame is both logged to the console
                                        // under the container id and sent to the page; a failed
                                        // send is dropped and does not stop the relay.
                                        @Override  public void onMessage(String message) {
                                            SwingMain.addToConsole(id, message);
                                            try {
                                                session.getBasicRemote().sendText(message);
                                            } catch (IOException e) {
                                            }
                                        }
                                    }).build()).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            // with no socket to the engine, the page's socket is closed too
            try {
                session.close(new CloseReason(CloseCodes.UNEXPECTED_CONDITION, "attach failed"));
            } catch (IOException e1) {
            }
        }
    }

    @OnClose  public void onClose(Session session,
            @PathParam("id") String id) {
        try {
            if (webSocket != null) webSocket.close();
        } catch (IOException e) {
        }
    }

    @OnError public void onError(Throwable t,
            @PathParam("id") String id) {
    }
}
