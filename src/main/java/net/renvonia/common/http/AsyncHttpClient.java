/*
 * Runs each request on a shared pool of four threads. sendRequest records the request under its
 * Context and queues it; execute performs a blocking GET or POST and reads the body as UTF-8;
 * Request.run parses the JSON and posts the outcome to the main thread. The per-context map is the
 * shared state: delivery on the main thread removes a request from it, and cancelRequest removes a
 * context's whole list and flags each request so its reply is dropped. Cancelling does not stop
 * the network call, which runs until it completes or times out.
 */
package net.renvonia.common.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.json.JSONObject;

/**
 * Asynchronous HTTP requests whose reply is a JSON object.
 * A request runs on a small pool of background threads with HttpURLConnection (so the JVM's
 * http.proxyHost / http.proxyPort settings apply); GET without an entity, POST with it.
 * The listener is called on the main thread, unless cancelRequest was called for its context.
 */
public class AsyncHttpClient {
	private static final String TAG = "AsyncHttpClient";
	/**
	 * Milliseconds: 15 s to establish the connection and 30 s of waiting for data on any single
	 * read.
	 */
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;

	/**
	 * A static pool shared by all callers; at most four requests run at once, and the rest wait in
	 * its queue.
	 */
	private static final ExecutorService mExecutor = Executors.newFixedThreadPool(4);
	/** Requests not yet delivered, per context. */
	private static final Map<Context, List<Request>> mRequests = new HashMap<Context, List<Request>>();

	public static void sendRequest(Context context, String url, HttpEntity entity,
			AbstractAsyncResponseListener listener) {
		Request request = new Request(context, url, entity, listener);
		synchronized (mRequests) {
			List<Request> list = mRequests.get(context);
			if (list == null) {
				list = new ArrayList<Request>();
				mRequests.put(context, list);
			}
			list.add(request);
		}
		// Registered before it is queued, so a cancelRequest issued right after sendRequest still
		// finds the request and flags it.
		mExecutor.execute(request);
	}

	/** Drops the replies of every pending request started with this context. */
	public static void cancelRequest(Context context) {
		List<Request> list;
		synchronized (mRequests) {
			// The list is detached under the lock and the flags are set outside it. mCancelled is
			// volatile, so the flag is seen from any thread.
			list = mRequests.remove(context);
		}
		if (list != null) {
			for (Request request : list) {
				request.mCancelled = true;
			}
		}
	}

	private static void removeRequest(Request request) {
		synchronized (mRequests) {
			List<Request> list = mRequests.get(request.mContext);
			if (list != null) {
				list.remove(request);
				// Emptied lists are removed, so the map keeps no entry for a context with nothing
				// pending.
				if (list.isEmpty()) {
					mRequests.remove(request.mContext);
				}
			}
		}
	}

	private static String execute(String url, HttpEntity entity) throws IOException {
		// 查询串中的空格按 %20 发送
		HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setUseCaches(false);
			// Whether an entity is present alone decides the method: non-null means POST with the
			// entity as the body, null means GET.
			if (entity != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				Header contentType = entity.getContentType();
				if (contentType != null) {
					conn.setRequestProperty("Content-Type", contentType.getValue());
				}
				OutputStream out = conn.getOutputStream();
				entity.writeTo(out);
				out.close();
			} else {
				conn.setRequestMethod("GET");
			}
			int code = conn.getResponseCode();
			// Any status other than 200, including 201 or 204, becomes an IOException carrying the
			// code and the URL, and so reaches onFailure.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// Runs on success and on every exception, so the connection is released either way.
			conn.disconnect();
		}
	}

	private static final class Request implements Runnable {
		final Context mContext;
		final String mUrl;
		final HttpEntity mEntity;
		final AbstractAsyncResponseListener mListener;
		volatile boolean mCancelled = false;

		Request(Context context, String url, HttpEntity entity, AbstractAsyncResponseListener listener) {
			mContext = context;
			mUrl = url;
			mEntity = entity;
			mListener = listener;
		}

		@Override
		public void run() {
			JSONObject json = null;
			Throwable error = null;
			try {
				// Catching Throwable sends network errors, status errors, a body that is not a
				// JSON object and runtime errors alike to onFailure.
				json = new JSONObject(execute(mUrl, mEntity));
			} catch (Throwable e) {
				Log.e(TAG, "request failed: " + mUrl + " " + e);
				error = e;
			}
			final JSONObject response = json;
			final Throwable failure = error;
			// A Handler on the main looper makes both listener calls run on the UI thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Checked on the main thread just before delivery, so a cancelRequest that ran
					// earlier on the main thread always suppresses the reply; removeRequest is not
					// needed then, because cancelRequest already removed the list.
					if (mCancelled) {
						return;
					}
					removeRequest(Request.this);
					if (failure == null) {
						mListener.onSuccess(response);
					} else {
						mListener.onFailure(failure);
					}
				}
			});
		}
	}
}
