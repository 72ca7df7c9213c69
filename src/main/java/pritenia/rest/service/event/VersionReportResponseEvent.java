/*
 * Response event for a version report that holds the MOVersionReportRequest it concerns; it
 * extends BaseResponseEvent with no type argument.
 */
package pritenia.rest.service.event;

import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.model.MOVersionReportRequest;

public class VersionReportResponseEvent extends BaseResponseEvent {
    public MOVersionReportRequest moMessage;

    public VersionReportResponseEvent(MOVersionReportRequest moMessage) {
        this.moMessage = moMessage;
    }
}
