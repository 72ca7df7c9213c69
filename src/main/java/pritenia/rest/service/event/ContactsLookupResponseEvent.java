/*
 * Response event for a contacts lookup, whose type argument is a plain String.
 */
package pritenia.rest.service.event;

import pritenia.rest.core.base.BaseResponseEvent;

public class ContactsLookupResponseEvent extends BaseResponseEvent<String> {
}
