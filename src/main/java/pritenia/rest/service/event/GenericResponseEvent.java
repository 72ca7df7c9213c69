/*
 * General-purpose response event typed with the empty GenericResponse model.
 */
package pritenia.rest.service.event;

import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.model.GenericResponse;

public class GenericResponseEvent extends BaseResponseEvent<GenericResponse> {
}
