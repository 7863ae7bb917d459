/*
 * Tests run the doctor's screens under Robolectric against the stub backend. setUp creates a
 * facility, a patient and a doctor of that facility with unique names, then gives two orders, one
 * for today and one for a fixed later day; the facility accepts each for the doctor. Each test
 * signs the doctor in, opens the home and uses its tiles, profile button and drawer. It then
 * checks both what is shown and the stub's stored rows. Several tests use
 * Screens.failingWithNoMessage to make calls fail, and check that the error dialog appears or that
 * nothing shows once the screen has been left. Helpers idle the main looper or wait for replies
 * before they read views.
 */
package com.bellator.nr3akom;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.LineBackgroundSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bellator.nr3akom.ChatKit.ChatAdminActivity;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.Ui.Activty.AppointmentsActivity;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.LoginActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.OrderDetailsActivity;
import com.bellator.nr3akom.Ui.Activty.PatientsActivity;
import com.bellator.nr3akom.Ui.Fragment.AddDectorFragment;
import com.bellator.nr3akom.Ui.Fragment.ChangePasswordFragment;
import com.bellator.nr3akom.Ui.Fragment.EditProfileFragment;
import com.bellator.nr3akom.Ui.Fragment.HomeDoctorFragment;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitService;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.google.gson.Gson;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Map;

import backend.StubBackend;

import static com.bellator.nr3akom.Screens.texts;
import static com.bellator.nr3akom.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The doctor's jobs through MainDoctorActivity against the stub backend: a facility creates the doctor and gives it
 * a patient's order for today and another for a later day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp") // a phone's screen: on the default one (470dp) the calendar leaves its day's list no room
public class DoctorTest {
    /**
     * Locale.US keeps the digits Western whatever the default locale is, so the text matches the
     * dates the screens show.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new Date());
    /**
     * A fixed day that is never today, so the second order always lands on a different date.
     */
    private static final String LATER = "2031-03-14";

    private User facility, patient, doctor;
    private String doctorEmail;
    /**
     * The id of today's order, used later to complete it or to point a notification at it.
     */
    private int todaysOrder;

    @Before
    public void setUp() throws IOException {
        StubBackend.shared();
        // The nanoTime suffix keeps names and emails unique against the shared backend.
        long n = System.nanoTime();
        facility = Accounts.facility("Clinic " + n, "clinic" + n + "@test.com");
        patient = Accounts.patient("Patient " + n, "patient" + n + "@test.com");
        doctorEmail = "doctor" + n + "@test.com";
        doctor = Accounts.doctor(facility, "Doctor " + n, doctorEmail);
        todaysOrder = giveOrder(TODAY);
        giveOrder(LATER);
    }

    private static RetrofitService service() {
        return RetrofitWebService.getService();
    }

    /** The patient orders from the facility for the day, and the facility accepts it for the doctor; its id. */
    private int giveOrder(String day) throws IOException {
        Accounts.order(patient, facility, 1, day);
        // The new order's id is taken as the count of stored orders, which holds only if ids run
        // 1..n in insert order; the next line checks the last row is this patient's.
        int id = StubBackend.shared().orders.size();
        assertEquals(Integer.parseInt(patient.getId()), StubBackend.shared().orders.get(id - 1).get("user_id"));
        // Status "1" with the doctor's id assigns the order to that doctor.
        service().ChangeStatusOrderById(id, "en", "Bearer " + facility.getAccess_token(), "Accept: application/json",
                "1", "", doctor.getId()).execute();
        return id;
    }

    private MainDoctorActivity openHome() throws IOException {
        // Install data and the signed-in doctor must be saved before the home is built, because it
        // reads them as it starts.
        Accounts.install();
        Accounts.signIn(doctor);
        return Robolectric.buildActivity(MainDoctorActivity.class).setup().get();
    }

