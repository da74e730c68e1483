/*
 * Robolectric tests of the account flows: logging in with a mobile number and a one-time code,
 * receiving the code by SMS, registering with a photo, updating the profile and authenticating as
 * a member. Each test starts from a freshly reset local ConferenceServer and drives real
 * activities by clicking views and typing into fields. It waits on Screens for dialogs and for the
 * next activities. The server supplies the issued codes and the stored user records that the
 * assertions compare against. The helpers follow one pattern: wait for a dialog with a given
 * title, fill its only text field, press the positive button.
 */
package com.rallelin.wiroc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rallelin.wiroc.DashBoardData.DashBoard;
import com.rallelin.wiroc.MembersArea.MembersAreaFragment;
import com.rallelin.wiroc.Util.UserDataPreferences;
import com.rallelin.wiroc.loginandupdate.LoginActivity;
import com.rallelin.wiroc.loginandupdate.RegisterActivity;
import com.rallelin.wiroc.loginandupdate.UpdateProfileActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import conference.server.ConferenceServer;
import eu.janmuller.android.simplecropimage.CropImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2-J6: login by mobile number and one-time code (typed or read from the SMS), register, update profile, member authentication. */
@RunWith(AppTestRunner.class)
public class AccountTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        // Resets the test server before each test, so issued codes and user edits from one test
        // never reach the next.
        ConferenceServer.start().reset();
    }

    @After
    public void settle() {
        Screens.settle();
    }

    @Test
    public void knownNumberGetsCodeAndLandsOnDashboard() {
        // User id "1" is the server's record for this number and is used to look up the code the
        // server issued.
        MainActivity main = login("9876543210", "1");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DashBoard);
        assertTrue(UserDataPreferences.isLoggedIn(app));
        // The stored name must come from the server's user record, which shows that the login
        // response was saved.
        assertEquals("Asha Rao", UserDataPreferences.getUserName(app));
    }

    @Test
    public void codeInAnSmsLogsInWithoutTyping() {
        typeNumber("9876543210");
        AlertDialog codeDialog = dialog("Enter OTP code received on mobile no. 9876543210");
        // A message with digits but no issued code must be ignored: the dialog stays open, no
        // screen opens and the user stays logged out.
        receiveSms("No code here: call 9876543210 or 12345 for help.");
        assertTrue(codeDialog.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(UserDataPreferences.isLoggedIn(app));

        // Only the code the server actually issued counts; when it arrives by SMS, the dialog
        // closes and login completes without typing.
        receiveSms("Your sign-in code is " + ConferenceServer.get().lastOtp("1") + ". Do not share it.");
        assertFalse(codeDialog.isShowing());
        MainActivity main = (MainActivity) Screens.next();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DashBoard);
        assertTrue(UserDataPreferences.isLoggedIn(app));
    }

    @Test
    public void numberNotTenDigitsShowsAlert() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextCell)).setText("98765");
        // Five digits fail the length check, so no activity starts.
        login.findViewById(R.id.buttonLogin).performClick();
        AlertDialog alert = dialog("Login Error!!!");
        assertEquals("Invalid mobile number.\nNumber should be 10 digits only.", shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void wrongCodeShowsServerMessage() {
        Activity login = typeNumber("9876543210");
        // Picks a code that surely differs from the issued one, so the test cannot pass by chance.
        String code = "000000".equals(ConferenceServer.get().lastOtp("1")) ? "111111" : "000000";
        enterCode(dialog("Enter OTP code received on mobile no. 9876543210"), code);
        AlertDialog alert = dialog("Error");
        assertEquals("The code you entered is not valid", shadowOf(alert).getMessage().toString());
        // A rejected code keeps the login screen open and the user logged out.
        assertFalse(login.isFinishing());
        assertFalse(UserDataPreferences.isLoggedIn(app));
    }

    @Test
    public void unknownNumberRegistersWithCroppedPhotoAndCode() throws Exception {
        // A number the server does not know leads to registration instead of straight to the code
        // dialog.
        typeNumber("9000000099");
        Activity register = Screens.next();
        assertEquals(RegisterActivity.class, register.getClass());
        ((EditText) register.findViewById(R.id.name_edit_text_register)).setText("Kiran Das");
        ((EditText) register.findViewById(R.id.city_edit_text_register)).setText("Lake Town");

        pickPhoto(register, 300, 300);
        register.findViewById(R.id.submitButton).performClick();

        // On the reset server the new user gets id "5"; registration also ends with a code check
        // before the dashboard opens.
        enterCode(dialog("Enter OTP code received on mobile no. 9000000099"), ConferenceServer.get().lastOtp("5"));
        assertEquals(MainActivity.class, Screens.next().getClass());
        JSONObject user = ConferenceServer.get().user("5");
        assertEquals("Kiran Das", user.getString("name"));
        assertEquals("Lake Town", user.getString("city"));
        // Fetches the uploaded photo back from the test server; a 300 x 300 pick is expected to
        // arrive as 300 x 225 after cropping and upload.
        BufferedImage photo = ImageIO.read(new URL("https://127.0.0.1:1344" + user.getString("image")));
        assertEquals(300, photo.getWidth());
        assertEquals(225, photo.getHeight());
    }

    @Test
    public void registerWithoutNameShowsMessage() {
        Activity register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(app, RegisterActivity.class).putExtra("cell", "9000000099")).setup().get();
        register.findViewById(R.id.submitButton).performClick();
        // Submitting with an empty name is stopped with a toast.
        assertEquals("Please enter Name.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeIconOpensProfileWhoseChangesAreSavedAndShownAgain() throws Exception {
        MainActivity main = login("9123456780", "2");
        // The toolbar home icon is the way into the profile screen.
        shadowOf(main).clickMenuItem(android.R.id.home);
        Activity profile = Screens.next();
        assertEquals(UpdateProfileActivity.class, profile.getClass());
        EditText city = (EditText) profile.findViewById(R.id.et_city);
        assertEquals("Hill Town", city.getText().toString());
        // A non-ASCII value checks that accented text survives the upload and the reload intact.
        city.setText("Pondichéry");
        profile.findViewById(R.id.menu_submit).performClick();
        // Saving runs in the background; the test waits until the profile screen finishes before
        // checking the toast and the server.
        Screens.waitUntil(profile::isFinishing);
        assertEquals("Successfully Updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Pondichéry", ConferenceServer.get().user("2").getString("city"));

        // Reopening must show the new city, not the value from the first load.
        shadowOf(main).clickMenuItem(android.R.id.home);
        Activity again = Screens.next();
        assertEquals("Pondichéry", ((EditText) again.findViewById(R.id.et_city)).getText().toString());
    }

    @Test
    public void memberAuthenticatesWithCodeAndUnlocksDirectory() {
        MainActivity main = login("9876543210", "1");
        assertFalse(UserDataPreferences.isAuthenticated(app));
        ViewGroup circle = (ViewGroup) main.findViewById(R.id.circle_layout);
        // The third tile in the circle layout leads to the members area; before authentication it
        // opens the authentication screen instead.
        circle.getChildAt(2).performClick();
        Activity auth = Screens.next();
        assertEquals(UpdateProfileActivity.class, auth.getClass());
        TextView status = (TextView) auth.findViewById(R.id.tv_status_text);
        // Waits for the status text to load, so the authenticate button is tapped only once the
        // screen is ready.
        Screens.waitUntil(() -> status.getText().toString().startsWith("You are one step away"));

        auth.findViewById(R.id.btn_authenticate).performClick();
        // Runs pending tasks so the code request reaches the server before its code is read.
        Screens.drain();
        enterCode(dialog("Enter OTP code received on mobile no. 9876543210"), ConferenceServer.get().lastOtp("1"));
        MainActivity unlocked = (MainActivity) Screens.next();
        assertTrue(UserDataPreferences.isAuthenticated(app));

        ((ViewGroup) unlocked.findViewById(R.id.circle_layout)).getChildAt(2).performClick();
        // After authentication, the same tile opens the members fragment in the main screen.
        Screens.waitUntil(() -> unlocked.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof MembersAreaFragment);
    }

    // ---- helpers ----

    /** Opens the login screen, types the number and taps Login. */
    private Activity typeNumber(String cell) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextCell)).setText(cell);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    /** Logs in with a known number and the code the server issued; returns the dashboard. */
    private MainActivity login(String cell, String userId) {
        typeNumber(cell);
        enterCode(dialog("Enter OTP code received on mobile no. " + cell), ConferenceServer.get().lastOtp(userId));
        // The dashboard is the activity started after a correct code.
        return (MainActivity) Screens.next();
    }

    /** Waits for a showing alert (not a progress dialog) with this title. */
    private static AlertDialog dialog(String title) {
        // ProgressDialog extends AlertDialog, so without this check a spinner shown during a
        // request would match; the title must also match exactly.
        Screens.waitUntil(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && !(d instanceof ProgressDialog) && d.isShowing()
                    && title.equals(String.valueOf(shadowOf(d).getTitle()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void enterCode(AlertDialog dialog, String code) {
        // The code dialog's only text field is found by walking its view tree.
        findEditText(dialog.getWindow().getDecorView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static EditText findEditText(View view) {
        // Depth-first search that returns the first EditText, or null when there is none.
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Delivers an SMS as the phone does: SMS_RECEIVED with one 3GPP SMS-DELIVER PDU (UCS-2 text). */
    private void receiveSms(String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // UTF-16BE gives two bytes per character, matching the UCS-2 encoding declared in the
        // header.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // no SMSC; SMS-DELIVER; sender "12345" (international); protocol 0; UCS-2; time stamp; body length
        pdu.writeBytes(new byte[]{0, 4, 5, (byte) 0x91, 0x21, 0x43, (byte) 0xF5, 0, 8, 0x62, 0x21, 0x51, 0, 0, 0, 0, (byte) body.length});
        pdu.writeBytes(body);
        // Uses the same action, pdus array and format extras as a delivered message, so the app's
        // receiver parses it as a real SMS.
        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp"));
        // Runs the receiver on the main looper before returning, so the assertions see its effect.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the photo, picks a width x height JPEG from the gallery and lets CropImage crop it. */
    private void pickPhoto(Activity screen, int width, int height) throws Exception {
        // Granting the storage permissions up front keeps a permission prompt from interrupting
        // the pick.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.findViewById(R.id.profile_pic_image_view).performClick();
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The first option of the photo-source dialog starts the gallery pick asserted below.
        picker.clickOnItem(0);

        ShadowActivity shadow = shadowOf(screen);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An all-black JPEG of the requested size, encoded in memory, is what the content resolver
        // will return for the picked image.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Registers the bytes under the picked URI, so reading that URI through the content
        // resolver yields the JPEG.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        // Runs the real CropImage activity on the crop intent and hands its result code and data
        // back to the screen, as the system would.
        Activity cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // Lets the screen finish handling the cropped image before the test continues.
        Screens.drain();
    }
}
