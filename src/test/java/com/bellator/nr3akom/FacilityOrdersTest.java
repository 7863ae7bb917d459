/*
 * Robolectric tests that drive the facility's screens against the in-process StubBackend. Each
 * test seeds accounts and orders through Accounts and signs the facility in. It then taps through
 * home tiles, order lists, order details, pickers and dialogs, and checks both the views and the
 * order and notification rows the stub holds. Private helpers wrap the recurring steps: opening
 * home, tapping a tile, opening an order, handing a finished activity's result back to its caller,
 * closing a dialog and setting a time picker. Screens.waitUntil lets asynchronous loads land
 * between steps, and Screens.failingWithNoMessage runs a block while network calls fail without a
 * message.
 */
package com.bellator.nr3akom;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.LineBackgroundSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.Ui.Activty.AppointmentsActivity;
import com.bellator.nr3akom.Ui.Activty.AppointmentsSelectedActivity;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.NotficationsActivity;
import com.bellator.nr3akom.Ui.Activty.OrderDetailsActivity;
import com.bellator.nr3akom.Ui.Activty.RespondRequestActivity;
import com.bellator.nr3akom.Ui.Activty.SelectListOnlyActivity;
import com.bellator.nr3akom.Ui.Fragment.OrdersListFragment;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.StubBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The facility's side of orders that a test patient sent: requests, an order, its appointment, booking dates,
 * notifications. On a phone-sized screen, so that the lists below the home tiles and the calendar get rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp") // a phone's screen: on the default one (470dp) the calendar leaves its day's list no room
public class FacilityOrdersTest {
    /**
     * order() and notificationsOf() match the stub's rows on this test's patient id, so rows
     * belonging to other accounts in the stub do not count.
     */
    private final StubBackend stub = StubBackend.shared();
    private User facility, doctor, patient;
    /**
     * Set only by openHome(); tests that build an activity directly leave it unset and must not
     * call tapTile, requests or handBack with it.
     */
    private HomeCompanyActivity host;

    @Before
    public void setUp() throws Exception {
        // The nanoTime suffix gives every test its own names and e-mail addresses. A row found by
        // the patient's id therefore belongs to this test's patient.
        long n = System.nanoTime();
        facility = Accounts.facility("Clinic " + n, "clinic" + n + "@example.com");
        doctor = Accounts.doctor(facility, "Doctor " + n, "doctor" + n + "@example.com");
        patient = Accounts.patient("Patient " + n, "patient" + n + "@example.com");
        Accounts.install();
    }

    /** Signs the facility in and opens its home screen. */
    private void openHome() {
        // Signing in has to come first, because setup() runs the activity's create and resume
        // steps, and those start loading the facility's data.
        Accounts.signIn(facility);
        host = Robolectric.buildActivity(HomeCompanyActivity.class).setup().get();
    }

    /** Taps the home screen's tile at the position (2 Requests, 4 Booking dates). */
    private void tapTile(int position) {
        RecyclerView tiles = host.findViewById(R.id.recyclerHome);
        // findViewHolderForAdapterPosition returns null until the tile has been bound and laid
        // out, so the tap waits for it.
        Screens.waitUntil(() -> tiles.findViewHolderForAdapterPosition(position) != null);
        tiles.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The condition holds at once, so the call adds only the settling that waitUntil does
        // before it checks.
        Screens.waitUntil(() -> true);
    }

