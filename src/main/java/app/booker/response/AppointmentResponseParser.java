/*
 * Turns an appointments JSON response into AppointmentItem rows and extracts the reply's error and
 * success fields. parseAppointments walks the Appointments array, and for each entry calls
 * setDateTime, which fills the shared dateText and timeText fields. Those fields are read straight
 * into the new item, so setDateTime must run before each item is built. Location names come from
 * the list passed to the constructor. Items pile up in appointments across calls, and the status
 * fields keep their old values when a later response lacks them.
 */
package app.booker.response;

import app.appointment.ui.AppointmentItem;
import app.location.Location2;
import app.storage.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointmentResponseParser {

	public ArrayList<AppointmentItem> appointments = new ArrayList<AppointmentItem>();
	/**
	 * Holds the Appointments array from the last response that contained one.
	 */
	public JSONArray data = null;


	public ArrayList<Location2> locations = new ArrayList<Location2>();

	public String errorMessage = "";
	public String argumentError = "";
	public Boolean success = false;

	public String dateText = "";
	public String timeText = "";

	/**
	 * Linear search returning the business name of the first location whose id matches. The
	 * argument acts as a regular expression for String.matches, which for plain digit ids means
	 * whole-string equality. Unknown ids get the fixed text below.
	 */
	public final String findLocationName(String id) {
		String retVal = "Not found location.";

		for (int i = 0; i < locations.size(); i++) {
			if (locations.get(i).id.matches(id))
				return locations.get(i).businessName;
		}

		return retVal;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so locations added to it later are seen by
	 * findLocationName.
	 */
	public AppointmentResponseParser(ArrayList<Location2> locations) {
		this.locations = locations;
		this.data = null;
		this.errorMessage = "";
		this.argumentError = "";
		this.success = false;
	}

	/**
	 * Reads fixed positions: characters 6 to 18 must be a 13-digit epoch millisecond count, and 19
	 * to 23 a signed hhmm offset. The offset becomes a custom zone such as GMT-0500, so the clock
	 * time shows in the appointment's own offset. Shorter text throws
	 * StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
	 */
	public final void setDateTime(String startDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT" + startDate.subSequence(19, 24)));
		calendar.setTimeInMillis(Long.parseLong((String) startDate.subSequence(6, 19)));

		String dateFormat = "h:mm aa.";
		timeText = (String) android.text.format.DateFormat.format(dateFormat, calendar);
		// Inserts a period before the last two characters, so text ending in "AM." becomes "A.M.";
		// the next line upper-cases the result.
		timeText = timeText.substring(0, timeText.length() - 2) + "." + timeText.substring(timeText.length() - 2, timeText.length());
		timeText = timeText.toUpperCase();

		// Full weekday and month names with a two-digit day, taken from the same calendar and
		// zone.
		dateFormat = "EEEE MMMM dd, yyyy";
		dateText = (String) android.text.format.DateFormat.format(dateFormat, calendar);
	}


	/**
	 * Returns "ok" when IsSuccess is true and otherwise argumentError, unlike the other parsers,
	 * which return errorMessage. If no JSON object is obtained nothing is updated, and the result
	 * reflects earlier state, "" on a fresh parser.
	 */
	public String parseAppointments(String appointmentJSONResp) {
		JSONObject jsonApointment = null;
		if (appointmentJSONResp != null && appointmentJSONResp != "") {
			System.out.println("Json Object Response =>" + appointmentJSONResp);
			jsonApointment = AppUtils.parseJson(appointmentJSONResp);

		}
		if (jsonApointment != null) {
			System.out.println("Json Object jsonApointment =>" + jsonApointment);
			try {
				// Counts the items this call adds, starting at 1, for the "Appointment #" label.
				int i = 1;
				data = jsonApointment.getJSONArray("Appointments");
				if (data.length() > 0) {
					for (int j = 0; j < data.length(); j++) {
						JSONObject c = data.getJSONObject(j);
						// an appointment that can't be read is skipped, and the others still load
						try {

						System.out.println("Appointment Items Response  Is Cancelled ==> "
								+ c.getBoolean("IsCancelled"));
						// Both strings share the fixed-width yyyy-MM-ddTHH:mm:ss layout, so string
						// comparison orders them by time. The appointment's offset is cut off, so
						// its local clock time is compared with the device's clock.
						String currentDateandTime = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date());
						String startDate = c.getString("StartDateTimeOffset")
								.substring(0, 19);

						// Cancelled appointments and those whose start is not after now get false
						// as the last argument. The otherwise identical else branch passes true
						// for upcoming ones.
						if (c.getBoolean("IsCancelled")
								|| currentDateandTime.compareTo(startDate) >= 0) {
							setDateTime(c.getString("StartDateTime"));
							String treatment = "";

							// Drops the last seven characters and appends ")/". For a 26-character
							// value laid out as setDateTime reads it, this keeps the first 19
							// characters, ending with the millisecond count, and removes the
							// offset.
							String startDateText = c.getString("StartDateTime")
									.substring(
											0,
											c.getString("StartDateTime")
													.length() - 7)
									+ ")/";

							JSONArray treatments = c.getJSONArray("AppointmentTreatments");
							// The first treatment name is required, so an empty
							// AppointmentTreatments array throws here; further names are joined
							// with " \n ".
							treatment = treatments.getJSONObject(0)
									.getJSONObject("Treatment")
									.getString("Name");
							for (int x = 1; x < treatments.length(); x++) {
								treatment += " \n "
										+ treatments.getJSONObject(x)
												.getJSONObject("Treatment")
												.getString("Name");
							}

							appointments.add(new AppointmentItem(
									c.getString("ID"), "Appointment #" + i,
									findLocationName(c.getString("LocationID")),
									dateText,
									timeText,
									treatment,
									c.getJSONObject("Customer").getString(
											"FirstName")
											+ " "
											+ c.getJSONObject("Customer")
													.getString("LastName"),
									startDateText, false));
							i++;
						} else {

							setDateTime(c.getString("StartDateTime"));

							String startDateText = c.getString("StartDateTime")
									.substring(
											0,
											c.getString("StartDateTime")
													.length() - 7)
									+ ")/";
							String treatment = "";

							JSONArray treatments = c
									.getJSONArray("AppointmentTreatments");
							treatment = treatments.getJSONObject(0)
									.getJSONObject("Treatment")
									.getString("Name");
							for (int x = 1; x < treatments.length(); x++) {
								treatment += " \n "
										+ treatments.getJSONObject(x)
												.getJSONObject("Treatment")
												.getString("Name");
							}
							appointments.add(new AppointmentItem(
									c.getString("ID"), "Appointment #" + i,
									findLocationName(c.getString("LocationID")),
									dateText,
									timeText,
									treatment,
									c.getJSONObject("Customer").getString(
											"FirstName")
											+ " "
											+ c.getJSONObject("Customer")
													.getString("LastName"),
									startDateText, true));
							i++;
						}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Any response containing this text anywhere gets the fixed message; otherwise the
			// ErrorMessage field is used when present.
			if (appointmentJSONResp.contains("invalid access token"))
				errorMessage = "invalid access token";
			else {
				try {
					errorMessage = jsonApointment.getString("ErrorMessage");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			try {
				// Only the first argument error is kept, as its name and message joined by one
				// space.
				argumentError = jsonApointment.getJSONArray("ArgumentErrors")
						.getJSONObject(0).getString("ArgumentName")
						+ " "
						+ jsonApointment.getJSONArray("ArgumentErrors")
								.getJSONObject(0).getString("ErrorMessage");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				success = jsonApointment.getBoolean("IsSuccess");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (success)
			return "ok";
		else
			return argumentError;

	}
}
