/*
 * Lets a signed-in user edit profile fields and a profile photo and send them to the server, or,
 * when started with the isMemberArea extra, request member authentication. The authentication path
 * posts a member request in AuthenticateUser, which stores the returned flags in preferences. It
 * then verifies an OTP, typed into a dialog or delivered by an "SmsBroadcast" intent, through
 * CheckOtp. The photo path runs from a source dialog through permission checks to the gallery or
 * camera (request 1 or 2), then to CropImage (request 3). It finally decodes imageFile into
 * profileBitmap, which UpdateUser uploads together with the fields.
 */
package com.rallelin.wiroc.loginandupdate;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.AsyncTask.CheckOtp;
import com.rallelin.wiroc.AsyncTask.GetuserDetails;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.InternalStorageContentProvider;
import com.rallelin.wiroc.Util.JSONParser;
import com.rallelin.wiroc.Util.PermissionUtil;
import com.rallelin.wiroc.Util.UserDataPreferences;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Acts as its own click listener, so one onClick switch dispatches the authenticate, close, photo
 * and toolbar submit views by id.
 */
public class UpdateProfileActivity extends AppCompatActivity implements View.OnClickListener {

	private EditText nameEditText, emailEditText, cityEditText, regIdEditText;

	AlertDialog.Builder otpDialogBuilder;

	EditText otpEditText;

	ImageView profileImage;

	/**
	 * Set to true only after a crop result arrives, and it decides whether UpdateUser uploads
	 * profileBitmap's bytes.
	 */
	boolean imageChanged = false;

	/**
	 * The single working path for the photo flow: the camera writes here when storage is mounted,
	 * cropImage hands this path to the cropper, and the final decode reads it back.
	 */
	private File imageFile;
	/**
	 * Decoded from imageFile after cropping and non-null whenever imageChanged is true; UpdateUser
	 * compresses it to JPEG.
	 */
	private Bitmap profileBitmap;

	/**
	 * Server-side image name from preferences. The literal "false" means the user has none, which
	 * decides both whether a remote image is shown and which image parts UpdateUser sends.
	 */
	private String existingImage;
	Toolbar toolbar;
	Button submitButton;

	private ScrollView scrollView;

	private EditText cellEditText, cell2EditText;

	private Button authenticateButton, closeButton;

	private TextView statusText;

	private LinearLayout profileLayout, authLayout;

	private BroadcastReceiver smsReceiver;

