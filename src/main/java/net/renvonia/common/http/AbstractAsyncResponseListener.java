package net.renvonia.common.http;

import org.json.JSONObject;

/**
 * Reply of an AsyncHttpClient request, delivered on the main thread.
 * Subclasses override what they need; both bodies are empty.
 */
public abstract class AbstractAsyncResponseListener {

	/** The reply body parsed as a JSON object. */
	protected void onSuccess(JSONObject response) {
	}

	/** A network error, an HTTP status other than 200, or a body that is not a JSON object. */
	protected void onFailure(Throwable error) {
	}
}
