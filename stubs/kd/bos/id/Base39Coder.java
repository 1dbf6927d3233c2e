// Stand-in for the host platform's base-39 coder: writes a non-negative id in base 39.
package kd.bos.id;

public class Base39Coder {

    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-_.";

    public static String toString(long value) {
        StringBuilder text = new StringBuilder();
        do {
            text.append(DIGITS.charAt((int) (value % 39)));
            value /= 39;
        } while (value != 0);
        return text.reverse().toString();
    }
}
