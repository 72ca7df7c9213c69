/*
 * Response event for account signup, typed with RegistrationResponse as its body.
 */
package pritenia.rest.service.event;

import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.model.RegistrationResponse;

public class ZoleoSignupResponseEvent extends BaseResponseEvent<RegistrationResponse> {
}
