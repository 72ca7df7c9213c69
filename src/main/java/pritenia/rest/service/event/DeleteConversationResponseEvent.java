/*
 * Response event for deleting a conversation; it also keeps the contact string given at
 * construction.
 */
package pritenia.rest.service.event;

import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.model.GenericResponse;

public class DeleteConversationResponseEvent extends BaseResponseEvent<GenericResponse> {
    public String contact;

    public DeleteConversationResponseEvent(String contact) {
        this.contact = contact;
    }
}
