/*
 * Static helpers shared across the app: a tooltip setter with a TooltipHelper fallback before API
 * 26, JSON parsing that returns null on bad input, a destination-to-phone lookup, hint propagation
 * for input connections, a broadcast sender and object serialization to a private file. Distance
 * sorting keeps its state in the static sortedDistances and sortedIndices arrays. sortByDistance
 * fills both arrays and then calls quickSort, which reorders them in step, so quickSort is only
 * meaningful after those arrays are filled.
 */
package app.storage;

import app.support.ui.widget.HintProvider;
import app.support.ui.widget.TooltipHelper;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extras Functions for The App
 */

public final class AppUtils {

    /**
     * Signature permission that the app's receivers require from senders, so other apps can't
     * post to them; it stands in for the not-exported flag, which exists only from API 33.
     */
    public static final String RECEIVER_PERMISSION = "com.application.primp.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    /**
     * Sets or clears the tooltip of a view
     */

    public static void setTooltip(final View view, final CharSequence tooltipText) {

        // From API 26 the platform shows tooltips itself; older versions go through TooltipHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setTooltipText(tooltipText);
            // Commit System Tooltip Text
        } else {
            // A pending helper anchored to this view is dropped first, so an outdated show request
            // cannot fire after the text changes.
            if (TooltipHelper.pendingHelper != null && TooltipHelper.pendingHelper.anchor == view) {
                TooltipHelper.setPendingHelper(null);
            }
            // Both null and empty text count as clearing: an open tooltip on this view is hidden
            // and its long-click and hover listeners are removed.
            if (TextUtils.isEmpty(tooltipText)) {
                if (TooltipHelper.activeHelper != null && TooltipHelper.activeHelper.anchor == view) {
                    TooltipHelper.activeHelper.hide();
                }
                view.setOnLongClickListener(null);
                view.setLongClickable(false);
                view.setOnHoverListener(null);
            } else {
                // The new helper is not stored here, so whatever it sets up on the view happens in
                // its constructor.
                new TooltipHelper(view, tooltipText);
            }
        }

    }


    /**
     * Parses a JSON object, or returns null if it is invalid
     *
     * @param result Raw Json Data
     */
    public static JSONObject parseJson(String result) {
        // Returns null instead of throwing when the text is not valid JSON, so callers must check
        // for null.
        try {
            return new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * We have custom Phone Number For every place
     */
    public static String findPhoneNumber(String destination) {

        // Matching is by case-insensitive substring, tested in order, and the first hit wins:
        // "Chandler Waterfront" contains "chandler" and gets the second number, not the waterfront
        // one. A null destination throws NullPointerException.
        if (destination.toLowerCase().contains("prairiefire")) {
            return "2025550101";
        } else if (destination.toLowerCase().contains("chandler")) {
            return "2025550102";
        } else if (destination.toLowerCase().contains("high street")) {
            return "2025550103";
        } else if (destination.toLowerCase().contains("north scottsdale")) {
            return "2025550104";
        } else if (destination.toLowerCase().contains("paradise valley")) {
            return "2025550105";
        } else if (destination.toLowerCase().contains("parker square")) {
            return "2025550106";
        } else if (destination.toLowerCase().contains("primp and blow phoenix")) {
            return "2025550107";
        } else if (destination.toLowerCase().contains("waterfront")) {
            return "2025550108";
        } else {
            // Any destination that matches none of the substrings above gets this fallback number.
            return "18005550100";
            // Return the default number
        }

    }

    /**
     * Returns whole miles from the current position to each location, in the list's order.
     */
    public static Long[] computeDistancesMiles(Location CurrentCoordinates, ArrayList<Location> OurLocationCoordinates) {

        Long[] distance = new Long[OurLocationCoordinates.size()];
        for (int i = 0; i < OurLocationCoordinates.size(); i++) {
            double dist = CurrentCoordinates.distanceTo(OurLocationCoordinates.get(i));
            // Both operands become longs before dividing, so the divisor is 1609 and the result is
            // truncated: 3218.68 m becomes 3218 / 1609 = 2 miles, and anything under 1609 m gives
            // 0.
            distance[i] = Double.valueOf(dist).longValue() / Double.valueOf(1609.34).longValue(); //Converting distance into miles

            System.out.println("distances[" + i + "]= " + distance[i]);
        }
        return distance;
    }

    /**
     * Filled by sortByDistance and reordered by quickSort; position k in each array belongs to the
     * same location.
     */
    public static Float[] sortedDistances;
    public static Integer[] sortedIndices;

    /**
     * Returns original list indices ordered nearest first. For distances [5, 1, 4], the result is
     * [1, 2, 0].
     */
    public static Integer[] sortByDistance(Location CurrentCoordinates, ArrayList<Location> OurLocationCoordinates) {

        sortedIndices = new Integer[OurLocationCoordinates.size()];
        sortedDistances = new Float[OurLocationCoordinates.size()];

        for (int x = 0; x < OurLocationCoordinates.size(); x++) {
            float distance = CurrentCoordinates.distanceTo(OurLocationCoordinates.get(x));
            sortedDistances[x] = distance;
            sortedIndices[x] = x;
        }
        System.out.println("Calculate Distance Our Location =>" + OurLocationCoordinates);
        // Skipped for an empty list, because quickSort would read index 0 of an empty array.
        if (!OurLocationCoordinates.isEmpty()) {
            quickSort(0, OurLocationCoordinates.size() - 1);
        }
        // Only logs the per-location mile values; its returned array is not kept.
        computeDistancesMiles(CurrentCoordinates, OurLocationCoordinates);
        System.out.println("Our LocationCoordinates =>" + OurLocationCoordinates);
        return sortedIndices;
    }


    /**
     * Fills in a missing editor hint from the closest ancestor that implements HintProvider, then
     * returns the connection unchanged.
     */
    public static InputConnection applyHintText(InputConnection connection, EditorInfo outAttrs, View view) {
        // A hint that is already set is kept, and a null connection skips the lookup.
        if (connection != null && outAttrs.hintText == null) {
            // Use the hint of the nearest parent that provides one
            ViewParent viewParent = view.getParent();
            // The walk stops at the first non-View parent, which is the top of the view hierarchy.
            while (viewParent instanceof View) {
                if (viewParent instanceof HintProvider) {
                    outAttrs.hintText = ((HintProvider) viewParent).getHint();
                    break;
                }
                viewParent = viewParent.getParent();
            }
        }
        return connection;
    }


    /**
     * Sorts sortedDistances[low..high] ascending with a middle-element pivot and mirrors every
     * swap in sortedIndices. Tracing [5, 1, 4]: the pivot is 1, swapping gives [1, 5, 4];
     * recursion on [5, 4] with pivot 5 gives [1, 4, 5], and the indices become [1, 2, 0].
     */
    public static void quickSort(int low, int high) {
        int i = low;
        int j = high;
        float pivot = sortedDistances[low + (high - low) / 2];

        while (i <= j) {
            // Values equal to the pivot stop both scans and get swapped, so duplicates still move
            // i and j past each other and the loop ends.
            while (sortedDistances[i] < pivot) {
                i++;
            }
            while (sortedDistances[j] > pivot) {
                j--;
            }
            if (i <= j) {
                //swapping the distances and their indices
                float temp = sortedDistances[i];
                sortedDistances[i] = sortedDistances[j];
                sortedDistances[j] = temp;
                int temp1 = sortedIndices[i];
                sortedIndices[i] = sortedIndices[j];
                sortedIndices[j] = temp1;

                i++;
                j--;

            }
        }
        // After partitioning, low..j holds values no larger than the pivot and i..high holds
        // values no smaller, so each side is sorted separately.
        if (low < j)
            quickSort(low, j);

        if (i < high)
            quickSort(i, high);
    }


    /**
     * Sends a broadcast message
     */

    public static void sendBroadcastMessage(String action, Context context, String value) {
        // The intent action is fixed; the action argument is used only as the extra's key, holding
        // value.
        Intent intent = new Intent("com.application.blo.network.MESSAGE");
        intent.putExtra(action, value);
        context.sendBroadcast(intent);
    }


    /**
     * MODE_PRIVATE replaces any existing file of that name. The object graph must be Serializable,
     * or writeObject throws NotSerializableException.
     */
    public static void saveObject(Context context, String FILE_NAME, Object object) throws IOException {
        FileOutputStream fos;

        fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);

        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeObject(object);
        oos.close();
        fos.close();

    }


}
