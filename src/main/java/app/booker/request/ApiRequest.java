/*
 * Runs one HTTP GET, POST or PUT at a time on an AsyncTask with the Apache HttpClient, showing the
 * caller's progress dialog while it runs. Each execute method resets the shared failed flag and
 * stores url and action on the outer instance before starting a task, and the task reads those
 * fields on its background thread. A body whose first character is "{" or "[" is parsed into
 * response; a token request also saves the token in SessionStore. When the task finishes, it
 * broadcasts the result under the action name, or under "timeout" with "Problem reaching server"
 * if any step failed.
 */
package app.booker.request;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import app.helper.SessionStore;
import app.storage.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ApiRequest {

	/**
	 * Timeout in milliseconds, so 30000 is 30 seconds. It is applied to both connecting and
	 * waiting on the socket.
	 */
	public Integer timeout = 30000;
	public String action;
	public SessionStore sessionManager;
	public GetTask getTask;
	public PostTask postTask;
	public PutTask putTask;
	public String url;
	public ProgressDialog progressDialog;
	public JSONStringer requestBody;
	/**
	 * Null until the first execute call. The background code sets it to true on any exception or
	 * unusable body, and onPostExecute reads it to choose which broadcast to send. All three task
	 * types share this one flag.
	 */
	public Boolean failed;
	/**
	 * The last parsed body of this request; the constructor clears it back to null.
	 */
	public JSONObject response = null;

	/**
	 * The fields are set before execute() because doInBackground reads url and action from this
	 * object. The debug line runs right after the task starts, not after it finishes.
	 */
	public void executeGet(String url, String action) {
		this.failed = false;
		this.url = url;
		this.action = action;
		getTask = new GetTask();
		getTask.execute();
		if (sessionManager.isDebug()) System.out.println(" executing get");
	}

	/**
	 * For any action other than "getToken", requestBody must be set first, because performPost
	 * calls toString() on it.
	 */
	public void executePost(String url, String action) {
		this.failed = false;
		this.url = url;
		this.action = action;
		postTask = new PostTask();
		postTask.execute();
		if (sessionManager.isDebug()) System.out.println(" executing post");
	}

	/**
	 * requestBody must be set first, because PutTask always sends it as the JSON body.
	 */
	public void executePut(String url, String action) {
		failed = false;
		this.url = url;
		this.action = action;
		putTask = new PutTask();
		putTask.execute();
		if (sessionManager.isDebug()) System.out.println(" executing put");
	}

	/**
	 * The dialog must be non-null. Its context builds the SessionStore and is later used to send
	 * every broadcast.
	 */
	public ApiRequest(ProgressDialog progressDialog) {
		response = null;
		this.progressDialog = progressDialog;
		sessionManager = new SessionStore(progressDialog.getContext());
	}

	public class PostTask extends AsyncTask<Void, Void, Void> {

		private String body;

		/**
		 * Returns null; the outcome is left in body, failed and response. body starts as "" and is
		 * only replaced after the whole entity has been read, so a failure during the request
		 * leaves it empty.
		 */
		public Void performPost() {
			body = "";
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(getUrl());
				Log.d("doInBackground : ", "2");
				HttpParams params = httpclient.getParams();
				// Both parameters take the Integer millisecond value, so a slow connect and a
				// stalled read each fail after 30 s.
				params.setParameter("http.connection.timeout", getTimeout());
				params.setParameter("http.socket.timeout", getTimeout());

				StringEntity se = null;
					// The action picks the body and headers. "getToken" sends a fixed form-encoded
					// credentials string and ignores requestBody. "getTime" sends requestBody with
					// a Bearer token saved by an earlier getToken. Any other action sends
					// requestBody as plain JSON.
					if(getAction().equals("getToken")) {
						Log.d("Token Access", "Request content");
						httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
						se = new StringEntity("client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET&grant_type=client_credentials&scope=customer");
					}else if(getAction().equals("getTime")){
						if (getSessionManager().isDebug()) System.out.println("Session Token =>" + getSessionManager().getAccessToken());
						httppost.addHeader("Content-Type", "application/json");
						httppost.addHeader("Ocp-Apim-Subscription-Key", "YOUR_SUBSCRIPTION_KEY");
						httppost.addHeader("Authorization", "Bearer " + getSessionManager().getAccessToken());
						se = new StringEntity(getRequestBody().toString(), "UTF-8");
					}else {
						Log.d("Token Access", "Request not content");
						httppost.addHeader("Content-Type", "application/json; charset=utf-8");
						se = new StringEntity(getRequestBody().toString(), "UTF-8");
					}
					// setHeader replaces any existing value, so Accept and the subscription key are sent once.
					httppost.setEntity(se);
					httppost.setHeader("Accept", "application/json");
					httppost.setHeader("Ocp-Apim-Subscription-Key", "YOUR_SUBSCRIPTION_KEY");

				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(instream));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						// readLine drops line endings, so each line is re-terminated with "\n"; a
						// non-empty response therefore never yields an empty body.
						sb.append(line + "\n");
					}
					instream.close();
					reader.close();
					body = sb.toString();
				}
				// Aborting after the body is fully read releases the connection held by this
				// per-call client.
				httppost.abort();
			} catch (IllegalStateException e) {
				// Each catch only marks the request as failed. body stays "", so the parsing block
				// below is skipped.
				setFailed(true);
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				setFailed(true);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				setFailed(true);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				setFailed(true);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				setFailed(true);
			} catch (SocketException e) {
				e.printStackTrace();
				setFailed(true);
			} catch (IOException e) {
				e.printStackTrace();
				setFailed(true);
			}
			if (!getFailed()) {
                if(getSessionManager().isDebug()) System.out.println("Final stop");
                if(getSessionManager().isDebug()) System.out.println(body);
                if(getSessionManager().isDebug()) System.out.println("Api Response Token ==>" + body);
					// A response is accepted only if it starts with "{" or "[". For example,
					// "{\"access_token\":\"x\"}\n" is parsed, while "OK\n" or an empty body sets
					// failed and later leads to the "timeout" broadcast.
					if (!body.isEmpty() && (body.substring(0, 1).matches("\\{") || body.substring(0, 1).matches("\\["))) {
						try {
							setResponse(new JSONObject(body));
							// response is set before this lookup. If "access_token" is missing,
							// get() throws, failed becomes true, and response still holds the
							// parsed object.
							if (getAction().equals("getToken")){
								JSONObject jsonObject = new JSONObject(body);
								getSessionManager().setAccessToken(jsonObject.get("access_token").toString());
							}
						} catch (JSONException ex) {
							setFailed(true);
						}
					} else
						setFailed(true);

			}
			return null;
		}

        @Override
		public Void doInBackground(Void... arg0) {
			// The request runs off the main thread. onPreExecute and onPostExecute run on the main
			// thread on either side of it.
			performPost();
			return null;
		}

		@Override
		public void onPreExecute() {
			// Shows the dialog before any network work begins, and onPostExecute always dismisses
			// it.
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		public void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		public void onPostExecute(Void result) {
			try {
				// Any exception from dismiss is ignored, so the result broadcast below is still
				// sent.
				progressDialog.dismiss();
			} catch (Exception e) {}
			// A successful "getToken" goes to broadcastToken. Any other success sends the response
			// JSON text under the action name, and every failure sends "timeout".
			if (failed == false && getAction().equals("getToken"))
				broadcastToken();
			else if (failed == false)
				AppUtils.sendBroadcastMessage(getAction(), progressDialog.getContext(), getResponse().toString());
			else
				AppUtils.sendBroadcastMessage("timeout", progressDialog.getContext(), "Problem reaching server");
			super.onPostExecute(result);
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
		}

	}

	public class GetTask extends AsyncTask<Void, Void, Void> {
		private String body;

		@Override
		public Void doInBackground(Void... arg0) {
			// body is reset for each run. Unlike POST, a failure here puts the exception text into
			// body so it can be logged below.
			body = "";
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				Log.d("doInBackground one : ", url);
				HttpParams params = httpclient.getParams();
				params.setParameter("http.connection.timeout", timeout);
				params.setParameter("http.socket.timeout", timeout);

				// No Content-Type is sent, because a GET carries no entity. The Bearer token comes
				// from the session, so a getToken call must have stored it first.
				httpGet.addHeader("Ocp-Apim-Subscription-Key", "YOUR_SUBSCRIPTION_KEY");
				httpGet.addHeader("Authorization", "Bearer " + getSessionManager().getAccessToken());
				HttpResponse response = httpclient.execute(httpGet);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(instream));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					instream.close();
					reader.close();
					body = sb.toString();
					if (sessionManager.isDebug()) System.out.println("Api Response Token ==>" + body);
				}
				httpGet.abort();
			} catch (IllegalStateException e) {
				failed = true;
				body = e.toString();
			} catch (ConnectTimeoutException e) {
				failed = true;
				body = e.toString();
			} catch (SocketTimeoutException e) {
				failed = true;
				body = e.toString();
			} catch (UnsupportedEncodingException e) {
				failed = true;
				body = e.toString();
			} catch (ClientProtocolException e) {
				failed = true;
				body = e.toString();
			} catch (SocketException e) {
				failed = true;
				body = e.toString();
			} catch (Exception e) {
				failed = true;
				body = e.toString();
			}
			if (failed) {
				Log.d("Exception Background Get Request ::",body);
			} else {
                if(sessionManager.isDebug()) System.out.println("Final stop");
				
				if (sessionManager.isDebug())
				System.out.println("API result =>" + body);
				
                if (sessionManager.isDebug())
                System.out.println("Api Response Token 1111 ==>" + body);

                if (!body.isEmpty() && (body.substring(0, 1).matches("\\{")
						|| body.substring(0, 1).matches("\\["))) {
					try {
						System.out.println("Api Response Set Result ==>"+ getAction());

						// The appointment list skips the JSON parse. The raw body is saved in the
						// session preferences under "customerAppointmentList" and committed, and
						// response keeps whatever value it held before.
						if("GetCustomerAppointments".equals(getAction())){
							sessionManager.editor.putString("customerAppointmentList", body);
							sessionManager.editor.commit();
						}else {
							setResponse(new JSONObject(body));
						}
					} catch (JSONException ex) {
						failed = true;
					}
				} else
					failed = true;

			}
			
				
			return null;
		}

		@Override
		public void onPreExecute() {
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		public void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		public void onPostExecute(Void result) {
			try{
				progressDialog.dismiss();
			}catch(Exception e){
				
			}
			if (failed == false) {
				if (getAction().equals("getToken")) {
					broadcastToken();
				} else {
					// For appointments, the broadcast carries only a notice; receivers must read
					// the list from the session preferences.
					if ("GetCustomerAppointments".equals(getAction())){
						AppUtils.sendBroadcastMessage(getAction(), progressDialog.getContext(), "result in sessionManager");
					} else
						AppUtils.sendBroadcastMessage(getAction(), progressDialog
							.getContext(), getResponse().toString());
				}
			} else {
				if (sessionManager.isDebug()) System.out.println("Stopped");
				AppUtils.sendBroadcastMessage("timeout", progressDialog
						.getContext(), "Problem reaching server");
			}
			super.onPostExecute(result);
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
		}
	}

	public class PutTask extends AsyncTask<Void, Void, Void> {
		private String body;

        @Override
		public Void doInBackground(Void... arg0) {
			// Unlike the other two tasks, the PUT sends no Authorization header, only the
			// subscription key.
			body = "";
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPut httpput = new HttpPut(url);
				Log.d("doInBackground : ", "::3");
				HttpParams params = httpclient.getParams();
				params.setParameter("http.connection.timeout", timeout);
				params.setParameter("http.socket.timeout", timeout);
				httpput.addHeader("Content-Type", "application/json; charset=utf-8");
				httpput.setHeader("Accept", "application/json");
				httpput.addHeader("Ocp-Apim-Subscription-Key", "YOUR_SUBSCRIPTION_KEY");
				// Throws NullPointerException if requestBody was never set. That exception is not
				// among the caught types.
				StringEntity se = new StringEntity(requestBody.toString(), "UTF-8");
				httpput.setEntity(se);

				HttpResponse response = httpclient.execute(httpput);

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(instream));
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					instream.close();
					reader.close();
					body = sb.toString();
				}
				httpput.abort();
			} catch (IllegalStateException e) {
				failed = true;
			} catch (ClientProtocolException e) {
				failed = true;
			} catch (IOException e) {
				failed = true;
			}
			if (!failed) {
                if(sessionManager.isDebug()) System.out.println("Final stop");

                if (sessionManager.isDebug())
				System.out.println(body);

				// Uses the same first-character check as the other tasks. A body starting with
				// anything else counts as failed.
				if (!body.isEmpty() && (body.substring(0, 1).matches("\\{")
						|| body.substring(0, 1).matches("\\["))) {
					try {
						setResponse(new JSONObject(body));
					} catch (JSONException ex) {
						failed = true;
					}
				} else
					failed = true;

			}

			
			return null;
		}

		@Override
		public void onPreExecute() {
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		public void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		public void onPostExecute(Void result) {
			try{
				progressDialog.dismiss();
			}catch(Exception e){
				
			}
			// Unlike GET, PUT gives "getToken" no special handling; it always sends the response
			// text under the action name.
			if (failed == false)
				AppUtils.sendBroadcastMessage(getAction(), progressDialog
						.getContext(), getResponse().toString());
			else
				AppUtils.sendBroadcastMessage("timeout", progressDialog
						.getContext(), "Problem reaching server");
			super.onPostExecute(result);
		}

		@Override
		public void onCancelled() {
			super.onCancelled();
		}

	}

	/**
	 * Hands a received token to the token receivers.
	 */
	private void broadcastToken() {
		// Reads the token from the parsed response. If the key is missing, the catch still sends
		// the same intent with a null extra, so receivers always get a reply.
		try {
			String token = getResponse().getString("access_token");
			Intent intent = new Intent("com.application.blo.network.TOKEN");
			// Setting the package limits delivery to receivers inside this app.
			intent.setPackage(progressDialog.getContext().getPackageName());
			intent.putExtra("access_token", token);
			progressDialog.getContext().sendBroadcast(intent);
		} catch (JSONException e) {
			e.printStackTrace();
			Intent intent = new Intent("com.application.blo.network.TOKEN");
			intent.setPackage(progressDialog.getContext().getPackageName());
			intent.putExtra("access_token", (String)null);
			progressDialog.getContext().sendBroadcast(intent);
		}
	}

	public JSONStringer getRequestBody() {
		return requestBody;
	}

	private SessionStore getSessionManager() {
		return sessionManager;
	}

	private String getAction() {
		return action;
	}

	private Integer getTimeout() {
		return timeout;
	}

	private JSONObject getResponse() {
		return response;
	}

	private void setResponse(JSONObject response) {
		this.response = response;
	}

	private String getUrl() {
		return url;
	}

	/**
	 * Background code and the executeGet, executePost and executePut methods write this flag from
	 * different threads, and onPostExecute reads it after the task completes.
	 */
	private void setFailed(Boolean failed) {
		this.failed = failed;
	}

	private Boolean getFailed() {
		return failed;
	}

}