    /** Opens the home and, before its replies come, leaves it for the drawer's password screen. */
    private static MainDoctorActivity openHomeAndLeaveAtOnce() {
        // Only create and start run before the drawer tap, so the home's fragment is swapped out
        // before its calls are answered.
        ActivityController<MainDoctorActivity> controller = Robolectric.buildActivity(MainDoctorActivity.class).create().start();
        controller.get().findViewById(R.id.drawer_change_password).performClick();
        // Runs the swap at once rather than leaving it queued until after resume.
        controller.get().getSupportFragmentManager().executePendingTransactions();
        return controller.postCreate(null).resume().visible().get();
    }

    private static View tile(MainDoctorActivity home, int position) {
        RecyclerView tiles = home.findViewById(R.id.recyclerHome);
        // Waits until the tile at that adapter position has been bound.
        waitUntil(() -> tiles.findViewHolderForAdapterPosition(position) != null);
        return tiles.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Fragment shown(MainDoctorActivity home) {
        // Idling the main looper commits pending fragment transactions before the container is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private static String badge(MainDoctorActivity home) {
        // texts ends each line with a newline, so a count of two reads "2\n".
        return texts(tile(home, 0).findViewById(R.id.count_row_notf));
    }

    /** Taps Requests and waits for the doctor's current orders. */
    private View openRequests(MainDoctorActivity home) {
        tile(home, 0).performClick();
        View list = shown(home).getView();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Two rows means both of the doctor's current orders have arrived.
        waitUntil(() -> rows.getChildCount() == 2);
        return list;
    }

    /** Goes back from the screen shown at once, before the replies to its calls are handled. */
    private static void leave(MainDoctorActivity home) {
        home.onBackPressed();
        // The back step runs at once, so replies are handled only after the screen is gone.
        home.getSupportFragmentManager().executePendingTransactions();
    }

    /** Opens the profile from home, waits for it to load and types a new mobile number; the form. */
    private static View openProfileWithANewMobile(MainDoctorActivity home) {
        home.findViewById(R.id.img_edit_profile).performClick();
        View form = shown(home).getView();
        EditText mobile = form.findViewById(R.id.mobileEditText);
        // The profile is loaded once the stored mobile number is shown; only then is the new one
        // typed.
        waitUntil(() -> mobile.getText().toString().equals("0557654321"));
        mobile.setText("0559998877");
        return form;
    }

    private static void pickDate(String day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] ymd = day.split("-");
        // Months are zero-based in DatePickerDialog, so "2031-03-14" becomes updateDate(2031, 2,
        // 14).
        picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String dateShown(View list) {
        return ((TextView) list.findViewById(R.id.text_date)).getText().toString();
    }

    /** Waits for the dialog showing the text and presses its close button. */
    private static void closeDialog(String text) {
        waitUntil(() -> Screens.dialogText().contains(text));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void doctorLogsInSeesTheBadgeAndOpensTheOrderTheFacilityGaveIt() throws Exception {
        Accounts.install();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_email)).setText(doctorEmail);
        ((EditText) login.findViewById(R.id.edit_password)).setText(Accounts.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        MainDoctorActivity home = Screens.openNext();

        assertTrue(texts(home.findViewById(R.id.user_name)).contains(doctor.getName()));
        // The badge counts both orders the facility gave the doctor.
        assertEquals("2\n", badge(home));
        View list = openRequests(home);
        assertTrue(texts(list).contains(patient.getName()));
        assertTrue(texts(list).contains(TODAY));

        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Row order isn't fixed here, so the row whose text has today's date is picked by content.
        int today = texts(rows.findViewHolderForAdapterPosition(0).itemView).contains(TODAY) ? 0 : 1;
        rows.findViewHolderForAdapterPosition(today).itemView.performClick();
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(OrderDetailsActivity.class.getName(), open.getComponent().getClassName());
        // The intent the list started is built into a real activity to check what the details
        // screen shows.
        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class, open).setup().get();
        String shown = texts(details.getWindow().getDecorView());
        assertTrue(shown, shown.contains(patient.getName()) && shown.contains(TODAY));
    }

