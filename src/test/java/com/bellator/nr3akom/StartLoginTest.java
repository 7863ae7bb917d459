/*
 * Drives the splash, the login, the three host activities and the drawer logout under Robolectric
 * against the stub backend, checking which activity each one starts next and what it leaves in
 * preferences. Each test builds an activity with Robolectric, acts on its views, then reads the
 * started intent through Screens.nextStarted or the dialog through Screens.dialogText, waiting
 * with Screens.waitUntil where the result arrives later. Accounts come from the Accounts helpers,
 * and each email carries System.nanoTime so every sign-up gets a fresh address.
 */
package com.bellator.nr3akom;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.bellator.nr3akom.Model.Install.InstallClass;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.HostActivity;
import com.bellator.nr3akom.Ui.Activty.LoginActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Activty.RegisterCompanyOneActivity;
import com.bellator.nr3akom.Ui.Activty.RegisterUserStepTwoActivity;
import com.bellator.nr3akom.Ui.Activty.SplashActivity;
import com.bellator.nr3akom.Ui.Fragment.HomeCompanyFragment;
import com.bellator.nr3akom.Ui.Fragment.HomeDoctorFragment;
import com.bellator.nr3akom.Ui.Fragment.HomeUserFragment;
import com.bellator.nr3akom.manager.AppPreferences;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: the splash, the login, the three host screens and the logout from their drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {
    /**
     * Gives the expected values: the install JSON it serves and the user records looked up by
     * email.
     */
    private StubBackend stub;
    private Context app;

    @Before
    public void setUp() {
        stub = StubBackend.shared();
        app = RuntimeEnvironment.getApplication();
    }

    private static String unique(String name) {
        return name + System.nanoTime() + "@test.com";
    }

    /** The class of the next activity that the app starts. */
    private Class<?> nextScreen() throws ClassNotFoundException {
        // Loads the class named by the intent's component, so tests can compare Class objects; an
        // implicit intent has no component, and getComponent() then returns null and this throws.
        return Class.forName(Screens.nextStarted().getComponent().getClassName());
    }

    private String saved(String key) {
        // The tests expect "0" for a key the app has not stored or has cleared.
        return AppPreferences.getString(app, key);
    }

    // ---- the splash ----------------------------------------------------------------------------

    private static SplashActivity splash() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // splash's startup work begins here.
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Lets the splash's progress thread finish, so that it posts nothing into the next test. */
    private static void waitForItsThread(SplashActivity splash) {
        ProgressBar bar = splash.findViewById(R.id.progressBarHome);
        // The progress bar reaching its maximum marks the end of the splash's progress thread.
        Screens.waitUntil(() -> bar.getProgress() == bar.getMax());
    }

    @Test
    public void splashSavesInstallDataAndOpensLoginForANewUser() throws Exception {
        SplashActivity splash = splash();

        assertEquals(LoginActivity.class, nextScreen());
        assertTrue(splash.isFinishing());
        // The install data is stored as JSON, and its list sizes must match the arrays the stub
        // served.
        InstallClass install = new Gson().fromJson(saved("install"), InstallClass.class);
        assertEquals(stub.install.getAsJsonArray("Insurance").size(), install.insurance.size());
        assertEquals(stub.install.getAsJsonArray("Services").size(), install.services.size());
        waitForItsThread(splash);
    }

    @Test
    public void splashShowsTheServersErrorInADialog() {
        // With "fr" saved as the language, the stub answers with its unsupported-language message,
        // checked below.
        AppPreferences.saveString(app, "lang", "fr");

        SplashActivity splash = splash();

        // The error arrives later, so the test polls until a dialog shows text.
        Screens.waitUntil(() -> !Screens.dialogText().isEmpty());
        // The dialog shows the app's error title, a newline, then the server's message.
        assertTrue(Screens.dialogText().startsWith(splash.getString(R.string.error) + "\n"));
        assertTrue(Screens.dialogText().contains("The language fr is not supported."));
        // Nothing is stored under install when the server fails.
        assertEquals("0", saved("install"));
        waitForItsThread(splash);
        // This is checked only after the progress thread ends, so it covers the whole splash run.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    // ---- the login -----------------------------------------------------------------------------

    private static LoginActivity logIn(String email, String password) {
        // Fills both fields and taps login, then returns the activity so callers can read field
        // errors.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void loginKeepsTheUserAndOpensTheScreenForItsType() throws Exception {
        // This address has capitals, a plus sign, a hyphenated domain and a two-part suffix; it
        // must still pass the login's email check and match the stub's lookup unchanged.
        String email = "Login.P+" + System.nanoTime() + "@Test-Mail.co.uk";
        User account = Accounts.signUp("Login Patient", email, 3);

        logIn(email, Accounts.PASSWORD);

        // A bare sign-up with no completed profile goes on to the second registration step.
        assertEquals(RegisterUserStepTwoActivity.class, nextScreen());
        User saved = new Gson().fromJson(saved("userJson"), User.class);
        // The saved user must be the signed-up account, carrying the access token the backend now
        // holds for it.
        assertEquals(account.getId(), saved.getId());
        assertEquals(stub.userByEmail(email).get("access_token"), saved.getAccess_token());
    }

    @Test
    public void loginRoutesEachKindOfAccount() throws Exception {
        String facilityEmail = unique("routefacility");
        User facility = Accounts.facility("Route Facility", facilityEmail);
        // Expected routes: a facility opens HomeCompanyActivity, a bare sign-up with type 1 opens
        // RegisterCompanyOneActivity, a patient opens MainUserActivity, and a doctor of the
        // facility opens MainDoctorActivity.
        String[] emails = {unique("routebare"), unique("routepatient"), unique("routedoctor")};
        Accounts.signUp("Route Bare Facility", emails[0], 1);
        Accounts.patient("Route Patient", emails[1]);
        Accounts.doctor(facility, "Route Doctor", emails[2]);

        logIn(facilityEmail, Accounts.PASSWORD);
        assertEquals(HomeCompanyActivity.class, nextScreen());
        logIn(emails[0], Accounts.PASSWORD);
        assertEquals(RegisterCompanyOneActivity.class, nextScreen());
        logIn(emails[1], Accounts.PASSWORD);
        assertEquals(MainUserActivity.class, nextScreen());
        logIn(emails[2], Accounts.PASSWORD);
        assertEquals(MainDoctorActivity.class, nextScreen());
    }

    @Test
    public void loginShowsTheServersMessageOnAWrongPassword() throws Exception {
        String email = unique("wrongpass");
        Accounts.signUp("Wrong Password", email, 3);

        // The account exists, so only the wrong password is refused by the server.
        LoginActivity login = logIn(email, "not-the-password");

        Screens.waitUntil(() -> !Screens.dialogText().isEmpty());
        assertTrue(Screens.dialogText().contains("These credentials do not match our records."));
        // A refused login starts no activity and saves no user.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("0", saved("userJson"));
    }

    @Test
    public void loginChecksItsFieldsBeforeSending() {
        // An empty email fails the required check before the format check runs.
        LoginActivity login = logIn("", Accounts.PASSWORD);
        EditText email = login.findViewById(R.id.edit_email);
        // Prefixing "" turns the CharSequence error into a String, and turns a missing error into
        // "null", so the assertion fails rather than throwing.
        assertEquals(login.getString(R.string.required_field), "" + email.getError());

        login = logIn("not-an-email", Accounts.PASSWORD);
        email = login.findViewById(R.id.edit_email);
        assertEquals(login.getString(R.string.error_invalid_email), "" + email.getError());

        // A valid, unique email isolates the empty-password check.
        login = logIn(unique("nopassword"), "");
        EditText password = login.findViewById(R.id.edit_password);
        assertEquals(login.getString(R.string.required_field), "" + password.getError());

        Screens.waitUntil(() -> true);
        // No dialog may appear, because none of the three invalid attempts should reach the
        // server.
        assertEquals("", Screens.dialogText());
    }

    // ---- the hosts -----------------------------------------------------------------------------

    private static HostActivity host(Class<? extends HostActivity> type, User user) {
        // The user is signed in before the host is built, so the host starts with that account in
        // place.
        Accounts.signIn(user);
        HostActivity host = Robolectric.buildActivity(type).setup().get();
        Screens.waitUntil(() -> true);
        return host;
    }

    private static void assertHome(HostActivity host, Class<?> fragment, int title) {
        // The home fragment is whatever occupies the R.id.fragment container once setup is done.
        assertEquals(fragment, host.getSupportFragmentManager().findFragmentById(R.id.fragment).getClass());
        assertEquals(host.getString(title), host.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void eachHostOpensWithItsHomeFragmentAndTitle() throws Exception {
        User facility = Accounts.facility("Home Facility", unique("homefacility"));

        assertHome(host(HomeCompanyActivity.class, facility), HomeCompanyFragment.class, R.string.facilityinterface);
        assertHome(host(MainUserActivity.class, Accounts.patient("Home Patient", unique("homepatient"))),
                HomeUserFragment.class, R.string.PatientInterface);
        assertHome(host(MainDoctorActivity.class, Accounts.doctor(facility, "Home Doctor", unique("homedoctor"))),
                HomeDoctorFragment.class, R.string.DoctorInterface);
    }

    @Test
    public void logoutFromTheDrawerEndsAtLoginWithNoSavedUser() throws Exception {
        String email = unique("logout");
        HostActivity host = host(MainUserActivity.class, Accounts.patient("Logout Patient", email));
        ((DrawerLayout) host.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);

        host.findViewById(R.id.drawer_logout).performClick();

        assertEquals(LoginActivity.class, nextScreen());
        // Logout clears the stored user back to the absent value.
        assertEquals("0", saved("userJson"));
        // The backend's record loses its access token too, so the logout reached the server.
        assertNull(stub.userByEmail(email).get("access_token"));
    }
}
