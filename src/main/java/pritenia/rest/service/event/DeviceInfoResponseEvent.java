/*
 * Response event for device info, typed with DeviceInfoResponse.
 */
package pritenia.rest.service.event;

import pritenia.rest.core.base.BaseResponseEvent;
import pritenia.rest.service.model.DeviceInfoResponse;

public class DeviceInfoResponseEvent extends BaseResponseEvent<DeviceInfoResponse> {
}
