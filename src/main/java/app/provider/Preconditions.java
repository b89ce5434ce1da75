/*
 * Returns the reference unchanged if non-null, otherwise throws IllegalArgumentException with the
 * String.format message.
 */
package app.provider;

public final class Preconditions {
    public static <T> T checkNotNull(T reference, String format, Object... args) {
        if (reference == null) {
            throw new IllegalArgumentException(String.format(format, args));
        }
        return reference;
    }
}
