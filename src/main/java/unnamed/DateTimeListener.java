/*
 * onDateTimeSet must be implemented; onDateTimeCancel does nothing unless overridden.
 */
package unnamed;

import java.util.Date;

/**
 * Result of a DateTimePicker: the picked date and time, or a cancel.
 */
public abstract class DateTimeListener {
    public abstract void onDateTimeSet(Date date);

    public void onDateTimeCancel() {
    }
}
