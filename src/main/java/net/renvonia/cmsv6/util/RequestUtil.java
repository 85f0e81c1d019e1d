/*
 * Uploads image files as multipart POSTs through a single lazily created instance. That instance
 * holds one OkHttpClient and a Handler bound to the main looper. uploadImage enqueues the request
 * on OkHttp's own threads, and each outcome, success or error, is posted through mMainHandler. As
 * a result, RequestCallback methods run on the main thread and can update views.
 */
package net.renvonia.cmsv6.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import net.renvonia.cmsv6.callback.RequestCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads files to the server with OkHttp; results come back on the main thread.
 */
public class RequestUtil {

    /**
     * Sets the content type of the file part, whatever the file's actual format.
     */
    private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");

    private static RequestUtil sInstance;

    /**
     * One client is shared by every upload, so OkHttp's connection pool and threads are reused.
     */
    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private RequestUtil() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized RequestUtil getInstance() {
        if (sInstance == null) {
            sInstance = new RequestUtil();
        }
        return sInstance;
    }

    /**
     * Multipart POST of the image: form part "userId" and file part "file".
     * callback.onSuccess gets the reply body; onError the failure's message.
     */
    public void uploadImage(String url, String localFilePath, int userId, final RequestCallback callback) {
        File file = new File(localFilePath);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("userId", String.valueOf(userId))
                .addFormDataPart("file", file.getName(), RequestBody.create(MEDIA_TYPE_JPEG, file))
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        // enqueue returns at once; onFailure and onResponse run on an OkHttp background thread.
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // String.valueOf turns a null message into the text "null" rather than passing
                // null to onError.
                postError(callback, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Non-2xx replies are reported as, for example, "HTTP 500", and the body is
                    // not read.
                    if (!response.isSuccessful()) {
                        postError(callback, "HTTP " + response.code());
                        return;
                    }
                    // The body is read here on the background thread because string() does network
                    // I/O; it can be consumed only once.
                    final String responseInfo = response.body().string();
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(responseInfo);
                        }
                    });
                } catch (IOException e) {
                    postError(callback, String.valueOf(e.getMessage()));
                } finally {
                    // Closing in finally releases the connection on every path, including the
                    // early return for a non-2xx code.
                    response.close();
                }
            }
        });
    }

    private void postError(final RequestCallback callback, final String errorMsg) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(errorMsg);
            }
        });
    }
}
