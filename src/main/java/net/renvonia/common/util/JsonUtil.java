package net.renvonia.common.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

/**
 * JSON to Java object: the JSON keys are mapped onto the class's fields of the same name.
 */
public class JsonUtil {
	private static final String TAG = "JsonUtil";
	private static final Gson mGson = new Gson();

	/**
	 * @return an instance of cls filled from json, or null when json does not fit the class
	 */
	public static Object fromJsonToJava(Context context, JSONObject json, Class<?> cls) {
		try {
			return mGson.fromJson(json.toString(), cls);
		} catch (JsonSyntaxException e) {
			Log.e(TAG, "fromJsonToJava " + cls.getSimpleName() + ": " + e.getMessage());
			return null;
		}
	}
}
