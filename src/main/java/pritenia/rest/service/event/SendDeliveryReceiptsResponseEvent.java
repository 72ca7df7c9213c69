/*
 * Response event for delivery receipts that carries the list of receipt ids; it extends
 * BaseResponseEvent with no type argument.
 */
package pritenia.rest.service.event;

import java.util.ArrayList;

import pritenia.rest.core.base.BaseResponseEvent;

public class SendDeliveryReceiptsResponseEvent extends BaseResponseEvent {
    public ArrayList<Integer> deliveryReceiptIds;

    public SendDeliveryReceiptsResponseEvent(ArrayList<Integer> deliveryReceiptIds) {
        this.deliveryReceiptIds = deliveryReceiptIds;
    }
}
