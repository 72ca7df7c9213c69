/*
 * Tab positions in the contact picker, in the order they are added;
 * ContactsAdapter.setContactFilter receives them.
 */
package pritenia.zoleo.tabs;

public class ContactFilter {
    public static final int ALL_TAB_POSITION = 0;
    public static final int ZOLEOAPP_TAB_POSITION = 1;
    public static final int EMAIL_TAB_POSITION = 2;
    public static final int SMS_TAB_POSITION = 3;
}
