/*
 * Treats null, and any CharSequence that is empty after trimming, as blank; "  " is blank, 0 is
 * not.
 */
package shz;

public final class Validator {
    public static boolean isBlank(Object obj) {
        return obj == null || obj instanceof CharSequence && obj.toString().trim().isEmpty();
    }

    public static boolean nonBlank(Object obj) {
        return !isBlank(obj);
    }
}
