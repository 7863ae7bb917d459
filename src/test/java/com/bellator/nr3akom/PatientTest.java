/*
 * Drives the patient's screens inside MainUserActivity against the shared stub backend and checks
 * the results in stub.orders, stub.files, stub.notifications, the saved preferences or the shown
 * dialog text. setUp creates a facility with one doctor and a signed-in patient, and clears the
 * static draft in ValueCreateOrderUser, which would otherwise carry over from an earlier test.
 * Some tests go through the screens (home tiles, section list, facility row, order form, review);
 * others seed orders and facility replies straight through the Retrofit service, and then open
 * only the screen under test. Child activities are started for result: nextForResult takes the
 * intent, the test builds and drives the activity, and the result is handed back to host. host is
 * set only by open or openAndLeaveAtOnce, and shown, tile and the list helpers read it, so one of
 * these must run first.
 */
package com.bellator.nr3akom;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bellator.nr3akom.Data.ValueCreateOrderUser;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.ImagePickerActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Activty.OrderDetailsByUserActivity;
import com.bellator.nr3akom.Ui.Activty.PharmacyReplyByUserActivity;
import com.bellator.nr3akom.Ui.Activty.SelectListOnlyActivity;
import com.bellator.nr3akom.Ui.Fragment.ChangePasswordFragment;
import com.bellator.nr3akom.Ui.Fragment.CreateNewOrderByUserFragment;
import com.bellator.nr3akom.Ui.Fragment.EditProfileFragment;
import com.bellator.nr3akom.Ui.Fragment.FacilitiesUserSelectFragment;
import com.bellator.nr3akom.Ui.Fragment.HomeUserFragment;
import com.bellator.nr3akom.Ui.Fragment.OrderUserCompleteFragment;
import com.bellator.nr3akom.Ui.Fragment.OrdersListUserFragment;
import com.bellator.nr3akom.Ui.Fragment.ServicesUserSelectFragment;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitService;
import com.bellator.nr3akom.webService.RetrofitWebService;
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
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.StubBackend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The patient's screens (issue 7): home, a new order, my orders, the order, the pharmacy's reply, profile. */
@RunWith(RobolectricTestRunner.class)
public class PatientTest {
    /**
     * One backend instance across all tests; the nanoTime suffixes in setUp keep each test's
     * accounts apart within it.
     */
    private final StubBackend stub = StubBackend.shared();
    /**
     * Used to seed orders and facility actions directly, without going through the screens.
     */
    private final RetrofitService service = RetrofitWebService.getService();
    private User facility, doctor, patient;
    /**
     * The patient's main activity for the current test; null until open or openAndLeaveAtOnce
     * runs.
     */
    private MainUserActivity host;

    @Before
    public void setUp() throws Exception {
        long n = System.nanoTime();
        facility = Accounts.facility("Clinic " + n, "clinic" + n + "@example.com");
        doctor = Accounts.doctor(facility, "Doctor " + n, "doctor" + n + "@example.com");
        // Only the patient is signed in, so the screens act as the patient, while facility and
        // doctor act only through their tokens.
        patient = Accounts.signIn(Accounts.patient("Patient " + n, "patient" + n + "@example.com"));
        Accounts.install();
        // The draft lives in static fields, so each test starts from an empty image list and
        // cleared date, notes and doctor.
        ValueCreateOrderUser._imageList = new ArrayList<>();
        ValueCreateOrderUser._notes = null;
        ValueCreateOrderUser._dateBooking = null;
        ValueCreateOrderUser._Doctor_id = null;
        ValueCreateOrderUser._Doctor_name = null;
    }

    // ---- the jobs -----------------------------------------------------------------------------

    @Test
    public void homeShowsTheOrdersCountFromTheProfile() throws Exception {
        sendOrder(facility, 1, "2031-06-04");
        sendOrder(facility, 1, "2031-06-05");
        // Set before the home opens, because the count is expected to come from the profile reply.
        RootManager.isFirstGetProfile = true;
        open();
        assertEquals(patient.getName(), ((TextView) host.findViewById(R.id.user_name)).getText().toString());
        RecyclerView tiles = host.findViewById(R.id.recyclerHome);
        // The count row is visible only after the tiles are bound and the profile reply is in, so
        // the test waits for both before reading it.
        Screens.waitUntil(() -> tiles.getChildCount() == 4
                && "2".equals(((TextView) tiles.getChildAt(1).findViewById(R.id.count_row_notf)).getText().toString()));
        assertEquals(View.VISIBLE, tiles.getChildAt(1).findViewById(R.id.count_row_notf).getVisibility());
    }

