/*
 * Mutable holder for one contact entry: display name, a detail string, a photo URI string and an
 * int message type. The code applies no validation, so any string may be null and messageType
 * takes any int.
 */
package pritenia.zoleo.tabs;

public class ContactInfo {
    private String contactDisplayName;
    private String contactDetail;
    private String contactPhotoURI;
    private int messageType;

    /**
     * Sets all four fields; each one can be replaced later through its setter.
     */
    public ContactInfo(String contactDisplayName, String contactDetail, String contactPhotoURI, int messageType) {
        this.contactDisplayName = contactDisplayName;
        this.contactDetail = contactDetail;
        this.contactPhotoURI = contactPhotoURI;
        this.messageType = messageType;
    }

    public String getContactDisplayName() {
        return contactDisplayName;
    }

    public void setContactDisplayName(String contactDisplayName) {
        this.contactDisplayName = contactDisplayName;
    }

    public String getContactDetail() {
        return contactDetail;
    }

    public void setContactDetail(String contactDetail) {
        this.contactDetail = contactDetail;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getContactPhotoURI() {
        return contactPhotoURI;
    }

    public void setContactPhotoURI(String contactPhotoURI) {
        this.contactPhotoURI = contactPhotoURI;
    }
}