    @Test
    public void searchByTheOrdersDateShowsOnlyItAndClearingShowsAllAgain() throws IOException {
        View list = openRequests(openHome());
        RecyclerView rows = list.findViewById(R.id.recyclerView);

        list.findViewById(R.id.layout_search).performClick();
        pickDate(TODAY);
        // The date search leaves only today's order.
        waitUntil(() -> rows.getChildCount() == 1);
        assertEquals(TODAY, dateShown(list));
        assertTrue(texts(rows).contains(TODAY));

        list.findViewById(R.id.img_close_search).performClick();
        waitUntil(() -> rows.getChildCount() == 2);
        // Closing the search reloads both orders and puts the placeholder label back.
        assertEquals("Search by date", dateShown(list));
    }

    @Test
    public void loadingTheNextPageAfterADateSearchKeepsTheDateAndTheScroll() throws IOException {
        // PAGE_SIZE more orders for today give today PAGE_SIZE + 1 orders, one more than a page.
        for (int i = 0; i < StubBackend.PAGE_SIZE; i++) {
            giveOrder(TODAY);
        }
        MainDoctorActivity home = openHome();
        tile(home, 0).performClick();
        View list = shown(home).getView();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitUntil(() -> rows.getAdapter() != null);
        // The date search replaces the adapter, so a different adapter instance marks that the
        // dated reply has arrived.
        RecyclerView.Adapter<?> undated = rows.getAdapter();
        list.findViewById(R.id.layout_search).performClick();
        pickDate(TODAY);
        waitUntil(() -> rows.getAdapter() != undated);
        assertEquals(StubBackend.PAGE_SIZE, rows.getAdapter().getItemCount());

        rows.scrollToPosition(StubBackend.PAGE_SIZE - 1);
        // Idling a second lets the scroll reach the list's paging logic and send the next-page
        // call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> rows.getAdapter().getItemCount() > StubBackend.PAGE_SIZE);
        // The second page brings the single order left for today, so the count is PAGE_SIZE + 1;
        // the later order stays out because the date filter is kept.
        assertEquals(StubBackend.PAGE_SIZE + 1, rows.getAdapter().getItemCount());
        // The list is not scrolled back to the top when the page is appended.
        assertTrue(((LinearLayoutManager) rows.getLayoutManager()).findLastVisibleItemPosition() >= StubBackend.PAGE_SIZE - 1);
        assertEquals(TODAY, dateShown(list));
    }

    @Test
    public void aReloadThatFailsWithNoMessageShowsTheErrorDialog() throws IOException {
        MainDoctorActivity home = openHome();
        View list = openRequests(home);
        // Switching to the Completed tab reloads, and with the call failing and no message the
        // generic error dialog must appear.
        Screens.failingWithNoMessage(() -> list.findViewById(R.id.text_CompletedRequests).performClick());
        closeDialog(home.getString(R.string.error));

        list.findViewById(R.id.layout_search).performClick();
        // A date search reload is the second path that must show the same dialog.
        Screens.failingWithNoMessage(() -> pickDate(TODAY));
        closeDialog(home.getString(R.string.error));
    }

    @Test
    public void leavingBeforeAReloadFailsShowsNothing() throws IOException {
        MainDoctorActivity home = openHome();
        View list = openRequests(home);
        Fragment requests = shown(home);
        Screens.failingWithNoMessage(() -> {
            list.findViewById(R.id.text_CompletedRequests).performClick();
            home.findViewById(R.id.drawer_change_password).performClick();
            // The tab reload is sent and the screen left inside the failing block, so the failure
            // arrives after the fragment is gone.
            home.getSupportFragmentManager().executePendingTransactions();
        });
        assertFalse(requests.isAdded());
        // No dialog text means the failure was dropped quietly.
        assertEquals("", Screens.dialogText());
    }

