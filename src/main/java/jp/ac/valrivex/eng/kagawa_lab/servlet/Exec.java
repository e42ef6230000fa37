/*
 * Forwards requests for an exec instance to the backend, but only when the exec id is listed in
 * the session under Containers.EXEC_ID_LIST. Containers.decomposePath splits the path into an id
 * and an action. "json" is forwarded as a GET and "start" as a POST through the Containers
 * helpers, and anything else gets a 404.
 */
package jp.ac.valrivex.eng.kagawa_lab.servlet;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.ac.valrivex.eng.kagawa_lab.util.SSLConfig;

public class Exec extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public Exec() {
		super();
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = request.getPathInfo();
		String[] names = Containers.decomposePath(pathInfo);
		// Both an exec id and an action are needed; a path with fewer parts gets a 404.
		if (names.length < 2) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String id = names[0];
		// A newly created session holds no list, so the id check below fails with a 404.
		HttpSession session = request.getSession(true);
		// copied element by element to avoid an unchecked cast
		ArrayList<?> storedIds = (ArrayList<?>) session.getAttribute(Containers.EXEC_ID_LIST);
		ArrayList<String> execIdList = new ArrayList<String>();
		if (storedIds != null) {
			for (Object storedId : storedIds) {
				// An element that is not a String throws ClassCastException here.
				execIdList.add((String) storedId);
			}
		}
		boolean registeredId = false;
		if (execIdList != null) {
			for (String registered : execIdList) {
				if (registered.equals(id)) {
					registeredId = true;
					break;
				}
			}
		}
		if (!registeredId) {
			String msg = String.format(
					"The exec instance (%s) is not registered in session %s.",
					id, session.getId());
			response.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
			return;
		}
		switch (names[1]) {
		case "json": {
			String url = SSLConfig.buildURL("/exec/" + id + "/json");
			Containers.transferGet(request, response, url);
			return;
		}
		case "start": {
			String url = SSLConfig.buildURL("/exec/" + id + "/start");
			Containers.transferPost(request, response, url, false);
			return;
		}
		default:
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// POST is handled exactly like GET, so the action in the path, not the HTTP method, picks
		// the backend call.
		doGet(request, response);
	}

	public void destroy() {
		super.destroy();
	}

}
