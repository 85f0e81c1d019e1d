package net.renvonia.cmsv6.callback;

/**
 * Result of a RequestUtil request, delivered on the main thread.
 */
public interface RequestCallback {

    /**
     * @param responseInfo the raw reply body
     */
    void onSuccess(String responseInfo);

    /**
     * @param errorMsg why the request failed
     */
    void onError(String errorMsg);
}
