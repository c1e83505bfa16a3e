/*
 * Single-method callback that hands an Intent to its implementer.
 */
package common.callback;

import android.content.Intent;

public interface IntentCallback {
    void onIntent(Intent intent);
}
