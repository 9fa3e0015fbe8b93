package com.dralenia.peig.communication;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Checks made before the app talks to an AIM. Both block, so they run off the main thread
 * where a server is contacted.
 */
public final class CommunicationTests {

	/** Milliseconds that testCommunication waits for the connection, as HttpComm does. */
	private static final int CONNECT_TIMEOUT = 10000;

	private CommunicationTests() {
	}

	/**
	 * True when the device has a connected network.
	 */
	public static boolean testBaseConnectivity(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when the AIM's host accepts a connection on the url's port (the scheme's default when
	 * the url names none). A null or malformed url gives false.
	 * @param aimUrl - aim url ("http://aim-server/AIM/services/R3")
	 */
	public static boolean testCommunication(String aimUrl) {
		try {
			URL url = new URL(aimUrl);
			int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(url.getHost(), port), CONNECT_TIMEOUT);
				return true;
			} finally {
				socket.close();
			}
		} catch (IOException e) {
			return false;
		}
	}
}
