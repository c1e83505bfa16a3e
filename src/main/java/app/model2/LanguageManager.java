/*
 * Maps a stored language index to a Language constant, to a display name from string resources and
 * to a language code. The index is an int kept in PrefsStore under "__lng__", with a default of 0.
 * Every getter rereads it and copies it into currentIndex. All three switches use the same order
 * from 0 to 13, so a new language must be added at the same index in each of them. Any index
 * without a case falls back to English.
 */
package app.model2;

import android.content.res.Resources;

import app.model.Language;
import app.util.PrefsStore;

import com.sellanex.app.R;

import ss.OLOApplication;

public class LanguageManager {
    private static PrefsStore prefs;
    /**
     * Holds the index read by the most recent getter call.
     */
    private static int currentIndex = 0;

    public static PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefsStore(OLOApplication.Companion.getContext());
        }
        return prefs;
    }

    public static Language getLanguage() {
        currentIndex = getLanguageIndex();
        switch (currentIndex) {
            case 0:
                return Language.en;
            case 1:
                // Index 1 is a separate entry from index 0, yet getLanguageCode returns "en" for
                // both.
                return Language.en_uk;
            case 2:
                return Language.ar;
            case 3:
                return Language.ru;
            case 4:
                return Language.tr;
            case 5:
                return Language.ir;
            case 6:
                return Language.cn;
            case 7:
                return Language.fr;
            case 8:
                return Language.hi;
            case 9:
                return Language.pk;
            case 10:
                return Language.id;
            case 11:
                return Language.ml;
        case 12:
            return Language.tl;
        case 13:
            return Language.tm;
            default:
                // Also reached for negative or too-large stored values, so a bad index falls back
                // to English instead of failing.
                return Language.en;
        }
    }

    public static int getLanguageIndex() {
        // Returns 0, which maps to English, when nothing has been stored.
        return getPrefs().getIntOrDefault("__lng__", 0);
    }

    public static String getLanguageName() {
        currentIndex = getLanguageIndex();
        switch (currentIndex) {
            case 0:
                // Each case reads the application context's resources, so OLOApplication must
                // already provide a context when this runs.
                return OLOApplication.Companion.getContext().getResources().getString(R.string.string_english);
            case 1:
                return OLOApplication.Companion.getContext().getResources().getString(R.string.string_english_uk);
            case 2:
                return OLOApplication.Companion.getContext().getResources().getString(R.string.string_arabic);
            case 3:
                return OLOApplication.Companion.getContext().getResources().getString(R.string.string_russian);
            case 4:
                return OLOApplication.Companion.getContext().getResources().getString(R.string.string_turkish);
            case 5:
                return OLOApplication.Companion.getContext().getResources().getString(R.string.string_persian);
            case 6:
                return OLOApplication.Companion.getContext().getResources().getString(R.string.string_chinese);
            case 7:
                return OLOApplication.Companion.getContext().getResources().getString(R.string.string_french);
            case 8:
                return OLOApplication.Companion.getContext().getResources().getString(R.string.string_hindi);
            case 9:
                return OLOApplication.Companion.getContext().getResources().getString(R.string.string_urdu);
            case 10:
                return OLOApplication.Companion.getContext().getResources().getString(R.string.string_indonesian);
            case 11:
                return OLOApplication.Companion.getContext().getResources().getString(R.string.string_malayalam);
            case 12:
                return OLOApplication.Companion.getContext().getResources().getString(R.string.string_filipino);
            case 13:
                return OLOApplication.Companion.getContext().getResources().getString(R.string.string_turkmen);
            default:
                return OLOApplication.Companion.getContext().getResources().getString(R.string.string_english);
        }
    }

    public static String getLanguageCode() {
        currentIndex = getLanguageIndex();
        switch (currentIndex) {
            case 0:
                // The codes do not always match the Language constant names; for example, index 5
                // gives "fa" here while getLanguage returns Language.ir.
                return "en";
            case 1:
                return "en";
            case 2:
                return "ar";
            case 3:
                return "ru";
            case 4:
                return "tr";
            case 5:
                return "fa";
            case 6:
                return "zh";
            case 7:
                return "fr";
            case 8:
                return "hi";
            case 9:
                return "ur";
            case 10:
                return "in";
            case 11:
                return "ml";
            case 12:
                return "tl";
            case 13:
                return "tk";
            default:
                return "en";
        }
    }

    public static void setLanguageIndex(int index) {
        // Any int is stored without a range check, and values outside 0 to 13 read back as English
        // in all three getters.
        getPrefs().putInt("__lng__", index);
    }
}
