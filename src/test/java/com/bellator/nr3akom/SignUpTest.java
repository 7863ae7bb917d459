/*
 * Drives the sign-up screens end to end under Robolectric against the shared stub backend, then
 * checks both what the stub stored and what the app saved in its preferences. Each test builds its
 * first screen directly or through the splash, then follows the activities the app starts with
 * Screens.openNext. The helpers at the bottom play the user's part in the list picker, the date
 * picker and the image picker by handing results back to the screen. Every account uses an e-mail
 * with System.nanoTime() in it, so accounts left in the shared backend by earlier tests never
 * clash.
 */
package com.bellator.nr3akom;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.Ui.Activty.LoginActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Activty.RegisterActivity;
import com.bellator.nr3akom.Ui.Activty.RegisterCompanyOneActivity;
import com.bellator.nr3akom.Ui.Activty.RegisterUserStepTwoActivity;
import com.bellator.nr3akom.Ui.Activty.SelectListOnlyActivity;
import com.bellator.nr3akom.Ui.Activty.SplashActivity;
import com.bellator.nr3akom.Ui.Activty.TypeRegisterActivity;
import com.bellator.nr3akom.manager.AppPreferences;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import backend.StubBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up: the account type, the account, the patient's second step and the start that follows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Pictures.FromFiles.class)
public class SignUpTest {
    /**
     * The backend is shared across tests and keeps its accounts, which is why every test makes its
     * e-mail unique and looks its account up by that e-mail.
     */
    private final StubBackend stub = StubBackend.shared();

