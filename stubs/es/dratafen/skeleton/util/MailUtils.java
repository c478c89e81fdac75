// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailUtils {

	/**
	 * Sends a plain text mail with the files attached, from the account's user, over
	 * authenticated SMTP. Returns whether it was sent.
	 */
	public static boolean sendMail(Mail config, String[] to, String subject, String body, File[] attachments) {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", config.host);
		properties.put("mail.smtp.auth", "true");
		properties.put("mail.smtp.port", config.port);
		properties.put("mail.smtp.starttls.enable", "true");
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(properties));
			message.setFrom(new InternetAddress(config.user));
			List<InternetAddress> recipients = new ArrayList<>();
			for (String address : to) {
				if (!address.trim().isEmpty()) {
					recipients.add(new InternetAddress(address.trim()));
				}
			}
			message.setRecipients(Message.RecipientType.TO, recipients.toArray(new InternetAddress[0]));
			message.setSubject(subject, "UTF-8");

			MimeMultipart content = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(body, "UTF-8");
			content.addBodyPart(text);
			if (attachments != null) {
				for (File file : attachments) {
					MimeBodyPart part = new MimeBodyPart();
					part.attachFile(file);
					content.addBodyPart(part);
				}
			}
			message.setContent(content);
			Transport.send(message, config.user, config.password);
			return true;
		} catch (MessagingException | IOException e) {
			AppLog.e("Cannot send the mail", e);
			return false;
		}
	}
}
