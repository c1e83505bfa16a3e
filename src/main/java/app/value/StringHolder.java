package app.value;

/**
 * Holds one string as given, null included; there is no setter.
 */
public class StringHolder {
    String text;

    public StringHolder(String _text) {
        text = _text;
    }

    public String getText() {
        return text;
    }
}