    @Test
    public void aPatientSignsUpFromTheLoginScreensLink() throws Exception {
        // The splash sends a user who has not signed in to the login screen, which openNext then
        // builds from the started intent.
        Robolectric.buildActivity(SplashActivity.class).setup();
        LoginActivity login = Screens.openNext();
        login.findViewById(R.id.text_register).performClick();
        TypeRegisterActivity types = Screens.openNext();
        RecyclerView rows = types.findViewById(R.id.recyclerTypeUser);
        // The type list fills after setup, so the test waits for both rows before reading their
        // texts and ticks.
        Screens.waitUntil(() -> rows.getChildCount() == 2);
        assertEquals("Patient\nFacility\n", Screens.texts(rows));
        // Patient, row 0, is ticked before any tap, so Next with no choice signs up a patient.
        assertEquals(R.drawable.ic_select, tick(rows, 0));
        assertEquals(R.drawable.ic_un_select, tick(rows, 1));

        types.findViewById(R.id.btn_next).performClick();
        RegisterActivity register = Screens.openNext();
        // Upper case, a plus tag, a hyphen and a two-part domain check that the form accepts a
        // valid but unusual address.
        String email = "Sara.K+" + System.nanoTime() + "@Mail.Example-1.co.uk";
        fill(register, "Sara", email);

        // A patient who has just signed up goes on to the second step rather than home.
        assertTrue(Screens.openNext() instanceof RegisterUserStepTwoActivity);
        Map<String, Object> account = stub.userByEmail(email);
        // The stub stores the type the app sent; a patient is 3 here and a facility 1 in the next
        // test.
        assertEquals(3, account.get("type"));
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), account.get("device_token"));
        // The access token the stub issued must be the one saved with the user, so later calls run
        // as this account.
        assertEquals(account.get("access_token"), savedUser().getAccess_token());
        assertTrue(register.isFinishing());
    }

    @Test
    public void aFacilitySignUpOpensTheFacilityRegistration() throws Exception {
        Accounts.install();
        TypeRegisterActivity types = Robolectric.buildActivity(TypeRegisterActivity.class).setup().get();
        RecyclerView rows = types.findViewById(R.id.recyclerTypeUser);
        Screens.waitUntil(() -> rows.getChildCount() == 2);
        rows.getChildAt(1).performClick();
        // The click changes the ticks after the list redraws, so the test waits for row 1's tick
        // rather than reading it at once.
        Screens.waitUntil(() -> tick(rows, 1) == R.drawable.ic_select);
        assertEquals(R.drawable.ic_un_select, tick(rows, 0));
        types.findViewById(R.id.btn_next).performClick();
        RegisterActivity register = Screens.openNext();
        String email = "clinic" + System.nanoTime() + "@mail.com";
        fill(register, "Clinic", email);

        assertTrue(Screens.openNext() instanceof RegisterCompanyOneActivity);
        assertEquals(1, stub.userByEmail(email).get("type"));
    }

    @Test
    public void anInvalidEmailShowsItsErrorAndSendsNothing() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // The address has no "@", so validation stops it before any call and the stub never gets
        // the account.
        String email = "sara" + System.nanoTime() + "mail.com";
        fill(register, "Sara", email);

        assertEquals("Invalid e-mail address", ((EditText) register.findViewById(R.id.edit_email)).getError().toString());
        assertEquals(View.GONE, register.findViewById(R.id.progressbar).getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(stub.userByEmail(email));
    }

    @Test
    public void withoutTheAgreementTickedNothingIsSent() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String email = "sara" + System.nanoTime() + "@mail.com";
        // The form is typed but the agreement image is never tapped, unlike fill.
        type(register, "Sara", email);
        register.findViewById(R.id.btn_next).performClick();

        assertTrue(Screens.dialogText().contains(register.getString(R.string.pleaseAgreeTerms)));
        assertEquals(View.GONE, register.findViewById(R.id.progressbar).getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(stub.userByEmail(email));
    }

    @Test
    public void aTakenEmailShowsTheServersMessage() throws Exception {
        String email = "omar" + System.nanoTime() + "@mail.com";
        // Signing up the same e-mail first makes the app's request fail with the server's message.
        Accounts.signUp("Omar", email, 3);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(register, "Omar", email);

        // The error arrives as a reply from the backend, so the test waits for a dialog to show
        // before reading it.
        Screens.waitUntil(() -> !Screens.dialogText().isEmpty());
        assertTrue(Screens.dialogText().contains("The email has already been taken."));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // No user was saved: userJson must still read "0", not an account's JSON.
        assertEquals("0", AppPreferences.getString(RuntimeEnvironment.getApplication(), "userJson"));
    }

    @Test
    public void thePatientCompletesTheSecondStepAndTheNextStartGoesHome() throws Exception {
        String email = "huda" + System.nanoTime() + "@mail.com";
        // The account is signed up and signed in outside the screens, so the splash finds a user
        // without a patient profile and opens the second step.
        User account = Accounts.signIn(Accounts.signUp("Huda", email, 3));
        Robolectric.buildActivity(SplashActivity.class).setup();
        RegisterUserStepTwoActivity second = Screens.openNext();
        // Picker rows are zero-based while the stub's ids start at 1, so row 1 becomes
        // insurance_id "2" and row 2 becomes nationality_id "3".
        pick(second, R.id.card_text_View_insurance, 1);
        pick(second, R.id.card_textNationality, 2);
        // DatePickerDialog months are zero-based, so month 4 shows as May: 1990, 4, 17 gives
        // "1990-05-17".
        setDate(second, 1990, 4, 17);
        assertEquals("1990-05-17", ((TextView) second.findViewById(R.id.DateTxt)).getText().toString());
        picture(second, R.id.card_Copyofinsurance, Color.RED);
        ((EditText) second.findViewById(R.id.edit_id_cardnumber)).setText("1029384756");
        picture(second, R.id.image_id_cardnumber, Color.BLUE);
        ((EditText) second.findViewById(R.id.HealthStatusEditText)).setText("Asthma");
        // The insurance field shows the name of the insurance picked in row 1, as the stub lists
        // it.
        assertEquals("سلامة الصحية", ((TextView) second.findViewById(R.id.text_View_insurance)).getText().toString());
        second.findViewById(R.id.btn_next).performClick();

        assertTrue(Screens.openNext() instanceof MainUserActivity);
        assertTrue(second.isFinishing());
        @SuppressWarnings("unchecked")
        Map<String, Object> profile = (Map<String, Object>) stub.userByEmail(email).get("NormalUser");
        assertEquals("2", profile.get("insurance_id"));
        assertEquals("3", profile.get("nationality_id"));
        assertEquals("1990-05-17", profile.get("dob"));
        assertEquals("1029384756", profile.get("identity"));
        assertEquals("Asthma", profile.get("medical_status"));
        // The stub keeps uploaded files by the name stored in the profile; Pictures.colour rounds
        // each channel, so a JPEG pixel of 254, 1, 0 reads back as pure red.
        assertEquals(Color.RED, Pictures.colour(stub.files.get(profile.get("insurance_image"))));
        assertEquals(Color.BLUE, Pictures.colour(stub.files.get(profile.get("identity_image"))));
        User saved = savedUser();
        assertNotNull(saved.getNormalUser());
        assertEquals(account.getAccess_token(), saved.getAccess_token());

        // A second start with the completed profile saved now goes straight to the home screen.
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(Screens.openNext() instanceof MainUserActivity);
    }

    @Test
    public void aMissingBirthDateShowsItsErrorAndSendsNothing() throws Exception {
        String email = "ali" + System.nanoTime() + "@mail.com";
        Accounts.signIn(Accounts.signUp("Ali", email, 3));
        Robolectric.buildActivity(SplashActivity.class).setup();
        RegisterUserStepTwoActivity second = Screens.openNext();
        // Both pickers get a value so that the missing birth date is the only gap the screen can
        // report.
        pick(second, R.id.card_text_View_insurance, 0);
        pick(second, R.id.card_textNationality, 0);
        second.findViewById(R.id.btn_next).performClick();

        assertTrue(Screens.dialogText().contains("Please select your birthday"));
        // The loader staying hidden shows the screen stopped before sending anything.
        assertEquals(View.GONE, second.findViewById(R.id.mkLoader).getVisibility());
        assertNull(stub.userByEmail(email).get("NormalUser"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Fills the sign-up form, ticks the agreement and taps Next. */
    private static void fill(RegisterActivity register, String name, String email) {
        type(register, name, email);
        // Without this tap the screen shows the agreement dialog instead of sending, as
        // withoutTheAgreementTickedNothingIsSent checks.
        register.findViewById(R.id.img_gree).performClick();
        register.findViewById(R.id.btn_next).performClick();
    }

    /** Types the sign-up form's fields (mobile and password too). */
    private static void type(RegisterActivity register, String name, String email) {
        ((EditText) register.findViewById(R.id.edit_username)).setText(name);
        ((EditText) register.findViewById(R.id.edit_email)).setText(email);
        ((EditText) register.findViewById(R.id.edit_mobile)).setText("0551234567");
        ((EditText) register.findViewById(R.id.edit_password)).setText(Accounts.PASSWORD);
    }

    /** The resource of the tick that the type list shows in the row. */
    private static int tick(RecyclerView rows, int row) {
        ImageView image = rows.getChildAt(row).findViewById(R.id.row_typeUser_image);
        // Robolectric's drawable shadow records the resource the drawable was loaded from, which
        // tells the selected tick from the unselected one.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** The activity that the screen started for a result, taken off the list of started activities. */
    private static ShadowActivity.IntentForResult startedForResult(Activity screen) {
        // This takes the request off the activity's own list of results it waits for.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The same start is also recorded on the application's list; draining it here stops a
        // later openNext or assertNull from seeing the picker instead of the next real screen.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return request;
    }

    /** Opens the list picker from the view, taps the row, confirms, and hands its result back. */
    private static void pick(Activity screen, int opener, int row) {
        screen.findViewById(opener).performClick();
        ShadowActivity.IntentForResult request = startedForResult(screen);
        // The picker is built from the very intent the screen sent, so it gets whatever list the
        // screen asked for.
        SelectListOnlyActivity picker = Robolectric.buildActivity(SelectListOnlyActivity.class, request.intent).setup().get();
        RecyclerView rows = picker.findViewById(R.id.recycleView);
        // The picker loads its rows after setup, so the test waits until the wanted row exists
        // before clicking it.
        Screens.waitUntil(() -> rows.getChildCount() > row);
        rows.getChildAt(row).performClick();
        picker.findViewById(R.id.confirmBtn).performClick();
        assertTrue(picker.isFinishing());
        // Handing back the picker's own result code and intent makes the screen react as it would
        // after a real pick.
        shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Opens the date picker from the birth-date field, sets the day and confirms it. */
    private static void setDate(RegisterUserStepTwoActivity screen, int year, int month, int day) {
        screen.findViewById(R.id.date_layout).performClick();
        // The date picker is a DialogFragment committed under the tag "datePicker", which appears
        // only after the main looper has run.
        Screens.waitUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        DialogFragment fragment = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) fragment.getDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Waiting until the dialog closes lets the screen's date listener run before the test
        // reads the date field.
        Screens.waitUntil(() -> !dialog.isShowing());
    }

    /** Taps the view that asks for an image, and returns one of the colour as ImagePickerActivity would. */
    private static void picture(Activity screen, int opener, int colour) throws Exception {
        // Granting the camera and storage permissions up front means the screen goes straight to
        // the image picker without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(opener).performClick();
        // The screen may start the picker only after a permission check, so the test waits until a
        // start for a result is recorded.
        Screens.waitUntil(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = startedForResult(screen);
        // A 40 by 40 bitmap filled with one colour keeps the middle pixel at that colour after
        // JPEG compression, give or take a little per channel.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        File file = new File(screen.getCacheDir(), "picked_" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picked file comes back as a file Uri under the extra "path"; the FromFiles shadow
        // decodes it when the screen calls getBitmap.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("path", Uri.fromFile(file)));
    }

    /** The colour of the picture's middle, each channel rounded to none or full (JPEG shifts them a little). */
    private static User savedUser() {
        // Reads the user JSON the app saved in its preferences and parses it with Gson into a
        // User.
        return new Gson().fromJson(AppPreferences.getString(RuntimeEnvironment.getApplication(), "userJson"), User.class);
    }
}