	/**
	 * Set to true only in the SMS receiver and never reset here, so later broadcasts only fill the
	 * field.
	 */
	private boolean otpAutoSubmitted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_profile);

		// The same mount check is repeated in takePhoto to choose a file URI or a provider URI, so
		// both places agree on where the photo lives.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// If there is an SD card, create the temp file there.
			File sdcard = Environment.getExternalStorageDirectory();
			imageFile = new File(sdcard, "profilePic.jpg");
		} else {
			// Otherwise, create the temporary file in the local data storage
			File cacheDir = getFilesDir();
			imageFile = new File(cacheDir, "profilePic.jpg");
		}
		try {
			// Any exception is printed and ignored so the screen still opens.
			AppConstant.initialize(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Must run before the fields are filled and listeners attached, because it assigns every
		// view field used below.
		initViews();

		existingImage = UserDataPreferences.getProfileImage(this);

		// "false" is the no-image value; otherwise the stored name is appended to the server base
		// address and loaded with memory and disk caching.
		if (!existingImage.equals("false")) {

			DisplayImageOptions options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_profile)
					.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.init(ImageLoaderConfiguration.createDefault(this));
			imageLoader.displayImage("https://api.conference.example:1344/" + existingImage, profileImage, options);
		}

		// Prefills from preferences; the cell and reg ID fields are already disabled by initViews,
		// so those two show read-only values.
		nameEditText.setText(UserDataPreferences.getUserName(this));
		cellEditText.setText(UserDataPreferences.getMobileNumber(this));
		cell2EditText.setText(UserDataPreferences.getCell2(this));
		emailEditText.setText(UserDataPreferences.getEmail(this));
		regIdEditText.setText(UserDataPreferences.getRegId(this));
		cityEditText.setText(UserDataPreferences.getCity(this));

		submitButton.setOnClickListener(this);

		AppConstant.hideKeyboard(UpdateProfileActivity.this, nameEditText);

		// The GO action on the reg ID field submits the form; returning false lets the default IME
		// handling continue.
		regIdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_GO) {
					submitProfile();
				}
				return false;
			}
		});

		profileImage.setOnClickListener(this);

	}

	@Override
	public void onResume() {
		super.onResume();

		// Matches only the custom "SmsBroadcast" action, whose "code" extra carries the OTP.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SmsBroadcast");
		intentFilter.setPriority(1000);
		smsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String otp = intent.getStringExtra("code");

				try {

					// otpEditText exists only after showOtpDialog has run. Before that, setText
					// throws, and the catch swallows it before CheckOtp starts or otpAutoSubmitted
					// is set.
					otpEditText.setText(otp);
					// Only the first received code is verified automatically
					if (!otpAutoSubmitted) {
						new CheckOtp(UpdateProfileActivity.this, otp,
								UserDataPreferences.getUserId(UpdateProfileActivity.this)).execute();
					}

					otpAutoSubmitted = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// A new receiver is created on each resume and removed in onPause, so codes are handled
		// only while the screen is in the foreground.
		registerReceiver(smsReceiver, intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must stay paired with the registerReceiver call in onResume; the field always holds the
		// receiver registered last.
		unregisterReceiver(smsReceiver);
	}

	private void showOtpDialog() {
		// A fresh builder and field are made on each call, so the SMS receiver writes into the
		// newest dialog's field. The dialog can only be left through its buttons, and Cancel
		// closes it without verifying.
		otpDialogBuilder = new AlertDialog.Builder(this);
		otpDialogBuilder.setTitle("Enter OTP code received on mobile no. "
				+ UserDataPreferences.getMobileNumber(this));
		otpDialogBuilder.setCancelable(false);

		otpEditText = new EditText(this);
		otpEditText.setHint("otp");
		otpEditText.setSingleLine(true);
		// Limits the field's width in ems, not the number of characters accepted.
		otpEditText.setMaxEms(6);
		LinearLayout layout = new LinearLayout(getApplicationContext());

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 10, 10, 10);
		layout.addView(otpEditText);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(20, 0, 20, 0);
		otpEditText.setLayoutParams(layoutParams);

		otpDialogBuilder.setView(layout);
		otpDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

				// Manual verification uses the same CheckOtp as the SMS path and ignores
				// otpAutoSubmitted, so the user can always resubmit a typed code.
				new CheckOtp(UpdateProfileActivity.this, otpEditText.getText().toString(),
						UserDataPreferences.getUserId(UpdateProfileActivity.this)).execute();

			}
		});
		otpDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		otpDialogBuilder.show();
	}

	/**
	 * Checks stop at the first failure, which shows one toast. The cell value is not trimmed, so
	 * "98765" fails the length check, and " 9876543210" (11 characters) fails it too.
	 */
	private void submitProfile() {

		if (nameEditText.getText().toString().trim().equals("")) {
			AppConstant.showToast(this, "Please enter Name.");

		} else if (cellEditText.getText().toString().equals("")) {
			AppConstant.showToast(this, "Please enter Cell Number.");

		} else if (cellEditText.getText().length() != 10) {
			AppConstant.showToast(this, "Please enter valid Cell Number.");

		} else {

			// AsyncTask instances run once, so each submit creates a new task.
			new UpdateUser().execute();

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			supportFinishAfterTransition();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Binds every view and picks the screen mode from the isMemberArea extra; onCreate relies on
	 * these fields being set before it fills them.
	 */
	private void initViews() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The submit control lives inside the toolbar layout, so it is looked up through the
		// toolbar.
		submitButton = (Button) toolbar.findViewById(R.id.menu_submit);
		scrollView = (ScrollView) findViewById(R.id.sv_main);
		profileImage = (ImageView) findViewById(R.id.iv_profile);
		nameEditText = (EditText) findViewById(R.id.et_name);
		// Forward focus from the name field jumps to the second cell field, past the disabled
		// primary cell.
		nameEditText.setNextFocusForwardId(R.id.et_cell2);
		cellEditText = (EditText) findViewById(R.id.et_cell);
		cellEditText.setEnabled(false);
		cell2EditText = (EditText) findViewById(R.id.et_cell2);
		emailEditText = (EditText) findViewById(R.id.et_email);
		regIdEditText = (EditText) findViewById(R.id.et_reg_id);
		regIdEditText.setEnabled(false);
		cityEditText = (EditText) findViewById(R.id.et_city);

		profileLayout = (LinearLayout) findViewById(R.id.profile_layout);
		authLayout = (LinearLayout) findViewById(R.id.auth_layout);

		authenticateButton = (Button) findViewById(R.id.btn_authenticate);
		closeButton = (Button) findViewById(R.id.btn_close);

		statusText = (TextView) findViewById(R.id.tv_status_text);

		// In member mode the auth layout replaces the profile layout. The initial state comes from
		// cached preferences: not authenticated offers "Get OTP Code", an open request shows a
		// waiting message, and anything else only hides submit.
		if (getIntent().getBooleanExtra("isMemberArea", false)) {

			authLayout.setVisibility(View.VISIBLE);
			profileLayout.setVisibility(View.GONE);
			getSupportActionBar().setTitle(AppConstant.getLabel("Authenticate", this));

			// Runs asynchronously, so the branches below use the preference values present before
			// it returns.
			new GetuserDetails(UpdateProfileActivity.this, true).execute();

			if (UserDataPreferences.isMemberNotAuthenticated(this)) {
				statusText
						.setText("You are one step away from being authenticated to Conference app");
				authenticateButton.setText("Get OTP Code");

				closeButton.setVisibility(View.GONE);
				submitButton.setVisibility(View.GONE);
			} else if (UserDataPreferences.isRequestedAsMember(this)) {
				authenticateButton.setVisibility(View.GONE);
				closeButton.setVisibility(View.GONE);

				statusText
						.setText("Your request for Authentication is in process, once approved you will be notify.");
			} else {
				{
					submitButton.setVisibility(View.GONE);
				}
			}
		} else {
			profileLayout.setVisibility(View.VISIBLE);
			getSupportActionBar().setTitle(AppConstant.getLabel("Update Profile", this));
			submitButton.setVisibility(View.VISIBLE);

			authLayout.setVisibility(View.GONE);
		}

		// Attached in both modes; in profile mode these buttons sit inside the hidden auth layout.
		closeButton.setOnClickListener(this);
		authenticateButton.setOnClickListener(this);
	}

	/**
	 * Locks every input, including the photo, hides submit and closes the keyboard; enableFields
	 * is its counterpart.
	 */
	private void disableFields() {

		AppConstant.hideKeyboard(UpdateProfileActivity.this, nameEditText);
		nameEditText.setEnabled(false);
		cellEditText.setEnabled(false);
		cell2EditText.setEnabled(false);
		emailEditText.setEnabled(false);
		regIdEditText.setEnabled(false);
		profileImage.setEnabled(false);
		submitButton.setVisibility(View.GONE);
	}

	/**
	 * Re-derives the UI from preferences in the same order as initViews (not authenticated, then
	 * requested, then authenticated). Unlike initViews, the authenticated branch switches back to
	 * the profile layout with editing enabled.
	 */
	public void refreshAuthView() {

		if (UserDataPreferences.isMemberNotAuthenticated(this)) {
			authLayout.setVisibility(View.VISIBLE);

			statusText.setText("You are one step away from being authenticated to Conference app");
			authenticateButton.setText("Get OTP Code");
			authenticateButton.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.GONE);
			submitButton.setVisibility(View.GONE);
			disableFields();
		} else if (UserDataPreferences.isRequestedAsMember(this)) {
			authLayout.setVisibility(View.VISIBLE);
			authenticateButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);

			statusText
					.setText("Your request for Authentication is in process, once approved you will be notify.");
			disableFields();
		} else if (UserDataPreferences.isAuthenticated(this)) {
			authLayout.setVisibility(View.GONE);
			profileLayout.setVisibility(View.VISIBLE);
			enableFields();
		} else {
			submitButton.setVisibility(View.GONE);
			authLayout.setVisibility(View.VISIBLE);

			disableFields();
		}
	}

	/**
	 * Even here, the primary cell and reg ID stay disabled, so only name, second cell, email and
	 * photo become editable.
	 */
	private void enableFields() {

		AppConstant.hideKeyboard(UpdateProfileActivity.this, nameEditText);
		nameEditText.setEnabled(true);
		cellEditText.setEnabled(false);
		cell2EditText.setEnabled(true);
		emailEditText.setEnabled(true);
		regIdEditText.setEnabled(false);
		profileImage.setEnabled(true);
		submitButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// The menu_submit case hides the keyboard after submitProfile has only validated and
		// started the task.
		switch (v.getId()) {

		case R.id.btn_authenticate:

			new AuthenticateUser().execute();

			break;

		case R.id.btn_close:

			finish();
			break;

		case R.id.iv_profile:
			showImageSourceDialog();
			break;

		case R.id.menu_submit:
			submitProfile();
			AppConstant.hideKeyboard(UpdateProfileActivity.this, v);
			break;

		}

	}

	/**
	 * Index 0 is the gallery and index 1 the camera. On Marshmallow or later, runtime permissions
	 * are checked first; otherwise the source opens directly.
	 */
	private void showImageSourceDialog() {
		String[] pickOptions = new String[] { "Pick From Gallery", "Take Photo" };

		AlertDialog.Builder builder = new AlertDialog.Builder(UpdateProfileActivity.this);
		builder.setItems(pickOptions, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:

					if (AppConstant.isMarshmallowOrLater()) {

						int writeStoragePermission = ActivityCompat.checkSelfPermission(
								UpdateProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

						// The gallery path checks only write permission but requests write and
						// read with code 24; onRequestPermissionsResult opens the gallery once
						// every result is granted.
						if (writeStoragePermission != PackageManager.PERMISSION_GRANTED) {

							// When a rationale is due, the request waits for the Snackbar's "ok"
							// action; otherwise the system dialog is requested at once.
							if (ActivityCompat.shouldShowRequestPermissionRationale(
									UpdateProfileActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

								Snackbar.make(scrollView,
										"Storage permission is needed to access shared external storage.",
										Snackbar.LENGTH_INDEFINITE).setAction("ok",
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												ActivityCompat.requestPermissions(
														UpdateProfileActivity.this,
														new String[] {
																Manifest.permission.WRITE_EXTERNAL_STORAGE,
																Manifest.permission.READ_EXTERNAL_STORAGE },
														24);
											}
										}).show();

							} else {

								ActivityCompat
										.requestPermissions(
												UpdateProfileActivity.this,
												new String[] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE,
														Manifest.permission.READ_EXTERNAL_STORAGE },
												24);
							}

						} else {

							pickFromGallery();
						}

					} else {

						pickFromGallery();

					}

					break;
				case 1:

					if (AppConstant.isMarshmallowOrLater()) {

						int cameraPermission = ActivityCompat.checkSelfPermission(
								UpdateProfileActivity.this, Manifest.permission.CAMERA);
						int readStoragePermission = ActivityCompat.checkSelfPermission(
								UpdateProfileActivity.this,
								Manifest.permission.READ_EXTERNAL_STORAGE);

						// The camera path needs both CAMERA and read storage; missing either
						// triggers a request with code 23.
						if (cameraPermission == PackageManager.PERMISSION_GRANTED
								&& readStoragePermission == PackageManager.PERMISSION_GRANTED) {

							takePhoto();

						} else {

							if (ActivityCompat.shouldShowRequestPermissionRationale(
									UpdateProfileActivity.this, Manifest.permission.CAMERA)
									|| ActivityCompat.shouldShowRequestPermissionRationale(
											UpdateProfileActivity.this,
											Manifest.permission.READ_EXTERNAL_STORAGE)) {

								Snackbar.make(scrollView,
										"Camera permission is needed to access device camera.",
										Snackbar.LENGTH_INDEFINITE).setAction("ok",
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												ActivityCompat
														.requestPermissions(
																UpdateProfileActivity.this,
																new String[] {
																		Manifest.permission.CAMERA,
																		Manifest.permission.READ_EXTERNAL_STORAGE },
																23);
											}
										}).show();

							} else {

								ActivityCompat.requestPermissions(UpdateProfileActivity.this,
										new String[] { Manifest.permission.CAMERA,
												Manifest.permission.READ_EXTERNAL_STORAGE }, 23);

							}

						}

					} else {

						takePhoto();

					}
					break;
				}

			}
		});

		builder.show();
	}

	private void takePhoto() {

		Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// EXTRA_OUTPUT makes the camera app write the full image to this URI, which is
			// imageFile when storage is mounted and the provider's content URI otherwise.
			Uri uri = null;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				uri = Uri.fromFile(imageFile);
			} else {
				uri = InternalStorageContentProvider.CONTENT_URI;
			}
			imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			imageCaptureIntent.putExtra("return-data", true);

			// Request code 2: onActivityResult crops imageFile directly without reading the
			// returned data.
			startActivityForResult(imageCaptureIntent, 2);

		} catch (ActivityNotFoundException e) {
			// Thrown when no app handles image capture; it is only logged, and no result arrives.
			Log.d("Sign Up", "cannot take picture", e);
		}

	}

	private void pickFromGallery() {
		Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
		pickImageIntent.setType("image/*");
		// Request code 1: the result's data URI is copied to a temp file before cropping.
		startActivityForResult(pickImageIntent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results other than RESULT_OK are ignored entirely, including the call to super.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				try {

					// Any failure opening or copying the picked image is logged, and the crop step
					// is skipped.
					InputStream inputStream = getContentResolver()
							.openInputStream(data.getData());
					AppConstant.saveToTempFile(UpdateProfileActivity.this, inputStream);
					cropImage();

				} catch (Exception e) {
					Log.e("Sign Up", "Error while creating temp file", e);
				}
				break;

			case 2: {

				// The camera already wrote to imageFile, so cropping starts straight from that
				// path.
				cropImage();

			}

				break;

			case 3: {

				// A crop result without "image-path" returns early and skips super. Otherwise the
				// decode reads imageFile, the same path the cropper was given, and marks the image
				// changed.
				if (data.getStringExtra("image-path") != null) {
					Log.d("Gallery Result", "Activity Result");
					profileBitmap = BitmapFactory.decodeFile(imageFile.getPath());
					profileImage.setImageBitmap(profileBitmap);
					imageChanged = true;
					break;
				} else {
					return;
				}

			}
			}
			super.onActivityResult(requestCode, resultCode, data);

		}
	}

	/**
	 * Request code 3: asks CropImage for a 4:3 crop of imageFile without scaling.
	 */
	private void cropImage() {

		Intent intent = new Intent(UpdateProfileActivity.this, CropImage.class);
		intent.putExtra("image-path", imageFile.getPath());
		intent.putExtra("scale", false);
		intent.putExtra("aspectX", 4);
		intent.putExtra("aspectY", 3);
		startActivityForResult(intent, 3);
	}

	/**
	 * Builds a multipart form from the fields and photo, posts it in the background behind a
	 * non-cancelable progress dialog, and returns the raw response text or null.
	 */
	private class UpdateUser extends AsyncTask<Void, Void, String> {

		InputStream inputStream;
		String result;

		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(UpdateProfileActivity.this,
					ProgressDialog.THEME_HOLO_DARK);
			progressDialog.setMessage("Please wait...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();

		}

		@Override
		protected String doInBackground(Void... params) {

			try {
				HttpClient client = new DefaultHttpClient();
				BasicHttpContext localContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost("https://api.conference.example:1344/user/update");

				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				// Name and city use an explicit UTF-8 charset; the other string parts use
				// StringBody's default.
				StringBody nameBody = new StringBody(nameEditText.getText().toString(), Charset.forName("UTF-8"));
				entity.addPart("name", nameBody);

				// Reg ID, email and city are sent only when non-empty after trimming, and the
				// second cell only when not empty; the name, cell, conference and user ids are
				// always sent.
				if (!regIdEditText.getText().toString().trim().equals("")) {

					StringBody regIDBody = new StringBody(regIdEditText.getText().toString());
					entity.addPart("reg_id", regIDBody);

				}

				StringBody cellBody = new StringBody(cellEditText.getText().toString());
				entity.addPart("cell", cellBody);

				if (!cell2EditText.getText().toString().equals("")) {
					StringBody cell2Body = new StringBody(cell2EditText.getText().toString());
					entity.addPart("cell2", cell2Body);
				}

				if (!emailEditText.getText().toString().trim().equals("")) {

					StringBody emailBody = new StringBody(emailEditText.getText().toString()
							.trim());
					entity.addPart("email", emailBody);

				}

				if (!cityEditText.getText().toString().trim().equals("")) {

					StringBody cityBody = new StringBody(cityEditText.getText().toString().trim(), Charset.forName("UTF-8"));
					entity.addPart("city", cityBody);

				}

				StringBody conferenceIDBody = new StringBody(
						UserDataPreferences.getConferenceId(UpdateProfileActivity.this));
				entity.addPart("conference_id", conferenceIDBody);

				StringBody userIDBody = new StringBody(
						UserDataPreferences.getUserId(UpdateProfileActivity.this));
				entity.addPart("user_id", userIDBody);

				// Image parts by case. No existing image and a change sends new_image=true plus
				// the JPEG bytes. An existing image and a change also adds old_image with the old
				// name. An existing image and no change sends "image" as the plain name. No
				// existing image and no change sends no image parts.
				if (existingImage.equals("false")) {

					if (imageChanged) {

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// Quality 100 keeps the cropped bitmap at maximum JPEG quality, so the
						// upload can be large.
						profileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						byte[] imageBytes = stream.toByteArray();

						StringBody changedBody = new StringBody("true");
						entity.addPart("new_image", changedBody);
						ByteArrayBody imageBody = new ByteArrayBody(imageBytes, "myImage.jpg");
						entity.addPart("image", imageBody);
					}

				} else {

					if (imageChanged) {

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						profileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						byte[] imageBytes = stream.toByteArray();

						StringBody oldFileName = new StringBody(existingImage);
						entity.addPart("old_image", oldFileName);

						StringBody changedBody = new StringBody("true");
						entity.addPart("new_image", changedBody);

						ByteArrayBody imageBody = new ByteArrayBody(imageBytes, "myImage.jpg");
						entity.addPart("image", imageBody);

					} else {
						StringBody fileName = new StringBody(existingImage);
						entity.addPart("image", fileName);

					}

				}
				httpPost.setEntity(entity);
				HttpResponse response = client.execute(httpPost, localContext);
				try {

					// get response content and convert it to a string
					inputStream = response.getEntity().getContent();

					// Reads the body as ISO-8859-1 line by line and appends "\n" to each line, so
					// the result always ends with a newline, which JSON parsing tolerates.
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream,
							"iso-8859-1"), 8);
					StringBuilder sb = new StringBuilder();
					String line = null;

					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					inputStream.close();

					result = sb.toString();

				} catch (Exception e) {
					Log.e("Buffer Error", "Error converting result " + e.toString());
				}

			} catch (Exception e) {
				// A failure building or sending the request returns null, which leads to the same
				// connection alert.
				Log.e("Do in back" + e.getClass().getName(), e.getMessage(), e);
				return null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (result != null) {
				JSONObject jobj;
				try {
					Log.d("Json", result);
					jobj = new JSONObject(result);

					// A missing "flag" counts as failure, and a missing "message" falls back to
					// the generic error text.
					boolean flag = (jobj.has("flag")) ? jobj.getBoolean("flag") : false;
					String message = (jobj.has("message")) ? jobj.getString("message") : "";

					if (flag) {
						Toast.makeText(UpdateProfileActivity.this, "Successfully Updated",
								Toast.LENGTH_LONG).show();

						// On success the "data" object is saved to preferences, and result code 11
						// is returned before finishing. A missing "data" throws and lands in the
						// catch, which shows the connection alert.
						JSONObject userDetailsObject = jobj.getJSONObject("data");
						UserDataPreferences.saveUserData(UpdateProfileActivity.this, userDetailsObject);
						setResult(11);
						finish();
					} else {
						if (message.equals("")) {

							AppConstant.showAlert(UpdateProfileActivity.this, "Error",
									"Something went wrong.\nPlease try again");
						} else {

							AppConstant.showAlert(UpdateProfileActivity.this, "Error", message);

						}
					}

				} catch (Exception e) {

					AppConstant.showAlert(UpdateProfileActivity.this, "Error",
							"Unable to connect Web Services.\nPlease try again.");
					Log.e(e.getClass().getName(), e.getMessage(), e);

				}
			} else {
				AppConstant.showAlert(UpdateProfileActivity.this, "Error",
						"Unable to connect Web Services.\nPlease try again.");
			}
		}
	}

	/**
	 * Code 23 reopens the camera and code 24 the gallery, but only when
	 * PermissionUtil.verifyPermissions accepts all results; otherwise nothing happens, and the
	 * user must choose a source again.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		if (requestCode == 23) {

			if (PermissionUtil.verifyPermissions(grantResults)) {

				takePhoto();

			}

		} else if (requestCode == 24) {

			if (PermissionUtil.verifyPermissions(grantResults)) {

				pickFromGallery();

			}

		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	/**
	 * Posts a member request, stores the returned member flags in preferences, then either shows
	 * the OTP dialog or a waiting message depending on those flags.
	 */
	public class AuthenticateUser extends AsyncTask<Void, Void, Void> {

		int statusCode;

		ProgressDialog progressDialog;

		String message;

		private boolean success = false, isMember = false, isAuthenticated = false,
				reqAsMember = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(UpdateProfileActivity.this,
					ProgressDialog.THEME_HOLO_DARK);
			progressDialog.setMessage("Authenticating please wait...");

			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();

		}

		@Override
		protected Void doInBackground(Void... params) {

			JSONParser jsonParser = new JSONParser(UpdateProfileActivity.this);

			try {

				// postJson returns the status code text at index 0 and the body at index 1; the
				// posted body carries req_as_member=true, the user id and the conference id.
				String[] response = jsonParser.postJson("https://api.conference.example:1344/user/member-request", new JSONStringer()
						.object().key("req_as_member").value(true).key("user_id")
						.value(UserDataPreferences.getUserId(UpdateProfileActivity.this))
						.key("conference_id")
						.value(UserDataPreferences.getConferenceId(UpdateProfileActivity.this)).endObject()
						.toString());

				// Any status other than 200 leaves success false, so onPostExecute shows nothing.
				statusCode = Integer.parseInt(response[0]);

				if (statusCode == 200) {
					JSONObject jsonResponse = new JSONObject(response[1]);

					success = jsonResponse.has("flag") ? jsonResponse.getBoolean("flag") : false;
					message = jsonResponse.has("message") ? jsonResponse.getString("message") : "";

					if (success) {

						JSONObject dataObject = jsonResponse.getJSONObject("data");

						// Each missing flag defaults to false. All three are written to
						// preferences so the checks in onPostExecute see the server's answer.
						isMember = dataObject.has("is_member") ? dataObject.getBoolean("is_member")
								: false;
						isAuthenticated = dataObject.has("is_authenticated") ? dataObject
								.getBoolean("is_authenticated") : false;
						reqAsMember = dataObject.has("req_as_member") ? dataObject
								.getBoolean("req_as_member") : false;

						UserDataPreferences.setRequestedAsMember(UpdateProfileActivity.this, reqAsMember);
						UserDataPreferences.setMember(UpdateProfileActivity.this, isMember);
						UserDataPreferences.setAuthenticated(UpdateProfileActivity.this, isAuthenticated);
					}

				}

			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (NullPointerException e1) {
				e1.printStackTrace();
			} catch (Resources.NotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			try {

				// Only a successful 200 response acts. A member who is not yet authenticated gets
				// the OTP dialog, and a pending request hides the buttons and alerts. Any other
				// state does nothing.
				if (success) {
					if (statusCode == 200) {
						if (UserDataPreferences.isMemberNotAuthenticated(UpdateProfileActivity.this)) {

							showOtpDialog();

						} else if (UserDataPreferences.isRequestedAsMember(UpdateProfileActivity.this)) {

							try {
								authenticateButton.setVisibility(View.GONE);
								closeButton.setVisibility(View.GONE);

								statusText.setText("Your request is in process.");
								// Shows the server's message under this title even on success; OK
								// dismisses the alert and closes the screen.
								new AlertDialog.Builder(UpdateProfileActivity.this)
										.setTitle("Error Message")
										.setMessage(message)
										.setPositiveButton("OK",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
														finish();

													}
												}).setCancelable(true).show();

							} catch (Exception e) {

							}

						}
					}
				}

			} catch (Exception e) {
			}
		}

	}

}
