/*
 * Holds the attribute id arrays passed to Context.obtainStyledAttributes, one per widget or layout
 * kind, all built once in the static initializer when the class loads. A caller reads a value by
 * its position in the array it passed; GravityLayoutParams, for example, passes gravityAttrs and
 * reads index 0. Each array lists its ids in ascending order. Inserting or removing an entry
 * shifts the index of every later entry for every reader of that array.
 */
package app.storage;

/**
 * The Location Where We Load App Component Style By ID(Array Index)
 */

public final class StyleableIds {

    /**
     * Each field below is assigned exactly once in the static block; as a static final, a missing
     * assignment would not compile.
     */
    public static final int[] adapterAttrs;
    public static final int[] buttonAttrs;
    public static final int[] checkAttrs;
    public static final int[] compoundAttrs;
    public static final int[] dimensionAttrs;
    public static final int[] drawableIds;
    public static final int[] frameAttrs;
    public static final int[] gravityAttrs;
    public static final int[] iconAttrs;
    public static final int[] imageAttrs;
    public static final int[] linearAttrs;
    public static final int[] marginAttrs;
    public static final int[] menuAttrs;
    public static final int[] progressAttrs;
    public static final int[] scrollAttrs;
    public static final int[] searchAttrs;
    public static final int[] spinnerAttrs;
    public static final int[] switchAttrs;
    public static final int[] textAttrs;
    public static final int[] textViewAttrs;
    public static final int[] themeAttrs;
    public static final int[] toolbarAttrs;
    public static final int[] tooltipAttrs;
    public static final int[] viewAttrs;
    public static final int[] windowAttrs;

    static {
        // Twenty-nine ids. Several also appear in tooltipAttrs and buttonAttrs; for example, its
        // first two also open tooltipAttrs.
        drawableIds = new int[]{
                2130837553, 2130837554, 2130837555, 2130837597, 2130837598, 2130837599, 2130837600, 2130837601, 2130837602,
                2130837605, 2130837611, 2130837612, 2130837623, 2130837640, 2130837641, 2130837642, 2130837643, 2130837644,
                2130837649, 2130837652, 2130837724, 2130837731, 2130837742, 2130837745, 2130837746, 2130837773, 2130837776,
                2130837803, 2130837812
        };
        // One entry, read at index 0 by GravityLayoutParams. The same id is also the first entry
        // of progressAttrs.
        gravityAttrs = new int[]{
                16842931
        };
        // windowAttrs and switchAttrs each hold a single id, so 0 is the only valid index for
        // them.
        windowAttrs = new int[]{
                16843071
        };
        // Six ids; five of them are also in drawableIds, and the third appears in no other array
        // here.
        tooltipAttrs = new int[]{
                2130837553, 2130837554, 2130837578, 2130837640, 2130837776, 2130837812
        };
        marginAttrs = new int[]{
                16843036, 16843156, 16843157, 16843158, 16843532, 16843533
        };
        // The second id here is also the first entry of frameAttrs.
        linearAttrs = new int[]{
                16842960, 16843161
        };
        frameAttrs = new int[]{
                16843161, 16843849, 16843850, 16843851
        };
        checkAttrs = new int[]{
                16843033, 2130837768, 2130837801, 2130837802
        };
        textAttrs = new int[]{
                16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
        };
        // Eleven ids, indices 0 to 10; the first is also the first entry of textAttrs.
        spinnerAttrs = new int[]{
                16842804, 2130837548, 2130837549, 2130837550, 2130837551, 2130837552, 2130837626, 2130837628, 2130837654,
                2130837712, 2130837782
        };
        switchAttrs = new int[]{
                2130837542
        };
        // Nine ids; the first is also the first entry of buttonAttrs.
        toolbarAttrs = new int[]{
                16842927, 16842948, 16843046, 16843047, 16843048, 2130837612, 2130837614, 2130837727, 2130837760
        };
        progressAttrs = new int[]{
                16842931, 16842996, 16842997, 16843137
        };
        dimensionAttrs = new int[]{
                16843436, 16843437
        };
        viewAttrs = new int[]{
                16842766, 16842960, 16843156, 16843230, 16843231, 16843232
        };
        // Twenty-three ids, indices 0 to 22; its first block overlaps heavily with viewAttrs, but
        // the shared ids sit at different positions.
        menuAttrs = new int[]{
                16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236,
                16843237, 16843375, 2130837517, 2130837535, 2130837536, 2130837544, 2130837596, 2130837645, 2130837646,
                2130837732, 2130837759, 2130837817
        };
        scrollAttrs = new int[]{
                16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130837744, 2130837771
        };
        imageAttrs = new int[]{
                16843126, 16843465, 2130837733
        };
        iconAttrs = new int[]{
                2130837734, 2130837737
        };
        // Seventeen ids, indices 0 to 16. The first four are in the smaller numeric range and the
        // other thirteen in the larger one.
        textViewAttrs = new int[]{
                16842970, 16843039, 16843296, 16843364, 2130837577, 2130837592, 2130837607, 2130837639, 2130837647, 2130837655,
                2130837747, 2130837748, 2130837753, 2130837754, 2130837772, 2130837777, 2130837823
        };
        compoundAttrs = new int[]{
                16842930, 16843126, 16843131, 16843362, 2130837742
        };
        // Thirteen ids; its last two also appear in spinnerAttrs, though not at the same indices.
        themeAttrs = new int[]{
                16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692,
                2130837628, 2130837782
        };
        // Twenty-nine ids. Ten of them also appear in drawableIds, so code reading both arrays
        // must use each array's own index for the same id.
        buttonAttrs = new int[]{
                16842927, 16843072, 2130837567, 2130837579, 2130837580, 2130837597, 2130837598, 2130837599, 2130837600,
                2130837601, 2130837602, 2130837724, 2130837725, 2130837726, 2130837729, 2130837730, 2130837742, 2130837773,
                2130837774, 2130837775, 2130837803, 2130837804, 2130837805, 2130837806, 2130837807, 2130837808, 2130837809,
                2130837810, 2130837811
        };
        searchAttrs = new int[]{
                16842964, 2130837556, 2130837557
        };
        // Three ids; the first also appears in linearAttrs, viewAttrs and menuAttrs.
        adapterAttrs = new int[]{
                16842960, 16842994, 16842995
        };
    }


}
