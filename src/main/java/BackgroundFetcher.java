import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Off-EDT fetch helper. Issues the request on a worker thread then marshals the result back to
 * the EDT (Display.callSerially). At most ONE fetch is in flight at a time; the result is dropped
 * if the user navigated away from the destination meanwhile.
 */
public final class BackgroundFetcher {

    /** True while a fetch is running on the worker thread; further fetchAsync() calls are ignored
     *  until it finishes. */
    private static volatile boolean busy = false;

    /** Fire-and-forget fetch of `url`; `cb` runs on the EDT if `destination` is still current. */
    public static void fetchAsync(final Display display,
                                  final Displayable destination,
                                  final String url,
                                  final FetchCallback cb) {
        // busy is cleared only in fetchAndDispatch's finally. A call made meanwhile is dropped,
        // not queued.
        if (busy) return; // already running one fetch — don't stack
        busy = true;
        new Thread(new DispatchTask(2, display, destination, url, cb, null)).start();
    }

    /** Runs on the worker thread: fetches `url` and posts the result to the EDT. A failed fetch is
     *  dropped without a callback. */
    static void fetchAndDispatch(final Display display,
                                 final Displayable destination,
                                 final String url,
                                 final FetchCallback cb) {
        try {
            final byte[] bytes;
            try {
                bytes = TransportClient.fetchBytes(url);
            } catch (Exception e) {
                // On a transport failure no callback runs at all, not even onError. The finally
                // still clears busy.
                return;
            }
            // busy clears once the result is posted, so a new fetch can start before this result
            // is delivered.
            display.callSerially(new DispatchTask(3, display, destination, cb, bytes, null));
        } finally {
            busy = false;
        }
    }

    /** Runs on the EDT (via callSerially). Routes raw bytes to onError/onPending/onData, but
     *  only if the user hasn't navigated away since the request was issued. */
    static void dispatchResult(Display display, Displayable destination, FetchCallback cb,
            byte[] bytes) {
        // This is an identity check: any other screen, even one of the same kind, discards the
        // result.
        if (display.getCurrent() != destination) return;
        if (TransportClient.isErrorResponse(bytes)) {
            cb.onError();
            return;
        }
        // Error is tested before pending, and the pending state is handled before the callback
        // runs.
        if (TransportClient.isPendingResponse(bytes)) {
            TransportClient.handlePendingResponse(bytes);
            cb.onPending();
            return;
        }
        cb.onData(bytes);
    }
}
