/*
 * Holds a numeric version string and orders versions part by part. The constructor turns dashes
 * into dots and replaces null, or anything that is not dot-separated digit groups, with "0.0".
 * compareTo pads the shorter side with zeros, so "1.7" equals "1.7.0", and compares parts as
 * numbers, so "1.10" is newer than "1.9".
 */
package pritenia.ble;

import androidx.annotation.NonNull;

public class Version implements Comparable<Version> {

    private String version;

    public final String get() {
        return this.version;
    }

    public Version(String version) {
        if(version == null)
            version = "0.0";
        version = version.replaceAll("-", ".");

        if (!version.matches("[0-9]+(\\.[0-9]+)*"))
            this.version = "0.0";
        else
            this.version = version;
    }

    @Override
    public int compareTo(@NonNull Version that) {

        String[] thisParts = this.get().split("\\.");
        String[] thatParts = that.get().split("\\.");

        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ?
                    Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
                    Integer.parseInt(thatParts[i]) : 0;
            if (thisPart < thatPart)
                return -1;
            if (thisPart > thatPart)
                return 1;
        }

        return 0;
    }
}
