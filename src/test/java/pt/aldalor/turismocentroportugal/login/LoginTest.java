/*
 * Drives the profile screen that MainActivity shows in its main layout, checking the results both
 * on screen and in the back-office replacement's records. The tests cover registration and its
 * validation, login with a wrong and then a right password, and editing the phone, photo and
 * tracing switch. They also cover logout, a cancelled social sign-in, and reading the drawn QR
 * code through the scanner activity. The helpers share the activity field that open() fills.
 * loggedIn() fakes an earlier login by writing the stored user keys before the screen is opened.
 */
package pt.aldalor.turismocentroportugal.login;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.Intents.Insert;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import pt.aldalor.turismocentroportugal.App;
import pt.aldalor.turismocentroportugal.MainActivity;
import pt.aldalor.turismocentroportugal.Networking;
import pt.aldalor.turismocentroportugal.R;
import pt.aldalor.turismocentroportugal.ServerTestBase;
import pt.aldalor.turismocentroportugal.map.TraceService;
import pt.aldalor.turismocentroportugal.qrreader.QRreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests read and write the same app preferences that the screens use, so expected login state is
 * checked through keys such as MYUSERID, MYUSERNAME and REGISTADO.
 */
public class LoginTest extends ServerTestBase {
    private SharedPreferences prefs;
    private MainActivity activity;

    @Before
    public void preferences() {
        // The preferences are taken from the App singleton after the base class has pointed the
        // app at the test server.
        prefs = App.getInstance().getPreferences();
    }

    /** Opens the profile with the register/profile button of the main screen. */
    private Login open() {
        // Assigns the shared activity field, which later steps use for strings, started intents
        // and the content resolver.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.register_button).performClick();
        // Idling the main looper runs the pending fragment transaction, so the profile fragment is
        // in place before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (Login) activity.getSupportFragmentManager().findFragmentById(R.id.layout_main);
    }

