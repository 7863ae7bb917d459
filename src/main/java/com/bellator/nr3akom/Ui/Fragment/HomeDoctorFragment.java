/*
 * Builds a doctor's home screen inside a host activity. It reads the saved user JSON from
 * preferences, shows the user's name and avatar, and fills a two-column grid of four tiles whose
 * taps open orders, chat, appointments or patients. After the views are set up, it starts two
 * asynchronous requests. A profile fetch, gated by a shared flag in RootManager, rewrites the
 * stored user JSON and updates the count on the first tile. A notification fetch fills a second
 * list and can reveal a "show more" link, and tapping a notification hands its fields to the host,
 * cast as HostActivity.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.bellator.nr3akom.ChatKit.ChatAdminActivity;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickListener;
import com.bellator.nr3akom.Helper.OnItemClickTagListener;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Model.HomeItem;
import com.bellator.nr3akom.Model.Notifications;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Activty.AppointmentsActivity;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.HostActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Activty.NotficationsActivity;
import com.bellator.nr3akom.Ui.Activty.PatientsActivity;
import com.bellator.nr3akom.Ui.Adapter.RecyclerHomeItem;
import com.bellator.nr3akom.Ui.Adapter.RecyclerNotfication;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.LoginResponse;
import com.bellator.nr3akom.webService.model.response.NotificationsResponse;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeDoctorFragment extends Fragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    private RecyclerView recycler_notification;
    private Handler handler;
    RecyclerHomeItem adapter;
    RecyclerNotfication adapter_notification;

    GridLayoutManager gridLayoutManager;
    /**
     * Raw user JSON read from the "userJson" preference; both init and getUserToken treat the
     * literal "0" as meaning no stored user.
     */
    private String json;
    private Gson gson;
    /**
     * Reassigned from getUserToken before each request, so it always reflects the stored JSON at
     * request time.
     */
    private String token;
    private ImageView waitProgress;
    private RelativeLayout no_content;
    TextView user_name;
    ImageView img_edit_profile;
    ImageView avatar;
    LinearLayoutManager linearnotificationManager;
    LinearLayout layout_show_more;
    /**
     * Tiles in a fixed order: the click listener dispatches on list position 0 to 3, and the
     * profile callback updates the count on index 0, so reordering these entries changes both
     * behaviours.
     */
    private List<HomeItem> homeItems = new ArrayList<>();
    List<Notifications> notificationsLinst = new ArrayList<>();
    /**
     * Stays a freshly constructed User when the stored JSON is "0"; OpenChatBox reads its fields
     * when the chat tile is tapped.
     */
    User user = new User();
    /**
     * Starts at 0 and is overwritten from the stored user's count string, so "5" becomes 5 on the
     * requests tile before any network call.
     */
    int orders_count = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_home_company, container,false);
        FontManager.applyFont(getActivity(), view);
        // Replaces the shared list with a new one before init clears it and adds its own entry.
        RootManager.fragmentList = new ArrayList<>();
        // Handler bound to the main looper, so runnables posted from network callbacks touch views
        // on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        json = AppPreferences.getString(getActivity(), "userJson");
        Log.e("nameFragment", getActivity().getClass().getSimpleName() + "");
        String name = getActivity().getClass().getSimpleName();
        if (TextUtils.equals("HomeCompanyActivity", name)) {
            HomeCompanyActivity activity = (HomeCompanyActivity) getActivity();
            // The title and the drawer's icon are set through whichever of the three known hosts
            // matches by simple class name; any other host keeps them.
            activity.setActionBarTitle("" + getResources().getString(R.string.DoctorInterface));
            activity.setDrawerIndicatorEnabled(false);

        } else if (TextUtils.equals("MainUserActivity", name)) {
            MainUserActivity activity = (MainUserActivity) getActivity();
            activity.setActionBarTitle("" + getResources().getString(R.string.DoctorInterface));
            activity.setDrawerIndicatorEnabled(false);

        } else if (TextUtils.equals("MainDoctorActivity", name)) {
            MainDoctorActivity activity = (MainDoctorActivity) getActivity();
            activity.setActionBarTitle("" + getResources().getString(R.string.DoctorInterface));
            activity.setDrawerIndicatorEnabled(false);

        }

        init(view);
        return view;

    }


    public void init(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerHome);
        recycler_notification = (RecyclerView) view.findViewById(R.id.recycler_notification);
        layout_show_more = (LinearLayout) view.findViewById(R.id.layout_show_more);
        img_edit_profile = (ImageView) view.findViewById(R.id.img_edit_profile);
        // Both clickable views route to the same onClick, which tells them apart by view id.
        img_edit_profile.setOnClickListener(this::onClick);
        layout_show_more.setOnClickListener(this::onClick);
        user_name = (TextView) view.findViewById(R.id.user_name);
        avatar = (ImageView) view.findViewById(R.id.avatar);

        // With the "0" sentinel, the name, avatar and token are left unset, and the requests tile
        // shows a count of 0.
        if (!TextUtils.equals(json, "0")) {

            User user = gson.fromJson(json, User.class);
            this.user = user;
            token = user.getAccess_token();

            user_name.setText(user.getName());
            // The avatar URL is the service root with the user's image path appended.
            Glide.with(getActivity())
                    .load(RetrofitWebService.getRoot() + user.getImage())
                    .into(avatar);
            if (user.getOrders_count() != null) {
                // The count arrives as a string, so a non-numeric value throws
                // NumberFormatException here.
                orders_count = Integer.parseInt(user.getOrders_count());
            }
        }

        // The first constructor arguments run 1 to 4, but taps are matched on adapter position 0
        // to 3; only the first tile starts with a count.
        homeItems.add(new HomeItem(1, getString(R.string.Requests), R.drawable.ic_requests,orders_count));
        homeItems.add(new HomeItem(2, getString(R.string.Chat), R.drawable.ic_doctor,0));
        homeItems.add(new HomeItem(3, getString(R.string.Bookingdates), R.drawable.ic_requests,0));
        homeItems.add(new HomeItem(4, getString(R.string.Patients), R.drawable.ic_sick,0));
        // Each branch compares position independently, so exactly one action runs for positions 0
        // to 3, and none runs for any other position.
        adapter = new RecyclerHomeItem(getActivity(), homeItems, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) throws JSONException, FileNotFoundException {
                RecyclerHomeItem.CustomViewHomeItem holder = (RecyclerHomeItem.CustomViewHomeItem) recyclerView.findContainingViewHolder(view);
                if (position == 0) {
                    openFragment(new OrdersListDoctorFragment());
                }
                if (position == 1) {
                    OpenChatBox(user);

                }
                if (position == 2) {
                    Intent intent = new Intent(getActivity(), AppointmentsActivity.class);
                    startActivity(intent);

                }
                if (position == 3) {
                    Intent intent = new Intent(getActivity(), PatientsActivity.class);
                    startActivity(intent);

                }
                // Refreshes the grid after every tap, including taps that only start another
                // activity.
                adapter.notifyDataSetChanged();
            }
        });
        // A span count of 2 lays the four tiles out as a 2×2 grid.
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        // The shared list ends up holding a new HomeDoctorFragment instance, not this one, as its
        // only entry.
        RootManager.fragmentList.clear();
        RootManager.fragmentList.add(new HomeDoctorFragment());
        // The refresh layout is looked up in the host activity's views rather than this
        // fragment's, and it is disabled while this screen is shown.
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setEnabled(false);
        // Both requests start only after homeItems is filled, because the profile callback reads
        // index 0.
        getProfileWebService();
        getNotficationList();

    }

    /**
     * Puts the user's and facility's identifiers into the chat intent; the chat room id joins the
     * facility's user id and the user id with a hyphen, so 12 and 40 give "12-40".
     */
    private void OpenChatBox(User user) {
        Intent intent = new Intent(getActivity(), ChatAdminActivity.class);
        intent.putExtra("user_id", user.getId());
        intent.putExtra("CompanyID", user.getFacility().getUser_id());
        intent.putExtra("companyName", user.getFacility().getName());
        // CompanyID and UserCompanyID carry the same facility user id.
        intent.putExtra("UserCompanyID", user.getFacility().getUser_id());
        intent.putExtra("chatRoomId", user.getFacility().getUser_id() + "-" + user.getId());
        startActivity(intent);
    }

    /**
     * Swaps whatever occupies the host's R.id.fragment container for the given fragment; no
     * back-stack entry is added.
     */
    public void openFragment(final Fragment fragment) {
        android.support.v4.app.FragmentManager manager = getActivity().getSupportFragmentManager();
        manager.beginTransaction().replace(R.id.fragment, fragment).commit();

    }

    /**
     * Parses the stored JSON again on each call and returns an empty token when it is "0", which
     * makes the header just "Bearer ".
     */
    private String getUserToken() {
        String userToken = "";
        if (!TextUtils.equals(json, "0")) {
            Gson gson = new Gson();
            User user = gson.fromJson(json, User.class);
            userToken = user.getAccess_token();
        }
        return userToken;
    }


    private void getProfileWebService() {
        // The profile is only fetched the first time this screen is built.
        if (RootManager.isFirstGetProfile) {
            token = getUserToken();
            String lang = AppLanguage.getLanguage(getActivity());
            // The flag is cleared before the request is sent, so a failed or ignored response is
            // not retried when the screen is rebuilt.
            RootManager.isFirstGetProfile = false;
            final String authorization = "Bearer " + token;
            Call<LoginResponse> call = RetrofitWebService
                    .getService()
                    .GetProfile(lang,authorization,
                            "Accept: application/json");
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    // Stops once the fragment is detached, because the branches below need
                    // getActivity and getResources.
                    if (!isAdded()) return;
                    Log.e("response", response.toString());
                    // Codes other than 200 fall through with no dialog and no tile update.
                    if (response.code() == 200) {
                    // The body's status string picks a branch; a value other than "success",
                    // "error" or "fail" does nothing.
                    if ("success".equals(response.body().getStatus().getStatus())) {
                    response.body().getUser();
                    handler.post(new Runnable() {

                            @Override
                            public void run() {
                                User user1 = response.body().getUser();
                                // Copies the token this request used onto the returned user, so
                                // the saved JSON still carries it for later getUserToken calls.
                                user1.setAccess_token(token);
                                String json= new Gson().toJson(user1);
                                // Overwrites the stored user JSON that init and getUserToken parse
                                // the next time they run.
                                AppPreferences.saveString(getActivity(), "userJson", json);
                                if (user1.getOrders_count() != null) {
                                    if (homeItems.size() > 0) {
                                        // The server count string becomes the first tile's badge,
                                        // so "7" shows 7 once the adapter is notified.
                                        Integer count= Integer.parseInt(user1.getOrders_count());
                                        homeItems.get(0).setCountRequest(count);
                                    adapter.notifyDataSetChanged();


                                    } else {
                                        homeItems.get(0).setCountRequest(0);
                                        adapter.notifyDataSetChanged();

                                    }
                                }
                                else{
                                    // A missing count from the server resets the requests tile to
                                    // 0.
                                    homeItems.get(0).setCountRequest(0);
                                    adapter.notifyDataSetChanged();

                                }

                            }
                        });
                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        // Each server message is appended with a trailing newline, so ["a","b"]
                        // becomes "a\nb\n".
                        StringBuilder message = new StringBuilder();
                        List<String> list = response.body().getStatus().getMessage();
                        for (int i = 0; i < list.size(); i++) {
                            message.append(list.get(i) + "\n");
                        }
                        AppErrorsManager.showCustomErrorDialog(getActivity(),
                                getResources().getString(R.string.error),
                                message.toString());
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        // The "fail" status is formatted and shown the same way as "error".
                        StringBuilder message = new StringBuilder();
                        List<String> list = response.body().getStatus().getMessage();
                        for (int i = 0; i < list.size(); i++) {
                            message.append(list.get(i) + "\n");
                        }
                        AppErrorsManager.showCustomErrorDialog(getActivity(),
                                getResources().getString(R.string.error),
                                message.toString());
                    }
                    }

                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    // A transport failure is only logged; no dialog is shown, and the flag stays
                    // cleared.
                    Log.e("response", call.toString());
                }
            });
        }
    }



    /**
     * Handles only the two views registered in init, matching on their ids.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.layout_show_more:
                Intent intent=new Intent(getActivity(), NotficationsActivity.class);
                startActivity(intent);
                break;

            case R.id.img_edit_profile:
                // Replaces this screen in the host's container with the profile editor.
                openFragment(new EditProfileFragment());

                break;

            default:
                break;
        }
    }
    /**
     * Unlike the profile fetch, this request runs every time init runs.
     */
    private void getNotficationList() {
        token = getUserToken();
        String lang = AppLanguage.getLanguage(getActivity());
        final String authorization = "Bearer " + token;
        Call<NotificationsResponse> call = RetrofitWebService
                .getService()
                .GetListNotifications(lang,authorization,
                        "Accept: application/json");
        call.enqueue(new Callback<NotificationsResponse>() {
            @Override
            public void onResponse(Call<NotificationsResponse> call, Response<NotificationsResponse> response) {
                if (!isAdded()) return;
                if (response.code() == 200) {
                    // The message is read once before branching so that the "error" and "fail"
                    // branches show the same text.
                    String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {
                        if (response.body().getNotifications() != null) {
                            // The field now refers to the server's list, and the adapter built
                            // next receives that same list.
                            notificationsLinst=response.body().getNotifications();
                            RecyclerNotificaton(notificationsLinst);
                            // Only a non-empty list makes the link visible; nothing here hides it
                            // again.
                            if (notificationsLinst.size()>0){
                                layout_show_more.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // A success response without a notification list shows an error dialog
                            // with the literal text "noInsurance".
                            AppErrorsManager.showCustomErrorDialog(getActivity(),
                                    getResources().getString(R.string.error),
                                    "noInsurance");
                        }
                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(),
                                getResources().getString(R.string.error),
                                message);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(),
                                getResources().getString(R.string.error),
                                message);
                    }
                } else {
                    // Any code other than 200 shows the generic unexpected-error text.
                    AppErrorsManager.showCustomErrorDialog(getActivity(),
                            getResources().getString(R.string.error),
                            getResources().getString(R.string.UnexpectedError));
                }

            }

            @Override
            public void onFailure(Call<NotificationsResponse> call, Throwable t) {
                if (!isAdded()) return;
                // Appending "" turns a null exception message into the text "null" instead of
                // passing null.
                AppErrorsManager.showCustomErrorDialog(getActivity(),
                        getResources().getString(R.string.error),
                        t.getMessage() + "");

            }
        });
    }

    /**
     * Builds a new adapter and layout manager on each call; a tap passes the tapped notification's
     * title, message, reference id and type to the host, and the tag argument is not used.
     */
    private void RecyclerNotificaton(List<Notifications> notificationsList) {
        adapter_notification = new RecyclerNotfication(getActivity(), notificationsList, new OnItemClickTagListener() {
            @Override
            public void onItemClick(View view, int position, String tag) throws JSONException, FileNotFoundException {

                // Notification taps are forwarded to the host, whichever of the three it is.
                HostActivity activity = (HostActivity) getActivity();
                    activity.OpenDialogeChat(notificationsList.get(position).getTitle(),notificationsList.get(position).getMessage(),notificationsList.get(position).getRef_id(),notificationsList.get(position).getType());


            }
        });
        // A default LinearLayoutManager stacks the notifications in a vertical list.
        linearnotificationManager = new LinearLayoutManager(getActivity());
        recycler_notification.setLayoutManager(linearnotificationManager);
        recycler_notification.setAdapter(adapter_notification);
    }

}