    private OrdersListFragment requests() {
        // Tile 2 is Requests. Its click replaces the content of R.id.fragment.
        tapTile(2);
        // The fragment transaction lands after the click returns, so the cast below waits until
        // the container really holds an OrdersListFragment.
        Screens.waitUntil(() -> host.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof OrdersListFragment);
        return (OrdersListFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** The order that the fragment's list shows first, opened from its row. */
    private OrderDetailsActivity openFirstOrder(OrdersListFragment requests) throws Exception {
        // Clicks the first row that shows the patient's name. The tests put only this patient's
        // orders in the list.
        Screens.clickRow(requests.getView().findViewById(R.id.recyclerView), patient.getName());
        // The generic return type lets each caller take the activity the click started as its own
        // class.
        return Screens.openNext();
    }

    /** Hands the result of the finished activity back to the one that started it. */
    private static void handBack(Activity caller, Activity finished) {
        // Guards the step: only an activity that called finish() has a result worth handing on.
        assertTrue(finished.isFinishing());
        // Robolectric does not pass results between activities by itself. receiveResult delivers
        // the finished activity's code and data to the caller, matched by the intent that started
        // it.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Screens.waitUntil(() -> true);
    }

    /** Waits for the dialog showing the text and presses its close button. */
    private static void closeDialog(String text) {
        // Waits for the text first, so the latest dialog pressed below is the one carrying that
        // message.
        Screens.waitUntil(() -> Screens.dialogText().contains(text));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog).performClick();
        Screens.waitUntil(() -> true);
    }

    /** Sets the time in the time picker dialog that the activity shows under "timePicker" and presses OK. */
    private static void pickTime(FragmentActivity activity, int hour, int minute) {
        // A one-element array lets the lambda store the fragment it finds, since captured locals
        // must be effectively final.
        DialogFragment[] picker = new DialogFragment[1];
        // Both the fragment and its shown dialog must exist before the dialog can be cast and
        // driven.
        Screens.waitUntil(() -> (picker[0] = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("timePicker")) != null
                && picker[0].getDialog() != null && picker[0].getDialog().isShowing());
        TimePickerDialog dialog = (TimePickerDialog) picker[0].getDialog();
        // Hour and minute are in 24-hour form. For example, 14, 5 comes back as "02:05 PM" in the
        // order.
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The fragment is removed once OK has dismissed it, which is when the picked time has been
        // delivered to the activity.
        Screens.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("timePicker") == null);
    }

    /** The day's cell of the calendar (it shows the current month). */
    private static TextView dayCell(MaterialCalendarView calendar, LocalDate day) {
        ArrayList<View> cells = new ArrayList<>();
        // findViewsWithText matches substrings, ignoring case. Day 3 therefore also matches cells
        // "13", "23", "30" and "31".
        calendar.findViewsWithText(cells, String.valueOf(day.getDayOfMonth()), View.FIND_VIEWS_WITH_TEXT);
        for (View cell : cells) {
            // Keeps only a clickable cell whose whole text equals the day number. In the example
            // above, that leaves the cell "3".
            if (cell.hasOnClickListeners() && ((TextView) cell).getText().toString().equals(String.valueOf(day.getDayOfMonth()))) {
                return (TextView) cell;
            }
        }
        // Reached when the shown month has no clickable cell for the day.
        throw new AssertionError("no cell for " + day);
    }

    /** The stub's row of the patient's first order. */
    private Map<String, Object> order() {
        for (Map<String, Object> o : stub.orders) {
            // String.valueOf compares the stored user_id as text, whether the stub holds it as a
            // number or a string. The first matching row is returned.
            if (String.valueOf(o.get("user_id")).equals(patient.getId())) return o;
        }
        throw new AssertionError("the patient has no order");
    }

