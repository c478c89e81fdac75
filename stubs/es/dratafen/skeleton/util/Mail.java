// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util;

/**
 * The SMTP account mail is sent through, on port with STARTTLS when the server offers it.
 * sslPort is not used (the app passes none).
 */
public class Mail {

	final String user;
	final String password;
	final String host;
	final String port;

	public Mail(String user, String password, String host, String port, String sslPort) {
		this.user = user;
		this.password = password;
		this.host = host;
		this.port = port;
	}
}
