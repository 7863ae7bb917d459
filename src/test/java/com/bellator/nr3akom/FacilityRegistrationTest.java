/*
 * Runs the facility sign-up flow end to end under Robolectric against the shared stub backend,
 * checking either what the backend stored or which dialog appeared. Each test signs up and signs
 * in a new account, lets the splash screen route it to the first registration screen, and fills
 * that screen through the real picker activities. Every child screen follows one pattern: a tap
 * starts an intent, the test builds that activity from it, drives it, and feeds its result back to
 * the caller, then lets queued work settle. The email field is set by stepOne and read by later
 * assertions, so stepOne or stepThree must run before any test reads it. Native graphics mode
 * gives the test-made bitmaps real pixels, so the colours the tests paint can be checked in the
 * uploaded bytes.
 */
package com.bellator.nr3akom;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.RegisterCompanyOneActivity;
import com.bellator.nr3akom.Ui.Activty.RegisterCompanyThreeActivity;
import com.bellator.nr3akom.Ui.Activty.RegisterCompanyTwoActivity;
import com.bellator.nr3akom.Ui.Activty.SplashActivity;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import org.junit.Before;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import backend.StubBackend;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Facility registration (issue 5): step one (details, two images, departments, type, insurers), step two (services),
 * step three (service sections) and the submit, through the real screens against the stub backend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Pictures.FromFiles.class)
public class FacilityRegistrationTest {
    /**
     * All tests share one backend instance, so each test makes a fresh email to keep its account
     * apart from the others' accounts.
     */
    private final StubBackend stub = StubBackend.shared();
    /**
     * Null until stepOne runs, then the sign-up address that the assertions use to look the
     * account up in the stub.
     */
    private String email;

    /**
     * Granted before every test so that a tap on an image view goes to the picker activity instead
     * of a permission request.
     */
    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Walks all three steps, then checks the stored facility field by field, its uploaded
     * documents, and the user kept in preferences.
     */
    @Test
    public void registersTheFacilityAndOpensItsHome() throws Exception {
        RegisterCompanyThreeActivity three = stepThree();
        ExpandableListView list = three.findViewById(R.id.expListView);
        // Section (0,2) is tapped twice so that it ends up unticked, which shows that a second tap
        // toggles a section off instead of adding it again.
        tapSection(list, 0, 1);
        tapSection(list, 0, 2);
        tapSection(list, 0, 2);
        tapSection(list, 1, 0);
        assertTrue(ticked(list, 0, 1));
        assertFalse(ticked(list, 0, 2));
        three.findViewById(R.id.btn_home).performClick();

        // A successful submit moves on to the company home screen.
        assertEquals(HomeCompanyActivity.class, Screens.openNext().getClass());
        Map<String, Object> user = stub.userByEmail(email);
        @SuppressWarnings("unchecked")
        Map<String, Object> facility = (Map<String, Object>) user.get("Facility");
        assertEquals("Green Clinic", facility.get("name"));
        // Picker rows are zero-based and these ids happen to be row + 1: type row 3 becomes "4",
        // department rows 0 and 2 become ids 1 and 3, and insurer row 1 becomes 2.
        assertEquals("4", facility.get("facility_type_id"));
        assertEquals("L-12345", facility.get("license_num"));
        assertEquals("C-67890", facility.get("commercial_register_num"));
        assertEquals(Arrays.asList(1, 3), ids((JsonArray) facility.get("DepartmentType")));
        int id = (Integer) facility.get("id");
        assertEquals(new HashSet<>(Arrays.asList(2)), stub.facilityInsurances.get(id));
        // Only the two sections still ticked, (0,1) and (1,0), reach the backend, stored as
        // service ids 2 and 4.
        assertEquals(new HashSet<>(Arrays.asList(2, 4)), stub.facilityServices.get(id));
        // The facility keeps keys into stub.files; the colours read from those bytes show which
        // picture went to which document, red for the licence and blue for the register.
        byte[] license = stub.files.get((String) facility.get("license_copy"));
        byte[] register = stub.files.get((String) facility.get("commercial_register_copy"));
        assertEquals(Color.RED, Pictures.colour(license));
        assertEquals(Color.BLUE, Pictures.colour(register));

        // The session kept under "userJson" must now carry the facility while keeping the same
        // access token the backend issued.
        User saved = new Gson().fromJson(AppPreferences.getString(RuntimeEnvironment.getApplication(), "userJson"), User.class);
        assertEquals(user.get("access_token"), saved.getAccess_token());
        assertEquals("Green Clinic", saved.getFacility().getName());
    }

