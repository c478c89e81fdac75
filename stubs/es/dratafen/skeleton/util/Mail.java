// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util;

/**
 * The SMTP account mail is sent through. sslPort, when given, is the port for SMTP over SSL;
 * otherwise port is used with STARTTLS when the server offers it.
 */
public class Mail {

	final String user;
	final String password;
	final String host;
	final String port;
	final String sslPort;

	public Mail(String user, String password, String host, String port, String sslPort) {
		this.user = user;
		this.password = password;
		this.host = host;
		this.port = port;
		this.sslPort = sslPort;
	}
}
