/*
 * Loads the signed-in facility's chat list from Firestore and shows it newest first through
 * AdapterAllChat, or shows an empty-state layout when there are none. onCreate sets up the action
 * bar, reads the user from stored preferences and starts the query. The success callback later
 * hides the loading indicator and shows either the recycler or the empty view. Pull-to-refresh
 * rebuilds the whole activity so the query runs again from scratch, and the toolbar's up arrow
 * closes the screen.
 */
package com.bellator.nr3akom.ChatKit;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.manager.AppPreferences;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatUserActivity extends AppCompatActivity {
    List<ModelChatUser> data = new ArrayList<>();
    RecyclerView recyclerChat;
    AdapterAllChat adapterAllChat;
    ActionBar toolbar;
    String idAndroid;
    LinearLayoutManager linearLayoutManager;
    TextView textToolbar;
    ImageView imageBack;
    FirebaseFirestore db;
    AVLoadingIndicatorView avi;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout layout_empty;
    String userID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chate_user);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        FontManager.applyFont(this, layout);
        getSupportActionBar().setTitle(getResources().getString(R.string.Chat));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar = getSupportActionBar();
        toolbar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDark)));
        idAndroid = AppPreferences.getString(this, "android_id");
        avi = (AVLoadingIndicatorView) findViewById(R.id.avi);
        db = FirebaseFirestore.getInstance();
        imageBack = (ImageView) findViewById(R.id.imageBack);
        layout_empty = (LinearLayout) findViewById(R.id.layout_empty);
        // userID first comes from the userId preference but is then replaced by the id parsed from
        // the stored userJson, so the JSON value is the one the query uses.
        userID = AppPreferences.getString(this, "userId");
        String userJson = AppPreferences.getString(this, "userJson");
        Gson gson = new Gson();
        User user = gson.fromJson(userJson, User.class);
        userID = user.getId();
        Log.e("userID", "userID" + userID);
        // The indicator stays visible until the Firestore callback hides it.
        avi.setVisibility(View.VISIBLE);
        recyclerChat = (RecyclerView) findViewById(R.id.recyclerChat);
        linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerChat.setLayoutManager(linearLayoutManager);
        // The query is issued before the swipe listener is set. onSuccess only touches views that
        // were already looked up above.
        getChatUser();
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once because recreate() tears down and rebuilds the
                // activity, which reruns onCreate and, with it, the query.
                swipeRefreshLayout.setRefreshing(false);
                recreate();
            }
        });
    }

    private void getChatUser() {
        // Reads usersChat::/facility::<userID>/chat:: ordered by creationDate ascending. For user
        // 42 the document read is facility::42.
        db.collection("usersChat::").document("facility::" + userID).collection("chat::").orderBy("creationDate").get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                // Replaces the field list with a fresh one from the snapshot. A new adapter is
                // built on each load instead of the old one being updated.
                data = queryDocumentSnapshots.toObjects(ModelChatUser.class);
                avi.setVisibility(View.GONE);
                if (data.size() > 0) {
                    // Reversing the ascending order puts the newest chat first, so dates 1, 2, 3
                    // become rows 3, 2, 1.
                    Collections.reverse(data);
                    recyclerChat.setVisibility(View.VISIBLE);
                    layout_empty.setVisibility(View.GONE);
                    adapterAllChat = new AdapterAllChat(ChatUserActivity.this, data);
                    recyclerChat.setAdapter(adapterAllChat);
                    adapterAllChat.notifyDataSetChanged();
                } else {
                    layout_empty.setVisibility(View.VISIBLE);
                    recyclerChat.setVisibility(View.GONE);
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
