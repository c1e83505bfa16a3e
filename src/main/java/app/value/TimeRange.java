/*
 * Class with a constructor taking two timestamps, and no fields or methods.
 */
package app.value;

public class TimeRange {
    public TimeRange(long startTimestamp, long endTimestamp) {
    }
}
