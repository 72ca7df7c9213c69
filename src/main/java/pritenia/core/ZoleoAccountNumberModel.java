/*
 * Realm-persisted record keyed by a phone number string, so each number is stored at most once.
 * The public constant names the stored field for use in queries.
 */
package pritenia.core;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ZoleoAccountNumberModel extends RealmObject {
    @PrimaryKey
    private String phoneNumber;

    public static final String COLUMN_PHONENUMBER = "phoneNumber";

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public ZoleoAccountNumberModel() {
    }

    public ZoleoAccountNumberModel(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

}
