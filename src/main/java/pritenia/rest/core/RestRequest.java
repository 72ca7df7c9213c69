package pritenia.rest.core;

import pritenia.rest.core.base.BaseResponseEvent;

/**
 * Pairs one REST call with the event RestCallback fills in and posts when the call ends.
 */
public class RestRequest {
    private BaseResponseEvent baseResponseEvent;

    public RestRequest(BaseResponseEvent baseResponseEvent) {
        this.baseResponseEvent = baseResponseEvent;
    }

    public boolean hasBaseResponseEvent() {
        return baseResponseEvent != null;
    }

    public BaseResponseEvent getBaseResponseEvent() {
        return baseResponseEvent;
    }

    /**
     * No request asks for a sticky post, so handlers only see events posted while registered.
     */
    public boolean isUseStickyIntent() {
        return false;
    }
}
