/*
 * Provides the app's HTTP transport. A shared OkHttp client, built lazily and limited to the
 * RESTRICTED_TLS connection spec, serves GET and POST calls. The POST path returns the body text
 * and the first peer certificate in an HttpResult. Every client use goes through the synchronized
 * getClient and createClient pair, so the client is built once until clearCache discards and
 * rebuilds it. Two further methods bypass OkHttp: one uses HttpsURLConnection, the other writes a
 * raw request over a plain socket.
 */
package com.dralenia.peig.communication;

import com.dralenia.common.log.Log;
import com.dralenia.peig.PeigApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.conscrypt.Conscrypt;

public final class HttpComm {
	
	private final static MediaType mediaType = MediaType.parse("application/soap+xml; charset=utf-8");
	
	public HttpComm() {
		
	}
	
	/**
	 * Returns the response headers as "name: value" lines, then a blank line, then the body lines
	 * joined without their line breaks. The status line sits under a null key, so it prints as
	 * "null: HTTP/1.1 200 OK". Redirects are not followed, and caller headers are set after the
	 * default Content-type, so a matching key overrides it.
	 */
	public static String _callHttps(String postURL, String xmlToSend, HashMap<String,String> headers) throws Exception {

        // The cast throws ClassCastException for a non-https URL.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(postURL).openConnection();

        connection.setInstanceFollowRedirects(false);

        connection.setDoInput(true);

        connection.setDoOutput(true);

        connection.setRequestMethod("POST");
        
        connection.setRequestProperty("Content-type","text/xml; charset=utf-8");
        
        if (headers != null) {
        	Iterator<String> keys = headers.keySet().iterator();
        	while (keys.hasNext()) {
        		String key = keys.next();
        		connection.setRequestProperty(key,headers.get(key));
        	}
        }

        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
        writer.write(xmlToSend);
        writer.close();

        // getInputStream throws IOException on an error status, so error bodies are never read
        // here.
        InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");

        BufferedReader readBuffer = new BufferedReader(reader);
        
        StringBuffer bufferedText = new StringBuffer();
        
        Map<String, List<String>> map = connection
                .getHeaderFields();
        
        Iterator<String> mapIter = map.keySet().iterator();
        
        String head;
        
        while (mapIter.hasNext()) {
        	head = mapIter.next();
        	
        	Iterator<String> iter = map.get(head).iterator();
            
            
            while (iter.hasNext()) {

                bufferedText.append(head + ": "
                        + iter.next() + "\n");

            }
        	
        }

        bufferedText.append("\n");

        String line;

        while ((line = readBuffer.readLine()) != null) {

            bufferedText.append(line);

        }

        try {

            readBuffer.close();

        } catch (Throwable ignore) {

        }

        return bufferedText.toString();

    }
	
	private static OkHttpClient client = null;
	
	/**
	 * Does nothing when a client already exists. If the Conscrypt or SSL context setup fails, the
	 * error is only printed and the client is built with OkHttp's default socket factory, keeping
	 * the same timeouts and TLS spec.
	 */
	private static synchronized void createClient() {
		if (client != null)
			return;
		
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
				.connectTimeout(10, TimeUnit.SECONDS)
				.writeTimeout(120, TimeUnit.SECONDS)
				.readTimeout(120, TimeUnit.SECONDS)
				.connectionSpecs(Collections.singletonList(ConnectionSpec.RESTRICTED_TLS));

		X509TrustManager defaultX509TrustManager;
		try {
			// The SSL context uses the app's SSL provider with Conscrypt's default trust manager,
			// and the same manager is given to OkHttp so both check certificates the same way.
			defaultX509TrustManager = Conscrypt.getDefaultX509TrustManager();
			SSLContext sslContext = SSLContext.getInstance("TLS",
					PeigApplication.getSslProvider());
			sslContext.init(null,
					new TrustManager[] { defaultX509TrustManager }, null);
			clientBuilder.sslSocketFactory(
					new InternalSSLSocketFactory(sslContext.getSocketFactory()),
					defaultX509TrustManager);
		} catch (Exception e) {
			e.printStackTrace();
		}

		client = clientBuilder.build();
	}
	