    @Test
    public void theTabsSplitCurrentFromCompletedOrders() throws IOException {
        // Status "2" on today's order, sent without a doctor id, moves it to completed, so the
        // current tab keeps only the later order.
        service().ChangeStatusOrderById(todaysOrder, "en", "Bearer " + facility.getAccess_token(),
                "Accept: application/json", "2", "").execute();
        MainDoctorActivity home = openHome();
        tile(home, 0).performClick();
        View list = shown(home).getView();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitUntil(() -> texts(rows).contains(LATER));
        assertEquals(1, rows.getAdapter().getItemCount());

        list.findViewById(R.id.text_CompletedRequests).performClick();
        waitUntil(() -> texts(rows).contains(TODAY));
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void homeRefreshesTheBadgeFromTheServerAndKeepsTheToken() throws IOException {
        // The saved doctor starts with a count of "0", so a badge of two can only come from the
        // server.
        assertEquals("0", doctor.getOrders_count());
        Accounts.install();
        Accounts.signIn(doctor);
        // Set before the home opens; the test then expects the badge and saved user to be
        // refreshed from the server.
        RootManager.isFirstGetProfile = true;
        MainDoctorActivity home = Robolectric.buildActivity(MainDoctorActivity.class).setup().get();

        waitUntil(() -> badge(home).equals("2\n"));
        User saved = new Gson().fromJson(AppPreferences.getString(home, "userJson"), User.class);
        assertEquals("2", saved.getOrders_count());
        // The refreshed user saved in preferences must still carry the doctor's token.
        assertEquals(doctor.getAccess_token(), saved.getAccess_token());
    }

    @Test
    public void chatTileOpensTheRoomOfTheDoctorAndItsFacility() throws IOException {
        MainDoctorActivity home = openHome();
        tile(home, 1).performClick();

        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatAdminActivity.class.getName(), chat.getComponent().getClassName());
        // The room id joins the facility's user id and the doctor's id with a dash.
        assertEquals(facility.getFacility().getUser_id() + "-" + doctor.getId(), chat.getStringExtra("chatRoomId"));
        assertEquals(facility.getFacility().getName(), chat.getStringExtra("companyName"));
    }

    @Test
    public void aTappedNotificationOpensItsOrder() throws IOException {
        service().SendNotficationMessage(Integer.parseInt(doctor.getId()), "en", "Bearer " + facility.getAccess_token(),
                "Please see the order", "" + todaysOrder, "3").execute();
        MainDoctorActivity home = openHome();
        RecyclerView notifications = home.findViewById(R.id.recycler_notification);
        waitUntil(() -> texts(notifications).contains("Please see the order"));
        // With a notification present, the show-more row becomes visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_show_more).getVisibility());

        notifications.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_view_inside).performClick();
        // The dialog's openchat_dialog button is what opens the order, and it does so
        // asynchronously, hence the wait.
        ShadowDialog.getLatestDialog().findViewById(R.id.openchat_dialog).performClick();
        waitUntil(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        Intent open = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(OrderDetailsActivity.class.getName(), open.getComponent().getClassName());
        // The order is passed as JSON text, and it must carry today's order's id.
        assertTrue(open.getStringExtra("orderJson").contains("\"id\":" + todaysOrder + ","));
    }

    @Test
    public void homeInAnotherHostSetsItsTitleAndDrawerIconAndOpensANotification() throws IOException {
        service().SendNotficationMessage(Integer.parseInt(doctor.getId()), "en", "Bearer " + facility.getAccess_token(),
                "Please see the order", "" + todaysOrder, "3").execute();
        Accounts.install();
        Accounts.signIn(doctor);
        HomeCompanyActivity host = Robolectric.buildActivity(HomeCompanyActivity.class).setup().get();
        // Moving to an inner screen first makes the toolbar show the up arrow, so the fragment
        // must set the title and drawer icon back itself.
        host.findViewById(R.id.drawer_change_password).performClick(); // an inner screen: the up arrow
        waitUntil(() -> true);
        host.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new HomeDoctorFragment()).commitNow();

