/*
 * Tests run under Robolectric against the shared StubBackend and cover three areas. The first
 * drives ConnectionManager's Volley calls (register, login, logout) and a raw array request
 * through ApiClient, then reads the text that reaches an InstallCallback. The second opens the
 * single and multi list pickers with a JSON list taken from the stub's install data, then taps
 * rows, searches, confirms and reads the result intent. The third opens the image picker and
 * answers the content request it starts. Replies come asynchronously, so each helper blocks in
 * Screens.waitUntil until the screen or a result slot shows them.
 */
package com.bellator.nr3akom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.bellator.nr3akom.Helper.RequestType;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.Ui.Activty.ImagePickerActivity;
import com.bellator.nr3akom.Ui.Activty.SelectListActivity;
import com.bellator.nr3akom.Ui.Activty.SelectListOnlyActivity;
import com.bellator.nr3akom.callback.InstallCallback;
import com.bellator.nr3akom.manager.ApiClient;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.manager.ConnectionManager;
import com.bellator.nr3akom.manager.FilePath;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import backend.StubBackend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 2: the Volley client of ConnectionManager, the two list pickers and the image picker. */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    private StubBackend stub;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Every test gets the same backend instance, so rows left by earlier tests stay; tests
        // avoid clashes by building unique emails.
        stub = StubBackend.shared();
        // ApiClient keeps the Context of its first caller for the whole process; each test is a new application.
        Field instance = ApiClient.class.getDeclaredField("apiClientInstance");
        // The field is private, so it must be made accessible before it can be written.
        instance.setAccessible(true);
        // The field is static, so the target object is null; clearing it makes the next
        // getInstance build a client bound to this test's application.
        instance.set(null, null);
    }

    // ---- ConnectionManager (Volley) ----------------------------------------------------------

    /** Calls one of ConnectionManager's methods and returns the reply that reaches the callback. */
    private interface Call {
        /**
         * An implementation calls exactly one manager method and passes the callback on, so
         * replyText can wait on whatever that call answers.
         */
        void send(ConnectionManager manager, InstallCallback callback);
    }

    /**
     * Parsing fails if the call ended in onError, because that text starts with the plain
     * "onError: " prefix rather than a JSON object.
     */
    private static JsonObject reply(Call call) {
        return JsonParser.parseString(replyText(call)).getAsJsonObject();
    }

    private static String replyText(Call call) {
        // A one-element array lets the anonymous callback write a result that the enclosing method
        // can still read after the wait.
        String[] got = new String[1];
        // A fresh ConnectionManager is built for each call, tied to the current test application.
        call.send(new ConnectionManager(RuntimeEnvironment.getApplication()), new InstallCallback() {
            @Override
            public void onStatusDone(String status) {
                got[0] = status;
            }

            @Override
            public void onError(String error) {
                // The prefix keeps an error apart from a status reply, and lets tests that expect
                // onError still wait on the same slot.
                got[0] = "onError: " + error;
            }
        });
        // Waiting ends only once the slot is non-null, so a callback handed a null status looks
        // the same as no reply at all.
        Screens.waitUntil(() -> got[0] != null);
        return got[0];
    }

    private static String status(JsonObject reply) {
        // Replies nest the outcome as {"status":{"status":...}}, so "success" or "error" is read
        // two levels down.
        return reply.getAsJsonObject("status").get("status").getAsString();
    }

    @Test
    public void volleyClientSignsUpLogsInAndOut() {
        // nanoTime makes each run's email unique against the shared backend.
        String email = "volley" + System.nanoTime() + "@test.com";
        String body = new Gson().toJson(new User("Volley User", email, "0551234567", 3, "test_token", "android",
                Accounts.PASSWORD, "", "android"));

        JsonObject signup = reply((m, c) -> m.register(body, c));
        assertEquals("success", status(signup));
        assertEquals(email, signup.getAsJsonObject("user").get("email").getAsString());
        // The stored row keeps the type 3 that was sent in the sign-up body.
        assertEquals(3, stub.userByEmail(email).get("type"));

        JsonObject login = reply((m, c) -> m.login("{\"email\":\"" + email + "\",\"password\":\"" + Accounts.PASSWORD
                + "\",\"device_type\":\"android\"}", c));
        assertEquals("success", status(login));
        // The token in the login reply must match the one the server stored for that user.
        assertEquals(stub.userByEmail(email).get("access_token"), login.getAsJsonObject("user").get("access_token").getAsString());

        // Saved as the login screen saves it, the user's token signs the logout, which the server then no longer takes.
        AppPreferences.saveString(RuntimeEnvironment.getApplication(), "userJson",
                new Gson().toJson(new Gson().fromJson(login.getAsJsonObject("user"), User.class)));
        // The body is just "{}"; the token comes from the userJson saved above, and after the
        // logout the server's stored token is null.
        assertEquals("success", status(reply((m, c) -> m.loginOut("{}", c))));
        assertNull(stub.userByEmail(email).get("access_token"));
    }

    @Test
    public void volleyLoginWithWrongPasswordGetsServersError() throws Exception {
        String email = "volleywrong" + System.nanoTime() + "@test.com";
        // The account is created outside the Volley client, so only the login goes through it.
        Accounts.signUp("Wrong Password", email, 3);

        JsonObject login = reply((m, c) -> m.login("{\"email\":\"" + email + "\",\"password\":\"nope\"}", c));

        assertEquals("error", status(login));
        // The message is a JSON array, compared as its raw text through toString.
        assertEquals("[\"These credentials do not match our records.\"]",
                login.getAsJsonObject("status").get("message").toString());
    }

    @Test
    public void volleyArrayRequestIsSentWithTheSavedUsersToken() throws Exception {
        String email = "volleyarray" + System.nanoTime() + "@test.com";
        // signIn saves the user, so ApiClient can attach that user's token to the request.
        Accounts.signIn(Accounts.signUp("Array User", email, 3));
        // An array request takes the whole URL as its path; the logout's object reply then reaches onError.
        replyText((m, c) -> ApiClient.getInstance(RuntimeEnvironment.getApplication()).sentRequest(
                RetrofitWebService.getRoot() + "api/auth/logout", Request.Method.POST, RequestType.jsonArray, "[]", c));

        // The callback gets onError text here, so success is checked on the server: the token is
        // gone.
        assertNull(stub.userByEmail(email).get("access_token"));
    }

    // ---- the pickers ---------------------------------------------------------------------------

    private static String list(String name) {
        // Returns the named array from the stub's install object as JSON text, the form the
        // pickers take in "StringList".
        return StubBackend.shared().install.getAsJsonArray(name).toString();
    }

    private static <T extends Activity> T open(Class<T> type, Intent extras) {
        // setClass mutates and reuses the caller's intent, and setup drives the activity through
        // to resumed before it is returned.
        return Robolectric.buildActivity(type, extras.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    private static RecyclerView rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycleView);
        // Rows are filled after the activity starts, so the RecyclerView is read only once it has
        // at least one laid-out child.
        Screens.waitUntil(() -> recycler.getChildCount() > 0);
        return recycler;
    }

    /** The row that shows the text (the pickers show ar_name). */
    private static View row(Activity activity, String text) {
        RecyclerView recycler = rows(activity);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // Only laid-out children are scanned, so a row scrolled out of view is not found.
            if (text.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) return row;
        }
        // The failure lists every text in the list so a wrong or missing label is easy to spot.
        throw new AssertionError("no row " + text + " in\n" + Screens.texts(recycler));
    }

    private static void search(Activity activity, String text) {
        EditText search = activity.findViewById(R.id.searchEditText);
        search.requestFocus();
        search.setText(text);
        // The always-true condition uses waitUntil only to let queued work, such as the filter,
        // settle before rows are read.
        Screens.waitUntil(() -> true);
    }

    private static void confirm(Activity activity) {
        activity.findViewById(R.id.confirmBtn).performClick();
        // Same settling step, so a finish or dialog caused by the confirm is visible to the
        // assertions.
        Screens.waitUntil(() -> true);
    }

    private static boolean ticked(Activity activity, String text) {
        // A row counts as ticked when its checkbox view is visible.
        return row(activity, text).findViewById(R.id.checkbox).getVisibility() == View.VISIBLE;
    }

    @Test
    public void singlePickerReturnsPickedIdAndName() {
        SelectListOnlyActivity picker = open(SelectListOnlyActivity.class,
                new Intent().putExtra("StringList", list("FacilityType")));

        row(picker, "مختبر").performClick();
        confirm(picker);

        ShadowActivity shadow = shadowOf(picker);
        assertTrue(picker.isFinishing());
        // The picker reports result code 2, not RESULT_OK.
        assertEquals(2, shadow.getResultCode());
        // The id comes back as the string "3", not as an int extra.
        assertEquals("3", shadow.getResultIntent().getStringExtra("code"));
        assertEquals("مختبر", shadow.getResultIntent().getStringExtra("name"));
    }

    @Test
    public void singlePickerAsksForAChoiceWhenNothingIsPicked() {
        SelectListOnlyActivity picker = open(SelectListOnlyActivity.class,
                new Intent().putExtra("StringList", list("FacilityType")));

        // Confirming with no row picked keeps the picker open and shows the you_should_select
        // dialog instead.
        confirm(picker);

        assertFalse(picker.isFinishing());
        assertTrue(Screens.dialogText().contains(picker.getString(R.string.you_should_select)));
    }

    @Test
    public void singlePickerSearchesByNameAndKeepsTheEarlierChoice() {
        SelectListOnlyActivity picker = open(SelectListOnlyActivity.class,
                new Intent().putExtra("StringList", list("Nationality")).putExtra("select_old_id", 4));
        confirm(picker);
        assertEquals("4", shadowOf(picker).getResultIntent().getStringExtra("code"));

        picker = open(SelectListOnlyActivity.class, new Intent().putExtra("StringList", list("Nationality")));
        // A Latin query narrows the list to one row whose shown text is Arabic, so the search
        // matches a field other than the shown name.
        search(picker, "yem");
        assertEquals(1, rows(picker).getChildCount());
        row(picker, "يمني").performClick();
        confirm(picker);
        assertEquals("5", shadowOf(picker).getResultIntent().getStringExtra("code"));
        assertEquals("يمني", shadowOf(picker).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void multiPickerTicksEarlierChoicesAndReturnsTheRightIdsAfterASearch() {
        JsonArray departments = StubBackend.shared().install.getAsJsonArray("DepartmentType");
        JsonArray earlier = new JsonArray();
        // Elements at index 1 and 4 are passed as the earlier choice and should appear ticked when
        // the picker opens.
        earlier.add(departments.get(1));
        earlier.add(departments.get(4));
        SelectListActivity picker = open(SelectListActivity.class, new Intent()
                .putExtra("StringList", departments.toString())
                .putExtra("StringList_old_select", earlier.toString())
                .putExtra("TypeList", "DepartmentType"));

        assertTrue(ticked(picker, "العيادات الخارجية"));
        assertTrue(ticked(picker, "الأشعة"));
        assertFalse(ticked(picker, "الطوارئ"));

        // The search cuts the list to one row; ticking it there must survive clearing the search,
        // as checked two lines on.
        search(picker, "lab");
        assertEquals(1, rows(picker).getChildCount());
        row(picker, "المختبر").performClick();
        assertTrue(ticked(picker, "المختبر"));
        search(picker, "");
        assertTrue(ticked(picker, "المختبر"));
        // Tapping a row that was ticked earlier unticks it.
        row(picker, "الأشعة").performClick();
        confirm(picker);

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(2, shadowOf(picker).getResultCode());
        // Two rows stay ticked: the earlier one kept and the one ticked during the search, giving
        // ids "2,4". These are the rows' ids, not their positions in the filtered list.
        assertEquals("2,4", result.getStringExtra("maltiSelect_int"));
        assertEquals("العيادات الخارجية,المختبر", result.getStringExtra("maltiSelect_str"));
    }

    // ---- the image picker ------------------------------------------------------------------------

    private static ImagePickerActivity pickImage(Intent extras, int resultCode, Intent picked) {
        ImagePickerActivity picker = open(ImagePickerActivity.class, extras);
        // The picker starts an ACTION_GET_CONTENT request on opening, and the test answers that
        // same intent with the given result.
        ShadowActivity.IntentForResult asked = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        shadowOf(picker).receiveResult(asked.intent, resultCode, picked);
        return picker;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imagePickerReturnsAReadableCroppedImageUnderPath() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's MediaStore reads any Uri as a blank square bitmap; the picker crops it to 2:1.
        Uri gallery = Uri.fromFile(new File(app.getFilesDir(), "gallery.png"));

        // The key "aspect_ratio_Y" keeps its capital Y as the picker reads it.
        ImagePickerActivity picker = pickImage(new Intent().putExtra("image_picker_option", 1)
                        .putExtra("lock_aspect_ratio", true).putExtra("aspect_ratio_x", 2).putExtra("aspect_ratio_Y", 1),
                Activity.RESULT_OK, new Intent().setData(gallery));

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
        Uri path = shadowOf(picker).getResultIntent().getParcelableExtra("path");
        // FilePath turns the returned Uri into a file path, and the bytes are decoded to prove the
        // file is a readable image.
        byte[] file = Files.readAllBytes(new File(FilePath.getPath(app, path)).toPath());
        Bitmap image = BitmapFactory.decodeByteArray(file, 0, file.length);
        assertTrue(image.getHeight() > 0);
        // The locked 2:1 ratio makes the width exactly twice the height.
        assertEquals(2 * image.getHeight(), image.getWidth());
    }

    @Test
    public void imagePickerCancelledReturnsCanceled() {
        // A cancelled pick carries no data intent.
        ImagePickerActivity picker = pickImage(new Intent().putExtra("image_picker_option", 1),
                Activity.RESULT_CANCELED, null);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        // The picker passes on the cancel with no result intent of its own.
        assertNull(shadowOf(picker).getResultIntent());
        assertTrue(picker.isFinishing());
    }
}
