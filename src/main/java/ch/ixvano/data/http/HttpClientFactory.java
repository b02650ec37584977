package ch.ixvano.data.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Makes the HTTP clients of the data tasks. Every client is new, so its parameters (user agent, timeouts) can be
 * changed by its user alone; its connection manager may be used from several threads and knows http and https.
 */
public class HttpClientFactory {
	private static final HttpClientFactory instance = new HttpClientFactory();

	public static HttpClientFactory getInstance() {
		return instance;
	}

	public HttpClient getNewHttpClient() {
		return new DefaultHttpClient(new PoolingClientConnectionManager());
	}
}
