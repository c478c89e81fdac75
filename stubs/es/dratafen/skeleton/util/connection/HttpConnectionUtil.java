// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP requests through Apache HttpClient. The response comes back for any status; a 200 reply
 * keeps its entity stream open for the caller to read and close.
 */
public class HttpConnectionUtil {

	private static final int METHOD_GET = 2;
	private static final int DEFAULT_TIMEOUT = 20000;

	private static CloseableHttpClient _client;

	/**
	 * Method 1 is a POST of body, method 2 a GET.
	 */
	public static HttpResponse getHttpResponse(String url, int method, HashMap<String, String> headers, HttpParams params, byte[] body) throws HttpConnectionException {
		return getHttpResponse(url, method, null, headers, params, body);
	}

	/**
	 * Same as above; queryParams are not used (the app passes none).
	 */
	public static HttpResponse getHttpResponse(String url, int method, List<NameValuePair> queryParams, HashMap<String, String> headers, HttpParams params, byte[] body) throws HttpConnectionException {
		HttpRequestBase request;
		if (method == METHOD_GET) {
			request = new HttpGet(url);
		} else {
			HttpPost post = new HttpPost(url);
			if (body != null) {
				post.setEntity(new ByteArrayEntity(body));
			}
			request = post;
		}
		return execute(request, headers, params);
	}

	/**
	 * POST of a multipart body; the entity reports the upload progress while it is written.
	 */
	public static HttpResponse getHttpResponse(String url, HashMap<String, String> headers, HttpParams params, SimpleMultipartEntity entity) throws HttpConnectionException {
		HttpPost post = new HttpPost(url);
		post.setEntity(entity);
		return execute(post, headers, params);
	}

	public static boolean isConnectionActive(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static HttpResponse execute(HttpRequestBase request, HashMap<String, String> headers, HttpParams params) throws HttpConnectionException {
		int connectTimeout = params == null ? DEFAULT_TIMEOUT : HttpConnectionParams.getConnectionTimeout(params);
		int socketTimeout = params == null ? DEFAULT_TIMEOUT : HttpConnectionParams.getSoTimeout(params);
		request.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(socketTimeout)
				.setConnectionRequestTimeout(connectTimeout).build());
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.setHeader(header.getKey(), header.getValue());
			}
		}
		try {
			HttpResponse response = getClient().execute(request);
			HttpEntity entity = response.getEntity();
			// Callers read only 200 replies; any other body is read now so its connection goes
			// back to the pool.
			if (entity != null && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				response.setEntity(new BufferedHttpEntity(entity));
			}
			return response;
		} catch (IOException e) {
			throw new HttpConnectionException("Request to " + request.getURI() + " failed", e);
		}
	}

	private static synchronized CloseableHttpClient getClient() {
		if (_client == null) {
			PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.register("https", new SystemSslSocketFactory())
							.build());
			manager.setMaxTotal(20);
			manager.setDefaultMaxPerRoute(10);
			// A connection is not kept for the next request: one the server has closed meanwhile
			// would fail that request.
			_client = HttpClientBuilder.create().setConnectionManager(manager)
					.setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE).build();
		}
		return _client;
	}

	/**
	 * TLS with the JVM's default SSL context (javax.net.ssl.* system properties). HttpClient's own
	 * SSLConnectionSocketFactory is not used: Android's framework keeps older copies of some
	 * org.apache.http.conn.ssl classes that break its static initialisation.
	 */
	private static class SystemSslSocketFactory implements LayeredConnectionSocketFactory {

		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket plain = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				plain.bind(localAddress);
			}
			plain.connect(remoteAddress, connectTimeout);
			if (connectTimeout > 0 && plain.getSoTimeout() == 0) {
				// bounds the handshake; the request's socket timeout is set afterwards
				plain.setSoTimeout(connectTimeout);
			}
			return createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			ssl.startHandshake();
			if (!new DefaultHostnameVerifier().verify(target, ssl.getSession())) {
				ssl.close();
				throw new SSLPeerUnverifiedException("Certificate does not match host " + target);
			}
			return ssl;
		}
	}
}
