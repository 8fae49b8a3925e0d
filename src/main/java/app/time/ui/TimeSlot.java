/*
 * Holds the text one time row displays.
 */
package app.time.ui;

public class TimeSlot {

    public String label;

    public TimeSlot(String label) {
	this.label = label;
    }

}
