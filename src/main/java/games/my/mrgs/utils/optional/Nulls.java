package games.my.mrgs.utils.optional;

/**
 * Class helps to perform null operations on the object.
 */
public class Nulls {

    /* constructors */
    private Nulls() {
    }

    /* public methods */

    /**
     * Compare two objects, which may equal null.
     * @param obj the object that was compared.
     * @param defaultObj the object to compare with.
     */
    public static <T> boolean equals(T obj, T defaultObj) {
        if (obj == null) {
            return defaultObj == null;
        } else {
            // The result is decided by obj's own equals, so a non-symmetric equals gives different
            // results when the arguments are swapped.
            return obj.equals(defaultObj);
        }
    }

    /**
     * Simple null checking.
     * @param obj object for checking.
     * @param <T> object type.
     * @return object if it's not null.
     * @throws IllegalArgumentException if obj is null.
     */
    public static <T> T validate(T obj) throws IllegalArgumentException {
        return validate(obj, null);
    }

    /**
     * A null description falls back to the generic message rather than printing "'null' is null".
     */
    public static <T> T validate(T obj, String objDescr) throws IllegalArgumentException {
        if (obj == null) {
            if (objDescr == null) {
                throw new IllegalArgumentException("The value is null");
            } else {
                throw new IllegalArgumentException("'" + objDescr + "' is null");
            }
        } else {
            return obj;
        }
    }

    /**
     * Complements missing object with default value.
     * @param obj object for checking.
     * @param defaultObj default object.
     * @return either original object if it's not empty, otherwise - default object.
     */
    public static <T> T complement(T obj, T defaultObj) {
        // Only null counts as missing, so an empty string or collection is returned as it is. A
        // null default can still yield null.
        return (obj != null) ? obj : defaultObj;
    }
}
