/*
 * Runs a one-to-one chat screen backed by a Firestore subcollection, showing text, image and voice
 * messages in a ChatKit list. onCreate reads the room and participant ids from the launching
 * Intent and the signed-in user from preferences, builds the room path, and checks whether each
 * side already has a room-index entry. It then starts a paged history load and a live listener for
 * newer messages. Sending only writes a document to the room, and the live listener is what puts
 * it on screen; while the room is new each send also writes both index entries, and the first send
 * of the screen asks the web service for a push notification. Images and voice clips are uploaded
 * to Firebase Storage first and sent as their download URLs.
 */
package com.bellator.nr3akom.ChatKit;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.app.MyApplication;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.RootResponse;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * ContentChecker routes voice messages to custom holders, OnLoadMoreListener drives paging of
 * older history, the touch listener handles press-and-hold recording, and the click listener
 * handles the send and image buttons.
 */
public class ChatAdminActivity extends AppCompatActivity implements MessageHolders.ContentChecker<Message>,
        MessagesListAdapter.OnLoadMoreListener, View.OnTouchListener, View.OnClickListener, MessagesListAdapter.OnMessageClickListener<Message> {

    /**
     * Content type id registered with MessageHolders for voice messages; hasContentFor answers for
     * this id.
     */
    private static final byte CONTENT_TYPE_VOICE = 1;
    private static final byte VIEW_TYPE_TEXT_MESSAGE = 1;
    /**
     * Request codes that tie the picker result and the two permission prompts back to this
     * activity.
     */
    private static final int PICK_IMAGE_ID = 200;
    private static final int PERMISSION_REQUEST_CODE = 100;
    private static final int PERMISSION_RECORDING_REQUEST_CODE = 300;

    /**
     * Static, so the player and the voice cache are shared by every instance of this screen rather
     * than owned by one.
     */
    public static MediaPlayer mediaPlayer = new MediaPlayer();
    public static HashMap<String, String> cachedVoices = new HashMap<>();
    /**
     * Updated from EventBus posts in onAdapterSoundPlay.
     */
    public static String currentSession = "";


    FirebaseFirestore db;
    CountDownTimer downTimer;
    /**
     * The room's message collection, set once in onCreate and used by every send and fetch.
     */
    CollectionReference ref;
    CollectionReference refChatRoom;
    /**
     * Handle for the live listener, removed in onDestroy.
     */
    ListenerRegistration realTimeListener;
    MessagesListAdapter<Message> adapter;
    FirebaseStorage storage;
    /**
     * True only while the trimmed input is non-empty; onSubmit sends nothing otherwise.
     */
    boolean isEnabledToSend = false;

    ImageView imageBack;
    MessagesList messagesList;
    FrameLayout frameImageCapture;
    FrameLayout frameVoiceRecording;
    FrameLayout frameSendMessage;
    EditText editTextMessage;
    ImageView imageViewSend;


    /**
     * Overwritten by getCollectionName with the signed-in user's id; the adapter uses this value
     * to show this user's own messages as outgoing.
     */
    private String senderId = "12";
    private String displayName = "";
    private String cimpanyId = "500";
    /**
     * Used as the notification recipient when the signed-in user's type is 2.
     */
    private String UserCompanyID="";
    private String user_id;
    ConstraintLayout constraintLayoutContainer;
    AVLoadingIndicatorView loadingIndicator;
    /**
     * Paging cursor: the oldest message document loaded so far, or null before the first page.
     */
    private DocumentSnapshot lastDocument = null;
    private Gson gson;
    private String json;
    private String CompanyID="";
    /**
     * Set to true when either participant has no index entry for this room; while true, sends and
     * image picks write both entries and onLoadMore does nothing.
     */
    boolean firstTime=false;
    /**
     * Room-index fields written to both participants' index documents; creationDate is added at
     * the moment of writing.
     */
    Map<String, String> map = new HashMap<>();
    /**
     * userID is the other participant's id from the Intent; companyPic and userName describe the
     * signed-in user.
     */
    String userID,companyPic,companyName,userName;
    private String chatRoomId;


    //view used to show upload progress
    private View viewLoading;

    //used variables to handle recording and displays
    private TextView textViewRecordingText;
    private TextView textViewRecordingCounter;
    private LinearLayout linearRecording;

    String idAndroid;
    /**
     * Holds one older page while it is being parsed, so fetchMessages can append it to the adapter
     * in a single call.
     */
    List<Message> loadMoreMessages;



    private MediaRecorder recorder;

    /**
     * User type from the stored profile; 1 and 2 choose different notification recipients in
     * SendNotfication.
     */
    int typeUser=1;

    ObjectAnimator objectAnimator=null;

    /**
     * Loads avatars and image message pictures with Glide, using the application context rather
     * than this activity.
     */
    ImageLoader imageLoader = new ImageLoader() {
        @Override
        public void loadImage(ImageView imageView, String url) {
            Glide.with(getApplicationContext()).load(url).into(imageView);
        }
    };

    /**
     * Assigns senderId and cimpanyId as a side effect, so it must run before the adapter is built
     * and before map gets companyId. It returns the room id joined to itself, e.g.
     * chatRoomId "abc" gives "abc::abc".
     */
    private String getCollectionName() {
        senderId = user_id;
        cimpanyId=CompanyID;
        return chatRoomId + "::" + chatRoomId ;
    }

    /**
     * Treats the stored value "0" as signed out and returns null; any other value is parsed as
     * JSON into a new model User on each call.
     */
    private com.bellator.nr3akom.Model.User getUserToken() {
        String jsonRecieved = AppPreferences.getString(getApplicationContext(), "userJson");

        if (!TextUtils.equals(jsonRecieved, "0")) {
            //User is authenticated
            return new Gson().fromJson(jsonRecieved, com.bellator.nr3akom.Model.User.class);

        }return null;
    }


    /**
     * API 21 is required for FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. The user fields must be read
     * before the first getCollectionName call, which copies user_id into senderId, and before the
     * adapter is created with that senderId.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLanguage.setContentLang(ChatAdminActivity.this);
        setContentView(R.layout.activity_chat_chat);
        FontManager.applyFont(this,  findViewById(R.id.layout) );
        Window window = getWindow();

// clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Firebase is initialised before the Firestore and Storage instances are requested.
        FirebaseApp.initializeApp(this);

        db = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance();


        // Intent extras name the other participant, the company, its display name and the room; a
        // missing extra leaves its field null.
        userID=getIntent().getStringExtra("user_id");
        CompanyID=getIntent().getStringExtra("CompanyID");
        UserCompanyID=getIntent().getStringExtra("UserCompanyID");
        companyName=getIntent().getStringExtra("companyName");
        chatRoomId=getIntent().getStringExtra("chatRoomId");
        Log.e("tDoctorId", "" + userID);
        gson = new Gson();


        json = AppPreferences.getString(getApplicationContext(), "userJson");
        // When signed out, user_id, companyPic and displayName keep their defaults and typeUser
        // stays 1.
        if(getUserToken()!=null) {
            user_id = getUserToken().getId();
            typeUser = getUserToken().getType();
            companyPic=getUserToken().getImage();
            displayName=getUserToken().getName();


            Log.e("userinfo", user_id + " " + typeUser + " " + companyPic);
        }
        initUIMainComponents();

        // The room document and its message subcollection share one name, e.g. chatRoomId "abc"
        // gives chat::/abc::abc/abc::abc.
        ref = db.collection("chat::").document(getCollectionName()).collection(getCollectionName());
        map.put("userId",userID);
        map.put("companyId",cimpanyId);
        map.put("companyName",companyName);
        map.put("displayName",displayName);
        map.put("chatRoomId",getCollectionName());
        map.put("companyPic",companyPic);
        map.put("typeUser",""+typeUser);

        // Looks for this room in the company's index; an empty result marks the room as new.
        // Neither lookup ever sets firstTime back to false.
        db.collection("usersChat::").document("facility::"+cimpanyId).collection("chat::").whereEqualTo("chatRoomId",getCollectionName()).get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot documentSnapshots) {
                if(documentSnapshots.size()==0){
                    firstTime=writesRoomIndex();
                }
            }
        });
        // Same lookup in the signed-in user's index, which is also keyed with the "facility::"
        // prefix.
        db.collection("usersChat::").document("facility::"+user_id).collection("chat::").whereEqualTo("chatRoomId",getCollectionName()).get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot documentSnapshots) {
                if(documentSnapshots.size()==0){
                    firstTime=writesRoomIndex();
                }
            }
        });


        // Both queries complete asynchronously on the main thread after onCreate returns, so
        // adapter already exists when their callbacks add messages.
        fetchMessages(false);
        fetchRealTimeMessages();

        // Voice messages get separate incoming and outgoing layouts; hasContentFor decides which
        // messages use them.
        MessageHolders holders = new MessageHolders()
                .registerContentType(
                        CONTENT_TYPE_VOICE,
                        IncomingVoiceMessageViewHolder.class,
                        R.layout.item_custom_incoming_voice_message,
                        OutcomingVoiceMessageViewHolder.class,
                        R.layout.item_custom_outcoming_voice_message,
                        this);

        // Created after getCollectionName has set senderId, so own messages are told apart from
        // the other side's.
        adapter = new MessagesListAdapter<>(senderId, holders, imageLoader);
        adapter.setLoadMoreListener(ChatAdminActivity.this);
        adapter.setOnMessageClickListener(ChatAdminActivity.this);
        messagesList.setAdapter(adapter);
    }

    /**
     * Whether this screen keeps both participants' room-index entries; the order chat does not.
     */
    boolean writesRoomIndex() {
        return true;
    }

    private int GetCounterMessages(){
        final int[] itemCount = {0};

        //get the total count of documents in the chat collection
        ref.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        if (task.isSuccessful()) {
                            int count = 0;
                            for (DocumentSnapshot document : task.getResult()) {
                                count++;
                            }
                            Log.d("TAGref", "count : "+itemCount[0], task.getException());
                            itemCount[0] = count;


                        } else {
                            Log.d("TAGref", "Error getting documents: ", task.getException());
                            itemCount[0]=0;

                        }
                    }
                });



        return itemCount[0];
    }



    /**
     * Finds the views and wires listeners, then hides the chat area behind the spinner until
     * fetchMessages delivers the first page. Reads companyName and CompanyID, so it runs after the
     * Intent extras are read.
     */
    private void initUIMainComponents() {
        //Initialize Views used in the Activity
        imageBack=findViewById(R.id.imageBack);
        textToolbar=findViewById(R.id.textToolbar);
        messagesList = (MessagesList) findViewById(R.id.messagesList);

        frameImageCapture = (FrameLayout) findViewById(R.id.frameImageCapture);
        frameVoiceRecording = (FrameLayout) findViewById(R.id.frameVoiceRecording);
        frameSendMessage = (FrameLayout) findViewById(R.id.frameSendMessage);
        editTextMessage = (EditText) findViewById(R.id.editTextMessage);
        imageViewSend = (ImageView) findViewById(R.id.imageViewSend);
        linearRecording = (LinearLayout) findViewById(R.id.linearRecording);
        textViewRecordingText = (TextView) findViewById(R.id.textViewRecordingText);
        textViewRecordingCounter = (TextView) findViewById(R.id.textViewRecordingCounter);
        viewLoading = findViewById(R.id.viewLoading);
        frameVoiceRecording.setOnTouchListener(this);
        frameImageCapture.setOnClickListener(this);
        frameSendMessage.setOnClickListener(this);

        constraintLayoutContainer=findViewById(R.id.constraintLayoutContainer);
        loadingIndicator=findViewById(R.id.loadingIndicator);
        loadingIndicator.setVisibility(View.VISIBLE);
        constraintLayoutContainer.setVisibility(View.INVISIBLE);
        loadMoreMessages=new ArrayList<>();
        handleMessageTextChange();

        textToolbar.setText(" "+companyName);

        // A CompanyID of "0" closes the screen with an error toast.
        if ("0".equals(CompanyID)){
            finish();
            Toast.makeText(this,"يوجد خطأ ما",Toast.LENGTH_SHORT).show();
        }

        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
    }

    /**
     * Swaps the spinner for the chat area; fetchMessages calls it once, after the first successful
     * page.
     */
    void hideIndicator(){
        loadingIndicator.setVisibility(View.INVISIBLE);
        constraintLayoutContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the loading bar horizontally from 150dp left of the screen to the screen width, once
     * per second, restarting each time until hideUploadingLoading hides the view.
     */
    private void showUploadingLoading(){
        viewLoading.setVisibility(View.VISIBLE);
        objectAnimator= ObjectAnimator.ofFloat(viewLoading, "x",-Utilities.convertDpToPixel(150),Utilities.convertDpToPixel(Utilities.getScreenWidthInDPs(ChatAdminActivity.this)));
        // setting it for 1 seconds
        objectAnimator.setDuration(1000);
        //setting repeat mode
        objectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        //set repeat infinite
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        // start the animation
        objectAnimator.start();
    }


    private void hideUploadingLoading(){
        viewLoading.setVisibility(View.INVISIBLE);
        if (objectAnimator!=null){
            objectAnimator=null;
        }
    }

    /**
     * Keeps isEnabledToSend and the send button's look in step with the input; whitespace-only
     * text counts as empty, e.g. "  " leaves sending disabled.
     */
    private void handleMessageTextChange() {
        editTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (editTextMessage.getText().toString().trim().length()>0) {
                    isEnabledToSend=true;
                    frameSendMessage.setBackground(ActivityCompat.getDrawable(MyApplication.getInstance(), R.drawable.corner_reduis_selected));
                    imageViewSend.setImageDrawable(ActivityCompat.getDrawable(MyApplication.getInstance(), R.drawable.ic_chat_send_white));

                } else {
                    isEnabledToSend=false;
                    imageViewSend.setImageDrawable(ActivityCompat.getDrawable(MyApplication.getInstance(), R.drawable.ic_chat_send_black));
                    frameSendMessage.setBackground(ActivityCompat.getDrawable(MyApplication.getInstance(), R.drawable.corner_reduis));

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * ChatKit asks this for each message and registered type; a message uses the voice holders
     * only when its voice has a non-null, non-empty URL, and any other type answers false.
     */
    @Override
    public boolean hasContentFor(Message message, byte type) {
        switch (type) {
            case CONTENT_TYPE_VOICE:
                return message.getVoice() != null
                        && message.getVoice().getUrl() != null
                        && !message.getVoice().getUrl().isEmpty();
        }
        return false;
    }

    /**
     * EventBus delivers posted String session ids here on the main thread while the screen is
     * between onStart and onStop, and the id is kept in the static currentSession.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdapterSoundPlay(String sessionID) {
        currentSession = sessionID;
    }

    @Override
    public void onStop() {
        // Balances the register in onStart, so EventBus holds no reference to a stopped screen.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Stops Firestore from delivering snapshots to a destroyed activity.
        realTimeListener.remove();
        super.onDestroy();
    }

    /**
     * Sends the trimmed text and clears the input, which through the text watcher turns the send
     * button back off. While the room is new it writes the index map with the current time to both
     * the user's and the company's index documents, named after the room.
     */
    private void onSubmit() {
        if (isEnabledToSend) {
            sendTextMessage(editTextMessage.getText().toString().trim());
            editTextMessage.setText("");
            if (firstTime){
                map.put("creationDate",""+System.currentTimeMillis());
                db.collection("usersChat::").document("facility::"+user_id).collection("chat::").document(getCollectionName()).set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        task.isSuccessful();
                    }
                });
                db.collection("usersChat::").document("facility::"+cimpanyId).collection("chat::").document(getCollectionName()).set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        task.isSuccessful();
                    }
                });
            }
        }
    }

    /**
     * Records mono HE-AAC in an MPEG-4 container at 44.1 kHz and 96 kbps. Every recording
     * overwrites the same cache file, which uploadVoice reads afterwards; without permission it
     * only asks for it and records nothing.
     */
    private void recordingVoice() {
        if (checkRecordingPermission()) {
            try {
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
                recorder.setAudioChannels(1);
                recorder.setAudioSamplingRate(44100);
                recorder.setAudioEncodingBitRate(96000);
                voiceMediaPath = MyApplication.getInstance().getCacheDir() + File.separator + "mediafile";
                recorder.setOutputFile(voiceMediaPath);
                recorder.prepare();
                recorder.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            requestRecordingPermissions();
        }
    }

    /**
     * Opens the picker only when all three permissions are held, otherwise it requests them. The
     * index writes happen when the picker opens, whether or not an image is later sent.
     */
    private void onImagePick() {
        if (checkPermission()) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            startActivityForResult(ImagePicker.getPickImageIntent(ChatAdminActivity.this), PICK_IMAGE_ID);
            if (firstTime){
                map.put("creationDate",""+System.currentTimeMillis());
                db.collection("usersChat::").document("facility::"+cimpanyId).collection("chat::").document(getCollectionName()).set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        task.isSuccessful();
                    }
                });
                db.collection("usersChat::").document("facility::"+user_id).collection("chat::").document(getCollectionName()).set(map).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        task.isSuccessful();
                    }
                });
            }

        } else {
            requestReadAndWritePermissions();
        }
    }

    boolean hasAttachment = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result is treated as a camera capture, which is read back from "tempImage" in the
        // external cache. If that file is missing, or the picker was closed, nothing is uploaded.
        if (requestCode == PICK_IMAGE_ID) {
            if (resultCode != RESULT_OK) {
                return;
            }
            if (data != null) {
                hasAttachment = true;
                Bitmap uploadBitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                uploadImage(uploadBitmap);
            } else {//camera
                hasAttachment = true;
                File file = new File(getExternalCacheDir(), "tempImage");
                if (file.exists()) {
                    Bitmap uploadBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), new BitmapFactory.Options());
                    uploadImage(uploadBitmap);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Requests storage read and write plus camera together, matching the three checks in
     * checkPermission.
     */
    private void requestReadAndWritePermissions() {
        //And finally ask for the permission
        ActivityCompat.requestPermissions(ChatAdminActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
                PERMISSION_REQUEST_CODE);
    }

    private void requestRecordingPermissions() {
        //And finally ask for the permission
        ActivityCompat.requestPermissions(ChatAdminActivity.this, new String[]{Manifest.permission.RECORD_AUDIO},
                PERMISSION_RECORDING_REQUEST_CODE);
    }

    /**
     * True only if all three permissions are granted.
     */
    private boolean checkPermission() {
        return (ActivityCompat.checkSelfPermission(ChatAdminActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ChatAdminActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(ChatAdminActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean checkRecordingPermission() {
        return (ActivityCompat.checkSelfPermission(ChatAdminActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Loads pages of six messages, newest first. For example, with messages at times 1 to 10, the
     * first call gets 10 down to 5, reverses them to 5..10 and adds each to the start, so 10 ends
     * up newest and the cursor becomes 5. The next load-more call starts after 5, gets 4 down to 1
     * and appends them at the end in that order, leaving the cursor at 1.
     */
    private void fetchMessages(boolean isLoadMore) {
        Query query = this.ref.orderBy("creationDate", Query.Direction.DESCENDING).limit(6);
        if (this.lastDocument != null)
            query = query.startAfter(this.lastDocument.getDouble("creationDate"));
        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {

            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    List<DocumentSnapshot> items = task.getResult().getDocuments();
                    // Initial loads go oldest to newest because each addToStart puts the message
                    // ahead of the previous one.
                    if (!isLoadMore)
                        Collections.reverse(items);
                    Iterator<DocumentSnapshot> iterator = items.iterator();
                    while (iterator.hasNext()) {
                        DocumentSnapshot documentSnapshot = iterator.next();
                        ChatAdminActivity.this.extractMessage(documentSnapshot, isLoadMore);
                    }
                    // After reversal, index 0 is the oldest of the page; on load-more the list is
                    // still newest first, so the oldest is the last item.
                    if (items.size() > 0)
                        if (!isLoadMore) {
                            ChatAdminActivity.this.lastDocument = items.get(0);
                        } else {
                            ChatAdminActivity.this.lastDocument = items.get(
                                    items.size() - 1);
                        }
                    // Only load-more calls fill this buffer; initial messages were already added
                    // one by one.
                    if (ChatAdminActivity.this.loadMoreMessages.size() > 0) {
                        ChatAdminActivity.this.adapter.addToEnd(ChatAdminActivity.this.loadMoreMessages, false);
                        ChatAdminActivity.this.loadMoreMessages.clear();
                        items.clear();
                    }
                    // Hides the spinner after the first successful query, even if the room has no
                    // messages.
                    if (ChatAdminActivity.this.isFirstTimeToLoad) {
                        ChatAdminActivity.this.hideIndicator();
                        ChatAdminActivity.this.isFirstTimeToLoad = false;

                    }
                }
            }
        });
    }

    /**
     * The threshold is the time of subscribing, so history before it comes from fetchMessages and
     * later messages, including this user's own sends, come only through this listener. For
     * example, a screen opened at t=1000 receives a message stamped 1500 as an ADDED change.
     */
    private void fetchRealTimeMessages() {
        Query query = this.ref.whereGreaterThanOrEqualTo("creationDate", Long.valueOf(System.currentTimeMillis()));
        // The listener is removed when the screen is destroyed.
        realTimeListener = query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            public void onEvent(QuerySnapshot queryDocumentSnapshots, FirebaseFirestoreException e) {
                // A failed listen brings an error and no snapshot.
                if (e != null) {
                    return;
                }
                // Only additions are shown; changed or removed documents are ignored.
                for (DocumentChange change : queryDocumentSnapshots.getDocumentChanges()) {
                    if (change.getType() == DocumentChange.Type.ADDED)
                        ChatAdminActivity.this.extractMessage(change.getDocument(), false);

                }
            }
        });
    }

    /**
     * True until fetchMessages has hidden the spinner once.
     */
    private boolean isFirstTimeToLoad = true;




    /**
     * Cleared by SendNotfication, so only the first message sent from this screen asks for a push.
     */
    boolean isFirstNotifcation=true;



    /**
     * Writes a TEXT document stamped with the device clock; fetchMessages orders and pages by that
     * stamp and the live listener filters on it. Nothing is added to the adapter here: the message
     * appears when the listener reports the new document.
     */
    private void sendTextMessage(String message) {
        long creationDate = System.currentTimeMillis();
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", "TEXT");
        data.put("creationDate", creationDate);
        data.put("senderId", senderId);
        data.put("displayName", displayName);
        data.put("text", message);
        data.put("companyPic", companyPic);
        data.put("typeUser", ""+typeUser);
        // The write is not awaited, so sending continues whatever its outcome.
        this.ref.add(data);
        if (isFirstNotifcation){
            SendNotfication(userID, message,chatRoomId,"2");
        }

    }
    private void sendTextMessageHi(String message, String reciverId) {
        long creationDate = System.currentTimeMillis();
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", "TEXT");
        data.put("creationDate", creationDate);
        data.put("senderId", reciverId);
        data.put("displayName", displayName);
        data.put("text", message);
        data.put("companyPic", companyPic);
        data.put("typeUser",""+typeUser);
        this.ref.add(data);
    }

    /**
     * Same document shape as a text message, with the storage download URL in place of the text
     * and a fixed notification text.
     */
    private void sendImageMessage(String downloadUrl) {
        long creationDate = System.currentTimeMillis();
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", "IMAGE");
        data.put("creationDate", creationDate);
        data.put("senderId", senderId);
        data.put("displayName", displayName);
        data.put("downloadUrl", downloadUrl);
        data.put("companyPic", companyPic);
        data.put("typeUser", ""+typeUser);
        this.ref.add(data);
        if (isFirstNotifcation){
            SendNotfication(userID, "مرفق صورة",chatRoomId,"2");
        }
    }

    /**
     * Voice variant of sendImageMessage, stored with type VOICE so extractMessage builds a voice
     * message from it.
     */
    private void sendVoiceMessage(String downloadUrl) {
        long creationDate = System.currentTimeMillis();
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", "VOICE");
        data.put("creationDate", creationDate);
        data.put("senderId", senderId);
        data.put("displayName", displayName);
        data.put("downloadUrl", downloadUrl);
        data.put("companyPic", companyPic);
        data.put("typeUser", ""+typeUser);
        this.ref.add(data);
        if (isFirstNotifcation){
            SendNotfication(userID, "مقطع صوتي",chatRoomId,"2");
        }    }

    /**
     * Chooses the message kind from the "type" field, compared case-insensitively; a document of
     * any other type is skipped. The type and creationDate fields must be present.
     */
    private void extractMessage(DocumentSnapshot data, Boolean isLoadMore) {
        if (data.getString("type").equalsIgnoreCase("TEXT")) {
            addTextMessage(data.getId(), data.getString("senderId"), data
                    .getString("displayName"), data
                    .getString("text"), data
                    .getLong("creationDate").longValue(), isLoadMore, data.getString("companyPic"), data.getString("typeUser"));
        } else if (data.getString("type").equalsIgnoreCase("IMAGE")) {
            addImageMessage(data.getId(), data.getString("senderId"), data
                    .getString("displayName"), data
                    .getString("downloadUrl"), data
                    .getLong("creationDate").longValue(), isLoadMore, data.getString("companyPic"), data.getString("typeUser"));
        } else if (data.getString("type").equalsIgnoreCase("VOICE")) {
            addVoiceMessage(data.getId(), data.getString("senderId"), data
                    .getString("displayName"), data
                    .getString("downloadUrl"), data
                    .getLong("creationDate").longValue(), isLoadMore, data.getString("companyPic"), data.getString("typeUser"));
        }
    }

    /**
     * Builds the sender and message; live and initial messages go to the start of the list with
     * scrolling, load-more messages go into the buffer for fetchMessages to append.
     */
    private void addTextMessage(String messageId, String senderId, String senderName, String text, long creationDate, Boolean isLoadMore, String image, String type) {
        String imageUrl;
        // The stored picture is a path under the web service root, e.g. "p.png" becomes root +
        // "p.png"; with no picture a fixed placeholder image URL is used.
        if(image!=null){
            imageUrl=RetrofitWebService.getRoot()+image;
        }else{
            imageUrl="http://socialventurechallenge.asia/wp-content/uploads/2016/06/person-placeholder.jpg";

        }

        Log.e("avatar",imageUrl);
        Log.e("avatar",""+image);
        User user = new User(
                senderId,
                senderName,
                imageUrl,
                type);

        Message message = new Message(
                messageId,
                text,
                user,
                Utilities.getDateChat(creationDate));

        if (!isLoadMore) {
            this.adapter.addToStart(message, true);
        } else {
            this.loadMoreMessages.add(message);
        }
    }

    /**
     * Same flow as addTextMessage, wrapping the download URL as an image attachment.
     */
    private void addImageMessage(String messageId, String senderId, String senderName, String url, long creationDate, Boolean isLoadMore, String image, String type) {
        Message.Image messageImage = new Message.Image(url);
        String imageUrl;
        if(image!=null){
            imageUrl=RetrofitWebService.getRoot()+image;
        }else{
            imageUrl="http://socialventurechallenge.asia/wp-content/uploads/2016/06/person-placeholder.jpg";

        }

        Log.e("avatar",imageUrl);
        Log.e("avatar",""+image);
        User user = new User(
                senderId,
                senderName,
                imageUrl,
                type);

        Message message = new Message(
                messageId,
                messageImage,
                user,
                Utilities.getDateChat(creationDate));

        if (!isLoadMore) {
            this.adapter.addToStart(message, true);
        } else {
            this.loadMoreMessages.add(message);

        }
    }

    /**
     * Same flow as addTextMessage; the voice duration is 0 because no length is stored with the
     * message.
     */
    private void addVoiceMessage(String messageId, String senderId, String senderName, String url, long creationDate, Boolean isLoadMore, String image, String type) {

        Message.Voice voice = new Message.Voice(url, 0);
        String imageUrl;
        if(image!=null){
            imageUrl=RetrofitWebService.getRoot()+image;
        }else{
            imageUrl="http://socialventurechallenge.asia/wp-content/uploads/2016/06/person-placeholder.jpg";

        }

        Log.e("avatar",imageUrl);
        Log.e("avatar",""+image);
        User user = new User(
                senderId,
                senderName,
                imageUrl,
                type);

        Message message = new Message(
                messageId,
                voice,
                user,
                Utilities.getDateChat(creationDate));

        if (!isLoadMore) {
            this.adapter.addToStart(message, true);
        } else {
            this.loadMoreMessages.add(message);

        }
    }



    /**
     * Compresses to JPEG at quality 50 and stores the bytes under a name built from the sender id
     * and the current time, e.g. "android::12::1700" for sender 12 at time 1700.
     */
    private void uploadImage(Bitmap bitmap) {
        showUploadingLoading();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] byteData = baos.toByteArray();

        final StorageReference imageRef = ChatAdminActivity.this.storage.getReference("android::" + senderId + "::" + System.currentTimeMillis());
        UploadTask uploadTask = imageRef.putBytes(byteData);
        // Rethrowing an upload failure makes the chained task fail, so the listener below shows
        // the error toast; on success it chains to fetching the download URL.
        Task<Uri> task = uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    throw task.getException();
                }
                return imageRef.getDownloadUrl();
            }
        });
        // The spinner is hidden on both outcomes; only a success sends the image message.
        task.addOnCompleteListener(new OnCompleteListener<Uri>() {

            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    String downloadUri = task.getResult().toString();
                    ChatAdminActivity.this.sendImageMessage(downloadUri);
                    ChatAdminActivity.this.hideUploadingLoading();
                } else {
                    ChatAdminActivity.this.hideUploadingLoading();
                    Toast.makeText(ChatAdminActivity.this,"يوجد خطأ ما",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Set by recordingVoice and read by uploadVoice.
     */
    private String voiceMediaPath = null;

    /**
     * Uploads the recorded cache file under a name like the image one plus ".m4a", then sends its
     * download URL as a voice message.
     */
    private void uploadVoice() {
        showUploadingLoading();
        final StorageReference voiceRef = ChatAdminActivity.this.storage.getReference("android::" + senderId + "::" + System.currentTimeMillis() + ".m4a");
        UploadTask uploadTask = voiceRef.putFile(Uri.fromFile(new File(voiceMediaPath)));
        Task<Uri> task = uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    throw task.getException();
                }
                return voiceRef.getDownloadUrl();
            }
        });
        task.addOnCompleteListener(new OnCompleteListener<Uri>() {
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    String downloadUri = task.getResult().toString();
                    ChatAdminActivity.this.sendVoiceMessage(downloadUri);
                    ChatAdminActivity.this.hideUploadingLoading();

                } else {
                    ChatAdminActivity.this.hideUploadingLoading();
                    Toast.makeText(ChatAdminActivity.this,"يوجد خطأ ما",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * ChatKit calls this when the list nears its older end; paging is skipped while the room is
     * marked new.
     */
    @Override
    public void onLoadMore(int page, int totalItemsCount) {
        if(!firstTime) {
            fetchMessages(true);
        }
    }

    /**
     * Press and hold on the voice button records, release sends. Returning false on a press
     * without permission leaves the gesture unconsumed, so no release follows and nothing is
     * uploaded.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (ChatAdminActivity.this.frameVoiceRecording == v) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (checkRecordingPermission()) {
                    handleDownRecording();
                    Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    // A 100 ms vibration confirms that recording has started.
                    vib.vibrate(100);
                } else {
                    requestRecordingPermissions();
                    return false;
                }
            } else if (action == MotionEvent.ACTION_UP) {
                handleUpRecording();
            }
        }
        return true;
    }

    /**
     * Starts the recorder first, then shows the recording views and the ticking counter.
     */
    private void handleDownRecording() {
        recordingVoice();
        handleRecordingCounter();
    }

    /**
     * MediaRecorder.stop throws a RuntimeException when too little audio was captured, such as
     * after a very short press. The catch releases the recorder, restores the input views and
     * resets the seconds counter.
     */
    private void handleUpRecording() {
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
                // Send Voice
                uploadVoice();
                hideRecordingView();
            }
        } catch (RuntimeException e) {
            recorder.release();
            recorder = null;
            displayRecordingViews();
            hideRecordingView();
            sec = 0;
        }
        // Stops the counter on every release, whether or not the recording was sent.
        if (downTimer != null)
            downTimer.cancel();
    }

    /**
     * Hides the input controls and shows the recording strip for the duration of a press.
     */
    private void displayRecordingViews() {
        editTextMessage.setVisibility(View.GONE);
        frameSendMessage.setVisibility(View.GONE);
        frameImageCapture.setVisibility(View.GONE);
        linearRecording.setVisibility(View.VISIBLE);
    }

    private void hideRecordingView() {
        editTextMessage.setVisibility(View.VISIBLE);
        frameSendMessage.setVisibility(View.VISIBLE);
        frameImageCapture.setVisibility(View.VISIBLE);
        linearRecording.setVisibility(View.GONE);
    }

    /**
     * Counter parts shown as HH:MM:SS; the failure path in handleUpRecording resets sec.
     */
    int sec = 0, min = 0, hr = 0;

    /**
     * Uses a CountDownTimer as a one-second ticker; its total length is far beyond any press, so
     * onFinish is never the way it stops.
     */
    private void handleRecordingCounter() {
        displayRecordingViews();
        downTimer = new CountDownTimer(300000000, 1000) {


            public void onTick(long millisUntilFinished) {
                sec++;
                if (sec == 59) {
                    min++;
                    sec = 0;
                }
                if (min == 59) {
                    min = 0;
                    hr++;
                }
                if (hr == 23) {
                    hr = 0;
                }
                String recordingTime = String.format("%02d:%02d:%02d", hr, min, sec);
                textViewRecordingCounter.setText(recordingTime);
                // Cycles the label dots: once it reads the recording text with three dots it drops
                // back to one, otherwise another dot is added.
                if (textViewRecordingText.getText().toString().equalsIgnoreCase(getString(R.string.recording) + "...")) {
                    textViewRecordingText.setText(getString(R.string.recording) + ".");
                } else {
                    textViewRecordingText.setText(textViewRecordingText.getText().toString() + ".");
                }
            }

            public void onFinish() {
            }
        };
        downTimer.start();
    }

    /**
     * Dispatches by view id between sending text and picking an image.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.frameSendMessage) {
            onSubmit();
        } else if (view.getId() == R.id.frameImageCapture) {
            onImagePick();
        }
    }




    /**
     * Toolbar title, showing the company name given in the Intent.
     */
    private TextView textToolbar;




    /**
     * Needs a stored user; the recipient id must parse as an integer. The push body is "name:
     * msg", sent with the user's bearer token, the room id and the given type.
     */
    void SendNotfication(final String tDoctorId, String msg,final String SessionId ,String type) {


        com.bellator.nr3akom.Model.User userInfo = getUserToken();
        String name = userInfo.getName();
        String id=tDoctorId;

                  // Type 1 users notify the Intent's user_id under their facility's name, type 2
                  // users notify UserCompanyID, and any other type uses the tDoctorId argument.
                  if (userInfo.getType()==1) {
                      name = userInfo.getFacility().getName();
                      id=userID;
                  }else if (userInfo.getType()==2){
                      id=UserCompanyID;
                  }

        Log.e("adminChat",userID+" } "+UserCompanyID);



        // Cleared before the request is sent, so a failed request is not repeated for later
        // messages.
        isFirstNotifcation=false;

        // The response only reaches the log; neither outcome changes the screen.
        RetrofitWebService.getService().SendNotficationMessage(Integer.parseInt(id + ""), "ar", "Bearer " + userInfo.getAccess_token(), name+": "+msg, SessionId, type).enqueue(new Callback<RootResponse>() {
            @Override
            public void onResponse(Call<RootResponse> call, Response<RootResponse> response) {
                Log.e("response", response.toString());





            }

            @Override
            public void onFailure(Call<RootResponse> call, Throwable t) {
                Log.e("response", "" + t.getMessage());

            }


        });
    }

    /**
     * Required by the OnMessageClickListener interface; tapping a message does nothing.
     */
    @Override
    public void onMessageClick(Message message) {

    }
}