    /** The profile of seed user 1, as after an earlier login. */
    private Login loggedIn() throws Exception {
        // This marks user 1 as logged in; the stored name is only a placeholder, and the wait
        // below passes once the screen shows the name fetched for that id.
        prefs.edit().putInt("MYUSERID", 1).putString("MYUSERNAME", "?").putBoolean("REGISTADO", true).apply();
        Login login = open();
        // The wait ends only after the server's answer has been posted to the main looper and
        // written into the username view.
        waitFor(() -> text(login, R.id.username).equals("Ana Silva"));
        return login;
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** Opens the login or register dialog and keeps it for form(). */
    private Dialog dialog(Login login, int button) {
        // Clicking the button on the profile screen opens the form; the newest dialog Robolectric
        // saw is taken to be that form.
        login.getView().findViewById(button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Fills the dialog's fields (name only where it has one) and submits; gives the error line. */
    private static String form(Dialog d, String name, String email, String pass) {
        // The login form is passed a null name and has no name field to fill; the register form
        // always takes a name, possibly empty.
        if (name != null) ((EditText) d.findViewById(R.id.form_editname)).setText(name);
        ((EditText) d.findViewById(R.id.form_editemail)).setText(email);
        ((EditText) d.findViewById(R.id.form_editpass)).setText(pass);
        d.findViewById(R.id.form_submit).performClick();
        // The inline error line holds the result of the checks made on the phone before any
        // request is sent; checks answered by the server appear elsewhere.
        return ((TextView) d.findViewById(R.id.form_error)).getText().toString();
    }

    @Test
    public void registersAndShowsTheProfileWithItsQrCode() throws Exception {
        Login login = open();
        // Registering with a four-word name should show it as the first word followed by each
        // other word's initial, period and space: "Maria F. S. P. ".
        form(dialog(login, R.id.form_customRegister), "Maria Francisca Sousa Pereira", "maria@example.pt", "segredo1");
        // The QR view may not exist until the logged-in layout replaces the form, so the wait
        // checks that it exists before reading its drawable.
        waitFor(() -> login.getView().findViewById(R.id.qr_code) != null
                && ((ImageView) login.getView().findViewById(R.id.qr_code)).getDrawable() != null);
        assertEquals("Maria F. S. P. ", text(login, R.id.username));
        assertEquals("maria@example.pt", text(login, R.id.email));
        assertTrue(prefs.getBoolean("REGISTADO", false));
        // Index 3 is the new row, because the seed table holds three users, as the next test
        // confirms.
        JSONObject user = server.records("users").getJSONObject(3);
        assertEquals("maria@example.pt", user.getString("EMAIL"));
        // The id stored on the phone must be the ROW_ID the server gave the new user.
        assertEquals(user.getInt("ROW_ID"), prefs.getInt("MYUSERID", -1));
    }

    @Test
    public void registrationRefusesMissingOrBadFieldsAndATakenEmail() throws Exception {
        Login login = open();
        Dialog d = dialog(login, R.id.form_customRegister);
        // The checks run in a fixed order, name, then email format, then password. Each call shows
        // only the first failing one, so "rui@" reaches the email error only once a name is given.
        assertEquals(activity.getString(R.string.login_error_name), form(d, "", "", ""));
        assertEquals(activity.getString(R.string.login_error_email), form(d, "Rui", "rui@", ""));
        // A well-formed but already used email passes the local checks and fails only on the
        // password, which shows that the duplicate check is not made on the phone.
        assertEquals(activity.getString(R.string.login_error_pass), form(d, "Rui", "ana.silva@example.com", ""));
        form(d, "Rui", "ana.silva@example.com", "outra123");
        String taken = activity.getString(R.string.login_error_mailexits);
        // The duplicate email is reported by the server, and the app shows it as an alert dialog
        // message, not in the form's error line.
        waitFor(() -> taken.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // No user was added and no name was stored, so a refused registration leaves both the
        // server and the preferences untouched.
        assertEquals(3, server.records("users").length());
        assertEquals("", prefs.getString("MYUSERNAME", ""));
    }

    @Test
    public void loginWithAWrongPasswordShowsTheErrorThenTheRightOneShowsTheProfile() throws Exception {
        Login login = open();
        // A wrong password is answered by the server and shown in a separate error dialog, whose
        // OK button the test waits for and then presses.
        form(dialog(login, R.id.form_customLogin), null, "ana.silva@example.com", "errada");
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.error_ok) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.error_ok).performClick();
        assertEquals("", prefs.getString("MYUSERNAME", ""));

        form(dialog(login, R.id.form_customLogin), null, "ana.silva@example.com", "ana12345");
        // The company field exists only in the profile layout, and it is filled from the server,
        // so its text shows that the login finished.
        waitFor(() -> login.getView().findViewById(R.id.empresa) != null
                && text(login, R.id.empresa).equals("Turismo do Centro"));
        assertEquals("Ana Silva", text(login, R.id.username));
        assertEquals("912345678", text(login, R.id.phoneNumber));
        assertEquals(1, prefs.getInt("MYUSERID", -1));
    }

    @Test
    public void editRefusesABadPhoneAndSavesAGoodOneWithANewPhotoAndTracingOff() throws Exception {
        Login login = loggedIn();
        // inService is set to true so that the test can see the save turn it back to false when
        // tracing is switched off.
        prefs.edit().putBoolean("inService", true).apply();
        login.getView().findViewById(R.id.editInfo).performClick();
        login.getView().findViewById(R.id.browse_photo).performClick();
        // Item 1 of the photo source menu must start an ACTION_PICK gallery request for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG is served for a made-up content URI, so that the app's read of the picked
        // image succeeds under Robolectric.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        // The picked photo is first kept under USER_PROFILE_IMG_TEMP; the saved value moves to
        // USER_PROFILE_IMG only after the profile is saved.
        waitFor(() -> prefs.getString("USER_PROFILE_IMG_TEMP", null) != null);

        EditText phone = login.getView().findViewById(R.id.phoneNumberEdit);
        // The five-digit "96123" is refused with a toast before anything is sent, while the
        // nine-digit "961234567" below is accepted.
        phone.setText("96123");
        login.getView().findViewById(R.id.editInfo).performClick();
        assertEquals("Número de telefone inválido", ShadowToast.getTextOfLatestToast());
        phone.setText("961234567");
        ((Switch) login.getView().findViewById(R.id.traceSwitchEdit)).setChecked(false);
        login.getView().findViewById(R.id.editInfo).performClick();
        waitFor(() -> text(login, R.id.phoneNumber).equals("961234567"));
        assertEquals(activity.getString(R.string.nao), text(login, R.id.traceStatus));
        Bitmap qr = ((BitmapDrawable) ((ImageView) login.getView().findViewById(R.id.qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // The QR bitmap is decoded with ZXing from its ARGB pixels, proving that the code redrawn
        // after the save holds a vCard with the new phone and the company and title lines.
        String vcard = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertTrue(vcard, vcard.contains("ORG:Turismo do Centro\nTITLE:Técnica\n") && vcard.contains("TEL:961234567\n"));

        JSONObject user = server.records("users").getJSONObject(0);
        assertEquals("961234567", user.getString("X_VARCHAR_3"));
        // Turning the switch off stores TRACED as 2 in the user's server row.
        assertEquals(2, user.getInt("TRACED"));
        String picture = prefs.getString("USER_PROFILE_IMG", "");
        // The uploaded photo is stored under the server's files path with a name starting with the
        // user id 1, and that same URL is saved both locally and in the PICTURE field.
        assertTrue(picture.startsWith(server.url() + "files/1-"));
        assertEquals(picture, user.getString("PICTURE"));
        // Switching tracing off must ask the app to stop TraceService.
        assertEquals(TraceService.class.getName(),
                shadowOf(App.getInstance()).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean("inService", true));
    }

    @Test
    public void logoutClearsTheUserAndSocialSignInLeavesItLoggedOut() throws Exception {
        Login login = loggedIn();
        login.getView().findViewById(R.id.logout).performClick();
        // Logout's effects are checked after idling the main looper, which runs any work it
        // posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.logout_efetuado), ShadowToast.getTextOfLatestToast());
        // Logout removes MYUSERID entirely rather than setting it to another value.
        assertFalse(prefs.contains("MYUSERID"));
        assertFalse(prefs.getBoolean("REGISTADO", true));

        login.getView().findViewById(R.id.sign_in_button).performClick();
        ShadowActivity.IntentForResult google = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result from the sign-in activity must leave the screen logged out, with the
        // login form still reachable.
        shadowOf(activity).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
        login.getView().findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(login.getView().findViewById(R.id.form_customLogin));
        // The username key must still be absent, checked with a null default unlike the
        // empty-string default used earlier.
        assertNull(prefs.getString("MYUSERNAME", null));
    }

    @Test
    public void qrReaderOffersTheScannedProfileAsANewContact() throws Exception {
        Login login = loggedIn();
        // Without the camera permission the scanner would not be opened, so it is granted before
        // the QR button is pressed.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA);
        login.getView().findViewById(R.id.qrcode).performClick();
        // Robolectric only records the started intent, so the QRreader activity is built by hand
        // from that intent.
        QRreader reader = Robolectric.buildActivity(QRreader.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        SurfaceView preview = reader.findViewById(R.id.qr_preview);
        // The fake surface holder never creates a surface, so its callbacks are called here to
        // start the camera preview path.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            c.surfaceCreated(preview.getHolder());

        // The code Login drew, as the luminance (Y) plane of a 640x480 NV21 preview frame.
        Bitmap qr = ((BitmapDrawable) ((ImageView) login.getView().findViewById(R.id.qr_code)).getDrawable()).getBitmap();
        // An NV21 frame is width times height luminance bytes followed by half as many chroma
        // bytes: 640 by 480 gives 307200 plus 153600, 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        for (int y = 0; y < 480; y++)
            for (int x = 0; x < 640; x++)
                frame[y * 640 + x] = x < qr.getWidth() && y < qr.getHeight() && qr.getPixel(x, y) == Color.BLACK ? 0 : (byte) 255;
        reader.onPreviewFrame(frame, Camera.open());

        // The decoded vCard must turn into a contacts insert intent that carries the name,
        // company, email and phone of seed user 1.
        Intent contact = shadowOf(reader).getNextStartedActivity();
        assertEquals(Insert.ACTION, contact.getAction());
        assertEquals("Ana Silva", contact.getStringExtra(Insert.NAME));
        assertEquals("Turismo do Centro", contact.getStringExtra(Insert.COMPANY));
        assertEquals("ana.silva@example.com", contact.getStringExtra(Insert.EMAIL));
        assertEquals("912345678", contact.getStringExtra(Insert.PHONE));
        // After starting the contact insert, the scanner finishes itself.
        assertTrue(reader.isFinishing());

        login.getView().findViewById(R.id.networking).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The profile's networking button replaces the main fragment with the Networking screen.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layout_main) instanceof Networking);
    }
}
