package app.calendar;

import java.io.Serializable;

/**
 * An appointment added to the device calendar, as kept in the "KEYevents" file: its local date
 * ("dd/MM/yyyy") and time ("HH:mm"), its start in the server's "/Date(millis+hhmm)/" form and the
 * calendar event's id.
 */
public class CalendarEvent implements Serializable {

    public String date;
    public String time;
    public String appointmentDate;
    public long eventId;

    public CalendarEvent(String date, String time, String appointmentDate, long eventId) {
        this.date = date;
        this.time = time;
        this.appointmentDate = appointmentDate;
        this.eventId = eventId;
    }
}
