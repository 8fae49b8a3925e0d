/*
 * Plain holder for one appointment row's display strings and its upcoming flag. Nothing here
 * checks, parses or formats the values.
 */
package app.appointment.ui;

/**
 * One appointment row; startDate is the server's start as "/Date(millis)/".
 */
public class AppointmentItem {

    public String id;
    public String tag;
    public String location;
    public String date;
    public String time;
    public String service;
    public String name;
    public String startDate;
    public boolean upcoming;

    /**
     * Arguments are taken in field order. All of them are strings except the last, so swapping two
     * text arguments still compiles.
     */
    public AppointmentItem(String id, String tag, String location, String date, String time,
                           String service, String name, String startDate, boolean upcoming) {
        this.id = id;
        this.tag = tag;
        this.location = location;
        this.date = date;
        this.time = time;
        this.service = service;
        this.name = name;
        this.startDate = startDate;
        this.upcoming = upcoming;
    }
}
