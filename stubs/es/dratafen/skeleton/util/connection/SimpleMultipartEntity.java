// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util.connection;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A multipart/form-data body built in the given buffer. Writing it to the connection reports the
 * bytes sent to the listener.
 */
public class SimpleMultipartEntity extends AbstractHttpEntity {

	private static final int CHUNK_SIZE = 4096;

	private final ByteArrayOutputStream _out;
	private final ProgressUpdateListener _listener;
	private final String _boundary = "----" + UUID.randomUUID().toString().replace("-", "");

	public SimpleMultipartEntity(ByteArrayOutputStream out, ProgressUpdateListener listener) {
		_out = out;
		_listener = listener;
		setContentType("multipart/form-data; boundary=" + _boundary);
	}

	public String getBoundary() {
		return _boundary;
	}

	public void addPart(String name, String value) throws IOException {
		writePartHeader("Content-Disposition: form-data; name=\"" + name + "\"\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n");
		_out.write(value.getBytes(StandardCharsets.UTF_8));
		write("\r\n");
	}

	/**
	 * A null stream gives an empty file part; a null content type is sent as binary data.
	 */
	public void addPart(String name, String fileName, InputStream in, String contentType) throws IOException {
		writePartHeader("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"\r\n"
				+ "Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + "\r\n"
				+ "Content-Transfer-Encoding: binary\r\n");
		if (in != null) {
			byte[] buffer = new byte[CHUNK_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				_out.write(buffer, 0, read);
			}
		}
		write("\r\n");
	}

	public void writeLastBoundaryIfNeeds() throws IOException {
		write("--" + _boundary + "--\r\n");
	}

	private void writePartHeader(String headers) throws IOException {
		write("--" + _boundary + "\r\n" + headers + "\r\n");
	}

	private void write(String text) throws IOException {
		_out.write(text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public boolean isRepeatable() {
		return true;
	}

	@Override
	public long getContentLength() {
		return _out.size();
	}

	@Override
	public InputStream getContent() {
		return new ByteArrayInputStream(_out.toByteArray());
	}

	@Override
	public void writeTo(OutputStream outStream) throws IOException {
		byte[] body = _out.toByteArray();
		int sent = 0;
		while (sent < body.length) {
			int count = Math.min(CHUNK_SIZE, body.length - sent);
			outStream.write(body, sent, count);
			sent += count;
			if (_listener != null) {
				_listener.progressUpdate(sent, body.length);
			}
		}
		outStream.flush();
	}

	@Override
	public boolean isStreaming() {
		return false;
	}
}
