/*
 * Formats a count of seconds as zero-padded hours, minutes and seconds. For example, 3725 gives hh
 * 3600, mm 120, ss 5, which prints as 01:02:05.
 */
package app.value;

import java.util.Locale;

public class TimeFormatter {
    long sec = 0;
    public TimeFormatter(long sec) {
        this.sec = sec;
    }
    public String toClockString() {
        int hh = (int) sec / 3600;
        hh *= 3600;
        int mm = (int) (sec - hh) / 60;
        mm *= 60;
        int ss = (int) sec - hh - mm;
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", hh / 3600, mm / 60, ss);

    }
}
