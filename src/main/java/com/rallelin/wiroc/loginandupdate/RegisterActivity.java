/*
 * Collects a new user's registration details, optionally with a cropped profile photo, posts them
 * as a multipart form to a remote registration endpoint, and then asks for the one-time code the
 * server sends by SMS. onCreate binds the views and listeners. The photo path runs
 * showImagePicker, the permission checks, openGallery or openCamera, then cropImage, and
 * onActivityResult matches request codes 1, 2 and 3; all three steps share the single
 * profilePicFile. Submitting runs validateAndRegister and then the RegisterUser background task,
 * whose parsed reply stores registeredUserId and opens the OTP dialog. A receiver registered in
 * onResume can fill the code in automatically, and both it and the dialog hand the code and user
 * id to CheckOtp.
 */
package com.rallelin.wiroc.loginandupdate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rallelin.wiroc.AsyncTask.CheckOtp;
import com.rallelin.wiroc.R;
import com.rallelin.wiroc.Util.AppConstant;
import com.rallelin.wiroc.Util.InternalStorageContentProvider;
import com.rallelin.wiroc.Util.PermissionUtil;
import com.rallelin.wiroc.Util.UserDataPreferences;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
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
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    /**
     * Single image file shared by the camera output, the crop input and the decoded preview, so
     * every photo step reads and writes the same path. It lives on shared external storage when
     * that is mounted, otherwise in the app's private files directory.
     */
    private File profilePicFile;
    Toolbar toolbar;
    AlertDialog.Builder dialogBuilder;
    private ScrollView scrollView;
    Button submitButton;

    ImageView profileImage;
    private EditText nameInput;
    private EditText cellNumberInput, cell2Input, emailInput;
    private EditText regIdInput, cityInput;
    /**
     * Decoded cropped image; it is only read for upload when imageSelected is true.
     */
    private Bitmap profileBitmap;
    /**
     * Set only after the cropper returns an image path; decides whether the request carries JPEG
     * bytes or the text "false" in its image part.
     */
    boolean imageSelected = false;
    EditText otpInput;
    /**
     * Created anew in each onResume and unregistered in onPause.
     */
    private BroadcastReceiver smsReceiver;
    private AlertDialog otpDialog;
    /**
     * Server-assigned id from the registration reply, or an empty string if the reply's data has
     * no id; it is passed to CheckOtp together with the code.
     */
    private String registeredUserId;
    /**
     * Keeps the SMS receiver from starting CheckOtp more than once when several code broadcasts
     * arrive; the dialog's Ok button neither checks nor sets it.
     */
    private boolean otpSubmitted = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        // The storage choice is made once here, and openCamera re-checks the same mount state to
        // pick a matching output target.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            profilePicFile = new File(Environment.getExternalStorageDirectory(), "profilePic.jpg");
        } else {
            profilePicFile = new File(getFilesDir(), "profilePic.jpg");
        }


        // A failure during initialization is only printed, so the screen still opens.
        try {
            AppConstant.initialize(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Views must be bound before the cell prefill and the listeners below refer to them.
        initViews();

        // The cell number comes only from the launching intent, because initViews disables its
        // field. A missing extra throws on isEmpty and is swallowed, which leaves the field empty
        // so validation later rejects it.
        try {
            if (!getIntent().getStringExtra("cell").isEmpty()) {
                cellNumberInput.setText(getIntent().getStringExtra("cell"));
            }
        } catch (Exception e) {

        }

        // Register button behavior
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs before the keyboard is hidden; on failure only a toast appears.
                validateAndRegister();
                AppConstant.hideKeyboard(RegisterActivity.this, v);
            }
        });


        // Lets the IME Go key on the registration id field submit the form the same way as the
        // toolbar button.
        regIdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    validateAndRegister();
                    handled = false;
                }
                return handled;
            }
        });

        // Profile Image button behavior.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImagePicker();
            }
        });
    }

    /**
     * Checks run in order and only the first failure is reported. The name is trimmed but the cell
     * number is not, so only its raw length counts. Example: "98765" is not empty but has length
     * 5, so the valid-number toast is shown. Optional fields are not checked here. When every
     * check passes, a new RegisterUser task is started.
     */
    private void validateAndRegister() {

        if (nameInput.getText().toString().trim().equals("")) {
            AppConstant.showToast(this, "Please enter Name.");
        }
        else  if (cellNumberInput.getText().toString().equals("")) {
            AppConstant.showToast(this, "Please enter Cell Number.");
        }
        else if(cellNumberInput.getText().length()!=10) {
            AppConstant.showToast(this, "Please enter valid Cell Number.");
        }

        else {
            new RegisterUser(true).execute(new Void[0]);
        }
    }

    /**
     * The submit button lives inside the toolbar, so it is looked up from the toolbar rather than
     * from the content view. The toolbar title is hidden.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.appToolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        submitButton = (Button) toolbar.findViewById(R.id.submitButton);
        scrollView = (ScrollView) findViewById(R.id.register_scroll_view);

        profileImage = (ImageView) findViewById(R.id.profile_pic_image_view);

        nameInput = (EditText) findViewById(R.id.name_edit_text_register);
        cellNumberInput = (EditText) findViewById(R.id.cell_number_edit_text);
        // Read-only, so the primary cell number can only come from the intent extra set in
        // onCreate.
        cellNumberInput.setEnabled(false);
        cell2Input = (EditText) findViewById(R.id.cell_number2_edit_text);
        emailInput = (EditText) findViewById(R.id.email_id_edit_text);
        regIdInput = (EditText) findViewById(R.id.reg_id_edit_text);
        cityInput = (EditText) findViewById(R.id.city_edit_text_register);

    }

    /**
     * Offers two choices, and the list index drives the switch: 0 opens the gallery, 1 the camera.
     * When AppConstant.isMarshmallowOrLater() is true, each branch checks runtime permissions
     * first. If any permission is missing they are requested, after a persistent Snackbar
     * explanation when the system says a rationale should be shown. The picker itself is then
     * opened from onRequestPermissionsResult. Otherwise the picker opens directly.
     */
    private void showImagePicker() {

        // setup the alert builder
        final String[] options = {"Pick From Gallery", "Take Photo"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        if (AppConstant.isMarshmallowOrLater()) {

                            // The gallery branch checks only write-storage permission but requests
                            // read and write together under code 24, which
                            // onRequestPermissionsResult maps back to openGallery.
                            if (ActivityCompat.checkSelfPermission(RegisterActivity.this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // Should we show an explanation?
                                if (ActivityCompat.shouldShowRequestPermissionRationale(RegisterActivity.this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                    Snackbar
                                            .make(scrollView, "Storage permission is needed to access shared external storage.", Snackbar.LENGTH_INDEFINITE)
                                            .setAction("ok", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    ActivityCompat.requestPermissions(RegisterActivity.this,
                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                                            24);
                                                }
                                            })
                                            .show();

                                } else {
                                    ActivityCompat.requestPermissions(RegisterActivity.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                            24);
                                }
                            } else {
                                openGallery();
                            }

                        } else {
                            openGallery();
                        }
                        break;

                    case 1:
                        if (AppConstant.isMarshmallowOrLater()) {

                            // The camera needs both camera and read-storage permission; if either
                            // is missing, both are requested under code 23, which maps back to
                            // openCamera.
                            if (ActivityCompat.checkSelfPermission(RegisterActivity.this,
                                    Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                                    RegisterActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {

                                if (ActivityCompat.shouldShowRequestPermissionRationale(RegisterActivity.this,
                                        Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(RegisterActivity.this,
                                        Manifest.permission.READ_EXTERNAL_STORAGE)) {

                                    Snackbar
                                            .make(scrollView, "Camera permission is needed to access device camera.", Snackbar.LENGTH_INDEFINITE)
                                            .setAction("ok", new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    ActivityCompat.requestPermissions(RegisterActivity.this,
                                                            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                                                            23);
                                                }
                                            })
                                            .show();

                                } else {

                                    ActivityCompat.requestPermissions(RegisterActivity.this,
                                            new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                                            23);
                                }
                            } else {
                                openCamera();
                            }

                        } else {
                            openCamera();
                        }
                        break;
                }
            }
        });
        builder.show();
    }


    /**
     * Asks a camera app to write the full-size photo into profilePicFile when external storage is
     * mounted, or into InternalStorageContentProvider.CONTENT_URI otherwise. The result arrives
     * under request code 2, and since the photo is already in place, onActivityResult goes
     * straight to cropping. If no camera app exists, the exception is logged and nothing else
     * happens.
     */
    private void openCamera() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {


            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(profilePicFile));
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, InternalStorageContentProvider.CONTENT_URI);
            }

            intent.putExtra("return-data", true);
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            Log.d("Sign Up", "cannot take picture", e);
        }
    }


    /**
     * Lets the user pick any image type; the chosen content URI comes back under request code 1.
     */
    private void openGallery() {
        Intent pickImageIntent = new Intent(Intent.ACTION_PICK);
        pickImageIntent.setType("image/*");
        startActivityForResult(pickImageIntent, 1);
    }

    /**
     * Chains the photo steps by request code. Code 1 passes the picked gallery stream to
     * AppConstant.saveToTempFile and then crops. Code 2 crops the camera file directly. Code 3
     * receives the cropper's reply and decodes profilePicFile into the preview. Results other than
     * RESULT_OK are ignored, which leaves any earlier image and imageSelected unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    try {
                        // Any exception here, such as a null result Intent or an unreadable
                        // stream, is logged and the crop step is skipped.
                        AppConstant.saveToTempFile(this, getContentResolver().openInputStream(data.getData()));
                        cropImage();
                    } catch (Exception e) {
                        Log.e("Sign Up", "Error while creating temp file", e);
                    }
                    break;

                case 2:
                    cropImage();
                    break;

                case 3:
                    // Only a reply carrying an image path counts as a finished crop; without one
                    // the method returns early and the preview is left as it was.
                    if (data.getStringExtra("image-path") != null) {
                        Log.d("Gallery Result", "Activity Result");
                        profileBitmap = BitmapFactory.decodeFile(profilePicFile.getPath());
                        profileImage.setImageBitmap(profileBitmap);
                        imageSelected = true;
                        break;
                    }
                    return;

            }
            super.onActivityResult(requestCode,
                    resultCode, data);
        }
    }

    /**
     * Starts the cropper on the shared file with a 4:3 aspect ratio and scaling turned off. The
     * cropped image is read back from profilePicFile when request code 3 returns.
     */
    private void cropImage() {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", profilePicFile.getPath());
        intent.putExtra("scale", false);
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 3);

        startActivityForResult(intent, 3);
    }

    /**
     * Resumes the action that triggered the request only when PermissionUtil.verifyPermissions
     * returns true for the grant results; otherwise the user stays on the form with no message.
     * Codes other than 23 and 24 go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 23) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                // Permission granted so proceed with opening camera.
                openCamera();
            }
        } else if (requestCode == 24) {
            if (PermissionUtil.verifyPermissions(grantResults)) {
                // Permission granted so proceed with Opening Gallery.
                openGallery();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Sends the registration request off the main thread while a progress dialog covers the
     * screen, then parses the JSON reply back on the main thread. It uses the raw AsyncTask type,
     * so the overridden methods cast between Object and the real types.
     */
    private class RegisterUser extends AsyncTask {

        ProgressDialog progressDialog;
        String responseBody;
        InputStream responseStream;
        boolean validated;
        String message = "";

        public RegisterUser(boolean isValidated) {
            this.validated = isValidated;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the form cannot be used again until handleResponse dismisses the
            // dialog.
            progressDialog = new ProgressDialog(RegisterActivity.this, AlertDialog.THEME_HOLO_DARK);
            progressDialog.setMessage("Please wait...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because validateAndRegister passes a Void array to execute, and that
            // same array arrives here as params.
            return sendRegistration((Void[]) params);
        }

        /**
         * Builds a browser-compatible multipart POST from the current form values. It returns the
         * whole reply body as a string, or null when building or sending the request throws. Name
         * and city are encoded as UTF-8. Optional fields are added only when not blank, with email
         * and city trimmed. conference_id comes from UserDataPreferences, and req_as_member and
         * is_otp are always sent as "true".
         */
        protected String sendRegistration(Void... params) {

            try {

                // create a client to perform networking
                HttpClient httpclient = new DefaultHttpClient();
                // Local context
                BasicHttpContext localContext = new BasicHttpContext();
                // Make POST request to the given URL
                HttpPost httpPost = new HttpPost("https://api.example:1344/user/register");

                MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                entity.addPart("name", new StringBody(nameInput.getText().toString(), Charset.forName("UTF-8")));
                if (!regIdInput.getText().toString().trim().equals(""))
                    entity.addPart("reg_id", new StringBody(regIdInput.getText().toString()));
                entity.addPart("cell", new StringBody(cellNumberInput.getText().toString()));
                // Unlike the other optional fields, the second cell number is neither trimmed for
                // the empty check nor when it is sent.
                if (!cell2Input.getText().toString().equals(""))
                    entity.addPart("cell2", new StringBody(cell2Input.getText().toString()));
                if (!emailInput.getText().toString().trim().equals(""))
                    entity.addPart("email", new StringBody(emailInput.getText().toString().trim()));
                if (!cityInput.getText().toString().trim().equals(""))
                    entity.addPart("city", new StringBody(cityInput.getText().toString().trim(), Charset.forName("UTF-8")));
                entity.addPart("conference_id", new StringBody(UserDataPreferences.getConferenceId(RegisterActivity.this)));
                entity.addPart("req_as_member", new StringBody("true"));
                entity.addPart("is_otp", new StringBody("true"));


                // JPEG at quality 100 sends the cropped preview bitmap with the least compression
                // loss. Without a selected image the image part is the literal text "false", so
                // the request always contains an image field.
                if (imageSelected) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    profileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    byte[] data = bos.toByteArray();
                    entity.addPart("image", new ByteArrayBody(data, "myImage.jpg"));
                } else {
                    entity.addPart("image", new StringBody("false"));
                }

                httpPost.setEntity(entity);

                // Make the HTTP request
                HttpResponse response = httpclient.execute(httpPost, localContext);

                // The body is decoded as ISO-8859-1 and rebuilt line by line, with a newline after
                // each line. A read failure is only logged, which leaves responseBody null because
                // every task starts with a fresh instance.
                try {
                    // Pick up the server response from the input stream
                    responseStream = response.getEntity().getContent();

                    // Convert the InputStream object with server response into a string
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            responseStream, "iso-8859-1"), 8);

                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null) {

                        sb.append(line + "\n");
                    }

                    responseStream.close();
                    responseBody = sb.toString();

                } catch (Exception e) {
                    Log.e("Buffer Error", "Error converting result " + e.toString());
                }
                // Return the server response

                return responseBody;

            } catch (Exception e) {
                // A failure while building or sending the request ends up here, and the method
                // returns null.
                Log.e("Do in back" + e.getClass().getName(), e.getMessage(), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResponse((String) o);
        }

        /**
         * Dismisses the progress dialog first, so every outcome leaves the screen usable. When the
         * flag is true, the reply must carry a data object; its id becomes registeredUserId and
         * the OTP dialog opens. A false or missing flag shows a generic error alert. A parse error
         * or a missing data object goes to AppConstant.showError. Example:
         * {"flag":true,"data":{"id":"17"}} sets registeredUserId to "17" and shows the dialog.
         */
        protected void handleResponse(String msg) {

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                if (msg != null) {
                    Log.d("Json", msg);
                    JSONObject jsonObject = new JSONObject(msg);
                    message = (jsonObject.has("message")) ? jsonObject.getString("message") : "";
                    boolean flag = (jsonObject.has("flag")) ? jsonObject.getBoolean("flag") : false;
                    if (flag) {

                        JSONObject dataObject = jsonObject.getJSONObject("data");

                        registeredUserId = (dataObject.has("id")) ? dataObject.getString("id") : "";
                        showOtpDialog();
                    } else {
                        AppConstant.showAlert(RegisterActivity.this, "Error", "Something went wrong.\nPlease try again");
                    }
                } else if (message.equals("")) {
                    AppConstant.showAlert(RegisterActivity.this, "Error", "Something went wrong.\nPlease try again");
                }

            } catch (Exception e) {
                AppConstant.showError(RegisterActivity.this);
                Log.e(e.getClass().getName(), e.getMessage(), e);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver only runs while the screen is
        // in the foreground.
        unregisterReceiver(smsReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Listens for an app-level "SmsBroadcast" action that carries the received code in its
        // "code" extra. The priority only affects ordered broadcasts.
        IntentFilter filter = new IntentFilter("SmsBroadcast");
        filter.setPriority(1000);

        smsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Fills the dialog field, starts verification once and closes the dialog. If the
                // OTP dialog has not been shown yet, otpInput is null, setText throws, and the
                // exception is only printed, so no verification runs.
                String code = intent.getStringExtra("code");
                try {
                    otpInput.setText(code);
                    if (!otpSubmitted)
                    new CheckOtp(RegisterActivity.this,code,registeredUserId).execute();
                    otpSubmitted = true;
                    otpDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        this.registerReceiver(smsReceiver, filter);
    }


    /**
     * Builds the one-time-code prompt in code rather than from a layout: a single-line
     * phone-keypad field limited to six characters, inside a padded vertical layout. The title
     * shows the cell number from the launching intent. The dialog cannot be dismissed by tapping
     * outside it. Ok sends the typed code with registeredUserId to CheckOtp, and Cancel only
     * closes the dialog.
     */
    private void showOtpDialog() {

        // Dialog box for One Time Password
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Enter OTP code received on mobile no. " + getIntent().getStringExtra("cell"));
        dialogBuilder.setCancelable(false);

        otpInput = new EditText(this);
        otpInput.setHint("Otp");
        otpInput.setSingleLine(true);
        otpInput.setMaxEms(6);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(6);
        otpInput.setFilters(FilterArray);
        otpInput.setEnabled(true);
        otpInput.requestFocus();
        otpInput.setInputType(InputType.TYPE_CLASS_PHONE);
        try {

            // Sets the cursor drawable through a private TextView field by reflection. If the
            // field is missing on the running platform, the exception is printed and the default
            // cursor stays.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(otpInput, R.drawable.app_cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(10, 10, 10, 10);
        layout.addView(otpInput);
        LinearLayout.LayoutParams reLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        reLayoutParams.setMargins(20, 0, 20, 0);
        otpInput.setLayoutParams(reLayoutParams);
        dialogBuilder.setView(layout);
        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The typed text is sent as it is, even when it is empty or shorter than six
                // characters.
                new CheckOtp(RegisterActivity.this, otpInput.getText().toString(),registeredUserId).execute();
            }
        });

        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // show() returns the created dialog, which is kept so the SMS receiver can dismiss it.
        otpDialog = dialogBuilder.show();

    }
}
