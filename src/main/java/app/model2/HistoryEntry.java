/*
 * Serializable pair of a title and a detail string, both set once in the constructor and read
 * through getters.
 */
package app.model2;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryEntry implements Serializable {
    private String detail;
    private String title;

    public HistoryEntry(String title, String detail) {
        this.title = title;
        this.detail = detail;
        formatTimestamp();
    }

    private String formatTimestamp() {
        // Uses a 12-hour clock with an AM/PM marker, formatted in the default locale.
        return new SimpleDateFormat("d MMM hh:mm a").format(new Date());
    }


    public String getDetail() {
        return this.detail;
    }


    public String getTitle() {
        return this.title;
    }

}
