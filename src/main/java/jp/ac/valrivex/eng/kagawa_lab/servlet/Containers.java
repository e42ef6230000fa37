/*
 * Proxies requests under /containers/ to the Docker engine at URLs built by SSLConfig.buildURL,
 * then copies the engine's status, headers and body back to the client. Access is scoped per HTTP
 * session: the session attribute ID_LIST holds the IDs of containers created through that session.
 * Any route naming a container is refused with 404 unless its ID is in that list. Creation checks
 * the requested image against Preferences, strips the port, volume and host settings, then records
 * the returned Id and shows it in the Swing frame if one is present. Exec IDs are recorded under
 * EXEC_ID_LIST. POST reuses GET's dispatch, so the incoming method does not decide which engine
 * method is used.
 */
package jp.ac.valrivex.eng.kagawa_lab.servlet;

import io.netty.handler.codec.http.HttpHeaders;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.swing.SwingUtilities;

import jp.ac.valrivex.eng.kagawa_lab.config.Preferences;
import jp.ac.valrivex.eng.kagawa_lab.util.SSLConfig;
import jp.ac.valrivex.eng.kagawa_lab.util.SwingMain;

import net.arnx.jsonic.JSON;

import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Response;
import org.eclipse.jetty.util.IO;

/**
 * Matches every path below /containers/, so getPathInfo holds the rest of the path starting with
 * '/'.
 */
@WebServlet("/containers/*")
/**
 * The class Containers is a servlet to send requests for "/containers/*" to dockerd.
 * Its responses are transfered in binary to the client.
 *
 */