    /**
     * Location permission is granted so that sending goes through the location lookup, which finds
     * nothing here.
     */
    @Test
    public void bookingOrderWithDateAndDoctorIsSent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        CreateNewOrderByUserFragment form = openForm(0, facility);
        // Months are zero-based in the picker: (2031, 4, 20) is stored and shown as "2031-05-20".
        pickDate(form, 2031, 4, 20);
        SelectListOnlyActivity picker = openDoctorPicker(form);
        Screens.clickRow(picker.findViewById(R.id.recycleView), doctor.getName());
        returnPick(picker);
        type(form, R.id.detailsEditText, "Back pain");
        form.getView().findViewById(R.id.btn_add).performClick();
        OrderUserCompleteFragment review = shown(OrderUserCompleteFragment.class);
        // The review lists the doctor and the date on separate lines, matched here as one text
        // block.
        assertTrue(Screens.texts(review.getView()).contains(doctor.getName() + "\n2031-05-20\n"));

        review.getView().findViewById(R.id.btn_create_order).performClick();
        closeDialogSaying("Your order has been sent.");
        // After the confirmation dialog the host starts a fresh MainUserActivity and finishes
        // itself.
        assertEquals(MainUserActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertTrue(host.isFinishing());
        Map<String, Object> order = lastOrder();
        assertEquals("2031-05-20", order.get("order_date"));
        assertEquals(doctor.getId(), order.get("doctor_id"));
        assertEquals("Back pain", order.get("description"));
        // The fused location client has no location here.
        assertEquals("0.0", order.get("lat"));
        assertEquals("0.0", order.get("lng"));
        // A sent order clears the static draft.
        assertNull(ValueCreateOrderUser._dateBooking);
        // Sending also leaves a "New order" notification for the facility's own user.
        assertTrue(facilityNotificationsText().contains("New order"));
    }

    /**
     * Editing from the review returns to the form with the draft kept: month 4 of the picker shows
     * as "2031-05-22".
     */
    @Test
    public void editGoesBackToTheKeptDraft() {
        CreateNewOrderByUserFragment form = openForm(0, facility);
        pickDate(form, 2031, 4, 22);
        type(form, R.id.detailsEditText, "Headache");
        form.getView().findViewById(R.id.btn_add).performClick();
        shown(OrderUserCompleteFragment.class).getView().findViewById(R.id.btn_edit_order).performClick();

        CreateNewOrderByUserFragment again = shown(CreateNewOrderByUserFragment.class);
        assertEquals("2031-05-22", ((TextView) again.getView().findViewById(R.id.DateTxt)).getText().toString());
        assertEquals("Headache", ((EditText) again.getView().findViewById(R.id.detailsEditText)).getText().toString());
    }

    /**
     * Group 3 leads to the pharmacy, whose form has no date and takes prescription images instead.
     */
    @Test
    public void prescriptionOrderWithTwoImagesIsSent() throws Exception {
        Pharmacy pharmacy = pharmacy();
        CreateNewOrderByUserFragment form = openForm(3, pharmacy.user);
        assertEquals(View.GONE, form.getView().findViewById(R.id.date_layout).getVisibility());
        File first = image(Color.RED), second = image(Color.BLUE);
        addImage(form, first);
        addImage(form, second);
        type(form, R.id.detailsEditText, "Monthly medicine");
        form.getView().findViewById(R.id.btn_add).performClick();
        OrderUserCompleteFragment review = shown(OrderUserCompleteFragment.class);
        assertEquals(2, ((RecyclerView) review.getView().findViewById(R.id.recycleView)).getAdapter().getItemCount());

        review.getView().findViewById(R.id.btn_create_order).performClick();
        closeDialogSaying("Your order has been sent.");
        Map<String, Object> order = lastOrder();
        assertEquals(pharmacy.facilityId, order.get("facility_id"));
        assertEquals("Monthly medicine", order.get("description"));
        @SuppressWarnings("unchecked")
        List<String> attachments = (List<String>) order.get("attachments");
        assertEquals(2, attachments.size());
        // Attachments are uploaded byte for byte and in the order added: the red file first, then
        // the blue one.
        assertArrayEquals(Files.readAllBytes(first.toPath()), stub.files.get(attachments.get(0)));
        assertArrayEquals(Files.readAllBytes(second.toPath()), stub.files.get(attachments.get(1)));
        assertTrue(ValueCreateOrderUser._imageList.isEmpty());
    }

