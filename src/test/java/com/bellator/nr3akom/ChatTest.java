/*
 * Robolectric tests that drive the chat screens against the shared stub backend and Firestore,
 * with one user signed in at a time. Before each test, setUp saves the install lists and makes a
 * new facility account and a new doctor account. A test picks who is signed in with
 * Accounts.signIn, and must do so before it builds a screen, because signIn keeps the user where
 * the app reads it after a login and openOrderChat reads it from there too. Screens are opened by
 * tapping the rows and buttons a user would tap, and opened() waits for a chat's first page.
 * Results are checked in the message views and in the notifications the stub records, which
 * notificationTo finds.
 */
package com.bellator.nr3akom;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.bellator.nr3akom.ChatKit.ChatActivity;
import com.bellator.nr3akom.ChatKit.ChatAdminActivity;
import com.bellator.nr3akom.ChatKit.ChatUserActivity;
import com.bellator.nr3akom.ChatKit.Utilities;
import com.bellator.nr3akom.Model.Order;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Activty.NotficationsActivity;
import com.bellator.nr3akom.Ui.Activty.OrderDetailsActivity;
import com.bellator.nr3akom.Ui.Activty.OrderDetailsByUserActivity;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.StubBackend;

import static com.bellator.nr3akom.Screens.texts;
import static com.bellator.nr3akom.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chats: facility and doctor (ChatAdminActivity), the facility's rooms, and an order's chat (ChatActivity). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * One backend shared by every test: tests read the orders and notifications it records, so
     * counts taken from it are relative to what it held before the test began.
     */
    private final StubBackend stub = StubBackend.shared();
    /**
     * Made again in setUp for each test with a new email, so rooms and notifications from earlier
     * tests never match these ids.
     */
    private User facility;
    private User doctor;

    @Before
    public void setUp() throws IOException {
        // Grants ahead of time the recording, camera and storage permissions that the voice and
        // picture tests use.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Saves the install lists before any home screen is built, as Accounts.install does the
        // same step SplashActivity does.
        Accounts.install();
        facility = Accounts.facility("Care Clinic", email("clinic"));
        // The doctor must come after the facility: the facility's token is what creates the
        // doctor.
        doctor = Accounts.doctor(facility, "Dr Salem", email("salem"));
    }

    @Test
    public void facilityAndDoctorExchangeTextsAndAPicture() throws Exception {
        // Both sides share one room, whose id is "facilityId-doctorId", the same value checked as
        // ref_id below.
        ChatAdminActivity facilityChat = facilityOpensChatWithItsDoctor();
        assertTrue(texts(facilityChat.findViewById(R.id.textToolbar)).contains("Dr Salem"));
        send(facilityChat, "Hello doctor");

        // Signing in the doctor replaces the kept user, but the facility's screen stays alive and
        // keeps receiving messages.
        ChatAdminActivity doctorChat = doctorOpensChat();
        assertTrue(texts(doctorChat.findViewById(R.id.textToolbar)).contains("Care Clinic"));
        waitUntil(() -> shows(doctorChat, "Hello doctor"));
        send(doctorChat, "Hello clinic");
        sendPicture(doctorChat);

        // Each side must end up with both texts and exactly one picture row; a picture sent twice
        // would make the count 2.
        for (ChatAdminActivity chat : new ChatAdminActivity[]{facilityChat, doctorChat}) {
            waitUntil(() -> shows(chat, "Hello doctor") && shows(chat, "Hello clinic") && rowsWith(chat, R.id.image) == 1);
        }
        // Chats between a facility and a doctor notify with type "2"; the order chats below use
        // "1".
        assertEquals("2", notificationTo(doctor).get("type"));
        assertEquals(facility.getId() + "-" + doctor.getId(), notificationTo(doctor).get("ref_id"));
        // notificationTo returns the newest notification for a user, and its message is "sender
        // name: text".
        assertEquals("Dr Salem: Hello clinic", notificationTo(facility).get("message"));
    }

    @Test
    public void aPhotoIsSentOnceAndAClosedPickerSendsNothing() throws Exception {
        ChatAdminActivity chat = doctorOpensChat();
        // The OK result below carries no data intent, so the picture the screen sends has to come
        // from this file in the external cache.
        try (FileOutputStream out = new FileOutputStream(new File(chat.getExternalCacheDir(), "tempImage"))) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chat.findViewById(R.id.frameImageCapture).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitUntil(() -> rowsWith(chat, R.id.image) == 1);
        RecyclerView list = chat.findViewById(R.id.messagesList);
        // The count after one photo; the cancelled picker below must leave it unchanged.
        int shown = list.getAdapter().getItemCount();

        chat.findViewById(R.id.frameImageCapture).performClick();
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The condition holds at once, so this only lets waitUntil run what it runs before its
        // first check; then the count is compared.
        waitUntil(() -> true);
        assertEquals(shown, list.getAdapter().getItemCount());
    }

    @Test
    public void aTextIsSentWhenItsNotificationFailsWithNoMessage() throws Exception {
        ChatAdminActivity chat = doctorOpensChat();
        // The text must still reach the list while the notification call fails without a message.
        Screens.failingWithNoMessage(() -> send(chat, "Are you there?"));
        assertTrue(shows(chat, "Are you there?"));
    }

    @Test
    public void aClosedChatTakesNoMoreMessages() throws Exception {
        Accounts.signIn(doctor);
        MainDoctorActivity home = Robolectric.buildActivity(MainDoctorActivity.class).setup().get();
        tap(home.findViewById(R.id.recyclerHome), 1);
        // Built from the started intent through a controller, so the test can take this screen
        // through pause, stop and destroy itself.
        ActivityController<ChatAdminActivity> closed = Robolectric.buildActivity(ChatAdminActivity.class, Screens.nextStarted()).setup();
        waitUntil(() -> closed.get().findViewById(R.id.loadingIndicator).getVisibility() != View.VISIBLE);
        // After destroy, the closed screen's adapter must not grow when a message is sent from a
        // second screen.
        closed.pause().stop().destroy();
        RecyclerView list = closed.get().findViewById(R.id.messagesList);
        int shown = list.getAdapter().getItemCount();

        send(doctorOpensChat(), "Sent after the first screen closed");
        assertEquals(shown, list.getAdapter().getItemCount());
    }

    @Test
    public void theFacilitysRoomListShowsTheRoomAndOpensIt() throws Exception {
        Accounts.signIn(facility);
        ChatUserActivity rooms = roomList();
        // Before any message the facility has no rooms, so the empty layout shows.
        assertEquals(View.VISIBLE, rooms.findViewById(R.id.layout_empty).getVisibility());

        send(facilityOpensChatWithItsDoctor(), "Your shift starts at nine");

        // A new room list is built because the first one was loaded before the room existed.
        rooms = roomList();
        RecyclerView list = rooms.findViewById(R.id.recyclerChat);
        // Exactly one room row: the one chat with the doctor.
        waitUntil(() -> list.getChildCount() == 1);
        assertTrue(texts(list).contains("Dr Salem"));
        list.getChildAt(0).findViewById(R.id.linerChat).performClick();
        ChatAdminActivity chat = opened();
        waitUntil(() -> shows(chat, "Your shift starts at nine"));
    }

    @Test
    public void aVoiceMessageIsSentAndItsRowPlays() throws Exception {
        ChatAdminActivity chat = doctorOpensChat();
        View record = chat.findViewById(R.id.frameVoiceRecording);
        // Holding the record button down shows the recording bar; lifting it sends the voice.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.linearRecording).getVisibility());
        // The recorder of the test's host writes nothing: the test makes the recorded file.
        try (FileOutputStream out = new FileOutputStream(new File(chat.getCacheDir(), "mediafile"))) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' '});
        }
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // One voice row with a play button, and the recording bar is gone.
        waitUntil(() -> rowsWith(chat, R.id.playImageButton) == 1);
        assertEquals(View.GONE, chat.findViewById(R.id.linearRecording).getVisibility());

        // Each file the player opens reports a 3000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        View play = chat.findViewById(R.id.playImageButton);
        View pause = chat.findViewById(R.id.pauseImageButton);
        SeekBar bar = chat.findViewById(R.id.voiceSeekBar);
        play.performClick();
        stepUntil(() -> pause.getVisibility() == View.VISIBLE);
        // The row's progress thread paces itself with SystemClock.sleep, which this host runs at once by moving
        // the clock: once the voice has played 600 ms, the main looper runs one task at a time to see each step.
        for (long end = System.currentTimeMillis() + 10000; ChatAdminActivity.mediaPlayer.getCurrentPosition() < 600
                && System.currentTimeMillis() < end; ) Thread.yield();
        // The second condition ends the stepping early, so a row that stopped playing fails on the
        // message below instead of timing out.
        stepUntil(() -> bar.getProgress() == 10 || pause.getVisibility() != View.VISIBLE);
        assertEquals("the row went back to play", View.VISIBLE, pause.getVisibility());
        assertEquals(10, bar.getProgress());
        assertTrue(ChatAdminActivity.mediaPlayer.isPlaying());
        // Pausing brings the play button back and stops the static player that the rows share.
        pause.performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        assertFalse(ChatAdminActivity.mediaPlayer.isPlaying());
    }

    @Test
    public void aVoiceWhoseUploadFailsTakesTheLoadingBarAwayAndSaysSo() throws Exception {
        ChatAdminActivity chat = doctorOpensChat();
        View record = chat.findViewById(R.id.frameVoiceRecording);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The recorder of the test's host writes nothing, so the upload finds no file.
        new File(chat.getCacheDir(), "mediafile").delete();
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Lets the failed upload's work run once before the loading bar and toast are checked.
        waitUntil(() -> true);
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.viewLoading).getVisibility());
        // The toast must equal the app's error text exactly.
        assertEquals("يوجد خطأ ما", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void voicesThatCannotBeFetchedGiveTheirPlayButtonsBackAndCrashNothing() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler kept = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread; the handler that was in place is put back
        // in finally, even when a wait times out.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            ChatAdminActivity chat = doctorOpensChat();
            // Same room id as the ref_id of the chat notifications: "facilityId-doctorId".
            String room = facility.getId() + "-" + doctor.getId();
            // The room's messages collection, written directly so the open screen receives voice
            // rows that no upload made.
            CollectionReference messages = FirebaseFirestore.getInstance().collection("chat::")
                    .document(room + "::" + room).collection(room + "::" + room);
            // One voice of each side, at an address where nothing answers.
            for (User sender : new User[]{doctor, facility}) {
                Map<String, Object> voice = new HashMap<>();
                voice.put("type", "VOICE");
                voice.put("creationDate", System.currentTimeMillis());
                voice.put("senderId", sender.getId());
                voice.put("displayName", sender.getName());
                // Port 1 on the local host, where nothing answers, so every fetch fails; nanoTime
                // keeps the two addresses apart.
                voice.put("downloadUrl", "http://127.0.0.1:1/voice" + System.nanoTime() + ".m4a");
                // The sender's type is stored as a string, one voice for each side's row layout.
                voice.put("typeUser", "" + sender.getType());
                messages.add(voice);
            }
            RecyclerView list = chat.findViewById(R.id.messagesList);
            waitUntil(() -> rowsWith(chat, R.id.playImageButton) == 2);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // Only rows that have a play button are tapped.
                if (row.findViewById(R.id.playImageButton) == null) continue;
                row.findViewById(R.id.playImageButton).performClick();
                // After the failed fetch, the row must show its play button again with the loading
                // spinner hidden.
                waitUntil(() -> row.findViewById(R.id.playImageButton).getVisibility() == View.VISIBLE
                        && row.findViewById(R.id.progressBarLoading).getVisibility() == View.GONE);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(kept);
        }
        // Comparing the string makes a failure print the collected exceptions.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void aPatientAndTheFacilityExchangeMessagesOnAnOrdersChat() throws Exception {
        User patient = Accounts.patient("Huda", email("huda"));
        // An empty doctor id accepts the order with no doctor.
        int order = acceptedOrder(patient, "");

        Accounts.signIn(facility);
        ChatActivity facilityChat = openOrderChat(OrderDetailsActivity.class, order);
        send(facilityChat, "Your results are ready");
        // Order chats notify with type "1", and ref_id is the order id.
        assertEquals("1", notificationTo(patient).get("type"));
        assertEquals("" + order, notificationTo(patient).get("ref_id"));

        Accounts.signIn(patient);
        MainUserActivity patientHome = Robolectric.buildActivity(MainUserActivity.class).setup().get();
        openNotification(patientHome, "Your results are ready");
        // Two screens open in turn: this one builds the screen the dialog's button started, then
        // opened() builds the chat that screen starts.
        Screens.openNext();
        ChatActivity patientChat = opened();
        // The toolbar shows the facility's own name, not its account name.
        assertTrue(texts(patientChat.findViewById(R.id.textToolbar)).contains(facility.getFacility().getName()));
        waitUntil(() -> shows(patientChat, "Your results are ready"));
        send(patientChat, "Thank you");
        assertEquals("1", notificationTo(facility).get("type"));
        assertEquals("" + order, notificationTo(facility).get("ref_id"));

        Accounts.signIn(facility);
        NotficationsActivity notifications = Robolectric.buildActivity(NotficationsActivity.class).setup().get();
        openNotification(notifications, "Thank you");
        Screens.openNext();
        ChatActivity facilityAgain = opened();
        waitUntil(() -> shows(facilityAgain, "Your results are ready") && shows(facilityAgain, "Thank you"));
        // An order's chat keeps no room-index entries.
        assertEquals(0, index(patient.getId()).get().getResult().size());
        assertEquals(0, index(facility.getId()).get().getResult().size());
    }

    @Test
    public void onAnOrderWithADoctorThePatientTellsTheFacilityAndTheDoctorAndTheDoctorTellsThePatient() throws Exception {
        User patient = Accounts.patient("Omar", email("omar"));
        int order = acceptedOrder(patient, doctor.getId());
        // Taken before the chat, so the checks below count only the notifications this chat adds.
        int before = stub.notifications.size();

        Accounts.signIn(patient);
        send(openOrderChat(OrderDetailsByUserActivity.class, order), "Is the doctor in?");
        // With a doctor on the order, one patient message makes two notifications: one to the
        // facility and one to the doctor.
        waitUntil(() -> stub.notifications.size() == before + 2);
        assertEquals("Omar: Is the doctor in?", notificationTo(facility).get("message"));
        assertEquals("Omar: Is the doctor in?", notificationTo(doctor).get("message"));
        assertEquals("1", notificationTo(doctor).get("type"));

        Accounts.signIn(doctor);
        ChatActivity doctorChat = openOrderChat(OrderDetailsActivity.class, order);
        waitUntil(() -> shows(doctorChat, "Is the doctor in?"));
        send(doctorChat, "Yes, till five");
        // The doctor's reply adds one more, to the patient only.
        waitUntil(() -> stub.notifications.size() == before + 3);
        assertEquals("Dr Salem: Yes, till five", notificationTo(patient).get("message"));
        assertEquals("" + order, notificationTo(patient).get("ref_id"));
    }

    @Test
    public void scrollingUpLoadsTheOlderPage() throws Exception {
        ChatAdminActivity first = doctorOpensChat();
        for (int i = 1; i <= 13; i++) {
            send(first, String.format("Message %02d", i));
        }

        // A second screen loads the room from the start, so it shows only the newest page.
        ChatAdminActivity chat = doctorOpensChat();
        RecyclerView list = chat.findViewById(R.id.messagesList);
        waitUntil(() -> shows(chat, "Message 13"));
        // The first page holds fewer than 13 messages, so the oldest must come in a later page.
        assertTrue(list.getAdapter().getItemCount() < 13);
        waitUntil(() -> {
            // Each try scrolls to the last loaded row again, which is where older pages are asked
            // for.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return shows(chat, "Message 01");
        });
        assertEquals(13, list.getAdapter().getItemCount());
        // Position 0 is the newest message, so position 12 is "Message 01" and position 11 is
        // "Message 02".
        assertTrue(texts(list.findViewHolderForAdapterPosition(12).itemView).contains("Message 01"));
        assertTrue(texts(list.findViewHolderForAdapterPosition(11).itemView).contains("Message 02"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void pixelsBecomeDpAtTheScreensDensity() {
        // xhdpi has a density of 2.0, so 30 px divided by 2.0 gives 15 dp.
        assertEquals(15f, Utilities.convertPxToDp(30), 0.001f);
    }

    private ChatAdminActivity facilityOpensChatWithItsDoctor() throws Exception {
        Accounts.signIn(facility);
        HomeCompanyActivity home = Robolectric.buildActivity(HomeCompanyActivity.class).setup().get();
        // Row 0 of the facility home opens the part whose chat_doctor_layout leads to the chat
        // with the doctor.
        tap(home.findViewById(R.id.recyclerHome), 0);
        waitUntil(() -> home.findViewById(R.id.chat_doctor_layout) != null);
        home.findViewById(R.id.chat_doctor_layout).performClick();
        return opened();
    }

    private ChatAdminActivity doctorOpensChat() throws Exception {
        Accounts.signIn(doctor);
        MainDoctorActivity home = Robolectric.buildActivity(MainDoctorActivity.class).setup().get();
        // Row 1 of the doctor's home opens the chat with the facility.
        tap(home.findViewById(R.id.recyclerHome), 1);
        return opened();
    }

    private ChatUserActivity roomList() throws Exception {
        HomeCompanyActivity home = Robolectric.buildActivity(HomeCompanyActivity.class).setup().get();
        // Row 3 of the facility home opens the room list. It waits until the avi spinner is GONE,
        // so the list or empty layout reflects the loaded rooms. The caller must already have
        // signed in the facility.
        tap(home.findViewById(R.id.recyclerHome), 3);
        ChatUserActivity rooms = Screens.openNext();
        waitUntil(() -> rooms.findViewById(R.id.avi).getVisibility() == View.GONE);
        return rooms;
    }

    /** A service-7 order (remote consultation, section 10) of the patient that the facility has accepted. */
    private int acceptedOrder(User patient, String doctorId) throws IOException {
        // The id is the stub's order count, which matches only when the stub numbers orders from 1
        // and this order is the newest. The status is sent as "1" with the doctor id, which may be
        // empty.
        Accounts.order(patient, facility, 10);
        int id = stub.orders.size();
        RetrofitWebService.getService().ChangeStatusOrderById(id, "en", "Bearer " + facility.getAccess_token(),
                "Accept: application/json", "1", "", doctorId).execute();
        return id;
    }

    /** The order's screen, opened as the order lists open it, then its chat button. */
    private static ChatActivity openOrderChat(Class<? extends Activity> screen, int id) throws Exception {
        // Reads the signed-in user from "userJson", so callers must sign in before calling this.
        // The order is fetched with that user's token and passed as JSON in the "orderJson" extra.
        User me = new Gson().fromJson(AppPreferences.getString(RuntimeEnvironment.getApplication(), "userJson"), User.class);
        Order order = RetrofitWebService.getService().GetOrderById(id, "en", "Bearer " + me.getAccess_token())
                .execute().body().getOrder();
        Activity details = Robolectric.buildActivity(screen,
                new Intent().putExtra("orderJson", new Gson().toJson(order))).setup().get();
        // The chat button may appear after the screen has loaded, so the test waits until it
        // exists and is visible.
        waitUntil(() -> details.findViewById(R.id.btn_open_chat) != null
                && details.findViewById(R.id.btn_open_chat).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.btn_open_chat).performClick();
        return opened();
    }

    /** Taps the notification row that shows the text, then the dialog's open button. */
    private static void openNotification(Activity screen, String text) {
        // Waits for a matching row, then checks that the dialog repeats the text before its open
        // button is tapped.
        waitUntil(() -> notificationRow(screen, text) != null);
        notificationRow(screen, text).findViewById(R.id.layout_view_inside).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(text));
        dialog.findViewById(R.id.openchat_dialog).performClick();
    }

    private static View notificationRow(Activity screen, String text) {
        // Checks only the rows currently attached to the list. It returns null while the list is
        // missing or no row matches.
        RecyclerView list = screen.findViewById(R.id.recycler_notification);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The user's room index, as ChatAdminActivity writes it. */
    private static Query index(String userId) {
        // The index lives under "usersChat::" in the document "facility::" plus the user id.
        return FirebaseFirestore.getInstance().collection("usersChat::").document("facility::" + userId).collection("chat::");
    }

    /** Runs the main looper one task at a time until the condition holds. */
    private static void stepUntil(BooleanSupplier condition) {
        // A 60 s wall-clock limit. Each pass runs one queued main-looper task, so a passing state
        // that the next task would replace can still be seen.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.yield();
        }
    }

    private static void tap(RecyclerView list, int position) {
        // The holder exists only once the list has its data and has laid out that position.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The next chat screen, once its first page has come. */
    private static <T extends Activity> T opened() throws ClassNotFoundException {
        T chat = Screens.openNext();
        // The screen counts as opened once its loading indicator is no longer VISIBLE.
        waitUntil(() -> chat.findViewById(R.id.loadingIndicator).getVisibility() != View.VISIBLE);
        return chat;
    }

    private static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.editTextMessage)).setText(text);
        chat.findViewById(R.id.frameSendMessage).performClick();
        // Returns only after the text shows in the list, so callers can send several messages in
        // order.
        waitUntil(() -> shows(chat, text));
    }

    /** Picks a picture from the gallery: a PNG file that the test makes. */
    private static void sendPicture(Activity chat) throws IOException {
        chat.findViewById(R.id.frameImageCapture).performClick();
        // Sends nothing by itself: callers wait for the picture row. The result's data Uri points
        // at a PNG the test writes into the cache.
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        File picture = new File(chat.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    private static boolean shows(Activity chat, String text) {
        // Only rows that are bound and attached add their text.
        return texts(chat.findViewById(R.id.messagesList)).contains(text);
    }

    private static int rowsWith(Activity chat, int id) {
        RecyclerView list = chat.findViewById(R.id.messagesList);
        int rows = 0;
        // Counts attached rows that contain the view; rows scrolled out of view are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) rows++;
        }
        return rows;
    }

    /** The newest notification that the stub holds for the user. */
    private Map<String, Object> notificationTo(User user) {
        // Locks the stub while scanning from the end, so it finds the newest match. user_id goes
        // through String.valueOf so it can match the user's string id whatever type it was stored
        // as. With no match it returns null.
        synchronized (stub) {
            for (int i = stub.notifications.size() - 1; i >= 0; i--) {
                if (String.valueOf(stub.notifications.get(i).get("user_id")).equals(user.getId())) {
                    return stub.notifications.get(i);
                }
            }
        }
        return null;
    }

    private static String email(String name) {
        // nanoTime makes each address new, so the shared stub never sees a duplicate sign-up.
        return name + System.nanoTime() + "@example.com";
    }
}
