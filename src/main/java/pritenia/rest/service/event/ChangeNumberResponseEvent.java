/*
 * Response event for a number change, typed with GenericResponse.
 */
package pritenia.rest.service.event;

import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.model.GenericResponse;

public class ChangeNumberResponseEvent extends BaseResponseEvent<GenericResponse> {
}
