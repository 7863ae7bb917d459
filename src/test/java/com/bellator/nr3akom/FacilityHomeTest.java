/*
 * Robolectric tests drive the facility home screen and the screens it opens against a shared
 * in-process stub backend, checking both what the screens show and what the stub records. Each
 * test starts from a newly created and signed-in facility account made in the @Before step, opens
 * the home, taps views, and polls with waitUntil until replies have been handled. Private step
 * helpers at the end fill forms, answer the picker activities with results, and read tiles, rows,
 * ticks and colours. Every helper reads views and the fragment manager from the home field, so
 * openHome or openHomeAndLeaveAtOnce must run first. Several tests wrap actions in
 * Screens.failingWithNoMessage, and several go back before a reply arrives to check that late
 * replies show no dialog and do not undo the navigation.
 */
package com.bellator.nr3akom;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.ImagePickerActivity;
import com.bellator.nr3akom.Ui.Activty.LoginActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.NotficationsActivity;
import com.bellator.nr3akom.Ui.Activty.OrderDetailsActivity;
import com.bellator.nr3akom.Ui.Activty.PatientsActivity;
import com.bellator.nr3akom.Ui.Activty.SelectListOnlyActivity;
import com.bellator.nr3akom.Ui.Fragment.AddDectorFragment;
import com.bellator.nr3akom.Ui.Fragment.ChangePasswordFragment;
import com.bellator.nr3akom.Ui.Fragment.DectorsListFragment;
import com.bellator.nr3akom.Ui.Fragment.EditCompanyFragment;
import com.bellator.nr3akom.Ui.Fragment.HomeCompanyFragment;
import com.bellator.nr3akom.Ui.Fragment.InsurancesListFragment;
import com.bellator.nr3akom.manager.AppPreferences;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import backend.StubBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The facility's home (issue 6): its tiles, doctors, services, insurances, profile, patients and password. */
@RunWith(RobolectricTestRunner.class)
public class FacilityHomeTest {
    /**
     * The stub is shared rather than rebuilt per test, so tests make their e-mails unique with
     * System.nanoTime() and look records up by e-mail or facility id instead of counting
     * everything stored.
     */
    private final StubBackend stub = StubBackend.shared();
    /**
     * Created fresh in signInFacility; its id and e-mail are the keys the assertions use to find
     * the facility's records in the stub.
     */
    private User facility;
    /**
     * Reassigned by openHome and openHomeAndLeaveAtOnce, so a test that opens the home twice
     * drives the second activity from then on; it is null until one of them runs.
     */
    private HomeCompanyActivity home;

