/*
 * Persists one timestamp, clamped at zero, under a fixed key in a private preferences file.
 */
package ads.cache;

import android.content.Context;
import android.content.SharedPreferences;

import app.strings.StringTable;

public class LastShownStore {

    private static String prefsFileName = StringTable.lookup(-1124841818L);
    private static String prefsKey = StringTable.lookup(-65549351258L);

    public static void saveLastShownTime(Context context, long mils) {

        long timeStamp = mils;

        if(timeStamp < 0){
            timeStamp = 0;
        }

        // commit writes synchronously, so the value is stored by the time this returns. A negative
        // input such as -5 has already been turned into 0.
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).edit();
        editor.putLong(prefsKey, timeStamp);

        editor.commit();
    }

}
