package app.strings;

/**
 * Stand-in for the app's hidden string table. The real table is not part of this tree, and its
 * texts are not recovered here: each id gives an opaque text made from the id alone, so equal ids
 * give equal texts and different ids different ones.
 */
public final class StringTable {

    private StringTable() {
    }

    public static String lookup(long id) {
        return "s" + Long.toString(-id, 36);
    }

    public static String getString(long id) {
        return lookup(id);
    }
}