    /**
     * The order is create, install, sign in, then grant permissions; the camera and storage grants
     * let the image taps in pickImage go straight to the picker.
     */
    @Before
    public void signInFacility() throws Exception {
        facility = Accounts.facility("Shifa Clinic", "shifa" + System.nanoTime() + "@clinic.example");
        Accounts.install();
        Accounts.signIn(facility);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void homeShowsTheFacilityTilesRequestsBadgeAndLatestNotifications() throws Exception {
        // A fresh patient and one order are created before the home opens, so the requests tile
        // and the notification list have something to show.
        User patient = Accounts.patient("Huda", "huda" + System.nanoTime() + "@mail.example");
        Accounts.order(patient, facility, 1);
        RootManager.isFirstGetProfile = true;
        openHome();
        // Tile position 2 is the requests tile: in the expected text below, the third tile reads
        // "1\nRequests", with the badge count before its label.
        RecyclerView tiles = home.findViewById(R.id.recyclerHome);
        // The stored user still counts no requests; GET auth/me brings the new one.
        waitUntil(() -> tile(tiles, 2).contains("1") && rows(R.id.recycler_notification) > 0);

        assertEquals("Shifa Clinic", text(R.id.user_name));
        // Screens.texts joins every text in the tiles with a newline after each, so only the
        // requests tile adds an extra line, the badge "1".
        assertEquals("Doctors\nServices\n1\nRequests\nChat\nBooking dates\nPatients\n", Screens.texts(tiles));
        String latest = Screens.texts(home.findViewById(R.id.recycler_notification));
        assertTrue(latest, latest.contains("Huda: New order"));

        // The "show more" view starts the notifications activity; Screens.nextStarted hands back
        // the intent that was started.
        home.findViewById(R.id.layout_show_more).performClick();
        assertEquals(NotficationsActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());

        // A tapped order notification asks first, then opens the order.
        RecyclerView notifications = home.findViewById(R.id.recycler_notification);
        // Position 0 is the only order notification in this test, and its inner layout is what
        // takes the tap.
        notifications.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_view_inside).performClick();
        assertTrue(Screens.dialogText().contains("Huda: New order"));
        // Tapping the dialog's open button is what leads on to the order details screen, not the
        // row tap itself.
        ShadowDialog.getLatestDialog().findViewById(R.id.openchat_dialog).performClick();
        assertEquals(OrderDetailsActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }

    @Test
    public void homeInAnotherHostSetsItsTitleAndDrawerIconAndOpensANotification() throws Exception {
        User patient = Accounts.patient("Rana", "rana" + System.nanoTime() + "@mail.example");
        Accounts.order(patient, facility, 1);
        // The same home fragment is hosted here by MainDoctorActivity; setup() runs the host
        // through its whole start-up lifecycle first.
        MainDoctorActivity host = Robolectric.buildActivity(MainDoctorActivity.class).setup().get();
        // The password screen is put in place first so that the toolbar is showing an inner
        // screen's arrow before the home fragment arrives; the assertions then check that the
        // fragment sets its own title and a DrawerArrowDrawable icon.
        host.findViewById(R.id.drawer_change_password).performClick(); // an inner screen: the up arrow
        // A condition that is already true lets Screens.waitUntil drain pending work once without
        // waiting for anything in particular.
        waitUntil(() -> true);
        // commitNow makes the fragment's views exist at once, so the title and toolbar checks
        // below see its effect.
        host.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new HomeCompanyFragment()).commitNow();

        assertEquals("Facility home", host.getSupportActionBar().getTitle());
        assertTrue(((Toolbar) host.findViewById(R.id.toolbar)).getNavigationIcon() instanceof DrawerArrowDrawable);
        RecyclerView notifications = host.findViewById(R.id.recycler_notification);
        // The notification rows come from a reply, so the test waits for children before tapping
        // the first one.
        waitUntil(() -> notifications.getChildCount() > 0);
        notifications.getChildAt(0).findViewById(R.id.layout_view_inside).performClick();
        assertTrue(Screens.dialogText().contains("Rana: New order"));
    }

    @Test
    public void homeLeftBeforeItsRepliesComeStaysLeft() {
        RootManager.isFirstGetProfile = true;
        openHomeAndLeaveAtOnce();
        waitUntil(() -> fragment() instanceof ChangePasswordFragment);
        // The method reference replaces home with a new activity, so the checks below read that
        // second activity.
        Screens.failingWithNoMessage(this::openHomeAndLeaveAtOnce);
        assertTrue(fragment() instanceof ChangePasswordFragment);
        assertEquals("", Screens.dialogText());
    }

    @Test
    public void doctorIsCreatedThenEdited() throws Exception {
        openHome();
        openTile(0);
        // rows returns -1 while there is no adapter, so waiting for 0 means the list's empty reply
        // has arrived, not merely that the fragment is showing.
        waitUntil(() -> fragment() instanceof DectorsListFragment && rows(R.id.recyclerView) == 0); // the list's reply came
        home.findViewById(R.id.img_add_doctor).performClick();
        waitUntil(() -> fragment() instanceof AddDectorFragment);
        String email = "dr" + System.nanoTime() + "@clinic.example";
        fillDoctor("Dr Salem", email);
        pickSpecialization("3");
        pickBirthday();
        home.findViewById(R.id.text_female).performClick();
        pickImage(R.id.avatar);
        home.findViewById(R.id.btn_add).performClick();
        waitUntil(() -> Screens.dialogText().contains("The doctor has been saved."));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog).performClick();
        // After the dialog is closed the list reloads, and one row means the new doctor is listed.
        waitUntil(() -> fragment() instanceof DectorsListFragment && rows(R.id.recyclerView) == 1);

