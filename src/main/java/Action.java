/**
 * A deferred action; `onComplete` is invoked when it runs.
 */
public interface Action {
    /**
     * ServiceProvider implements this to invalidate its cached tables and headers.
     */
    void onComplete();
}
