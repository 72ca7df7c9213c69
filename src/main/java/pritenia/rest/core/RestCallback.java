/*
 * Receives a Retrofit call's outcome and copies the status code, headers, and either the error
 * text or the parsed body into the request's response event. It then posts that event on the
 * default EventBus, as sticky or normal as the request asks. Nothing happens when there is no
 * request or it carries no event.
 */
package pritenia.rest.core;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Callback;
import retrofit2.Response;

import pritenia.core.L;

public final class RestCallback implements Callback {
    private static final String TAG = RestCallback.class.toString();
    private RestRequest restRequest;

    public RestCallback(RestRequest restRequest) {
        this.restRequest = restRequest;
    }

    @Override
    public void onResponse(retrofit2.Call call, Response response) {
        if (restRequest != null && restRequest.hasBaseResponseEvent()) {
            restRequest.getBaseResponseEvent().setCode(response.code());
            restRequest.getBaseResponseEvent().setHeader(response.headers());
            // Retrofit fills errorBody only for non-2xx responses, so the event gets the error
            // text instead of a body; string() consumes the stream.
            if (response.errorBody() != null) {
                try {
                    restRequest.getBaseResponseEvent().setErrorResponse(response.errorBody().string());
                } catch (IOException e) {
                    e.printStackTrace();
                    L.e(TAG, "Failed to parse error response body");
                }
            } else {
                restRequest.getBaseResponseEvent().setResponse(response.body());
            }
            postEvent();
        }
    }

    @Override
    public void onFailure(retrofit2.Call call, Throwable throwable) {
        L.e(TAG, "REST Request failed [" + call.request().url() + ": " + throwable.getMessage());
        // Canceled calls are skipped because RestCall.cancel() also calls cancel() below, which
        // posts the event itself; otherwise the event goes out holding whatever code and body it
        // already had.
        if (restRequest != null && restRequest.hasBaseResponseEvent() && !call.isCanceled()) {
            postEvent();
        }
    }

    public void cancel() {
        L.d(TAG, "Request cancelled");
        if (restRequest != null && restRequest.hasBaseResponseEvent()) {
            restRequest.getBaseResponseEvent().setCanceled(true);
            postEvent();
        }
    }

    private void postEvent() {
        // A sticky post keeps the latest event, so subscribers that register later still receive
        // it.
        if (restRequest.isUseStickyIntent()) {
            EventBus.getDefault().postSticky(restRequest.getBaseResponseEvent());
        } else {
            EventBus.getDefault().post(restRequest.getBaseResponseEvent());
        }
    }
}