    /**
     * The insurer is picked so that the facility type is the only missing field, which isolates
     * that field's own dialog.
     */
    @Test
    public void stepOneWithoutFacilityTypeShowsItsDialog() throws Exception {
        RegisterCompanyOneActivity one = stepOne();
        fillAllButTypeAndInsurer(one);
        pick(one, R.id.text_View_insurance, 1);
        one.findViewById(R.id.btn_next).performClick();

        assertTrue(Screens.dialogText().contains(one.getString(R.string.selectfacilitytype)));
        // No step-two screen was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Submitting with no section ticked must be refused before any request goes out.
     */
    @Test
    public void stepThreeWithNoSectionTickedShowsItsMessageAndSendsNothing() throws Exception {
        RegisterCompanyThreeActivity three = stepThree();
        three.findViewById(R.id.btn_home).performClick();

        assertTrue(Screens.dialogText().contains(three.getString(R.string.selectservice)));
        // The loader is not left visible, the stub has no facility for this user, and nothing new
        // was started.
        assertNotEquals(View.VISIBLE, three.findViewById(R.id.mkLoader).getVisibility());
        assertNull(stub.userByEmail(email).get("Facility"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * One section is ticked so the form passes its own checks and the refusal comes from the
     * server.
     */
    @Test
    public void aRefusedRegistrationShowsTheServersMessageAndStays() throws Exception {
        RegisterCompanyThreeActivity three = stepThree();
        tapSection(three.findViewById(R.id.expListView), 0, 0);
        // Logging out through the API first makes the stored token invalid, so the submit that
        // follows is refused with the server's "Unauthenticated." message.
        RetrofitWebService.getService().logout("en", "Bearer " + stub.userByEmail(email).get("access_token")).execute();
        three.findViewById(R.id.btn_home).performClick();

        // The reply arrives asynchronously, so the test waits for the dialog instead of asserting
        // at once.
        Screens.waitUntil(() -> Screens.dialogText().contains("Unauthenticated."));
        assertNotEquals(View.VISIBLE, three.findViewById(R.id.mkLoader).getVisibility());
        assertFalse(three.isFinishing());
        assertNull(stub.userByEmail(email).get("Facility"));
    }

    @Test
    public void aServerErrorStatusShowsAnErrorAndHidesTheLoader() throws Exception {
        RegisterCompanyThreeActivity three = stepThree();
        tapSection(three.findViewById(R.id.expListView), 0, 0);
        // Every call gets a 422; the test expects the app's generic error string, not the message
        // in the response body.
        answeringWith(422, () -> three.findViewById(R.id.btn_home).performClick());

        assertTrue(Screens.dialogText().contains(three.getString(R.string.error)));
        assertNotEquals(View.VISIBLE, three.findViewById(R.id.mkLoader).getVisibility());
        assertFalse(three.isFinishing());
    }

    @Test
    public void aNetworkFailureWithNoMessageHidesTheLoader() throws Exception {
        RegisterCompanyThreeActivity three = stepThree();
        tapSection(three.findViewById(R.id.expListView), 0, 0);
        // The request fails with an exception that has no message, and the screen must still hide
        // its loader and stay open.
        Screens.failingWithNoMessage(() -> three.findViewById(R.id.btn_home).performClick());

        assertNotEquals(View.VISIBLE, three.findViewById(R.id.mkLoader).getVisibility());
        assertFalse(three.isFinishing());
        assertNull(stub.userByEmail(email).get("Facility"));
    }

    /**
     * A picked document path that cannot be read must count as no picture: the next button stays
     * blocked and the required marker is shown.
     */
    @Test
    public void aDocumentImageThatCannotBeReadCountsAsNotPicked() throws Exception {
        RegisterCompanyOneActivity one = stepOne();
        ((EditText) one.findViewById(R.id.edit_nameCampany)).setText("Green Clinic");
        ((EditText) one.findViewById(R.id.edit_license_num)).setText("L-12345");
        ((EditText) one.findViewById(R.id.edit_commercialRegister)).setText("C-67890");
        // Both documents are unreadable, yet only the licence image shows the marker after the
        // first tap.
        pickUnreadableImage(one, R.id.image_license_num);
        pickUnreadableImage(one, R.id.image_commercialRegister);
        pick(one, R.id.text_select_facilities, 0, 2);
        pick(one, R.id.text_View_type, 3);
        pick(one, R.id.text_View_insurance, 1);

        one.findViewById(R.id.btn_next).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(R.drawable.ic_required, shown(one.findViewById(R.id.image_license_num)));

        // Once the licence has a readable picture, the second tap is still blocked, and the marker
        // now appears on the register image.
        pickImage(one, R.id.image_license_num, Color.RED);
        one.findViewById(R.id.btn_next).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(R.drawable.ic_required, shown(one.findViewById(R.id.image_commercialRegister)));
    }

    // ---- the screens, as a user goes through them ---------------------------------------------------------------

    /** A new facility account, signed in; the splash fetches the install lists and routes it to step one. */
    private RegisterCompanyOneActivity stepOne() throws Exception {
        // The nanoTime suffix keeps addresses unique within the shared stub across tests.
        email = "facility" + System.nanoTime() + "@mail.com";
        Accounts.signIn(Accounts.signUp("Owner", email, 1));
        // The splash screen fetches the install lists and starts the next screen; openNext builds
        // whatever it started.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return Screens.openNext();
    }

    /** Steps one and two filled in: type Pharmacy (4), insurer 2, departments 1 and 3, the Clinics service. */
    private RegisterCompanyThreeActivity stepThree() throws Exception {
        RegisterCompanyOneActivity one = stepOne();
        fillAllButTypeAndInsurer(one);
        pick(one, R.id.text_View_type, 3);
        pick(one, R.id.text_View_insurance, 1);
        one.findViewById(R.id.btn_next).performClick();

        RegisterCompanyTwoActivity two = Screens.openNext();
        RecyclerView services = two.findViewById(R.id.recyclerServices);
        // The services list fills asynchronously from the backend, so the test waits until row 0
        // is bound before tapping it.
        Screens.waitUntil(() -> services.findViewHolderForAdapterPosition(0) != null);
        services.findViewHolderForAdapterPosition(0).itemView.performClick();
        two.findViewById(R.id.btn_next).performClick();
        return Screens.openNext();
    }

    private void fillAllButTypeAndInsurer(RegisterCompanyOneActivity one) throws Exception {
        ((EditText) one.findViewById(R.id.edit_nameCampany)).setText("Green Clinic");
        ((EditText) one.findViewById(R.id.edit_license_num)).setText("L-12345");
        ((EditText) one.findViewById(R.id.edit_commercialRegister)).setText("C-67890");
        // Red for the licence and blue for the register; the full-flow test relies on these two
        // colours.
        pickImage(one, R.id.image_license_num, Color.RED);
        pickImage(one, R.id.image_commercialRegister, Color.BLUE);
        pick(one, R.id.text_select_facilities, 0, 2);
    }

    /**
     * Taps the view (the permissions are granted): ImagePickerActivity opens the gallery, which answers with a
     * picture of one colour, and the picker hands its copy back.
     */
    private void pickImage(Activity activity, int viewId, int colour) throws Exception {
        // The picker activity has to be opened before the next started intent is read, because it
        // is the picker that starts the gallery request.
        activity.findViewById(viewId).performClick();
        Intent pickerIntent = Screens.nextStarted();
        Activity picker = open(pickerIntent);
        File picture = File.createTempFile("gallery", ".png");
        // A 60x40 picture filled with one colour, written as PNG to a temporary file and returned
        // as the gallery's answer.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent gallery = Screens.nextStarted();
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picker finishes with its own copy, and that result is passed back to the screen that
        // asked.
        returnResult(activity, pickerIntent, picker);
    }

    /** Opens the list picker behind the view (single or multiple choice), taps the rows and confirms. */
    private void pick(Activity activity, int viewId, int... rows) throws Exception {
        activity.findViewById(viewId).performClick();
        Intent intent = Screens.nextStarted();
        Activity picker = open(intent);
        RecyclerView list = picker.findViewById(R.id.recycleView);
        // Rows are tapped in the given order, each only after the list has bound it; the picker's
        // adapter may fill asynchronously.
        for (int row : rows) {
            Screens.waitUntil(() -> list.findViewHolderForAdapterPosition(row) != null);
            list.findViewHolderForAdapterPosition(row).itemView.performClick();
        }
        picker.findViewById(R.id.confirmBtn).performClick();
        returnResult(activity, intent, picker);
    }

    /** Taps the view and hands back, as ImagePickerActivity would, the path of a picture that is no longer there. */
    private static void pickUnreadableImage(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        Intent asked = Screens.nextStarted();
        File gone = new File(activity.getCacheDir(), "gone" + System.nanoTime() + ".jpg");
        // The picker activity is skipped: its result is faked with a "path" extra pointing at a
        // file in the cache directory that was never written.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("path", Uri.fromFile(gone)));
        Screens.waitUntil(() -> true);
    }

    /** The resource of the picture that the image view shows. */
    private static int shown(ImageView image) {
        // Reads the resource id that Robolectric recorded when the drawable was created; a
        // drawable not made from a resource would not match any id the tests compare with.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Runs the steps with every call of the app's Retrofit service answered with the HTTP status and no body the app reads. */
    private static void answeringWith(int code, Runnable steps) {
        // The response is built on the chain's own request, so OkHttp pairs it with the call it
        // answers; the status line text stays the same whatever the code.
        Screens.answeringWith(chain -> new Response.Builder()
                .request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("Unprocessable Entity")
                .body(ResponseBody.create(MediaType.parse("application/json"), "{\"message\":\"The given data was invalid.\"}"))
                .build(), steps);
    }

    private static void returnResult(Activity to, Intent started, Activity from) {
        // The result code and intent are final only once the child has finished, hence the
        // isFinishing check before they are read.
        ShadowActivity finished = shadowOf(from);
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(started, finished.getResultCode(), finished.getResultIntent());
        Screens.waitUntil(() -> true);
    }

    /**
     * Needs an explicit intent; for an implicit one getComponent gives null, and a class that is
     * not an Activity fails at asSubclass.
     */
    private static Activity open(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    private static void tapSection(ExpandableListView list, int group, int child) {
        // A child has a flat position only while its group is expanded, so the group is expanded
        // before the position is computed.
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        Screens.waitUntil(() -> row(list, flat) != null);
        // The click goes through the list's item click path with the row's view, flat position and
        // id, as a real tap would.
        list.performItemClick(row(list, flat), flat, list.getItemIdAtPosition(flat));
        Screens.waitUntil(() -> true);
    }

    /**
     * Ticked means the row's check image was created from ic_select; the row must be on screen,
     * since an off-screen row comes back null.
     */
    private static boolean ticked(ExpandableListView list, int group, int child) {
        View row = row(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
        ImageView tick = row.findViewById(R.id.img_check);
        return shadowOf(tick.getDrawable()).getCreatedFromResId() == R.drawable.ic_select;
    }

    private static View row(ExpandableListView list, int flat) {
        // getChildAt indexes only the visible rows, so the flat position is shifted by the first
        // visible one: with flat position 3 and first visible position 1 this reads child 2.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    /**
     * Ids are kept in the array's order, so the department assertion also checks the order they
     * were stored in.
     */
    private static List<Integer> ids(JsonArray items) {
        List<Integer> ids = new ArrayList<>();
        items.forEach(item -> ids.add(item.getAsJsonObject().get("id").getAsInt()));
        return ids;
    }
}