    /**
     * Both new orders, sent to different facilities, are listed under the first tab.
     */
    @Test
    public void ordersListShowsTheNewOrdersUnderNew() throws Exception {
        Pharmacy pharmacy = pharmacy();
        sendOrder(facility, 1, "2031-06-01");
        sendOrder(pharmacy.user, 8, "2031-06-06");
        OrdersListUserFragment list = openOrders();
        RecyclerView rows = list.getView().findViewById(R.id.recyclerView);
        Screens.waitUntil(() -> rows.getAdapter() != null && rows.getChildCount() == 2);
        String shown = Screens.texts(rows);
        assertTrue(shown, shown.contains(facility.getFacility().getName()) && shown.contains("2031-06-01"));
        assertTrue(shown, shown.contains(pharmacy.user.getFacility().getName()));

        // The other tab lists neither order, so it shows the empty layout.
        list.getView().findViewById(R.id.text_CurrentRequests).performClick();
        View empty = list.getView().findViewById(R.id.layout_empty);
        Screens.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
    }

    /**
     * There are PAGE_SIZE + 2 orders on 2031-07-15 and 3 on 2031-08-01, so the undated first page
     * is exactly full and the date filter leaves two for page two.
     */
    @Test
    public void dateSearchKeepsItsDateAndTheScrollOnPageTwo() throws Exception {
        for (int i = 0; i < StubBackend.PAGE_SIZE + 2; i++) sendOrder(facility, 1, "2031-07-15");
        for (int i = 0; i < 3; i++) sendOrder(facility, 1, "2031-08-01");
        OrdersListUserFragment list = openOrders();
        RecyclerView rows = list.getView().findViewById(R.id.recyclerView);
        Screens.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == StubBackend.PAGE_SIZE);

        // The search installs a new adapter, and its arrival is how the test knows the dated reply
        // has come.
        RecyclerView.Adapter<?> undated = rows.getAdapter();
        list.getView().findViewById(R.id.layout_search).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 6 is July, so this searches 2031-07-15.
        picker.updateDate(2031, 6, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> rows.getAdapter() != undated);
        assertEquals(StubBackend.PAGE_SIZE, rows.getAdapter().getItemCount());
        // Scrolling to the last row of page one and idling one second lets the page-two load fire.
        rows.scrollToPosition(StubBackend.PAGE_SIZE - 1);
        Screens.waitUntil(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() > StubBackend.PAGE_SIZE);