        // The same map is read again after the edit, so the later name check relies on the stub
        // updating this record in place.
        Map<String, Object> doctor = stub.userByEmail(email);
        assertEquals(2, doctor.get("type"));
        assertEquals("1", doctor.get("gender"));
        assertEquals("3", ((Map<?, ?>) doctor.get("Doctor")).get("specialization_id"));
        assertEquals("1985-04-02", ((Map<?, ?>) doctor.get("Doctor")).get("birthday"));
        assertTrue(stub.files.containsKey((String) doctor.get("image")));
        assertTrue(Screens.texts(home.findViewById(R.id.recyclerView)).contains("Dr Salem"));

        ((RecyclerView) home.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The form opens for an existing doctor when the add button reads "Edit", and it comes
        // filled with the saved e-mail and birthday.
        waitUntil(() -> fragment() instanceof AddDectorFragment
                && "Edit".equals(((TextView) home.findViewById(R.id.btn_add)).getText().toString()));
        assertEquals(email, text(R.id.emailEditText));
        assertEquals("1985-04-02", text(R.id.DateTxt));
        ((EditText) home.findViewById(R.id.nameEditText)).setText("Dr Salem Nasser");
        home.findViewById(R.id.btn_add).performClick();
        waitUntil(() -> Screens.dialogText().contains("The doctor has been saved."));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog).performClick();
        waitUntil(() -> fragment() instanceof DectorsListFragment && rows(R.id.recyclerView) == 1
                && Screens.texts(home.findViewById(R.id.recyclerView)).contains("Dr Salem Nasser"));
        // The edit changed only the name; the stored password must still be the one given at
        // creation.
        assertEquals("Dr Salem Nasser", doctor.get("name"));
        assertEquals(Accounts.PASSWORD, doctor.get("password"));
    }

    @Test
    public void doctorFormSendsNothingWithABadEmailOrWithoutAnAvatar() throws Exception {
        openHome();
        openTile(0);
        waitUntil(() -> fragment() instanceof DectorsListFragment && rows(R.id.recyclerView) == 0); // the list's reply came
        home.findViewById(R.id.img_add_doctor).performClick();
        waitUntil(() -> fragment() instanceof AddDectorFragment);
        fillDoctor("Dr None", "dr.none@clinic");
        pickSpecialization("1");
        pickBirthday();

        home.findViewById(R.id.btn_add).performClick();
        // The error is set during the tap itself, so no wait is needed before reading it.
        assertEquals("Invalid e-mail address", ((EditText) home.findViewById(R.id.emailEditText)).getError());
        assertEquals(View.GONE, home.findViewById(R.id.mkLoader).getVisibility());

        // With a good e-mail (capitals, a digit, a hyphen and a subdomain in its host) but no avatar,
        // the avatar shows the required mark instead.
        String email = "dr.none" + System.nanoTime() + "@Mail.Clinic-2.example";
        ((EditText) home.findViewById(R.id.emailEditText)).setText(email);
        home.findViewById(R.id.btn_add).performClick();
        assertEquals(R.drawable.ic_required,
                shadowOf(((ImageView) home.findViewById(R.id.avatar)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, home.findViewById(R.id.mkLoader).getVisibility());
        // Draining once more gives any call that was sent anyway time to reach the stub before the
        // stub is checked for the e-mail.
        Screens.waitUntil(() -> true);
        assertNull(stub.userByEmail(email));
    }

    @Test
    public void doctorsListShowsAFailureWithNoMessage() throws Exception {
        openHome();
        RecyclerView tiles = home.findViewById(R.id.recyclerHome);
        waitUntil(() -> tiles.findViewHolderForAdapterPosition(0) != null); // the home's own calls are answered
        Screens.failingWithNoMessage(() -> openTile(0));
        assertTrue(fragment() instanceof DectorsListFragment);
        assertTrue(Screens.dialogText().contains("Error"));
        assertEquals(View.GONE, home.findViewById(R.id.mkLoader).getVisibility());
    }

    @Test
    public void doctorsListLeftBeforeItsCallFailsIsLeftQuietly() throws Exception {
        openHome();
        RecyclerView tiles = home.findViewById(R.id.recyclerHome);
        waitUntil(() -> tiles.findViewHolderForAdapterPosition(0) != null);
        Screens.failingWithNoMessage(() -> {
            tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
            home.getSupportFragmentManager().executePendingTransactions();
            assertTrue(fragment() instanceof DectorsListFragment);
            leave();
        });
        assertFalse(fragment() instanceof DectorsListFragment);
    }

    @Test
    public void doctorsAndServicesLeftRightAfterAPullReloadNothing() throws Exception {
        for (int tile = 0; tile < 2; tile++) {
            openHome();
            openTile(tile);
            pullToRefresh(); // reloads two seconds later
            leaveForThePasswordScreen();
            // Advancing the main looper's clock by two seconds fires the delayed reload after its
            // screen has already gone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            waitUntil(() -> true);
            assertTrue(fragment() instanceof ChangePasswordFragment);
        }
    }

    @Test
    public void doctorFormShowsAFailureWithNoMessage() throws Exception {
        String email = openDoctorFormFilled();
        Screens.failingWithNoMessage(() -> home.findViewById(R.id.btn_add).performClick());
        assertTrue(Screens.dialogText().contains("Error"));
        assertEquals(View.GONE, home.findViewById(R.id.mkLoader).getVisibility());
        assertNull(stub.userByEmail(email));
    }

    @Test
    public void doctorFormLeftBeforeItsReplyStillSavesTheDoctor() throws Exception {
        String email = openDoctorFormFilled();
        home.findViewById(R.id.btn_add).performClick();
        leave();
        waitUntil(() -> fragment() instanceof DectorsListFragment);
        assertNotNull(stub.userByEmail(email));
        assertEquals("", Screens.dialogText());
    }

    @Test
    public void sectionIsTickedThenUnticked() throws Exception {
        openHome();
        openTile(1);
        ExpandableListView list = home.findViewById(R.id.expListView);
        // The reply to GET facility/services replaces the install list shown first.
        waitUntil(() -> home.findViewById(R.id.mkLoader).getVisibility() == View.GONE);
        // Group 0 is expanded so that its children get rows that ticked and clickChild can find.
        list.expandGroup(0);
        Screens.waitUntil(() -> true);
        // The facility registered with section 1 (group 0, child 0); section 2 is the next child.
        assertTrue(ticked(list, 0));
        assertFalse(ticked(list, 1));
        int facilityId = facility.getFacility().getId();

        clickChild(list, 1);
        // The stub's set is checked first and the tick second, because the tick follows the reply.
        waitUntil(() -> stub.facilityServices.get(facilityId).contains(2));
        Screens.waitUntil(() -> ticked(list, 1));

        clickChild(list, 1);
        waitUntil(() -> !stub.facilityServices.get(facilityId).contains(2));
        Screens.waitUntil(() -> !ticked(list, 1));
        assertTrue(stub.facilityServices.get(facilityId).contains(1));

        // A tick that the server never takes is undone, and the failure is shown.
        Screens.failingWithNoMessage(() -> clickChild(list, 1));
        assertFalse(ticked(list, 1));
        assertTrue(Screens.dialogText().contains("Error"));
        assertEquals(View.GONE, home.findViewById(R.id.mkLoader).getVisibility());
        assertFalse(stub.facilityServices.get(facilityId).contains(2));
    }

    @Test
    public void insurerIsTickedThenUntickedFromTheDrawer() throws Exception {
        openHome();
        home.findViewById(R.id.drawer_insurances).performClick();
        waitUntil(() -> fragment() instanceof InsurancesListFragment && rows(R.id.recyclerView) == 4);
        int facilityId = facility.getFacility().getId();
        // Registered with insurer 1 only: its row is green, insurer 2's is not.
        assertEquals(color(R.color.color_end_row_doctors_green), rowColor(0));
        assertEquals(color(R.color.color_end_row_doctors), rowColor(1));

        insurerAction(1, R.id.text_delete, "Add");
        waitUntil(() -> rowColor(1) == color(R.color.color_end_row_doctors_green));
        assertTrue(stub.facilityInsurances.get(facilityId).contains(2));

        insurerAction(1, R.id.text_delete, "Delete");
        waitUntil(() -> rowColor(1) == color(R.color.color_end_row_doctors));
        assertFalse(stub.facilityInsurances.get(facilityId).contains(2));
    }

    @Test
    public void insurerDialogDialsThePhoneAndOpensTheWebsiteWithAScheme() throws Exception {
        openHome();
        home.findViewById(R.id.drawer_insurances).performClick();
        waitUntil(() -> fragment() instanceof InsurancesListFragment && rows(R.id.recyclerView) == 4);

        insurerAction(0, R.id.text_contact, "Delete");
        assertEquals(Uri.parse("tel:920000101"), Screens.nextStarted().getData());
        insurerAction(0, R.id.text_website, "Delete");
        assertEquals(Uri.parse("https://alamal-insurance.example"), Screens.nextStarted().getData());
        // Noor Takaful's site is listed without a scheme; the app gives it https.
        insurerAction(3, R.id.text_website, "Add");
        Intent site = Screens.nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(Uri.parse("https://noor-takaful.example"), site.getData());
    }

    @Test
    public void insurersFailingWithNoMessageKeepTheRowAndShowTheError() {
        openHome();
        home.findViewById(R.id.drawer_insurances).performClick();
        waitUntil(() -> fragment() instanceof InsurancesListFragment && rows(R.id.recyclerView) == 4);
        int facilityId = facility.getFacility().getId();

        Screens.failingWithNoMessage(() -> insurerAction(1, R.id.text_delete, "Add"));
        assertEquals(color(R.color.color_end_row_doctors), rowColor(1));
        assertFalse(stub.facilityInsurances.get(facilityId).contains(2));

        Screens.failingWithNoMessage(() -> home.findViewById(R.id.drawer_insurances).performClick());
        assertTrue(Screens.dialogText().contains("Error"));
    }

    @Test
    public void insurersLeftBeforeTheirRepliesComeStayLeft() throws Exception {
        openHome();
        home.findViewById(R.id.drawer_insurances).performClick();
        waitUntil(() -> fragment() instanceof InsurancesListFragment && rows(R.id.recyclerView) == 4);
        pullToRefresh(); // reloads two seconds later
        insurerAction(1, R.id.text_delete, "Add");
        leaveForThePasswordScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil(() -> true);
        assertTrue(stub.facilityInsurances.get(facility.getFacility().getId()).contains(2));
        assertTrue(fragment() instanceof ChangePasswordFragment);

        Screens.failingWithNoMessage(() -> {
            home.findViewById(R.id.drawer_insurances).performClick();
            // Applying the transaction first makes sure the insurers screen is really shown before
            // it is left.
            home.getSupportFragmentManager().executePendingTransactions();
            leaveForThePasswordScreen();
        });
        assertTrue(fragment() instanceof ChangePasswordFragment);
        assertEquals("", Screens.dialogText());
    }

    @Test
    public void profileIsSavedWithANewLicenceAndLogoKeepingTheRegisterNumber() throws Exception {
        openHome();
        home.findViewById(R.id.img_edit_profile).performClick();
        waitUntil(() -> fragment() instanceof EditCompanyFragment);
        // The form opens filled with the facility's current licence and register numbers.
        assertEquals("L-100", text(R.id.edit_license_num));
        assertEquals("C-200", text(R.id.edit_commercialRegister));

        ((EditText) home.findViewById(R.id.edit_license_num)).setText("L-777");
        ((EditText) home.findViewById(R.id.addressEditText)).setText("King Road 5");
        pickImage(R.id.avatar);
        home.findViewById(R.id.btn_edit).performClick();
        waitUntil(() -> Screens.dialogText().contains("Your profile has been updated."));

        Map<?, ?> row = (Map<?, ?>) stub.userByEmail(facility.getEmail()).get("Facility");
        assertEquals("L-777", row.get("license_num"));
        assertEquals("C-200", row.get("commercial_register_num"));
        assertEquals("King Road 5", row.get("address"));
        assertTrue(stub.files.containsKey((String) row.get("logo")));
        // Reads the user that the app stored in preferences under "userJson" and parses it with
        // Gson, the same way the stored user is read back.
        User saved = new Gson().fromJson(AppPreferences.getString(home, "userJson"), User.class);
        assertEquals(row.get("logo"), saved.getFacility().getLogo());
        assertEquals("L-777", saved.getFacility().getLicense_num());
        assertEquals(facility.getAccess_token(), saved.getAccess_token());
    }

    @Test
    public void profileSaveFailingWithNoMessageHidesTheLoader() throws Exception {
        openProfileWithANewLicence();
        Screens.failingWithNoMessage(() -> {
            home.findViewById(R.id.btn_edit).performClick();
            assertEquals(View.VISIBLE, home.findViewById(R.id.mkLoader).getVisibility()); // sent
        });
        assertEquals(View.GONE, home.findViewById(R.id.mkLoader).getVisibility());
        assertEquals("L-100", ((Map<?, ?>) stub.userByEmail(facility.getEmail()).get("Facility")).get("license_num"));
    }

    @Test
    public void profileLeftBeforeItsReplyIsStillSaved() throws Exception {
        openProfileWithANewLicence();
        home.findViewById(R.id.btn_edit).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.mkLoader).getVisibility()); // sent
        leave();
        waitUntil(() -> !(fragment() instanceof EditCompanyFragment));
        assertEquals("L-777", ((Map<?, ?>) stub.userByEmail(facility.getEmail()).get("Facility")).get("license_num"));
        assertEquals("", Screens.dialogText());
    }

    @Test
    public void patientWhoOrderedIsListed() throws Exception {
        User patient = Accounts.patient("Omar Patient", "omar" + System.nanoTime() + "@mail.example");
        Accounts.order(patient, facility, 1);
        openHome();
        openTile(5);
        Activity patients = Screens.openNext();
        assertTrue(patients instanceof PatientsActivity);
        // The adapter is set when the reply arrives; one more drain lets its rows be laid out
        // before they are read.
        waitUntil(() -> ((RecyclerView) patients.findViewById(R.id.recycler_notification)).getAdapter() != null);
        Screens.waitUntil(() -> true);
        String shown = Screens.texts(patients.findViewById(R.id.recycler_notification));
        assertTrue(shown, shown.contains("Omar Patient"));
        assertTrue(shown.contains(patient.getEmail()));
    }

    @Test
    public void passwordIsChangedThenTheOldOneIsRefusedAtLogin() throws Exception {
        openHome();
        changePassword(Accounts.PASSWORD, "newSecret34", "newSecret34");
        waitUntil(() -> Screens.dialogText().contains("Your password has been changed."));
        assertEquals("newSecret34", stub.userByEmail(facility.getEmail()).get("password"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_email)).setText(facility.getEmail());
        ((EditText) login.findViewById(R.id.edit_password)).setText(Accounts.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(() -> Screens.dialogText().contains("These credentials do not match our records."));
    }

    @Test
    public void passwordChangeShowsTheServersMessageForAWrongOldOneAndSendsNothingOnAMismatch() throws Exception {
        openHome();
        changePassword("wrongOld1", "newSecret34", "newSecret34");
        waitUntil(() -> Screens.dialogText().contains("The old password is incorrect."));
        // The server's dialog is dismissed so that the later dialogText read finds the local
        // mismatch message.
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) home.findViewById(R.id.old_passwordEditText)).setText(Accounts.PASSWORD);
        ((EditText) home.findViewById(R.id.re_passwordEditText)).setText("otherSecret");
        home.findViewById(R.id.btn_add).performClick();
        assertTrue(Screens.dialogText().contains("The two passwords do not match"));
        assertEquals(View.GONE, home.findViewById(R.id.mkLoader).getVisibility());
        assertEquals(Accounts.PASSWORD, stub.userByEmail(facility.getEmail()).get("password"));
    }

    @Test
    public void passwordFormLeftBeforeItsReplyStillChangesThePassword() throws Exception {
        openHome();
        changePassword(Accounts.PASSWORD, "newSecret34", "newSecret34");
        leave();
        waitUntil(() -> !(fragment() instanceof ChangePasswordFragment));
        assertEquals("newSecret34", stub.userByEmail(facility.getEmail()).get("password"));
        assertEquals("", Screens.dialogText());
    }

    // ---- steps ------------------------------------------------------------------------------

    private void openHome() {
        // setup() takes the activity through create, start, post-create, resume and visible in one
        // call.
        home = Robolectric.buildActivity(HomeCompanyActivity.class).setup().get();
    }

    /** Opens the home and, before its replies come, leaves it for the drawer's password screen. */
    private void openHomeAndLeaveAtOnce() {
        // Only create and start run before the drawer tap, so the password screen is in place
        // before the home resumes and before queued replies are handled; the rest of the lifecycle
        // runs afterwards.
        ActivityController<HomeCompanyActivity> controller = Robolectric.buildActivity(HomeCompanyActivity.class).create().start();
        home = controller.get();
        leaveForThePasswordScreen();
        controller.postCreate(null).resume().visible();
    }

    /** Opens the facility's profile from home and types a new licence number and address. */
    private void openProfileWithANewLicence() {
        openHome();
        home.findViewById(R.id.img_edit_profile).performClick();
        waitUntil(() -> fragment() instanceof EditCompanyFragment);
        ((EditText) home.findViewById(R.id.edit_license_num)).setText("L-777");
        ((EditText) home.findViewById(R.id.addressEditText)).setText("King Road 5");
    }

    /**
     * Goes to the password screen from the drawer and applies the transaction at once, so
     * fragment() sees the password screen immediately instead of after a later looper pass.
     */
    private void leaveForThePasswordScreen() {
        home.findViewById(R.id.drawer_change_password).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
    }

    /** What a pull on the host's refresh layout does. */
    private void pullToRefresh() throws Exception {
        // Reflection reads the refresh layout's private listener field and calls onRefresh
        // directly instead of simulating the drag gesture. This depends on the support library
        // keeping that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    /**
     * Delegates to Screens.waitUntil so the tests can use the shorter name.
     */
    private static void waitUntil(java.util.function.BooleanSupplier condition) {
        Screens.waitUntil(condition);
    }

    /**
     * Whatever fragment sits in the activity's main container, or null when it is empty.
     */
    private android.support.v4.app.Fragment fragment() {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * -1 when the list is not in the layout or has no adapter yet, so that 0 can only mean an
     * empty list that was really loaded.
     */
    private int rows(int recyclerId) {
        RecyclerView list = home.findViewById(recyclerId);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /**
     * Returns an empty string while the holder is not laid out, so a contains check just keeps the
     * wait polling.
     */
    private static String tile(RecyclerView tiles, int position) {
        RecyclerView.ViewHolder holder = tiles.findViewHolderForAdapterPosition(position);
        return holder == null ? "" : Screens.texts(holder.itemView);
    }

    /**
     * Waits until the tile at that position is laid out, taps it, then drains once so any fragment
     * change or started activity is in place.
     */
    private void openTile(int position) {
        RecyclerView tiles = home.findViewById(R.id.recyclerHome);
        waitUntil(() -> tiles.findViewHolderForAdapterPosition(position) != null);
        tiles.findViewHolderForAdapterPosition(position).itemView.performClick();
        Screens.waitUntil(() -> true);
    }

    /** Goes back from the screen shown at once, before the replies to its calls are handled. */
    private void leave() {
        // Back pops the screen shown at once; applying the pending transactions makes the pop
        // happen before any reply is handled.
        home.onBackPressed();
        home.getSupportFragmentManager().executePendingTransactions();
    }

    /** Opens the empty doctor form from the doctors tile and fills it all in; the doctor's e-mail. */
    private String openDoctorFormFilled() throws Exception {
        openHome();
        openTile(0);
        waitUntil(() -> fragment() instanceof DectorsListFragment && rows(R.id.recyclerView) == 0);
        home.findViewById(R.id.img_add_doctor).performClick();
        waitUntil(() -> fragment() instanceof AddDectorFragment);
        String email = "dr" + System.nanoTime() + "@clinic.example";
        fillDoctor("Dr Salem", email);
        pickSpecialization("3");
        pickBirthday();
        pickImage(R.id.avatar);
        return email;
    }

    /**
     * Only text fields; the specialization, birthday and avatar need their own pickers.
     */
    private void fillDoctor(String name, String email) {
        ((EditText) home.findViewById(R.id.nameEditText)).setText(name);
        ((EditText) home.findViewById(R.id.detailsEditText)).setText("Family medicine");
        ((EditText) home.findViewById(R.id.mobileEditText)).setText("0551112233");
        ((EditText) home.findViewById(R.id.emailEditText)).setText(email);
        ((EditText) home.findViewById(R.id.passwordEditText)).setText(Accounts.PASSWORD);
    }

    /**
     * Checks that SelectListOnlyActivity was started for a result, then answers it with RESULT_OK
     * and the id in the "code" extra, as that list would when an item is chosen.
     */
    private void pickSpecialization(String id) {
        home.findViewById(R.id.specialization_layout).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SelectListOnlyActivity.class.getName(), asked.intent.getComponent().getClassName());
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("code", id));
    }

    /**
     * Opens the date dialog, sets 1985, month 3, day 2 and confirms. The month is zero-based in
     * DatePickerDialog, so month 3 is April and the form shows "1985-04-02".
     */
    private void pickBirthday() {
        home.findViewById(R.id.date_layout).performClick();
        Screens.waitUntil(() -> true);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1985, 3, 2);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> true);
    }

    /** Taps the image view, lets the permissions pass and returns a picture as ImagePickerActivity does. */
    private void pickImage(int viewId) throws Exception {
        home.findViewById(viewId).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertNotNull("no picker started", asked);
        assertEquals(ImagePickerActivity.class.getName(), asked.intent.getComponent().getClassName());
        File file = new File(home.getCacheDir(), "picked_" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("path", Uri.fromFile(file)));
    }

    /**
     * Converts group 0 and the child index to a flat list position, then subtracts the first
     * visible position to get the index among the list's children. A row that is not on screen
     * counts as unticked; otherwise the check image must have been created from ic_select.
     */
    private boolean ticked(ExpandableListView list, int child) {
        View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child))
                - list.getFirstVisiblePosition());
        if (row == null) return false;
        ImageView check = row.findViewById(R.id.img_check);
        return shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.ic_select;
    }

    /**
     * Uses the same flat-position mapping and passes the row view, position and id to
     * performItemClick, so the list's child click handler runs as it would for a tap.
     */
    private void clickChild(ExpandableListView list, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
    }

    private int color(int id) {
        return home.getResources().getColor(id);
    }

    /**
     * Returns 0 when the row is not laid out. The cast requires the row's background to be a plain
     * ColorDrawable.
     */
    private int rowColor(int position) {
        RecyclerView list = home.findViewById(R.id.recyclerView);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? 0 : ((ColorDrawable) holder.itemView.findViewById(R.id.id_relative).getBackground()).getColor();
    }

    /** Taps the insurer's row and, in the dialog whose add/delete button reads label, taps the action. */
    private void insurerAction(int position, int action, String label) {
        RecyclerView list = home.findViewById(R.id.recyclerView);
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(label, ((TextView) dialog.findViewById(R.id.text_delete)).getText().toString());
        dialog.findViewById(action).performClick();
    }

    /**
     * Opens the password screen from the drawer, fills the three fields and submits; it does not
     * wait for the reply, so each caller decides what to wait for.
     */
    private void changePassword(String old, String password, String again) {
        home.findViewById(R.id.drawer_change_password).performClick();
        waitUntil(() -> fragment() instanceof ChangePasswordFragment);
        ((EditText) home.findViewById(R.id.old_passwordEditText)).setText(old);
        ((EditText) home.findViewById(R.id.new_passwordEditText)).setText(password);
        ((EditText) home.findViewById(R.id.re_passwordEditText)).setText(again);
        home.findViewById(R.id.btn_add).performClick();
    }
}
