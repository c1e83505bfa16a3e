/*
 * Wraps one string set at construction; getText returns it unchanged.
 */
package app.value;

public class StringHolder {
    String text;

    public StringHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