        // Page two adds only the 2 orders that match the date, and the list stays scrolled at the
        // end of page one rather than jumping back to the top.
        assertEquals(StubBackend.PAGE_SIZE + 2, rows.getAdapter().getItemCount());
        assertTrue(((LinearLayoutManager) rows.getLayoutManager()).findLastVisibleItemPosition() >= StubBackend.PAGE_SIZE - 1);
        assertEquals("2031-07-15", ((TextView) list.getView().findViewById(R.id.text_date)).getText().toString());
        rows.scrollToPosition(StubBackend.PAGE_SIZE + 1);
        Screens.waitUntil(() -> true);
        // None of the 2031-08-01 orders leaks in after the search, even at the end of the list.
        assertFalse(Screens.texts(rows).contains("2031-08-01"));
    }

    /**
     * Opening the last row right after reaching the end must not load page two once the list has
     * been left.
     */
    @Test
    public void openingAnOrderJustAfterReachingTheListsEndLoadsNoMorePages() throws Exception {
        for (int i = 0; i < StubBackend.PAGE_SIZE + 2; i++) sendOrder(facility, 1, "2031-07-16");
        OrdersListUserFragment list = openOrders();
        RecyclerView rows = list.getView().findViewById(R.id.recyclerView);
        Screens.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == StubBackend.PAGE_SIZE);
        rows.scrollToPosition(StubBackend.PAGE_SIZE - 1);
        Screens.waitUntil(() -> true);

        // The row is opened before the one-second delay passes, so any pending page load would
        // fire after the list has been replaced.
        rows.findViewHolderForAdapterPosition(StubBackend.PAGE_SIZE - 1).itemView.performClick();
        shown(OrderUserCompleteFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Screens.waitUntil(() -> true);
        assertEquals(StubBackend.PAGE_SIZE, rows.getAdapter().getItemCount());
    }

    /**
     * Both the tab reload and the date search show the error dialog when the request fails with an
     * exception that has no message.
     */
    @Test
    public void aReloadThatFailsWithNoMessageShowsTheErrorDialog() throws Exception {
        OrdersListUserFragment list = openOrders();
        RecyclerView rows = list.getView().findViewById(R.id.recyclerView);
        Screens.waitUntil(() -> rows.getAdapter() != null);
        Screens.failingWithNoMessage(() -> list.getView().findViewById(R.id.text_CurrentRequests).performClick());
        closeDialogSaying(host.getString(R.string.error));

        list.getView().findViewById(R.id.layout_search).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Screens.failingWithNoMessage(() -> picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        closeDialogSaying(host.getString(R.string.error));
    }

    /**
     * The reload fails only after the list has been replaced by the password screen, so no dialog
     * may appear for the detached fragment.
     */
    @Test
    public void leavingBeforeAReloadFailsShowsNothing() throws Exception {
        OrdersListUserFragment list = openOrders();
        Screens.waitUntil(() -> ((RecyclerView) list.getView().findViewById(R.id.recyclerView)).getAdapter() != null);
        Screens.failingWithNoMessage(() -> {
            list.getView().findViewById(R.id.text_CurrentRequests).performClick();
            host.findViewById(R.id.drawer_change_password).performClick();
            host.getSupportFragmentManager().executePendingTransactions();
        });
        assertFalse(list.isAdded());
        assertEquals("", Screens.dialogText());
    }

    /**
     * The pull schedules a reload; leaving and then idling past that delay must not bring the list
     * back.
     */
    @Test
    public void listLeftRightAfterAPullReloadsNothing() throws Exception {
        OrdersListUserFragment list = openOrders();
        Screens.waitUntil(() -> ((RecyclerView) list.getView().findViewById(R.id.recyclerView)).getAdapter() != null);
        pullToRefresh(); // reloads two seconds later
        host.findViewById(R.id.drawer_change_password).performClick();
        shown(ChangePasswordFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Screens.waitUntil(() -> true);
        assertFalse(list.isAdded());
    }

    /**
     * Cancelling with a reason sets status "4", stores the reason as the description, and returns
     * to the orders list.
     */
    @Test
    public void cancelWithReasonMovesTheOrderToStatus4() throws Exception {
        int id = sendOrder(facility, 1, "2031-06-02");
        OrderUserCompleteFragment order = openOrder(id);
        order.getView().findViewById(R.id.btn_delete_order_new).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ReasonRefuse_Editdialog)).setText("Feeling better");
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog).performClick();
        closeDialogSaying("The order has been updated.");

        // stub.orders is read at index id - 1, which assumes the stub gives ids in insertion order
        // starting at 1.
        assertEquals("4", stub.orders.get(id - 1).get("status"));
        assertEquals("Feeling better", stub.orders.get(id - 1).get("description"));
        shown(OrdersListUserFragment.class);
    }

    /**
     * An answered prescription is accepted from the reply screen: order_state becomes "3" and
     * status stays "1".
     */
    @Test
    public void pharmacyReplyIsAccepted() throws Exception {
        Pharmacy pharmacy = pharmacy();
        int id = answeredOrder(pharmacy);
        // The answered order is listed under the other tab, so the test switches tabs before
        // opening its row.
        openOrders().getView().findViewById(R.id.text_CurrentRequests).performClick();
        OrderUserCompleteFragment order = openOrderRow(pharmacy.user.getFacility().getName());

        order.getView().findViewById(R.id.btn_pharmacy_replay).performClick();
        ShadowActivity.IntentForResult request = nextForResult();
        PharmacyReplyByUserActivity reply = Robolectric.buildActivity(PharmacyReplyByUserActivity.class, request.intent)
                .setup().get();
        String shown = Screens.texts(reply.findViewById(R.id.layout));
        // The screen shows the values seeded in answeredOrder: the dose text, the price 120 and
        // the 15.
        assertTrue(shown, shown.contains("Twice a day") && shown.contains("120") && shown.contains("15"));
        reply.findViewById(R.id.btn_accept).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog).performClick();
        closeDialogSaying("The order has been updated.");
        assertTrue(reply.isFinishing());
        // The reply activity's result is handed back to host, as the system would on return.
        shadowOf(host).receiveResult(request.intent, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());

        assertEquals("3", stub.orders.get(id - 1).get("order_state"));
        assertEquals("1", stub.orders.get(id - 1).get("status"));
    }

    /**
     * The reply screen is opened directly from the order's JSON; accepting and then refusing both
     * fail with no message.
     */
    @Test
    public void pharmacyReplyStaysOpenWhenItsAnswersFailOnTheNetworkWithNoMessage() throws Exception {
        Pharmacy pharmacy = pharmacy();
        int id = answeredOrder(pharmacy);
        String order = new Gson().toJson(service.GetOrderById(id, "en", "Bearer " + patient.getAccess_token()).execute()
                .body().getOrder());
        PharmacyReplyByUserActivity reply = Robolectric.buildActivity(PharmacyReplyByUserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PharmacyReplyByUserActivity.class).putExtra("orderJson", order))
                .setup().get();

        Screens.failingWithNoMessage(() -> {
            reply.findViewById(R.id.btn_accept).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog).performClick();
            reply.findViewById(R.id.btn_cancel).performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.ReasonRefuse_Editdialog)).setText("Too dear");
            ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog).performClick();
        });
        // The screen stays open, its loader is gone, and the order keeps the "2" and "1" it had
        // once answered.
        assertFalse(reply.isFinishing());
        assertEquals(View.GONE, reply.findViewById(R.id.mkLoader).getVisibility());
        assertEquals("2", stub.orders.get(id - 1).get("order_state"));
        assertEquals("1", stub.orders.get(id - 1).get("status"));
    }

    /**
     * Renaming and changing the email saves both on the server and in the kept session, with the
     * token unchanged.
     */
    @Test
    public void profileIsSavedWithANewNameAndEmail() throws Exception {
        open();
        host.findViewById(R.id.img_edit_profile).performClick();
        EditProfileFragment profile = shown(EditProfileFragment.class);
        EditText name = profile.getView().findViewById(R.id.nameEditText);
        // The field fills from a reply, so the test waits for the current name before overwriting
        // it.
        Screens.waitUntil(() -> patient.getName().equals(name.getText().toString()));
        name.setText("Renamed Patient");
        // Capitals, a digit, a hyphen and a subdomain in the host.
        String email = "renamed" + System.nanoTime() + "@Mail.Example-2.com";
        type(profile, R.id.emailEditText, email);
        profile.getView().findViewById(R.id.btn_add).performClick();
        Screens.waitUntil(() -> Screens.dialogText().contains("Your profile has been updated."));

        assertEquals("Renamed Patient", stub.userByEmail(email).get("name"));
        User kept = new Gson().fromJson(AppPreferences.getString(host, "userJson"), User.class);
        assertEquals("Renamed Patient", kept.getName());
        assertEquals(email, kept.getEmail());
        assertEquals(patient.getAccess_token(), kept.getAccess_token());
    }

    /**
     * Tile 3 leads to the password form; the stub keeps the new password as given.
     */
    @Test
    public void settingsTileChangesThePassword() throws Exception {
        open();
        tile(3);
        ChangePasswordFragment password = shown(ChangePasswordFragment.class);
        type(password, R.id.old_passwordEditText, Accounts.PASSWORD);
        type(password, R.id.new_passwordEditText, "newsecret34");
        type(password, R.id.re_passwordEditText, "newsecret34");
        password.getView().findViewById(R.id.btn_add).performClick();
        Screens.waitUntil(() -> Screens.dialogText().contains("Your password has been changed."));
        assertEquals("newsecret34", stub.userByEmail(patient.getEmail()).get("password"));
    }

    /**
     * The facility accepts the order, so the patient gets one notification; tapping it and then
     * the dialog's button opens the order details.
     */
    @Test
    public void tappedOrderNotificationOpensTheOrder() throws Exception {
        int id = sendOrder(facility, 1, "2031-06-03");
        service.ChangeStatusOrderById(id, "en", "Bearer " + facility.getAccess_token(), "Accept: application/json",
                "1", "See you").execute();
        open();
        RecyclerView notifications = host.findViewById(R.id.recycler_notification);
        Screens.waitUntil(() -> notifications.getChildCount() == 1);
        notifications.getChildAt(0).findViewById(R.id.layout_view_inside).performClick();
        assertTrue(Screens.dialogText().contains("Order accepted"));
        ShadowDialog.getLatestDialog().findViewById(R.id.openchat_dialog).performClick();

        ShadowActivity.IntentForResult opened = nextForResult();
        assertEquals(OrderDetailsByUserActivity.class.getName(), opened.intent.getComponent().getClassName());
        OrderDetailsByUserActivity details = Robolectric.buildActivity(OrderDetailsByUserActivity.class, opened.intent)
                .setup().get();
        assertTrue(Screens.texts(details.findViewById(R.id.fragment)).contains("2031-06-03"));
    }

    // ---- the rules they rest on ------------------------------------------------------------------

    @Test
    public void reviewRefusesAFormWithNoNotes() throws Exception {
        CreateNewOrderByUserFragment form = openForm(0, facility);
        form.getView().findViewById(R.id.btn_add).performClick();
        assertTrue(Screens.dialogText().contains(host.getString(R.string.selectBookingdates)));
        ShadowDialog.getLatestDialog().dismiss();

        pickDate(form, 2031, 4, 21);
        type(form, R.id.detailsEditText, "   ");
        form.getView().findViewById(R.id.btn_add).performClick();
        Screens.waitUntil(() -> true);
        assertEquals(host.getString(R.string.required_field),
                ((EditText) form.getView().findViewById(R.id.detailsEditText)).getError().toString());
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof CreateNewOrderByUserFragment);
    }

    /**
     * Without images the prescription form shows its dialog; of five images added only four are
     * kept, and tapping the second removes it.
     */
    @Test
    public void prescriptionFormTakesOneToFourImagesAndATapRemovesOne() throws Exception {
        CreateNewOrderByUserFragment form = openForm(3, pharmacy().user);
        type(form, R.id.detailsEditText, "Monthly medicine");
        form.getView().findViewById(R.id.btn_add).performClick();
        assertTrue(Screens.dialogText().contains(host.getString(R.string.please_select_Prescription)));
        ShadowDialog.getLatestDialog().dismiss();

        for (int i = 0; i < 5; i++) addImage(form, image(Color.GREEN));
        assertEquals(4, ValueCreateOrderUser._imageList.size());
        RecyclerView grid = form.getView().findViewById(R.id.recycleView);
        Screens.waitUntil(() -> grid.getChildCount() == 4);
        grid.getChildAt(1).performClick();
        Screens.waitUntil(() -> grid.getChildCount() == 3);
        assertEquals(3, ValueCreateOrderUser._imageList.size());
    }

    /**
     * Reopening the picker and confirming without a tap returns the doctor picked before, as the
     * "code" extra.
     */
    @Test
    public void doctorPickedEarlierIsTickedWhenThePickerReopens() throws Exception {
        CreateNewOrderByUserFragment form = openForm(0, facility);
        SelectListOnlyActivity picker = openDoctorPicker(form);
        Screens.clickRow(picker.findViewById(R.id.recycleView), doctor.getName());
        returnPick(picker);
        assertEquals(doctor.getName(), ((TextView) form.getView().findViewById(R.id.text_view_doctor)).getText().toString());

        SelectListOnlyActivity again = openDoctorPicker(form);
        again.findViewById(R.id.confirmBtn).performClick();
        assertEquals(doctor.getId(), shadowOf(again).getResultIntent().getStringExtra("code"));
    }

    /**
     * The patient's home fragment placed in the company activity still sets its own title, shows
     * the drawer icon and opens a notification.
     */
    @Test
    public void homeInAnotherHostSetsItsTitleAndDrawerIconAndOpensANotification() throws Exception {
        int id = sendOrder(facility, 1, "2031-06-03");
        service.ChangeStatusOrderById(id, "en", "Bearer " + facility.getAccess_token(), "Accept: application/json",
                "1", "See you").execute();
        HomeCompanyActivity other = Robolectric.buildActivity(HomeCompanyActivity.class).setup().get();
        // Going to an inner screen first switches the toolbar icon to the up arrow, so the
        // assertion below checks that the home puts the drawer icon back.
        other.findViewById(R.id.drawer_change_password).performClick(); // an inner screen: the up arrow
        Screens.waitUntil(() -> true);
        other.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, new HomeUserFragment()).commitNow();

        assertEquals("Patient home", other.getSupportActionBar().getTitle());
        assertTrue(((Toolbar) other.findViewById(R.id.toolbar)).getNavigationIcon() instanceof DrawerArrowDrawable);
        RecyclerView notifications = other.findViewById(R.id.recycler_notification);
        Screens.waitUntil(() -> notifications.getChildCount() == 1);
        notifications.getChildAt(0).findViewById(R.id.layout_view_inside).performClick();
        assertTrue(Screens.dialogText().contains("Order accepted"));
    }

    /**
     * The home is left before its replies arrive, once normally and once with the network failing;
     * it must stay on the password screen with no dialog.
     */
    @Test
    public void homeLeftBeforeItsRepliesComeStaysLeft() {
        RootManager.isFirstGetProfile = true;
        openAndLeaveAtOnce();
        shown(ChangePasswordFragment.class);
        Screens.failingWithNoMessage(this::openAndLeaveAtOnce);
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof ChangePasswordFragment);
        assertEquals("", Screens.dialogText());
    }

    /**
     * A facility picked right after a pull keeps its form when the delayed reload fires two
     * seconds later.
     */
    @Test
    public void facilityPickedRightAfterAPullKeepsItsForm() throws Exception {
        FacilitiesUserSelectFragment list = openFacilities(0);
        pullToRefresh(); // reloads two seconds later
        Screens.clickRow(list.getView().findViewById(R.id.recyclerView), facility.getFacility().getName());
        shown(CreateNewOrderByUserFragment.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Screens.waitUntil(() -> true);
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof CreateNewOrderByUserFragment);
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** A second facility whose service sections are the pharmacy's prescriptions (section 8). */
    private static class Pharmacy {
        User user;
        int facilityId;
    }

    private Pharmacy pharmacy() throws Exception {
        long n = System.nanoTime();
        Pharmacy pharmacy = new Pharmacy();
        pharmacy.user = Accounts.facility("Pharmacy " + n, "pharmacy" + n + "@example.com");
        pharmacy.facilityId = pharmacy.user.getFacility().getId();
        // Selecting service "8" makes this facility offer the pharmacy's prescription section.
        service.SetSelectedserviceById("en", "Bearer " + pharmacy.user.getAccess_token(), "Accept: application/json", "8")
                .execute();
        return pharmacy;
    }

    /** A prescription order sent to the pharmacy, which has taken it and answered it; returns its id. */
    private int answeredOrder(Pharmacy pharmacy) throws Exception {
        int id = sendOrder(pharmacy.user, 8, "2031-06-06");
        String bearer = "Bearer " + pharmacy.user.getAccess_token();
        // Status "1" accepts the order before the pharmacy sends its answer.
        service.ChangeStatusOrderById(id, "en", bearer, "Accept: application/json", "1", "Accepted").execute();
        service.PharmacyResponseById(id, "en", bearer, "Accept: application/json", "2", "15", "120", "Twice a day",
                "2 days", "2").execute();
        return id;
    }

    /** Sends an order as the patient (the jobs above send theirs through the screens); returns its id. */
    private int sendOrder(User to, int section, String date) throws Exception {
        // lastOrder then gives the id, which assumes the new order is the patient's most recent
        // one in the stub.
        Accounts.order(patient, to, section, date);
        return (Integer) lastOrder().get("id");
    }

    private Map<String, Object> lastOrder() {
        // The list is scanned from the end, so the most recent matching order wins.
        for (int i = stub.orders.size() - 1; i >= 0; i--) {
            // user_id is compared through String.valueOf, since the stub's stored value and the
            // User's id may differ in type.
            if (String.valueOf(stub.orders.get(i).get("user_id")).equals(patient.getId())) return stub.orders.get(i);
        }
        throw new AssertionError("the patient has no order");
    }

    private String facilityNotificationsText() {
        StringBuilder out = new StringBuilder();
        for (Map<String, Object> n : stub.notifications) {
            // Only the first facility's notifications are gathered, one title per line.
            if (String.valueOf(n.get("user_id")).equals(facility.getId())) out.append(n.get("title")).append('\n');
        }
        return out.toString();
    }

    private void open() {
        // Runs the whole lifecycle, so the home fragment and its requests start here.
        host = Robolectric.buildActivity(MainUserActivity.class).setup().get();
    }

    private void tile(int position) {
        RecyclerView tiles = host.findViewById(R.id.recyclerHome);
        // The home has four tiles; the tests use 0 for a new order, 1 for the orders list and 3
        // for settings.
        Screens.waitUntil(() -> tiles.getChildCount() == 4);
        tiles.getChildAt(position).performClick();
    }

    private <T extends Fragment> T shown(Class<T> type) {
        // Waits until the container holds a fragment of that type, because fragment swaps and
        // replies land later.
        Screens.waitUntil(() -> type.isInstance(host.getSupportFragmentManager().findFragmentById(R.id.fragment)));
        return type.cast(host.getSupportFragmentManager().findFragmentById(R.id.fragment));
    }

    /** From home: a new order, the first section of the group, then the facility's row. */
    private CreateNewOrderByUserFragment openForm(int group, User to) {
        Screens.clickRow(openFacilities(group).getView().findViewById(R.id.recyclerView), to.getFacility().getName());
        return shown(CreateNewOrderByUserFragment.class);
    }

    /** From home: a new order, then the first section of the group. */
    private FacilitiesUserSelectFragment openFacilities(int group) {
        open();
        tile(0);
        ExpandableListView sections = shown(ServicesUserSelectFragment.class).getView().findViewById(R.id.expListView);
        // The section adapter arrives with a reply, so the test waits until it has the asked
        // group.
        Screens.waitUntil(() -> sections.getExpandableListAdapter() != null
                && sections.getExpandableListAdapter().getGroupCount() > group);
        sections.expandGroup(group);
        // The click needs only the flat position of the group's first child; no row view is
        // passed.
        sections.performItemClick(null, sections.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
        return shown(FacilitiesUserSelectFragment.class);
    }

    /** Opens the home and, before its replies come, leaves it for the drawer's password screen. */
    private void openAndLeaveAtOnce() {
        // Only create and start run, so the home's requests are sent but nothing has been resumed
        // when it is left.
        ActivityController<MainUserActivity> controller = Robolectric.buildActivity(MainUserActivity.class).create().start();
        host = controller.get();
        host.findViewById(R.id.drawer_change_password).performClick();
        host.getSupportFragmentManager().executePendingTransactions();
        // The rest of the lifecycle runs after the switch, and the replies then arrive to a home
        // that is no longer shown.
        controller.postCreate(null).resume().visible();
    }

    /** What a pull on the host's refresh layout does. */
    private void pullToRefresh() throws Exception {
        // Reads the support SwipeRefreshLayout's private listener and calls it directly, as a pull
        // would, without the gesture or the spinner.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(host.findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    private OrdersListUserFragment openOrders() {
        open();
        tile(1);
        return shown(OrdersListUserFragment.class);
    }

    private OrderUserCompleteFragment openOrder(int id) throws Exception {
        openOrders();
        // Finds the row by its order date, so each order a test opens this way needs a date no
        // other listed order shares.
        return openOrderRow(stub.orders.get(id - 1).get("order_date").toString());
    }

    private OrderUserCompleteFragment openOrderRow(String text) {
        Screens.clickRow(((OrdersListUserFragment) host.getSupportFragmentManager().findFragmentById(R.id.fragment)).getView()
                .findViewById(R.id.recyclerView), text);
        return shown(OrderUserCompleteFragment.class);
    }

    private static void type(Fragment fragment, int id, String text) {
        ((EditText) fragment.getView().findViewById(id)).setText(text);
    }

    private void pickDate(CreateNewOrderByUserFragment form, int year, int month, int day) {
        form.getView().findViewById(R.id.date_layout).performClick();
        // The dialog opens after the click is handled, so the test waits until it is showing
        // before setting the date.
        Screens.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog
                && ShadowDialog.getLatestDialog().isShowing());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitUntil(() -> true);
    }

    private SelectListOnlyActivity openDoctorPicker(CreateNewOrderByUserFragment form) {
        form.getView().findViewById(R.id.layout_select_doctor).performClick();
        return Robolectric.buildActivity(SelectListOnlyActivity.class, nextForResult().intent).setup().get();
    }

    private void returnPick(SelectListOnlyActivity picker) {
        picker.findViewById(R.id.confirmBtn).performClick();
        // The picker's own intent is used as the request intent, so host matches the result to the
        // request it started.
        shadowOf(host).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Screens.waitUntil(() -> true);
    }

    /** A small picture the test makes, as the image picker leaves one in the app's files. */
    private static File image(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private void addImage(CreateNewOrderByUserFragment form, File file) {
        // Granted here too so that the add button goes straight to the picker activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.getView().findViewById(R.id.addImage).performClick();
        ShadowActivity.IntentForResult request = nextForResult();
        assertEquals(ImagePickerActivity.class.getName(), request.intent.getComponent().getClassName());
        // The picker activity is skipped; its answer is faked with the file's URI in the "path"
        // extra.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("path", Uri.fromFile(file)));
        Screens.waitUntil(() -> true);
    }

    private ShadowActivity.IntentForResult nextForResult() {
        // A one-slot array lets the lambda store the intent it finds; each read takes that intent
        // off the shadow's queue.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        Screens.waitUntil(() -> (next[0] = shadowOf(host).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    private static void closeDialogSaying(String message) {
        // Waits until the message is shown, then closes the dialog with its close button and lets
        // the result settle.
        Screens.waitUntil(() -> Screens.dialogText().contains(message));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog).performClick();
        Screens.waitUntil(() -> true);
    }
}
