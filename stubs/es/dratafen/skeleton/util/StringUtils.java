// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Base64;

import com.zalvenex.model.OnPageMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Joins the elements with the separator; null or empty gives "".
	 */
	public static String toString(Collection<?> list, String separator) {
		StringBuilder builder = new StringBuilder();
		if (list != null) {
			for (Object item : list) {
				if (builder.length() > 0) {
					builder.append(separator);
				}
				builder.append(item);
			}
		}
		return builder.toString();
	}

	/**
	 * Splits on the literal separator; null or empty gives an empty list.
	 */
	public static List<String> toList(String text, String separator) {
		if (GeneralUtils.isNullOrEmpty(text)) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(text.split(Pattern.quote(separator))));
	}

	/**
	 * The text on one line, for a list preview.
	 */
	public static String cleanFirstLine(String body) {
		return body == null ? "" : body.replaceAll("[\\r\\n]+", " ").trim();
	}

	/**
	 * The body of a forwarded message: the original's header lines, then its body.
	 */
	public static String getFormattedBody(Context context, String to, OnPageMessage original) {
		Date date = new Date(original.getCreatedOn());
		return "\n\n---------- Forwarded message ----------\n"
				+ "From: " + original.getSenderFrom() + "\n"
				+ "Date: " + DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date) + "\n"
				+ "To: " + to + "\n"
				+ "Subject: " + original.getSubject() + "\n\n"
				+ original.getBody();
	}

	public static String buildBasicAuthenticationHeaderValue(String user, String password) {
		return "Basic " + Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String buildBearerAuthenticationHeaderValue(String token) {
		return "Bearer " + token;
	}
}