    private int notificationsOf(User user) {
        // Counts the notification rows addressed to the user. Tests compare a count taken before
        // an action with one taken after it.
        int count = 0;
        for (Map<String, Object> n : stub.notifications) {
            if (String.valueOf(n.get("user_id")).equals(user.getId())) count++;
        }
        return count;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void newOrderGetsAnAppointmentAndADoctorIsAcceptedThenClosed() throws Exception {
        // The order is dated today, so the appointment picker's calendar, which shows the current
        // month, has a cell for it.
        LocalDate today = LocalDate.now();
        Accounts.order(patient, facility, 1, today.toString());
        openHome();
        OrdersListFragment requests = requests();
        OrderDetailsActivity details = openFirstOrder(requests);
        assertEquals(patient.getName(), text(details, R.id.user_name));

        // Determinetime opens the appointment picker, which shows the order's current date in
        // text_date_old.
        details.findViewById(R.id.Determinetime).performClick();
        AppointmentsSelectedActivity picker = Screens.openNext();
        assertEquals(today.toString(), text(picker, R.id.text_date_old));
        MaterialCalendarView calendar = picker.findViewById(R.id.calendarView);
        // Waits until the calendar's list holds today's single order, so the day tap below comes
        // after the first load.
        Screens.waitUntil(() -> ((RecyclerView) picker.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
        dayCell(calendar, today).performClick();
        picker.findViewById(R.id.layout_editfrom_date).performClick();
        // 14:05 and 16:30 are checked below as "02:05 PM | 04:30 PM", the from and to times in
        // 12-hour form.
        pickTime(picker, 14, 5);
        picker.findViewById(R.id.layout_editto_date).performClick();
        pickTime(picker, 16, 30);
        picker.findViewById(R.id.toolbar_save).performClick();
        // The picker finished on save. Its result writes both times into the details screen.
        handBack(details, picker);
        assertEquals("02:05 PM | 04:30 PM", text(details, R.id.time_text));

        details.findViewById(R.id.image_edit).performClick();
        SelectListOnlyActivity doctors = Screens.openNext();
        // The doctor created in setUp belongs to this facility, so the selection list shows it.
        Screens.clickRow(doctors.findViewById(R.id.recycleView), doctor.getName());
        doctors.findViewById(R.id.confirmBtn).performClick();
        handBack(details, doctors);
        assertEquals(doctor.getName(), text(details, R.id.text_dr_name));

        // Accepting sends status "1" together with the chosen doctor, the date and both times.
        details.findViewById(R.id.btn_accept).performClick();
        closeDialog("The order has been updated.");
        // The rows checked below are read from the same map after the close further on. The test
        // depends on the stub updating an order's row in place.
        Map<String, Object> order = order();
        assertEquals("1", order.get("status"));
        assertEquals(doctor.getId(), order.get("doctor_id"));
        assertEquals("02:05 PM", order.get("order_time_from"));
        assertEquals("04:30 PM", order.get("order_time_to"));
        assertEquals(today.toString(), order.get("order_date"));
        // On success, details finishes with result code 200.
        assertEquals(200, shadowOf(details).getResultCode());

        // Back on the list, which reloads: the order has left the new ones and is current.
        handBack(host, details);
        // The new-requests list is empty, because its only order moved to status "1".
        Screens.waitUntil(() -> requests.getView().findViewById(R.id.layout_empty).getVisibility() == View.VISIBLE);
        requests.getView().findViewById(R.id.text_CurrentRequests).performClick();
        OrderDetailsActivity current = openFirstOrder(requests);
        // The close button is shown for a current order.
        assertEquals(View.VISIBLE, current.findViewById(R.id.btn_close).getVisibility());
        current.findViewById(R.id.btn_close).performClick();
        closeDialog("The order has been updated.");
        // Closing moves the same row to status "2".
        assertEquals("2", order.get("status"));
    }

    @Test
    public void aTimeIsPickedAfterTheScreenTurnedWithThePickerOpen() throws Exception {
        Accounts.signIn(facility);
        // Built directly, with the date the picker should show as the old one.
        ActivityController<AppointmentsSelectedActivity> screen = Robolectric.buildActivity(AppointmentsSelectedActivity.class,
                new Intent().putExtra("old_date", LocalDate.now().toString())).setup();
        screen.get().findViewById(R.id.layout_editfrom_date).performClick();
        // Lets the time picker dialog appear before the screen is recreated.
        Screens.waitUntil(() -> true);
        // recreate() stands for a configuration change such as turning the device: the activity is
        // rebuilt and the dialog fragment restored with it.
        screen.recreate();
        AppointmentsSelectedActivity picker = screen.get();
        // The picker that the system made again knows no field: its time is not written, and the
        // field takes one when it is picked again.
        pickTime(picker, 9, 15);
        // The first pick left the field empty.
        assertEquals("", text(picker, R.id.editfrom_date));
        picker.findViewById(R.id.layout_editfrom_date).performClick();
        pickTime(picker, 9, 15);
        // Picked again from a live click, 9:15 is written as "09:15 AM".
        assertEquals("09:15 AM", text(picker, R.id.editfrom_date));
    }

    @Test
    public void anOrderIsRejectedWithAReason() throws Exception {
        Accounts.order(patient, facility, 1);
        openHome();
        OrderDetailsActivity details = openFirstOrder(requests());
        // Baseline taken before rejecting, so the check below finds exactly one new notification.
        int before = notificationsOf(patient);

        details.findViewById(R.id.btn_reject).performClick();
        // The reject button opens a dialog asking for a reason. Its close_dialog button submits
        // it.
        Dialog reasons = ShadowDialog.getLatestDialog();
        ((EditText) reasons.findViewById(R.id.ReasonRefuse_Editdialog)).setText("Fully booked that day");
        reasons.findViewById(R.id.close_dialog).performClick();
        closeDialog("The order has been updated.");

        // A rejected order gets status "3", with the typed reason stored as its description.
        assertEquals("3", order().get("status"));
        assertEquals("Fully booked that day", order().get("description"));
        assertEquals(before + 1, notificationsOf(patient));
        assertEquals(200, shadowOf(details).getResultCode());
    }

    @Test
    public void aPharmacyOrderIsAnsweredAndTheStubHoldsTheReply() throws Exception {
        Accounts.order(patient, facility, 8);
        // Moves the order to status "1" through the API with the facility's token, so it is listed
        // under current requests.
        RetrofitWebService.getService().ChangeStatusOrderById((Integer) order().get("id"), "en",
                "Bearer " + facility.getAccess_token(), "Accept: application/json", "1", "").execute();
        openHome();
        OrdersListFragment requests = requests();
        // Switches the list to current requests, where the order now appears.
        requests.getView().findViewById(R.id.text_CurrentRequests).performClick();
        OrderDetailsActivity details = openFirstOrder(requests);

        details.findViewById(R.id.btn_respond_request).performClick();
        RespondRequestActivity respond = Screens.openNext();
        ((EditText) respond.findViewById(R.id.CostdeliveryEditText)).setText("15");
        ((EditText) respond.findViewById(R.id.CostmedicationEditText)).setText("120");
        ((EditText) respond.findViewById(R.id.instructionsEditText)).setText("Twice a day after meals");
        // DateTxt opens the same "timePicker" fragment that pickTime drives.
        respond.findViewById(R.id.DateTxt).performClick();
        // 18:30 is stored as "06:30 PM" in delivery_duration.
        pickTime(respond, 18, 30);
        respond.findViewById(R.id.btn_send).performClick();
        closeDialog("The order has been updated.");

        Map<String, Object> order = order();
        // With a delivery cost given, the reply sends delivery method "2" and sets order_state to
        // "2".
        assertEquals("2", order.get("delivery_method"));
        assertEquals("15", order.get("delivery_cost"));
        assertEquals("120", order.get("price"));
        assertEquals("Twice a day after meals", order.get("instructions"));
        assertEquals("06:30 PM", order.get("delivery_duration"));
        assertEquals("2", order.get("order_state"));
        // Handed back only after the success dialog closed and the reply screen finished.
        handBack(details, respond);
        assertEquals(200, shadowOf(details).getResultCode());
    }

    @Test
    public void theReplyChecksItsFieldsAndWithoutDeliverySendsNoCost() throws Exception {
        Accounts.order(patient, facility, 8);
        // Read once, before sending. The checks at the end rely on the stub updating this map in
        // place.
        Map<String, Object> order = order();
        Accounts.signIn(facility);
        // Opened directly with the order's id in the "Id" extra, without going through the lists.
        RespondRequestActivity respond = Robolectric.buildActivity(RespondRequestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RespondRequestActivity.class)
                        .putExtra("Id", (Integer) order.get("id"))).setup().get();
        EditText medicine = respond.findViewById(R.id.CostmedicationEditText);
        EditText instructions = respond.findViewById(R.id.instructionsEditText);
        String required = respond.getString(R.string.required_field);

        // Delivery is offered by default, so its cost is asked for first.
        medicine.setText("40");
        instructions.setText("Once a day");
        respond.findViewById(R.id.btn_send).performClick();
        // Delivery is offered by default, so the empty delivery cost field is the one flagged.
        assertEquals(required, ((EditText) respond.findViewById(R.id.CostdeliveryEditText)).getError());

        // text_NotExist switches delivery off. After that, the delivery cost is neither checked
        // nor sent.
        respond.findViewById(R.id.text_NotExist).performClick();
        // Emptied so that the instructions field fails the check next.
        instructions.setText("");
        respond.findViewById(R.id.btn_send).performClick();
        assertEquals(required, instructions.getError());
        // The loader stays hidden, showing that the failed check started no request.
        assertEquals(View.GONE, respond.findViewById(R.id.mkLoader).getVisibility());

        instructions.setText("Once a day");
        respond.findViewById(R.id.btn_send).performClick();
        closeDialog("The order has been updated.");
        // Without delivery, method "1" is sent and no delivery_cost key is written at all.
        assertEquals("1", order.get("delivery_method"));
        assertNull(order.get("delivery_cost"));
        assertEquals("40", order.get("price"));
        assertEquals("2", order.get("order_state"));
    }

    @Test
    public void aCurrentOrderWithoutAServiceSectionOpens() throws Exception {
        Accounts.order(patient, facility, 1);
        int id = (Integer) order().get("id");
        String bearer = "Bearer " + facility.getAccess_token();
        // Status "1" makes the order current, which is the state in which the close button shows.
        RetrofitWebService.getService().ChangeStatusOrderById(id, "en", bearer, "Accept: application/json", "1", "").execute();
        // Fetches the order through the API and turns it into a JsonObject with Gson, so that one
        // key can be dropped.
        JsonObject json = new Gson().toJsonTree(RetrofitWebService.getService().GetOrderById(id, "en", bearer).execute()
                .body().getOrder()).getAsJsonObject();
        // Without this key, the details screen has no service section to show.
        json.remove("ServiceSection");
        Accounts.signIn(facility);

        // The details screen is built only from the orderJson extra.
        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderDetailsActivity.class)
                        .putExtra("orderJson", json.toString())).setup().get();
        // The NotExist string stands in the service field when the section is missing.
        assertEquals(details.getString(R.string.NotExist), text(details, R.id.text_service));
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_close).getVisibility());
    }

    @Test
    public void anOrdersChangesThatFailOnTheNetworkWithNoMessageLeaveItAsItWas() throws Exception {
        Accounts.order(patient, facility, 1);
        openHome();
        OrderDetailsActivity details = openFirstOrder(requests());

        // Both the reject submission and the doctor edit run while requests fail with no message.
        Screens.failingWithNoMessage(() -> {
            details.findViewById(R.id.btn_reject).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ReasonRefuse_Editdialog)).setText("Fully booked");
            ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog).performClick();
            details.findViewById(R.id.image_edit).performClick();
        });
        // An error dialog appears. The loader is hidden again, the screen stays open and the
        // status is still "0".
        assertTrue(Screens.dialogText().contains(details.getString(R.string.error)));
        assertEquals(View.GONE, details.findViewById(R.id.mkLoader).getVisibility());
        assertFalse(details.isFinishing());
        assertEquals("0", order().get("status"));
    }

    @Test
    public void aReplyThatFailsOnTheNetworkWithNoMessageStaysOnItsForm() throws Exception {
        Accounts.order(patient, facility, 8);
        Accounts.signIn(facility);
        RespondRequestActivity respond = Robolectric.buildActivity(RespondRequestActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RespondRequestActivity.class)
                        .putExtra("Id", (Integer) order().get("id"))).setup().get();
        respond.findViewById(R.id.text_NotExist).performClick();
        ((EditText) respond.findViewById(R.id.CostmedicationEditText)).setText("40");
        ((EditText) respond.findViewById(R.id.instructionsEditText)).setText("Once a day");

        // Delivery is off and the fields are filled, so the send gets past the checks and only the
        // network fails.
        Screens.failingWithNoMessage(() -> respond.findViewById(R.id.btn_send).performClick());
        assertEquals(View.GONE, respond.findViewById(R.id.mkLoader).getVisibility());
        assertFalse(respond.isFinishing());
        // The price stays unwritten, showing that nothing reached the stub.
        assertNull(order().get("price"));
    }

    @Test
    public void pageTwoOfADateSearchKeepsTheDateAndTheScroll() throws Exception {
        // PAGE_SIZE + 1 orders on the 10th give a date search a full first page plus a second page
        // of exactly one row. The three orders on the 11th must never appear in that search.
        for (int i = 0; i < StubBackend.PAGE_SIZE + 1; i++) Accounts.order(patient, facility, 1, "2031-03-10");
        for (int i = 0; i < 3; i++) Accounts.order(patient, facility, 1, "2031-03-11");
        openHome();
        OrdersListFragment requests = requests();
        RecyclerView list = requests.getView().findViewById(R.id.recyclerView);
        // The unfiltered first page holds exactly one page of rows.
        Screens.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == StubBackend.PAGE_SIZE);

        requests.getView().findViewById(R.id.layout_search).performClick();
        DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so 2 is March: the search is for 2031-03-10.
        dates.updateDate(2031, 2, 10);
        dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The filtered first page is full and shows only the 10th.
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == StubBackend.PAGE_SIZE
                && Screens.texts(list).contains("2031-03-10") && !Screens.texts(list).contains("2031-03-11"));

        // Scrolling to the last row should request page two.
        list.scrollToPosition(StubBackend.PAGE_SIZE - 1);
        Screens.waitUntil(() -> true);
        // Advances the main looper's clock by one second, so tasks posted with a delay up to that
        // long run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Page two adds its one row, giving PAGE_SIZE + 1.
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == StubBackend.PAGE_SIZE + 1);
        // The list did not jump back to the top when page two arrived.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() >= StubBackend.PAGE_SIZE - 1);
        list.scrollToPosition(StubBackend.PAGE_SIZE);
        Screens.waitUntil(() -> true);
        assertTrue(Screens.texts(list).contains("2031-03-10"));
        assertFalse(Screens.texts(list).contains("2031-03-11"));
        // The picked date is still shown after paging.
        assertEquals("2031-03-10", ((TextView) requests.getView().findViewById(R.id.text_date)).getText().toString());
    }

    @Test
    public void aReloadThatFailsWithNoMessageShowsTheErrorDialog() throws Exception {
        openHome();
        OrdersListFragment requests = requests();
        // Reloading current requests fails, and the error dialog is closed.
        Screens.failingWithNoMessage(() -> requests.getView().findViewById(R.id.text_CurrentRequests).performClick());
        closeDialog(host.getString(R.string.error));

        requests.getView().findViewById(R.id.layout_search).performClick();
        DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date search's reload takes the same error path.
        Screens.failingWithNoMessage(() -> dates.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        closeDialog(host.getString(R.string.error));
    }

    @Test
    public void leavingBeforeAReloadFailsShowsNothing() throws Exception {
        openHome();
        OrdersListFragment requests = requests();
        Screens.failingWithNoMessage(() -> {
            requests.getView().findViewById(R.id.text_CurrentRequests).performClick();
            // The drawer item replaces the orders fragment. executePendingTransactions removes it
            // before the failed reload comes back.
            host.findViewById(R.id.drawer_change_password).performClick();
            host.getSupportFragmentManager().executePendingTransactions();
        });
        assertFalse(requests.isAdded());
        // An empty dialog text means that no dialog appeared for the detached fragment.
        assertEquals("", Screens.dialogText());
    }

    @Test
    public void theBookingCalendarListsAPickedDaysOrders() throws Exception {
        LocalDate today = LocalDate.now();
        Accounts.order(patient, facility, 1, today.toString());
        Accounts.order(patient, facility, 4, today.toString());
        // The order a month ahead lies outside the shown month but still counts in the first list.
        Accounts.order(patient, facility, 1, today.plusMonths(1).toString());
        openHome();
        // Tile 4 is Booking dates.
        tapTile(4);
        AppointmentsActivity appointments = Screens.openNext();
        RecyclerView list = appointments.findViewById(R.id.recyclerView);
        // Before any day is picked, the list holds all three orders.
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        TextView day = dayCell(appointments.findViewById(R.id.calendarView), today);
        // A day with orders carries a LineBackgroundSpan as its mark.
        assertTrue(((Spanned) day.getText()).getSpans(0, day.length(), LineBackgroundSpan.class).length > 0);

        day.performClick();
        // Picking today narrows the list to today's two orders.
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == 2);
        // The title uses two spaces before the day, for example "2031 Mar  10", with English month
        // names.
        assertEquals(DateTimeFormatter.ofPattern("yyyy MMM  dd", Locale.ENGLISH).format(today),
                text(appointments, R.id.titleDate_text));

        Screens.clickRow(list, patient.getName());
        OrderDetailsActivity details = Screens.openNext();
        assertEquals(today.toString(), text(details, R.id.text_date));
    }

    @Test
    public void theBookingListsShowANetworkFailureWithNoMessage() throws Exception {
        LocalDate today = LocalDate.now();
        Accounts.order(patient, facility, 1, today.toString());
        Accounts.signIn(facility);
        String error = RuntimeEnvironment.getApplication().getString(R.string.error);

        // The first list of each screen, then a picked day's list once the first has come.
        for (Class<? extends Activity> screen : List.of(AppointmentsActivity.class, AppointmentsSelectedActivity.class)) {
            // Building the screen fails on its first list load, which shows the error dialog.
            Screens.failingWithNoMessage(() -> Robolectric.buildActivity(screen).setup());
            closeDialog(error);
            // Built again without failure, the list shows today's one order.
            Activity shown = Robolectric.buildActivity(screen).setup().get();
            Screens.waitUntil(() -> ((RecyclerView) shown.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);
            // The day tap's own load now fails.
            Screens.failingWithNoMessage(() -> dayCell(shown.findViewById(R.id.calendarView), today).performClick());
            closeDialog(error);
            assertEquals(View.GONE, shown.findViewById(R.id.mkLoader).getVisibility());
        }
    }

    @Test
    public void aNotificationOpensItsOrder() throws Exception {
        Accounts.order(patient, facility, 1);
        openHome();
        RecyclerView latest = host.findViewById(R.id.recycler_notification);
        // Creating the order gave the facility a notification, which the home screen lists among
        // the latest.
        Screens.waitUntil(() -> latest.getChildCount() > 0);
        host.findViewById(R.id.layout_show_more).performClick();
        NotficationsActivity notifications = Screens.openNext();
        RecyclerView list = notifications.findViewById(R.id.recycler_notification);
        // This facility has exactly one notification, the new order's.
        Screens.waitUntil(() -> list.getChildCount() == 1);

        list.getChildAt(0).findViewById(R.id.layout_view_inside).performClick();
        // Tapping a notification shows a dialog whose text names the order by id.
        assertTrue(Screens.dialogText().contains("New order (#" + order().get("id") + ")"));
        ShadowDialog.getLatestDialog().findViewById(R.id.openchat_dialog).performClick();
        OrderDetailsActivity details = Screens.openNext();
        assertEquals(patient.getName(), text(details, R.id.user_name));
        // A new order is still at status "0", shown as state_order_0.
        assertEquals(details.getString(R.string.state_order_0), text(details, R.id.text_status));
    }

    @Test
    public void aNotificationWhoseOrderFailsOnTheNetworkWithNoMessageStaysOnTheList() throws Exception {
        Accounts.order(patient, facility, 1);
        Accounts.signIn(facility);
        NotficationsActivity notifications = Robolectric.buildActivity(NotficationsActivity.class).setup().get();
        RecyclerView list = notifications.findViewById(R.id.recycler_notification);
        Screens.waitUntil(() -> list.getChildCount() == 1);

        list.getChildAt(0).findViewById(R.id.layout_view_inside).performClick();
        Screens.failingWithNoMessage(() -> ShadowDialog.getLatestDialog().findViewById(R.id.openchat_dialog).performClick());
        // No activity was started after the failed order load.
        assertNull(shadowOf(notifications).getNextStartedActivity());
        assertFalse(notifications.isFinishing());
    }

    @Test
    public void aChatNotificationOpensTheRoomWithTheUserOfItsRoomId() throws Exception {
        // The room id is the facility's id, a dash, then the patient's id.
        String room = facility.getId() + "-" + patient.getId();
        // The patient sends the message to the facility using the patient's own token.
        RetrofitWebService.getService().SendNotficationMessage(Integer.parseInt(facility.getId()), "en",
                "Bearer " + patient.getAccess_token(), patient.getName() + ": Hello", room, "2").execute();
        openHome();

        // From the home screen's latest notifications, then from the notifications screen.
        RecyclerView latest = host.findViewById(R.id.recycler_notification);
        Screens.waitUntil(() -> latest.getChildCount() == 1);
        latest.getChildAt(0).findViewById(R.id.layout_view_inside).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.openchat_dialog).performClick();
        // Both screens must open the chat with the patient's id as user_id and pass the room id on
        // unchanged.
        Intent chat = shadowOf(host).getNextStartedActivity();
        assertEquals(patient.getId(), chat.getStringExtra("user_id"));
        assertEquals(room, chat.getStringExtra("chatRoomId"));

        host.findViewById(R.id.layout_show_more).performClick();
        NotficationsActivity notifications = Screens.openNext();
        RecyclerView list = notifications.findViewById(R.id.recycler_notification);
        Screens.waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.layout_view_inside).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.openchat_dialog).performClick();
        chat = shadowOf(notifications).getNextStartedActivity();
        assertEquals(patient.getId(), chat.getStringExtra("user_id"));
        assertEquals(room, chat.getStringExtra("chatRoomId"));
    }

    @Test
    public void acceptWithoutAnAppointmentShowsItsMessageAndSendsNothing() throws Exception {
        Accounts.order(patient, facility, 1);
        openHome();
        OrderDetailsActivity details = openFirstOrder(requests());
        int before = notificationsOf(patient);

        details.findViewById(R.id.btn_accept).performClick();
        // Accepting without an appointment only shows this message: the loader stays hidden and
        // nothing is sent.
        assertTrue(Screens.dialogText().contains(details.getString(R.string.Makeanappointmenttovisit)));
        assertEquals(View.GONE, details.findViewById(R.id.mkLoader).getVisibility());
        Screens.waitUntil(() -> true);
        assertEquals("0", order().get("status"));
        // No notification reached the patient.
        assertEquals(before, notificationsOf(patient));

        // Nor does the picker give one back without its times.
        details.findViewById(R.id.Determinetime).performClick();
        AppointmentsSelectedActivity picker = Screens.openNext();
        // Saving with no times flags the from field, and the picker stays open.
        picker.findViewById(R.id.toolbar_save).performClick();
        assertEquals(picker.getString(R.string.required_field), ((EditText) picker.findViewById(R.id.editfrom_date)).getError());
        assertFalse(picker.isFinishing());
    }
}
