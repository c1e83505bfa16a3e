package app.keys;

/**
 * Stand-in for the app's hidden payload keys. The real keys are not part of this tree and are not
 * recovered here: each index gives an opaque 16-character text made from the index alone, so no
 * remote payload decrypts.
 */
public final class ImageKeys {

    private ImageKeys() {
    }

    public static String getAltKeyBytes(int index) {
        return opaque('k', index);
    }

    public static String getKeyBytes(int index) {
        return opaque('v', index);
    }

    private static String opaque(char kind, int index) {
        StringBuilder text = new StringBuilder(kind + Integer.toString(index, 36));
        while (text.length() < 16) {
            text.append('0');
        }
        return text.substring(0, 16);
    }
}
