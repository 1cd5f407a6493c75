package com.zenlanex.stardunk.glue;

import android.util.Log;

import com.zenlanex.stardunk.Config;
import com.zenlanex.stardunk.Main;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Talks to the game's server. Requests queued by execute are POSTed one at a time on this thread;
 * the native peer, which the engine creates, handles the login.
 */
public class OnlineManager extends Thread implements Config {
	private static final String TAG = "SD::Glue::OnlineManagerJ";

	private native int newOnlineManager(int gameViewPtr);
	private native void logIn0(int nativeInstance);
	private native void disposeOnlineManager(int nativeInstance);

	private final LinkedBlockingQueue<String[]> requests = new LinkedBlockingQueue<String[]>();
	private int nativeInstance;

	public OnlineManager(Main activity, int gameViewPtr) {
		this.nativeInstance = newOnlineManager(gameViewPtr);
	}

	public int getNativeInstance() {
		return nativeInstance;
	}

	public void execute(int requestId, String path, String data) {
		requests.add(new String[] {path, data});
	}

	public void logIn() {
		logIn0(nativeInstance);
	}

	@Override
	public void run() {
		try {
			while (true) {
				String[] request = requests.take();
				try {
					post(request[0], request[1]);
				} catch (IOException e) {
					// A failed request is dropped; the next one is still sent.
					Log.w(TAG, "Request " + request[0] + " failed", e);
				}
			}
		} catch (InterruptedException e) {
			// dispose ends the thread
		}
	}

	private void post(String path, String data) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(SERVER_URL + path).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(data.getBytes("UTF-8"));
			out.close();
			InputStream in = connection.getInputStream();
			while (in.read() >= 0) {
			}
			in.close();
		} finally {
			connection.disconnect();
		}
	}

	public void dispose() {
		interrupt();
		disposeOnlineManager(nativeInstance);
	}
}
