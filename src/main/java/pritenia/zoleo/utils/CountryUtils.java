/*
 * Maps between country names, list positions and dialing prefixes held in the dialing_country and
 * dialing_prefix string-array resources.
 */
package pritenia.zoleo.utils;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;

import pritenia.zoleo.R;

public class CountryUtils {

    public static int getPositionByCountryName(Resources resources, String countryName){
        String[] countryList = resources.getStringArray(R.array.dialing_country);
        for(int i = 0; i < countryList.length; i++){
            if(countryList[i].equals(countryName)) return i;
        }

        // An unknown name falls back to the position of the United States entry, or to -1 if that
        // entry is not in the array.
        return new ArrayList<>(Arrays.asList(countryList)).indexOf(resources.getString(R.string.country_text_united_states));
    }

    public static String getPrefixByPosition(Resources resources, int position){
        String[] prefixList = resources.getStringArray(R.array.dialing_prefix);

        // The position indexes dialing_prefix directly. A position outside the array, including
        // -1, throws ArrayIndexOutOfBoundsException.
        return prefixList[position];
    }

    public static int getPositionByPrefix(Resources resources, String prefix){
        String[] prefixList = resources.getStringArray(R.array.dialing_prefix);
        return new ArrayList<>(Arrays.asList(prefixList)).indexOf(prefix);
    }

}
