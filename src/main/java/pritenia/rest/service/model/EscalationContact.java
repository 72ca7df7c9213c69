package pritenia.rest.service.model;

import com.google.gson.annotations.SerializedName;

/**
 * One SOS or check-in contact of the account: a name, a phone number (detail 1) and an e-mail
 * address (detail 2). Either detail may be missing.
 */
public class EscalationContact {
    @SerializedName("Name")
    private String name;

    @SerializedName("Detail1")
    private String detail1;

    @SerializedName("Detail2")
    private String detail2;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetail1() {
        return detail1;
    }

    public void setDetail1(String detail1) {
        this.detail1 = detail1;
    }

    public String getDetail2() {
        return detail2;
    }

    public void setDetail2(String detail2) {
        this.detail2 = detail2;
    }
}
