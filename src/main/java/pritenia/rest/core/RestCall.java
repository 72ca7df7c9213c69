/*
 * Pairs a Retrofit call with its RestCallback so that one cancel reaches both; a null call is
 * treated as not executed.
 */
package pritenia.rest.core;

public final class RestCall {
    private retrofit2.Call call;
    private RestCallback callback;

    public RestCall(retrofit2.Call call, RestCallback callback) {
        this.call = call;
        this.callback = callback;
    }

    public boolean isExecuted() {
        boolean executed = false;
        if (call != null) {
            executed = call.isExecuted();
        }
        return executed;
    }

    /**
     * Does nothing before the call has executed, so an unsent call is not canceled and no cancel
     * event is posted.
     */
    public void cancel() {
        if (isExecuted()) {
            call.cancel();
            if (callback != null) {
                callback.cancel();
            }
        }
    }
}
