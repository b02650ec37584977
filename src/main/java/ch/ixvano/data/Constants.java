/*
 * Holds the default connection and socket timeouts used by DefaultRequestContext.
 */
package ch.ixvano.data;

public class Constants {
	public static final int DEFAULT_CONNECTION_TIMEOUT = 5000;
	public static final int DEFAULT_SOCKET_TIMEOUT = 8000;
}
