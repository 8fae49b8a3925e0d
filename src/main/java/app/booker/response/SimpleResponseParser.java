/*
 * Reads a reply's common status fields: errorMessage (a fixed text when the reply mentions an
 * invalid access token), the first argument error as name plus message, and IsSuccess. It returns
 * "ok" on success and errorMessage otherwise, leaving argumentError in its field for the caller.
 */
package app.booker.response;

import app.storage.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleResponseParser {

	public String errorMessage = "Unknown error";
	public String argumentError = "";
	public Boolean success = false;


	public String parseResponse(String strResp) {
		JSONObject jsonObject = null;


		if (strResp != null && strResp != "") {

			jsonObject = AppUtils.parseJson(strResp);
		}
		if (jsonObject != null) {

			if (strResp.contains("invalid access token"))
				errorMessage = "invalid access token";
			else {
				try {
					errorMessage = jsonObject.getString("ErrorMessage");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			try {
				argumentError = jsonObject.getJSONArray("ArgumentErrors").getJSONObject(0).getString("ArgumentName")
						+ " " +
						jsonObject.getJSONArray("ArgumentErrors").getJSONObject(0).getString("ErrorMessage");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				success = jsonObject.getBoolean("IsSuccess");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (success)
			return "ok";
		else
			return errorMessage;

	}
}