public class Containers extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Session attribute key for the ArrayList of container IDs created in that session; the
     * per-container routes in doGet, doPut and doDelete check against it.
     */
    public static final String ID_LIST = "IdList";
    /**
     * Session attribute key for the ArrayList of exec IDs that the exec route appends to.
     */
    public static final String EXEC_ID_LIST = "ExecIdList";

    /**
     * A constructor.
     */
    public Containers() {
    }

    /**
     * Drops the leading '/' and splits on '/'. For example "/abc123/start" gives ["abc123",
     * "start"] and "/json" gives ["json"]; String.split drops trailing empty pieces, so "/abc/"
     * gives ["abc"].
     */
    public static String[] decomposePath(String pathInfo) {
        return pathInfo.substring(1).split("/");
    }

    /**
     * Returns true when the ID is in the session's list. Otherwise it sends a 404 naming the ID
     * and session and returns false, so callers only need to return. A request without a session
     * gets a new, empty one and is therefore refused.
     */
    private boolean isRegisteredId(HttpServletRequest request, HttpServletResponse response, String id)
            throws IOException {
        HttpSession session = request.getSession(true);
        @SuppressWarnings("unchecked")
        ArrayList<String> idList = (ArrayList<String>) session.getAttribute(ID_LIST);
        if (idList != null && idList.contains(id)) {
          return true;
        }
        String msg = String.format("The container (%s) is not registered in session %s.",
            id, session.getId());
        response.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
        return false;
    }

    /**
     * A handler for a GET request.
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String pathInfo = request.getPathInfo();
        System.err.println("Containers (" + request.getMethod() + "): " + pathInfo);
        String[] names = decomposePath(pathInfo);
        if (names.length < 1) {
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
        }

        boolean registeredId = false;
        String id;
        String url;
        // "create" and "json" act on the engine as a whole and need no container ID, so they are
        // dispatched before the registration check.
        switch (names[0]) {
        case "create":
            url = SSLConfig.buildURL("/containers/create");
            transferCreate(request, response, url);
            return;
        case "json":
            url = SSLConfig.buildURL("/containers/json");
            transferGet(request, response, url);
            return;
        default:
            break;
        }

        // Every other route needs both an ID and an action, as in "/abc123/start".
        if (names.length < 2) {
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
        }

        id = names[0];
        HttpSession session = request.getSession(true);
        System.err.printf("session ID: %s%n", session.getId());
        @SuppressWarnings("unchecked")
        ArrayList<String> idList = (ArrayList<String>) session.getAttribute(ID_LIST);
        // Same check as isRegisteredId, done inline so that every registered ID is logged while
        // searching.
        if (idList != null) {
          for (String registered : idList) {
            System.err.printf("registered: %s at %s%n", registered, session.getId());
            if (registered.equals(id)) {
              registeredId = true;
              break;
            }
          }
        }
        if (!registeredId) {
          String msg = String.format("The container (%s) is not registered in session %s.",
              id, session.getId());
          response.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
          return;
        }
        // kill, start, stop and restart pass useQs = true, so only the query string is sent on,
        // with no headers or body. archive and json are relayed as GETs.
        switch (names[1]) {
        case "archive":
            url = SSLConfig.buildURL("/containers/" + id + "/archive");
            transferGet(request, response, url);
            return;
        case "json":
            url = SSLConfig.buildURL("/containers/" + id + "/json");
            transferGet(request, response, url);
            return;
        case "kill":
            url = SSLConfig.buildURL("/containers/" + id + "/kill");
            transferPost(request, response, url, true);
            return;
        case "start":
            url = SSLConfig.buildURL("/containers/" + id + "/start");
            transferPost(request, response, url, true);
            return;
        case "stop":
            url = SSLConfig.buildURL("/containers/" + id + "/stop");
            transferPost(request, response, url, true);
            return;
        case "restart":
            url = SSLConfig.buildURL("/containers/" + id + "/restart");
            transferPost(request, response, url, true);
            return;
        case "exec": {
            url = SSLConfig.buildURL("/containers/" + id + "/exec");
            // exec sends headers and body, and record = true makes the engine's JSON reply come
            // back decoded so its Id can be stored; a failed or Id-less reply stores nothing.
            HashMap<String, String> ret = transferPost(request, response, url, false, true);
            String execId = (ret != null) ? ret.get("Id") : null;
            if (execId != null) {
              @SuppressWarnings("unchecked")
              ArrayList<String> execIdList = (ArrayList<String>) session.getAttribute(EXEC_ID_LIST);
              // The list is created on first use, and setAttribute stores it back so the session
              // holds it from then on.
              if (execIdList == null) execIdList = new ArrayList<>();
              execIdList.add(execId);
              session.setAttribute(EXEC_ID_LIST, execIdList);
            }
            return;
        }
        default:
            break;
        }
        // An unknown action for a registered container ends here with a bare 404.
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * Copies all client headers, reads the whole body as UTF-8 JSON and vets it before forwarding.
     * On success it registers the new container ID in the session so later per-container routes
     * accept it.
     */
    private void transferCreate(HttpServletRequest request, HttpServletResponse response, String url)
    throws IOException {
        String contents;

        AsyncHttpClient client = SSLConfig.getClient();
        BoundRequestBuilder builder = client.preparePost(url);
        Enumeration<String> headers = request.getHeaderNames();
        while (headers.hasMoreElements()) {
            String name = headers.nextElement();
            builder.setHeader(name, Collections.list(request.getHeaders(name)));
        }
        try (ServletInputStream in = request.getInputStream();) {
            byte[] buf = IO.readBytes(in);
            contents = new String(buf, StandardCharsets.UTF_8);
            HashMap<String, String> json = JSON.decode(contents);
            // A missing "Image" key gives null, which isSafeImage rejects, so the request ends
            // with 400 and nothing is sent to the engine.
            String image = json.get("Image");
            boolean safe = Preferences.isSafeImage(image);
            if (!safe) {
                String msg = String.format("WappenLiteDocker: bad image name (%s)", image);
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
                return;
            }

            // strip port, volume and host settings before forwarding
            json.remove("ExposedPorts");
            json.remove("Volumes");
            json.remove("HostConfig");
            // Re-encoded after the removals, so the engine receives every other key from the
            // client as sent.
            contents = JSON.encode(json);
            Future<Response> f =
                builder.setBody(contents).execute();
            HttpSession session = request.getSession(true);
            // record = true both relays the engine's reply and returns it decoded, which is how
            // the new container's Id is obtained.
            HashMap<String, String> ret = forwardResponse(response, f, true);
            try {
              String id = (ret != null) ? ret.get("Id") : null;
              // An error reply or a failed request carries no "Id", so nothing is registered.
              if (id == null) return;
              @SuppressWarnings("unchecked")
              ArrayList<String> idList = (ArrayList<String>) session.getAttribute(ID_LIST);
              if (idList == null) idList = new ArrayList<>();
              idList.add(id);
              session.setAttribute(ID_LIST, idList);
                // The frame is read from the servlet context and may be absent; invokeLater runs
                // addContainer on the Swing event thread rather than the request thread.
                SwingMain frame = (SwingMain) getServletContext().getAttribute(SwingMain.FRAME);
                if (frame != null) {
                  SwingUtilities.invokeLater(() -> frame.addContainer(id));
                }
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * A utility method to transfer a POST request to dockerd.
     * @param request
     * @param response
     * @param url
     * @throws IOException
     */
    static void transferPost(HttpServletRequest request, HttpServletResponse response, String url,
            boolean useQs) throws IOException {
        // Public entry point that never records; it always gives up the decoded body.
        transferPost(request, response, url, useQs, false);
    }

    /**
     * As above; with record, the JSON body of a forwarded request's response is also returned.
     */
    private static HashMap<String, String> transferPost(HttpServletRequest request,
            HttpServletResponse response, String url, boolean useQs, boolean record) throws IOException {
        AsyncHttpClient client = SSLConfig.getClient();
        // Body mode: copies client headers and streams the request body to the engine unchanged.
        if (!useQs) {
          BoundRequestBuilder builder = client.preparePost(url);
          Enumeration<String> headers = request.getHeaderNames();
          while (headers.hasMoreElements()) {
            String name = headers.nextElement();
            builder.setHeader(name, Collections.list(request.getHeaders(name)));
          }
          try (ServletInputStream in = request.getInputStream();) {
            Future<Response> f = builder.setBody(in).execute();
            return forwardResponse(response, f, record);
          }
        } else {
          // Query mode: no headers or body, only the query string, for example ".../stop" with
          // "t=5" becomes ".../stop?t=5"; the reply is relayed unrecorded, so null is returned.
          String qs = request.getQueryString();
          if (qs != null) url = url + "?" + qs;
          Future<Response> f = client.preparePost(url).execute();
          forwardResponse(response, f);
          return null;
        }
    }

    /**
     * A utility method to transfer a GET request to dockerd.
     * @param request
     * @param response
     * @param url
     * @throws IOException
     */
    static void transferGet(HttpServletRequest request, HttpServletResponse response, String url)
    throws IOException {
        // Appends the client's query string, copies every client header and sends a bodiless GET,
        // then relays the reply.
        AsyncHttpClient client = SSLConfig.getClient();
        String qs = request.getQueryString();
        if (qs != null) url = url + "?" + qs;
        BoundRequestBuilder builder = client.prepareGet(url);
        Enumeration<String> headers = request.getHeaderNames();
        while (headers.hasMoreElements()) {
            String name = headers.nextElement();
            builder.setHeader(name, Collections.list(request.getHeaders(name)));
        }
        Future<Response> f = builder.execute();
        forwardResponse(response, f);
    }

    /**
     * A utility method to transfer a DELETE request to dockerd.
     * @param request
     * @param response
     * @param url
     * @throws IOException
     */
    private void transferDelete(HttpServletRequest request, HttpServletResponse response, String url)
    throws IOException {
        // Same as transferGet but with DELETE, so options such as a force flag in the query string
        // reach the engine.
        AsyncHttpClient client = SSLConfig.getClient();
        String qs = request.getQueryString();
        if (qs != null) url = url + "?" + qs;
        BoundRequestBuilder builder = client.prepareDelete(url);
        Enumeration<String> headers = request.getHeaderNames();
        while (headers.hasMoreElements()) {
            String name = headers.nextElement();
            builder.setHeader(name, Collections.list(request.getHeaders(name)));
        }
        Future<Response> f = builder.execute();
        forwardResponse(response, f);
    }

    /**
     * A utility method to transfer a PUT request to dockerd.
     * @param request
     * @param response
     * @param url
     * @throws IOException
     */
    private void transferPut(HttpServletRequest request, HttpServletResponse response, String url)
    throws IOException {
        // Like transferDelete but with PUT, and it also streams the client's request body, as the
        // archive upload route needs.
        AsyncHttpClient client = SSLConfig.getClient();
        String qs = request.getQueryString();
        if (qs != null) url = url + "?" + qs;
        BoundRequestBuilder builder = client.preparePut(url);
        Enumeration<String> headers = request.getHeaderNames();
        while (headers.hasMoreElements()) {
            String name = headers.nextElement();
            builder.setHeader(name, Collections.list(request.getHeaders(name)));
        }
        try (ServletInputStream in = request.getInputStream();) {
            Future<Response> f = builder.setBody(in).execute();
            forwardResponse(response, f);
        }
    }

    /**
     * Forward the response from dockerd to the ssl-client.
     * @param response
     * @param f The future value of Response from dockerd.
     * @throws IOException
     */
    public static void forwardResponse(HttpServletResponse response, Future<Response> f)
            throws IOException {
        // Streams the body without decoding it.
        forwardResponse(response, f, false);
    }

    /**
     * Forward the response from dockerd to the ssl-client.
     * @param response
     * @param f The future value of Response from dockerd.
     * @throws IOException
     */
    public static HashMap<String, String> forwardResponse(HttpServletResponse response, Future<Response> f,
        boolean record)
            throws IOException {
        try {
            // Blocks until the engine replies; an interrupted wait or failed request falls through
            // to the 500 below.
            Response result = f.get();
            int statusCode = result.getStatusCode();
            if (response != null) {
                response.setStatus(statusCode);
            }
            HttpHeaders headers = result.getHeaders();
            // setHeader replaces any earlier value, so for a header name that appears more than
            // once, the last value copied wins.
            for (Map.Entry<String, String> header : headers) {
                String key = header.getKey();
                String value = header.getValue();
                if (response != null) {
                  response.setHeader(key, value);
                }
            }
            ServletOutputStream out = null;
            try {
                // With a null response nothing is written, but the body is still read, and with
                // record it is still decoded, so the engine's reply can be used without relaying
                // it.
                out = (response != null) ? response.getOutputStream() : null;
                // Record mode buffers the whole body, writes it out, then decodes it as UTF-8
                // JSON. Stream mode copies it in 1024-byte chunks until read returns -1.
                if (record) {
                  byte[] tmp = result.getResponseBodyAsBytes();
                  if (out != null) {
                    out.write(tmp);
                  }
                  String body = new String(tmp, StandardCharsets.UTF_8);
                  return JSON.decode(body);
                } else {
                  InputStream in = result.getResponseBodyAsStream();
                  byte[] buf = new byte[1024];
                  while (true) {
                      int size = in.read(buf);
                      if (size < 0) break;
                      if (out != null) {
                          out.write(buf, 0, size);
                      }
                  }
                  return null;
                }
            } finally {
              // Closing the output stream in finally ends the client's response even when decoding
              // the JSON throws.
              if (out != null) {
                out.close();
              }
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }
    }

    /**
     * A handler for a POST request.
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Shares doGet's routes. For example a GET or a POST to "/abc/start" both send the engine
        // a POST, because the route decides the method.
        doGet(request, response);
        return;
    }

    /**
     * A handler for a PUT request.
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    protected void doPut(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String pathInfo = request.getPathInfo();
        System.err.println("Containers (" + request.getMethod() + "): " + pathInfo);
        String[] names = decomposePath(pathInfo);
        // Only "archive" is supported for PUT, and it needs a registered ID and an action segment.
        if (names.length < 2) {
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
        }
        String id = names[0];
        if (!isRegisteredId(request, response, id)) {
          return;
        }
        switch (names[1]) {
        case "archive":
            String url = SSLConfig.buildURL("/containers/" + id + "/archive");
            transferPut(request, response, url);
            return;
        default:
            break;
        }
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * A handler for a DELETE request.
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    protected void doDelete(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Any path whose first segment is a registered ID deletes that container; later segments
        // are ignored, so "/abc/x" still sends DELETE for /containers/abc.
        String pathInfo = request.getPathInfo();
        System.err.println("Containers (" + request.getMethod() + "): " + pathInfo);
        String[] names = decomposePath(pathInfo);
        if (names.length < 1) {
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
          return;
        }
        String id = names[0];
        if (!isRegisteredId(request, response, id)) {
          return;
        }
        String url = SSLConfig.buildURL("/containers/" + id);
        transferDelete(request, response, url);
    }
}
