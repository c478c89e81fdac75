// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util.connection;

/**
 * A request could not be carried out (host unknown or unreachable, timeout, I/O error).
 */
public class HttpConnectionException extends Exception {

	public HttpConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
