/*
 * Three fixed integer resource ids, held as compile-time constants.
 */
package resources;

public abstract class ResourceIds {
    public static final int firstResId = 2131296507;
    public static final int secondResId = 2131296822;
    public static final int thirdResId = 2131296972;
}
