/*
 * Stand-in for the frontend's client library: builds a ClientController on the folder that the url
 * names. The credentials are taken and not checked; no sign-in service is rebuilt.
 */
package eu.telverel.execware.client;

import eu.telverel.execware.client.entities.TelverelModel;

import java.nio.file.Paths;

public class ClientBuilder {
	private String url;

	public static ClientBuilder getNew() {
		return new ClientBuilder();
	}

	public ClientBuilder url(String url) {
		this.url = url;
		return this;
	}

	public ClientBuilder credentials(String userName, String password, String tenant) {
		return this;
	}

	public <T extends TelverelModel> ClientController<T> build(Class<T> entityClass) {
		return new ClientController<>(Paths.get(url), entityClass);
	}
}
