/*
 * Response event for deleting one message, tagged with the numeric server message id given at
 * construction.
 */
package pritenia.rest.service.event;

import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.model.GenericResponse;

public class DeleteMessageResponseEvent extends BaseResponseEvent<GenericResponse> {
    public long serverMessageId;

    public DeleteMessageResponseEvent(long serverMessageId) {
        this.serverMessageId = serverMessageId;
    }
}
