/*
 * Plain holder, not a BaseResponseEvent subclass, that keeps the caller's MT message array by
 * reference rather than as a copy.
 */
package pritenia.rest.service.event;

import pritenia.rest.service.model.MTMessageListResponse;

public class ProcessMTMessagesResponseEvent {
    public MTMessageListResponse[] mtMessageListResponses;

    public ProcessMTMessagesResponseEvent(MTMessageListResponse[] mtMessageListResponses) {
        this.mtMessageListResponses = mtMessageListResponses;
    }
}
