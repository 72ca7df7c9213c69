package pritenia.zoleo;

import android.content.Context;

import java.util.Arrays;

import pritenia.rest.service.model.EscalationContact;

public class EscalationContactUtils {
    /** Method to format contacts from an array of objects to separator delimited string
     * @return String containing escalation contact data delimited
     */
    public static String convertRESTEscalationContactsToString(EscalationContact[] restContacts) {
        StringBuilder sb = new StringBuilder();

        if (restContacts != null) {
            for (EscalationContact c : restContacts) {
                if (c != null) {
                    sb.append(c.getName()).append(",").
                            append(c.getDetail1() == null ? "":c.getDetail1()).append(",")
                            .append(c.getDetail2() == null ? "":c.getDetail2()).append(";");
                }
            }
        }

        return sb.toString();
    }

    /** Method to parse EscalationContacts string to array of objects
     * @param contacts contacts string
     * @return array of contacts, or null for an empty string
     */
    public static EscalationContact[] parseContacts(String contacts) {
        EscalationContact[] contactList = null;
        if (!contacts.equals("")) {
            String[] contactParts = contacts.split(";");
            contactList = new EscalationContact[contactParts.length];
            int i = 0;
            for (String contactPart : contactParts) {
                // Empty parts, as from ";;", are skipped without advancing i; the array is cut
                // to the filled slots after the loop.
                if (contactPart != null && !contactPart.equals("")) {
                    // split drops trailing empty strings, so "Ann,555," gives two fields and
                    // detail2 becomes "".
                    String[] subFields = contactPart.split(",");
                    contactList[i] = new EscalationContact();
                    // A part made only of commas splits to zero fields and becomes an all-empty
                    // contact.
                    if (subFields.length > 0) {
                        contactList[i].setName(subFields[0] + "");
                        contactList[i].setDetail1(subFields.length >= 2 ? subFields[1] + "" : "");
                        if (subFields.length >= 3) {
                            contactList[i].setDetail2(subFields[2] + "");
                        } else {
                            contactList[i].setDetail2("");
                        }
                    } else {
                        contactList[i].setName("");
                        contactList[i].setDetail1("");
                        contactList[i].setDetail2("");
                    }
                    i++;
                }
            }
            contactList = Arrays.copyOf(contactList, i);
        }
        return contactList;
    }

    /** Method to format Contacts for output
     * @param context context used to build string resource
     * @param contacts contacts string
     * @return String containing formatted contact details
     */
    public static String getContactsFormatted(Context context, String contacts) {
        EscalationContact[] contactList = parseContacts(contacts);
        // Builds HTML: a bold name, then phone and email lines, with a blank line between contacts
        // and none after the last.
        StringBuilder sb = new StringBuilder();
        if (contactList != null && contactList.length > 0) {
            for (int i = 0; i < contactList.length; i++) {
                sb.append("<b>").append(contactList[i].getName()).append("</b>").append("<br/>");
                if (contactList[i].getDetail1() != null && !contactList[i].getDetail1().equals("")) {
                    sb.append(String.format("%s: ", context.getString(R.string.contact_text_tel))).append(contactList[i].getDetail1()).append("<br/>");
                }
                if (contactList[i].getDetail1() != null && !contactList[i].getDetail2().equals("")) {
                    sb.append(String.format("%s: ", context.getString(R.string.contact_text_email))).append(contactList[i].getDetail2());
                }
                if (!(i == contactList.length - 1)) {
                    sb.append("<br/><br/>");
                }
            }
        }
        return sb.toString();
    }
}
