/*
 * Shows the saved user's notifications in a paged, pull-to-refresh list and sends a tapped
 * notification to an order screen or a chat screen. onCreate builds the views and asks for page 1.
 * Each response either replaces the list (page 1) or adds to it, then sets IsLodeMore from the
 * server's paging total. The endless scroll listener raises the shared page counter and asks for
 * the next page only while IsLodeMore is true. Tapping an item opens a message dialog; confirming
 * it, by notification type, loads an order by id and opens its details screen, or opens a chat.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.bellator.nr3akom.ChatKit.ChatAdminActivity;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickTagListener;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.StatusBarColor;
import com.bellator.nr3akom.Model.Notifications;
import com.bellator.nr3akom.Model.Order;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Adapter.EndlessRecyclerViewScrollListener;
import com.bellator.nr3akom.Ui.Adapter.RecyclerNotfication;
import com.bellator.nr3akom.callback.InstallCallback;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.NotificationsResponse;
import com.bellator.nr3akom.webService.model.response.OrderResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Response;

public class NotficationsActivity extends AppCompatActivity  implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    ImageView back;
    MKLoader mkLoader;
    SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recycler_notification;
    LinearLayout layout_empty;
    private Handler handler;
    //adapter
    RecyclerNotfication adapter_notification;
    LinearLayoutManager linearnotificationManager;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Serialized user read from preferences during setup; getUserToken and getSavedUser treat the
     * value "0" as no saved user.
     */
    private String json;

    //Gson
    private Gson gson;
    /**
     * Backing list of the adapter. Page 1 replaces this reference and the adapter is rebuilt
     * around it. Later pages add to the same list object, so the current adapter shows the new
     * rows after notifyDataSetChanged.
     */
    List<Notifications> notificationsLinst =new ArrayList<>();

    /**
     * Set after each successful page by comparing the list size with the server's paging total; it
     * decides whether reaching the list end asks for another page.
     */
    boolean IsLodeMore = false;
    /**
     * Last requested page, counted from 1; the scroll listener advances it and a refresh sets it
     * back to 1.
     */
    int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StatusBarColor(this).changeStatusBarColorHome();

        AppLanguage.setContentLang(this);

        setContentView(R.layout.activity_notfications);

        // Fonts are applied to the view tree under R.id.layout, so this must run after
        // setContentView has inflated it.
        FontManager.applyFont(NotficationsActivity.this, findViewById(R.id.layout));


        initSetUp();
    }

    private void initSetUp(){
        back=(ImageView)findViewById(R.id.back);
        mkLoader =(MKLoader)findViewById(R.id.mkLoader);
        recycler_notification=(RecyclerView)findViewById(R.id.recycler_notification);
        layout_empty=findViewById(R.id.layout_empty);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);

        back.setOnClickListener(this::onClick);

        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        // The stored user is read before the first request because getUserToken uses it to build
        // the bearer header.
        json = AppPreferences.getString(this, "userJson");
        // The adapter, layout manager and scroll listener are only created when this first page's
        // response arrives, so there is no load-more until then.
        getNotficationList(page);
    }

    /**
     * Returns an empty token when no user is saved; otherwise the stored JSON is parsed again on
     * every call.
     */
    public String getUserToken() {
        String token = "";
        if (!TextUtils.equals(json, "0")) {
            User user = new Gson().fromJson(json, User.class);
            token = user.getAccess_token();
        }
        return token;
    }

    /**
     * Returns null when no user is saved; the order lookup checks for this before it uses the
     * user.
     */
    public User getSavedUser() {

        if (!TextUtils.equals(json, "0")) {
            User user = new Gson().fromJson(json, User.class);
            return user;
        }
        return null;
    }


    /**
     * Built again after every page-1 load because the page-1 path creates a new layout manager.
     * Clearing the old listeners first keeps a single listener bound to the current layout
     * manager.
     */
    private void SetLodeMore(){
        scrollListener = new EndlessRecyclerViewScrollListener(linearnotificationManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The listener's own page argument is ignored; after a one-second delay the
                // activity's page field is advanced instead. Example: page 1 loaded 10 of 25
                // items, IsLodeMore is true, so page becomes 2 and page 2 is requested.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (IsLodeMore) {
                            NotficationsActivity.this.page++;
                            getNotficationList(NotficationsActivity.this.page);
                        }
                    }
                }, 1000);
            }

            @Override
            public void onReachTop(boolean isTop) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 1000);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        };
        recycler_notification.clearOnScrollListeners();
        recycler_notification.addOnScrollListener(scrollListener);
    }


    /**
     * Shows the loader and queues an asynchronous request; Retrofit on Android delivers the
     * callbacks on the main thread, so they can touch views directly. Both callbacks hide the
     * loader again.
     */
    private void getNotficationList(final int page) {
        String token = getUserToken();

        String lang = AppLanguage.getLanguage(NotficationsActivity.this);
        mkLoader.setVisibility(View.VISIBLE);
        recycler_notification.setVisibility(View.VISIBLE);

        // Sends the page, the app language and the bearer token taken from the stored user.
        RetrofitWebService.getService().GetListNotifications(page, lang,"Bearer " + token, "Accept: application/json").enqueue(new retrofit2.Callback<NotificationsResponse>() {

            @Override
            public void onResponse(Call<NotificationsResponse> call, final Response<NotificationsResponse> response) {

                // Only HTTP 200 bodies are read; any other status shows the generic
                // unexpected-error dialog.
                if (response.code() == 200) {

                    // The server message is read before the status is checked so the error and
                    // fail branches can show it.
                    String Message = ReadMessageArray.read(response.body().getStatus().getMessage());

                    if ("success".equals(response.body().getStatus().getStatus())) {
                        if (response.body().getNotifications() != null) {

                            // Page 1 swaps in the new list and builds a new adapter; any later
                            // page adds rows to the existing list and refreshes the adapter.
                            if (page == 1) {

                            notificationsLinst=response.body().getNotifications();

                            RecyclerNotificaton(notificationsLinst);

                            } else {
                                notificationsLinst.addAll(response.body().getNotifications());
                                adapter_notification.notifyDataSetChanged();
                            }

                            if (notificationsLinst.size()==0) {
                                IsLodeMore = false;
                            }

                            // The paging total from the server decides whether more pages exist.
                            // Example: total 25, 10 rows after page 1 means true; 25 rows after
                            // page 3 means false.
                            if (notificationsLinst.size() >= response.body().getPaging().getTotal()) {
                                IsLodeMore = false;
                            }
                            else
                                IsLodeMore=true;


                            // Switches between the list and the empty-state layout depending on
                            // whether any rows are loaded.
                            if (notificationsLinst.size() > 0) {
                                layout_empty.setVisibility(View.GONE);
                                recycler_notification.setVisibility(View.VISIBLE);

                            } else {
                                layout_empty.setVisibility(View.VISIBLE);
                                recycler_notification.setVisibility(View.GONE);
                            }



                        } else {

                            // A success status with no notifications array shows an error dialog
                            // with a fixed message string.
                            AppErrorsManager.showCustomErrorDialog(NotficationsActivity.this, NotficationsActivity.this.getResources().getString(R.string.error), "noInsurance");
                        }

                    }

                    else if ("error".equals(response.body().getStatus().getStatus())) {

                        AppErrorsManager.showCustomErrorDialog(NotficationsActivity.this, NotficationsActivity.this.getResources().getString(R.string.error), Message);
                    }
                    else if ("fail".equals(response.body().getStatus().getStatus())) {

                        AppErrorsManager.showCustomErrorDialog(NotficationsActivity.this, NotficationsActivity.this.getResources().getString(R.string.error), Message);
                    }


                } else {

                    AppErrorsManager.showCustomErrorDialog(NotficationsActivity.this, NotficationsActivity.this.getResources().getString(R.string.error), NotficationsActivity.this.getResources().getString(R.string.UnexpectedError));
                }

                // Runs for both the 200 and the non-200 path, so the loader never stays visible
                // after a response.
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<NotificationsResponse> call, Throwable t) {
                mkLoader.setVisibility(View.GONE);
                // Concatenating a null throwable message gives the text "null", so the dialog
                // always receives a non-null string.
                String errorMessage = "";
                errorMessage = errorMessage + t.getMessage();
                AppErrorsManager.showCustomErrorDialog(NotficationsActivity.this, NotficationsActivity.this.getResources().getString(R.string.error), errorMessage);

            }
        });


    }


    /**
     * The click handler reads from the list passed in here. Later pages add to that same list, so
     * taps on added rows still resolve by position.
     */
    private void RecyclerNotificaton(final List<Notifications> notifications){

        adapter_notification=new RecyclerNotfication(NotficationsActivity.this, notifications,

                new OnItemClickTagListener() {
                    @Override
                    public void onItemClick(View v, final int position,final String Tag) throws JSONException, FileNotFoundException {

                        OpenDialogeChat(notifications.get(position).getTitle(),
                                        notifications.get(position).getMessage(),
                                        notifications.get(position).getRef_id(),
                                        notifications.get(position).getType());

                    }
                });



        // A fresh layout manager is created on every page-1 load, which is why SetLodeMore is
        // called afterwards to rebind the scroll listener.
        linearnotificationManager = new LinearLayoutManager(this);

        recycler_notification.setLayoutManager(linearnotificationManager);
        recycler_notification.setAdapter(adapter_notification);
        SetLodeMore();


    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.back) {
            onBackPressed();
        }
    }

    /**
     * The follow-up action runs only from onStatusDone; onError does nothing.
     */
    public void OpenDialogeChat(final String titel,final String message, final String RefId, final String type) {
        AppErrorsManager.showChatMessageDialog(this, titel, message,type,
                new InstallCallback() {
                    @Override
                    public void onStatusDone(String status) {

                        Log.e("typetype", type+" | "+RefId);

                        // Type "1" loads the order and opens it with the chat flag, "3" loads it
                        // without the flag, and "2" opens the chat directly. An empty RefId skips
                        // the order lookup, and a non-empty RefId must be numeric for
                        // Integer.parseInt.
                        if (TextUtils.equals("1", type)) {

                            if(!TextUtils.isEmpty(RefId)){
                                GetOrderByIdWebService(Integer.parseInt(""+RefId),true);
                            }
                        }else if (TextUtils.equals("2", type)) {

                            OpenChatBox(getSavedUser(),RefId,message);
                        }else if (TextUtils.equals("3", type)) {

                            if(!TextUtils.isEmpty(RefId)){
                                GetOrderByIdWebService(Integer.parseInt(""+RefId),false);
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {

                    }

                });
    }


    // go to page Chat by User ______________________________________________
    private void OpenChatBox(User user,String chatRoomIdString,String message) {

        // The company name is the text before the first colon of the message, so "Acme: hello"
        // gives "Acme". The default string is kept only when split returns no pieces, which
        // happens when the message consists only of colons.
        String[] userCompanyName = message.split(":");
       String userCompany = getResources().getString(R.string.Chat);
        if (userCompanyName.length > 0) {
            userCompany=""+userCompanyName[0];
        }

        // The user id is the part of the room id after its dash ("<facility user id>-<user id>");
        // it defaults to "1" when the room id has no dash.
        String UserComanyID = "1";

            // Only the second piece is taken: "5-9-3" gives "9", and "12" keeps the default "1".
            String[] UserComanyIDName = chatRoomIdString.split("-");
        if (UserComanyIDName.length > 1) {
            UserComanyID=""+UserComanyIDName[1];
        }


        Intent chatIntent = new Intent(getApplicationContext(), ChatAdminActivity.class);

        // CompanyID and UserCompanyID both carry the saved user's facility user id.
        chatIntent.putExtra("user_id", UserComanyID); // user to send message
        chatIntent.putExtra("CompanyID", user.getFacility().getUser_id());
        chatIntent.putExtra("companyName",userCompany);
        chatIntent.putExtra("chatRoomId",chatRoomIdString);
        chatIntent.putExtra("UserCompanyID",user.getFacility().getUser_id());

        startActivity(chatIntent);

    }

    // go to page Order by id _______________________________________________
    public void GetOrderByIdWebService(int ref_id, final boolean IsOpenChat){
        // Does nothing when no user is saved, because the request needs that user's access token.
        Log.e("GetOrderById","GetOrderByIdWebService");
        User user = getSavedUser();
        if (user != null) {

            String uToken = user.getAccess_token();
            String language = AppLanguage.getLanguage(this);

            RetrofitWebService.getService().GetOrderById(ref_id,language,"Bearer " + uToken).
                    enqueue(new retrofit2.Callback<OrderResponse>() {
                        @Override
                        public void onResponse(Call<OrderResponse> call, final Response<OrderResponse> response) {

                            Log.e("GetOrderById","" + response.toString());

                            if (response != null) {

                                // Only a 200 response with a success status moves on to the order
                                // screen. The error and fail branches take no action, and a
                                // network failure is only logged.
                                if (response.code() == 200) {

                                    ReadMessageArray.read(response.body().getStatus().getMessage());

                                    if ("success".equals(response.body().getStatus().getStatus())) {
                                        Order order = new Order();
                                        order = response.body().getOrder();

                                        // The IsOpenChat flag passes through unchanged so the
                                        // order screen can open its chat for type "1"
                                        // notifications.
                                        GoToEditOrder(order,IsOpenChat);


                                    } else if ("error".equals(response.body().getStatus().getStatus())) {


                                    } else if ("fail".equals(response.body().getStatus().getStatus())) {


                                    }


                                }
                            }

                        }

                        @Override
                        public void onFailure(Call<OrderResponse> call, Throwable t) {
                            Log.e("GetOrderById","" + t.getMessage());

                        }
                    });
        }
    }

    private void GoToEditOrder(Order order,boolean IsOpenChat){

        // Users of type 3 get the by-user order screen.
        if(getSavedUser().getType() == 3){
            GoToEditOrderByUser(order,IsOpenChat);
        }else {

            // Start Activity For Result
            Intent intent = new Intent(NotficationsActivity.this, OrderDetailsActivity.class);
            // The order is passed as a Gson JSON string under "orderJson", which is the same key
            // the by-user screen receives.
            intent.putExtra("orderJson", new Gson().toJson(order));

            // The isOpenChat extra is only added when the flag is true, so the receiving screen
            // sees it as absent otherwise.
            if(IsOpenChat)
                intent.putExtra("isOpenChat", 1);

            // Both order screens are started with request code 200.
            startActivityForResult(intent,200);
        }




    }

    private void GoToEditOrderByUser(Order order,boolean IsOpenChat){

        Intent intent = new Intent(getApplicationContext(), OrderDetailsByUserActivity.class);
        intent.putExtra("orderJson", new Gson().toJson(order));
        if(IsOpenChat)
            intent.putExtra("isOpenChat", 1);
        startActivityForResult(intent,200);

    }
    // swipeRefresh
    @Override
    public void onRefresh() {

        // After a two-second delay the spinner is stopped and page 1 is fetched again, which
        // replaces the list and rebuilds the adapter and scroll listener.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {

                swipeRefreshLayout.setRefreshing(false);
                // Refresh Page
                page=1;
                getNotficationList(page);

            }
        }, 2000);
    }

}
