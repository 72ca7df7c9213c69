/*
 * Response event for an unlink call that keeps the IMEI string passed to its constructor.
 */
package pritenia.rest.service.event;

import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.model.GenericResponse;

public class UnlinkResponseEvent extends BaseResponseEvent<GenericResponse> {
    public String imei;

    public UnlinkResponseEvent(String imei) {
        this.imei = imei;
    }
}
