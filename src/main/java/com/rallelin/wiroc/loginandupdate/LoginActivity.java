/*
 * Runs a phone-number login. The user enters a 10-digit number, and VerifyMobile posts it with the
 * conference identifier, stores the returned conference and locations, then opens either an OTP
 * dialog or RegisterActivity. The response's "flag" picks the branch: true starts the OTP step
 * with the returned data id as sessionId, false passes the number on as the "cell" extra. The OTP
 * is either confirmed with Ok or arrives through a "SmsBroadcast" intent, which is listened for
 * only while the activity is resumed. sessionId, otpField and otpDialog are shared by the task,
 * the dialog and that receiver.
 */
package com.rallelin.wiroc.loginandupdate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallelin.wiroc.R;
import com.rallelin.wiroc.AsyncTask.CheckOtp;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.Constants;
import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.UserDataPreferences;

import java.io.IOException;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class LoginActivity extends ActionBarActivity {
	private EditText mobileField;
	private Button loginButton;
	/**
	 * Stays empty until onPostExecute handles a flagged response; CheckOtp receives whatever value
	 * it holds at the moment it is started.
	 */
	private String sessionId = "";

	AlertDialog.Builder otpDialogBuilder;
	private AlertDialog otpDialog;

	EditText otpField;
	/**
	 * A new receiver is created in every onResume and unregistered in every onPause, so the two
	 * calls must stay paired.
	 */
	private BroadcastReceiver smsReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Touching the background hides the keyboard; returning false lets the touch continue to
		// other handlers.
		findViewById(R.id.layout_login).setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AppConstant.hideKeyboard(LoginActivity.this, v);
				return false;
			}
		});

		try {
			AppConstant.initialize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mobileField = (EditText) findViewById(R.id.editTextCell);
		loginButton = (Button) findViewById(R.id.buttonLogin);

		mobileField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Only the Go key starts the check, using the same network and length tests as the
				// button.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					if (AppConstant.isNetworkAvailable(LoginActivity.this)) {
						// length counts characters, so exactly 10 passes; 9 or 11 characters show
						// the alert instead.
						if (mobileField.length() == 10)
							new VerifyMobile().execute();
						else
							AppConstant.showAlert(LoginActivity.this, "Login Error!!!",
								"Invalid mobile number.\nNumber should be 10 digits only.");
					}
					else
						AppConstant.showNoInternetMessage(LoginActivity.this);
				}
				return false;
			}
		});

		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (AppConstant.isNetworkAvailable(LoginActivity.this)) {
					if (mobileField.length() == 10)
						new VerifyMobile().execute();
					else
						AppConstant.showAlert(LoginActivity.this, "Login Error!!!",
							"Invalid mobile number.\nNumber should be 10 digits only.");
				}
				else
					AppConstant.showNoInternetMessage(LoginActivity.this);
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		// Matches the registration in onResume; the receiver is only active while the activity is
		// in the foreground.
		unregisterReceiver(smsReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The filter listens for the app-defined "SmsBroadcast" action, which carries the code in
		// the "code" extra.
		IntentFilter intentFilter = new IntentFilter("SmsBroadcast");
		intentFilter.setPriority(1000);
		smsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String code = intent.getStringExtra("code");
				// If no OTP dialog has been shown yet, otpField and otpDialog are still null, so
				// this throws, is caught below, and CheckOtp is not started.
				try {
					otpField.setText(code);
					otpDialog.dismiss();
					new CheckOtp(LoginActivity.this, code, sessionId).execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		registerReceiver(smsReceiver, intentFilter);
	}

	private void showOtpDialog() {
		otpDialogBuilder = new AlertDialog.Builder(this);
		otpDialogBuilder.setTitle("Enter OTP code received on mobile no. " + mobileField.getText().toString());
		otpDialogBuilder.setCancelable(false);
		otpField = new EditText(this);
		otpField.setHint("Otp");
		otpField.setSingleLine(true);
		// setMaxEms only limits width; the LengthFilter below is what caps the input at 6
		// characters.
		otpField.setMaxEms(6);
		InputFilter[] inputFilter = { new InputFilter.LengthFilter(6) };
		otpField.setFilters(inputFilter);
		otpField.setEnabled(true);
		otpField.requestFocus();
		otpField.setInputType(InputType.TYPE_CLASS_PHONE);
		try {
			// Set a custom cursor drawable through the private TextView field
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(otpField, R.drawable.app_cursor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The wrapper layout lets the 20-pixel side margins apply to the field inside the dialog.
		LinearLayout layout = new LinearLayout(getApplicationContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 10, 10, 10);
		layout.addView(otpField);
		LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		lParam.setMargins(20, 0, 20, 0);
		otpField.setLayoutParams(lParam);
		otpDialogBuilder.setView(layout);
		otpDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Sends the text as typed, with no length check, so a code shorter than 6
				// characters is still submitted.
				new CheckOtp(LoginActivity.this, otpField.getText().toString(), sessionId).execute();
			}
		});
		otpDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			// Cancel only closes the dialog; the user can press login again to request a new
			// check.
			public void onClick(DialogInterface dialog, int id) {
			}
		});

		// The shown dialog is kept so the SMS receiver can fill the field and dismiss it.
		otpDialog = otpDialogBuilder.show();
	}

	/***************************************
	 * Async Task To Fetch Data From Server *
	 ***************************************/
	private class VerifyMobile extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;

		JSONObject response;
		int statusCode;
		boolean flagEnabled = false;

		private boolean isLoading = false, isFailed = false, isCancelled = false;
		String title, subTitle, startDate, endDate, address, latitude, longitude, cell, phone, email, link;

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(LoginActivity.this, ProgressDialog.THEME_HOLO_DARK);
			progressDialog.setMessage("Please wait...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			JSONParser jParser = new JSONParser(getApplicationContext());
			try {
				// Builds a body such as {"identifier": CONFERENCE_ID, "cell": "9876543210"}.
				JSONStringer requestBody = new JSONStringer().object().key("identifier").value(Constants.CONFERENCE_ID)
					.key("cell").value(mobileField.getText().toString()).endObject();

				String[] result = jParser.postJson("https://api.service.example:1344/api/v1/check-cell-number",
					requestBody.toString());

				// result[0] holds the HTTP status and result[1] the body; all parsing below runs
				// only on 200.
				statusCode = Integer.parseInt(result[0]);

				if (statusCode == 200) {
					response = new JSONObject(result[1]);
					// A missing flag counts as false, which leads to registration rather than OTP.
					flagEnabled = response.has("flag") ? response.getBoolean("flag") : false;

					JSONObject data = response.getJSONObject("data");

					JSONObject conf = data.getJSONObject("conference");

					JSONArray locations = conf.getJSONArray("locations");
					// locations is required; if it is absent the JSONException handler sets
					// statusCode to 0 and a server error is shown.
					UserDataPreferences.saveLocations(LoginActivity.this, locations.toString());

					String id = conf.has("id") ? conf.getString("id") : "";
					// Each conference field becomes "" when missing or JSON null, so
					// saveConference never receives null; for example, "lat": null gives latitude
					// "".
					title = conf.has("title") ? (conf.isNull("title") ? "" : conf.getString("title")) : "";
					subTitle = conf.has("sub_title") ? (conf.isNull("sub_title") ? "" : conf.getString("sub_title")) : "";
					startDate = conf.has("start_date") ? (conf.isNull("start_date") ? "" : conf.getString("start_date"))
						: "";
					endDate = conf.has("end_date") ? (conf.isNull("end_date") ? "" : conf.getString("end_date")) : "";
					address = conf.has("address") ? (conf.isNull("address") ? "" : conf.getString("address")) : "";
					latitude = conf.has("lat") ? (conf.isNull("lat") ? "" : conf.getString("lat")) : "";
					longitude = conf.has("lng") ? (conf.isNull("lng") ? "" : conf.getString("lng")) : "";
					cell = conf.has("cell") ? (conf.isNull("cell") ? "" : conf.getString("cell")) : "";
					phone = conf.has("phone") ? (conf.isNull("phone") ? "" : conf.getString("phone")) : "";
					email = conf.has("email") ? (conf.isNull("email") ? "" : conf.getString("email")) : "";
					link = conf.has("link") ? (conf.isNull("link") ? "" : conf.getString("link")) : "";

					UserDataPreferences.saveConference(LoginActivity.this, id, title, subTitle, startDate, endDate,
						address, latitude, longitude, cell, phone, email, link);
				}
			} catch (JSONException e) {
				// statusCode was already 200 at this point, so resetting it stops onPostExecute
				// from acting on partly saved data.
				statusCode = 0;
				e.printStackTrace();
			} catch (NullPointerException e) {
				// Leaves statusCode as set, which is 0 if the failure came before the status was
				// read.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			try {
				// The progress dialog is closed first so it never sits over the OTP dialog or the
				// error dialog.
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				if (statusCode == 200) {
					if (flagEnabled) {
						// The session id comes from data.id in the stored response and becomes the
						// sessionId that CheckOtp uses.
						JSONObject data = response.getJSONObject("data");
						sessionId = data.has("id") ? data.getString("id") : "";

						showOtpDialog();
					} else {
						Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
						i.putExtra("cell", mobileField.getText().toString());
						startActivity(i);
						// Finishing removes the login screen, so back from registration does not
						// return here.
						finish();
					}
				} else
					AppConstant.showServerErrorDialog(LoginActivity.this);
			} catch (NullPointerException e) {
				// A null response or progress dialog here is reported as a server error instead of
				// crashing.
				AppConstant.showServerErrorDialog(LoginActivity.this);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
