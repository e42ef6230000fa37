/*
 * When an HTTP session ends, sends a forced delete request for each container id stored under the
 * session's Containers.ID_LIST attribute. It uses the shared client and the URL builder from
 * SSLConfig.
 */
package jp.ac.valrivex.eng.kagawa_lab.listener;

import java.util.ArrayList;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import jp.ac.valrivex.eng.kagawa_lab.servlet.Containers;
import jp.ac.valrivex.eng.kagawa_lab.util.SSLConfig;

import org.asynchttpclient.AsyncHttpClient;

public class ContainerRemover implements HttpSessionListener {

	@Override
	public void sessionCreated(HttpSessionEvent se) {
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		AsyncHttpClient client = SSLConfig.getClient();
		@SuppressWarnings("unchecked")
		ArrayList<String> idList = (ArrayList<String>) se.getSession()
				.getAttribute(Containers.ID_LIST);
		// sessions that never created a container have no list
		if (idList == null) {
			return;
		}
		for (String id : idList) {
			String url = SSLConfig.buildURL("/containers/" + id
					+ "?force=true");
			// The returned future is not awaited, so this method returns before the deletions
			// finish.
			client.prepareDelete(url).execute();
		}
	}

}
