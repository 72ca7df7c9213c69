/*
 * Response event for fetching MO messages, typed as an array of MOMessageListResponse.
 */
package pritenia.rest.service.event;

import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.model.MOMessageListResponse;

public class GetMOMessagesResponseEvent extends BaseResponseEvent<MOMessageListResponse[]> {
}
