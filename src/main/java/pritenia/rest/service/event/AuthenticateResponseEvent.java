/*
 * Response event for authentication, parameterized by AuthenticateResponse as its body type.
 */
package pritenia.rest.service.event;

import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.model.AuthenticateResponse;

public class AuthenticateResponseEvent extends BaseResponseEvent<AuthenticateResponse> {
}
