package app.resources;

/**
 * Holds resource IDs.
 */
public final class ResourceIds {

    /**
     * Resource ID array.
     */
    public static final int[] drawableIds = {2130837606};

}
