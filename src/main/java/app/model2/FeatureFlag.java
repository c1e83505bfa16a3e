/*
 * Holds a named flag's value and its enabled state. getPrefKey builds the flag's preferences key
 * by placing the lowercased name between two fixed table strings.
 */
package app.model2;

import app.strings.StringTable;

public class FeatureFlag {
    private boolean enabled = false;
    private String key;
    private String value;

    public FeatureFlag() {
    }

    public FeatureFlag(String featureName, String value, boolean enabled) {
        this.key = featureName;
        this.value = value;
        this.enabled = enabled;
    }

    public String getValue() {
        return this.value;
    }

    public String getPrefKey() {
        // Because of toLowerCase, names that differ only in case map to the same key.
        return StringTable.getString(-5494388013402L) + this.key.toLowerCase() + StringTable.getString(-5618942064986L);
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
