/**
 * Callback interface used by BackgroundFetcher to deliver fetch results back to the caller.
 * All methods are invoked on the EDT.
 */
public interface FetchCallback {
    void onData(byte[] data);
    void onPending();
    /**
     * Called only for error responses; a failed fetch calls nothing.
     */
    void onError();
}
