/*
 * Compares two strings, treating two nulls as equal and exactly one null as unequal.
 */
package fenvitra;

public class StringUtils {
    public static boolean equalsNullSafe(String a, String b) {
        if (a == b) return true;
        if (a == null && b != null) return false;
        if (a != null && b == null) return false;
        return a.equals(b);
    }
}