	/**
	 * Drops the shared client and builds a new one at once, so later calls get a new connection
	 * pool and read the SSL provider again.
	 */
	public static synchronized void clearCache() {
		client = null;
		createClient();
	}

	private static synchronized OkHttpClient getClient() {
		createClient();
		return client;
	}
	
	/**
	 * Returns the body text whatever the status code, since OkHttp does not throw on 4xx or 5xx.
	 * Reading the body fully also closes it.
	 */
	public static String callHttpGet(String postURL, Map<String,String> headers) throws IOException {
	        
	    OkHttpClient httpClient = getClient();
	        

		Request.Builder requestBuilder = new Request.Builder()
		.url(postURL)
		.get();

		if (headers != null) {
			Iterator<String> keys = headers.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				requestBuilder.addHeader(key,headers.get(key));
			}
		}
	
		Request request = requestBuilder.build();

		return httpClient.newCall(request).execute().body().string();
	}
	
	public static HttpResult callHttpPost(String postURL, byte[] xmlToSend, Map<String,String> headers) throws IOException {
        
        OkHttpClient httpClient = getClient();
        
		RequestBody body = RequestBody.create(mediaType, xmlToSend);
		Request.Builder requestBuilder = new Request.Builder()
		.url(postURL)
		.post(body);

		if (headers != null) {
			Iterator<String> keys = headers.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				requestBuilder.addHeader(key,headers.get(key));
			}
		}
	
		Request request = requestBuilder.build();


		Response resp = httpClient.newCall(request).execute();
		
		HttpResult result = new HttpResult();
		// The body is read before the handshake is inspected. A plain HTTP response has a null
		// handshake, so the lookup throws, the error is printed and the certificate stays null.
		result.setData(resp.body().string());
		
		try {
			// Keep the first peer certificate
			Iterator<Certificate> iter = resp.handshake().peerCertificates().iterator();
			// The loop stops once a certificate's encoding has been stored, which is the first
			// entry of the peer chain.
			while (iter.hasNext() && result.getCertificate() == null) {
				Certificate cert = iter.next();
				result.setCertificate(cert.getEncoded());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
    }
	
	/**
	 * Logs the URL, the request and the response at verbose level around the byte-array overload.
	 * Any IOException it throws passes straight to the caller.
	 */
	public static HttpResult callHttpPost(String postURL, String xmlToSend, HashMap<String,String> headers) throws IOException {
        
        Log.v(HttpComm.class.getSimpleName(), "URL: " + postURL);
		Log.v(HttpComm.class.getSimpleName(), "--> " + xmlToSend);
		// The body is encoded as UTF-8, the charset that its media type declares.
		HttpResult data = callHttpPost(postURL, xmlToSend.getBytes("UTF-8"), headers);
		Log.v(HttpComm.class.getSimpleName(), "<-- " + data.getData());
		
		// Result value
		return data;
    }
	
	
	/**
	 * Writes a hand-built HTTP/1.1 SOAP POST to port 80 of postHost and prints each reply line to
	 * standard output. Nothing is returned, and every error, including a failed host lookup, is
	 * only printed.
	 */
	public void _doHttp(String xmlToSend, String postHost,String postPath) throws IOException {
		Socket	socket = null;
        
		try {

			InetAddress	ipAddress = InetAddress.getByName(postHost);
			
			
			socket = new Socket(ipAddress, 80); // HTTP port 80
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream(), "UTF-8"));

			out.write("POST " + postPath + " HTTP/1.1\r\n");
			out.write("Host: " + postHost + "\r\n");
			// Content-Length counts UTF-8 bytes, not characters, to match the writer's charset;
			// for example, "é" is one character but two bytes.
			out.write("Content-Length: " + xmlToSend.getBytes("UTF-8").length + "\r\n");// length of text
			out.write("Content-Type: application/soap+xml; charset=UTF-8; action=\"ADUCIDrequest\"\r\n");
			out.write("Connection: close\r\n");
			out.write("SOAPAction: ADUCIDrequest\r\n");
			// This blank line ends the headers; without it the server would read the XML as
			// further headers.
			out.write("\r\n");// Important
			out.write(xmlToSend);
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				System.out.println(line);
			}
			try {
				in.close();
			} catch (IOException e) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
    }

}
