/*
 * Response event for fetching MT messages, typed as an array of MTMessageListResponse.
 */
package pritenia.rest.service.event;

import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.model.MTMessageListResponse;

public class GetMTMessagesResponseEvent extends BaseResponseEvent<MTMessageListResponse[]> {
}