        assertEquals("Doctor home", host.getSupportActionBar().getTitle());
        assertTrue(((Toolbar) host.findViewById(R.id.toolbar)).getNavigationIcon() instanceof DrawerArrowDrawable);
        RecyclerView notifications = host.findViewById(R.id.recycler_notification);
        waitUntil(() -> texts(notifications).contains("Please see the order"));
        notifications.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_view_inside).performClick();
        assertTrue(Screens.dialogText().contains("Please see the order"));
    }

    @Test
    public void homeLeftBeforeItsRepliesComeStaysLeft() throws IOException {
        Accounts.install();
        Accounts.signIn(doctor);
        RootManager.isFirstGetProfile = true;
        // An array lets the lambda below replace the activity the assertions read.
        MainDoctorActivity[] home = {openHomeAndLeaveAtOnce()};
        waitUntil(() -> shown(home[0]) instanceof ChangePasswordFragment);
        // The second home is opened while calls fail; leaving before the failures arrive must show
        // no dialog.
        Screens.failingWithNoMessage(() -> home[0] = openHomeAndLeaveAtOnce());
        assertTrue(shown(home[0]) instanceof ChangePasswordFragment);
        assertEquals("", Screens.dialogText());
    }

    @Test
    public void bookingCalendarMarksTheOrdersDayAndListsItWhenPicked() throws Exception {
        MainDoctorActivity home = openHome();
        tile(home, 2).performClick();
        AppointmentsActivity calendar = Screens.openNext();
        RecyclerView rows = calendar.findViewById(R.id.recyclerView);
        waitUntil(() -> rows.getAdapter().getItemCount() == 2);

        MaterialCalendarView month = calendar.findViewById(R.id.calendarView);
        // The day of the month is read from today's date text, characters 8 onward.
        TextView today = dayCell(month, Integer.parseInt(TODAY.substring(8)));
        assertTrue(isMarked(today));
        // Day 1 is used as an unmarked day, or day 2 when today is the 1st.
        assertFalse(isMarked(dayCell(month, TODAY.endsWith("-01") ? 2 : 1)));

        today.performClick();
        // Picking today's cell narrows the day's list to the one order for today.
        waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        waitUntil(() -> texts(rows).contains(patient.getName()));
    }

    private static TextView dayCell(View view, int day) {
        // A depth-first search returns the first TextView whose text is exactly the day number.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals("" + day)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = dayCell(((ViewGroup) view).getChildAt(i), day);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean isMarked(TextView day) {
        CharSequence text = day.getText();
        // A day counts as marked when its text carries at least one LineBackgroundSpan.
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), LineBackgroundSpan.class).length > 0;
    }

    @Test
    public void patientsListShowsThePatientOfTheDoctorsOrders() throws Exception {
        MainDoctorActivity home = openHome();
        tile(home, 3).performClick();
        PatientsActivity patients = Screens.openNext();
        RecyclerView rows = patients.findViewById(R.id.recycler_notification);

        waitUntil(() -> texts(rows).contains(patient.getName()));
        // Both orders are from the same patient, who is listed once.
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void profileIsSavedWithANewMobileNumber() throws IOException {
        MainDoctorActivity home = openHome();
        home.findViewById(R.id.img_edit_profile).performClick();
        View form = shown(home).getView();
        assertTrue(shown(home) instanceof EditProfileFragment);
        EditText mobile = form.findViewById(R.id.mobileEditText);
        waitUntil(() -> mobile.getText().toString().equals("0557654321"));

        mobile.setText("0559998877");
        form.findViewById(R.id.btn_add).performClick();
        waitUntil(() -> Screens.dialogText().contains("Your profile has been updated."));
        // The new number must reach the server's row and the saved user, and the saved token must
        // be unchanged.
        Map<String, Object> row = StubBackend.shared().userByEmail(doctorEmail);
        assertEquals("0559998877", row.get("mobile"));
        User saved = new Gson().fromJson(AppPreferences.getString(home, "userJson"), User.class);
        assertEquals("0559998877", saved.getMobile());
        assertEquals(doctor.getAccess_token(), saved.getAccess_token());
    }

    @Test
    public void profileSaveFailingWithNoMessageHidesTheLoader() throws IOException {
        MainDoctorActivity home = openHome();
        View form = openProfileWithANewMobile(home);
        Screens.failingWithNoMessage(() -> {
            form.findViewById(R.id.btn_add).performClick();
            // The loader is visible while the save is still pending.
            assertEquals(View.VISIBLE, form.findViewById(R.id.mkLoader).getVisibility()); // sent
        });
        // After the failing save the loader is hidden again and the server keeps the old number.
        assertEquals(View.GONE, form.findViewById(R.id.mkLoader).getVisibility());
        assertEquals("0557654321", StubBackend.shared().userByEmail(doctorEmail).get("mobile"));
    }

    @Test
    public void profileLeftBeforeItsSaveIsAnsweredIsStillSaved() throws IOException {
        MainDoctorActivity home = openHome();
        View form = openProfileWithANewMobile(home);
        form.findViewById(R.id.btn_add).performClick();
        // The screen is left right after the tap; the save must still reach the server.
        leave(home);
        waitUntil(() -> !(shown(home) instanceof EditProfileFragment));
        assertEquals("0559998877", StubBackend.shared().userByEmail(doctorEmail).get("mobile"));
    }

    @Test
    public void profileLeftBeforeItsLoadFailsIsLeftQuietly() throws Exception {
        MainDoctorActivity home = openHome();
        // Waiting for a tile lets the home's own calls be answered before calls are made to fail.
        tile(home, 0); // the home's own calls are answered
        Screens.failingWithNoMessage(() -> {
            home.findViewById(R.id.img_edit_profile).performClick();
            home.getSupportFragmentManager().executePendingTransactions();
            // The profile fragment is in place before leaving, so its failing load arrives after
            // it is gone.
            assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof EditProfileFragment);
            leave(home);
        });
        assertFalse(shown(home) instanceof EditProfileFragment);

        // Left within the two seconds that a pull waits before it reloads.
        home.findViewById(R.id.img_edit_profile).performClick();
        Screens.waitUntil(() -> shown(home) instanceof EditProfileFragment);
        // SwipeRefreshLayout keeps its listener in a private field; calling it directly does what
        // a pull would do.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swipeRefreshLayout))).onRefresh();
        leave(home);
        // Idling two seconds passes the delay before the reload, which now happens with the
        // profile already left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Screens.waitUntil(() -> true);
        assertFalse(shown(home) instanceof EditProfileFragment);
    }

    @Test
    public void addDoctorFormInTheDoctorsHostTakesItsTitle() throws IOException {
        MainDoctorActivity home = openHome();
        home.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new AddDectorFragment()).commitNow();
        // The form sets the toolbar title when it is shown inside the doctor's host.
        assertEquals("Add doctor", home.getSupportActionBar().getTitle());
    }

    @Test
    public void passwordIsChangedFromTheDrawer() throws IOException {
        MainDoctorActivity home = openHome();
        home.findViewById(R.id.drawer_change_password).performClick();
        View form = shown(home).getView();
        ((EditText) form.findViewById(R.id.old_passwordEditText)).setText(Accounts.PASSWORD);
        ((EditText) form.findViewById(R.id.new_passwordEditText)).setText("newsecret34");
        ((EditText) form.findViewById(R.id.re_passwordEditText)).setText("newsecret34");
        form.findViewById(R.id.btn_add).performClick();

        waitUntil(() -> Screens.dialogText().contains("Your password has been changed."));
        // The stub keeps the password as the plain value that was sent.
        assertEquals("newsecret34", StubBackend.shared().userByEmail(doctorEmail).get("password"));
    }
}
