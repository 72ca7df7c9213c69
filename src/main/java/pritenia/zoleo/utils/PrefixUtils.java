/*
 * Picks support email and manage-contacts URL strings by registered dialing prefix. Only "+1" and
 * "+61" have their own entries, and any other prefix falls back to a shared resource.
 */
package pritenia.zoleo.utils;

import android.content.Context;

import pritenia.zoleo.R;

public class PrefixUtils {

    public static String getSupportEmailForRegisteredPrefix(Context context, String prefix) {
        // Matching is by exact string equality, so "1" or "+1 " falls through to the international
        // address. A null prefix throws NullPointerException from the String switch.
        switch (prefix) {
            case "+1": {
                return context.getString(R.string.about_text_supportEmailNAAndCanada);
            }
            case "+61": {
                return context.getString(R.string.about_text_supportEmailAustralia);
            }
        }

        return context.getString(R.string.about_text_supportEmailInternational);
    }

    public static String getManageContactsURLForRegisteredPrefix(Context context, boolean isProd, String prefix) {
        // When isProd is false, the DEV URLs are chosen instead of PROD. Both branches fall back
        // to the same learn-more URL for unmatched prefixes.
        if (!isProd) {
            switch (prefix) {
                case "+1": {
                    return context.getString(R.string.settings_text_manageContactsURL_EN_US_DEV);
                }
                case "+61": {
                    return context.getString(R.string.settings_text_manageContactsURL_EN_AU_DEV);
                }
            }

            return context.getString(R.string.zoleo_text_learnMoreURL);
        }

        switch (prefix) {
            case "+1": {
                return context.getString(R.string.settings_text_manageContactsURL_EN_US_PROD);
            }
            case "+61": {
                return context.getString(R.string.settings_text_manageContactsURL_EN_AU_PROD);
            }
        }

        return context.getString(R.string.zoleo_text_learnMoreURL);
    }
}
