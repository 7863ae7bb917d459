/*
 * Shows a company's home screen, filling the header from the user JSON saved in preferences and
 * laying out six tiles in a three-column grid. Each tile position opens a fragment or starts an
 * activity. After the layout is built, it loads a notification list and, while
 * RootManager.isFirstGetProfile is true, fetches the profile to refresh the stored user and the
 * Requests tile count. The fields json, token, homeItems and adapter are shared between init and
 * the two network callbacks, so onCreateView must set handler, gson and json before init runs.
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
import com.bellator.nr3akom.ChatKit.ChatUserActivity;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickListener;
import com.bellator.nr3akom.Helper.OnItemClickTagListener;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Model.Facility;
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

public class HomeCompanyFragment extends Fragment implements View.OnClickListener{
    /**
     * Tiles in grid order; index 2 is the Requests tile whose count the profile response rewrites.
     */
    private List<HomeItem> homeItems = new ArrayList<>();
    private RecyclerView recyclerView , recycler_notification;
    RecyclerHomeItem adapter;
    RecyclerNotfication adapter_notification;
    GridLayoutManager gridLayoutManager;
    LinearLayoutManager linearnotificationManager;
    private String token;
    ImageView avatar , img_edit_profile;
    TextView user_name;
    LinearLayout layout_show_more;
    /**
     * Replaced wholesale by the server list when notifications load successfully.
     */
    List<Notifications> notificationsLinst = new ArrayList<>();
    /**
     * orders_count stays 0 unless the stored user carries a count; it seeds the Requests tile
     * badge.
     */
    int page = 1 , orders_count = 0 ;
    private RelativeLayout no_content;
    private TextView cookerTxt;
    private Gson gson;
    /**
     * Stored user JSON; the value "0" is treated as "no user saved" by init and getUserToken.
     */
    private String json;
    private ImageView waitProgress;
    /**
     * Bound to the main looper so the profile callback can post its tile update there.
     */
    private Handler handler;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home_company, container, false);
        FontManager.applyFont(getActivity(), view);
        // Gives RootManager a fresh list; init later clears it and adds one entry.
        RootManager.fragmentList = new ArrayList<>();
        handler = new Handler( Looper.getMainLooper() );
        gson = new Gson();
        // Read before init because init and getUserToken both parse this string.
        json = AppPreferences.getString(getActivity(), "userJson");
        Log.e("nameFragment", "" + getActivity().getClass().getSimpleName());

        String activityName = getActivity().getClass().getSimpleName();
        // Matches on the host's simple class name so each cast targets the right type; any other
        // host keeps its title and drawer indicator unchanged.
        if ( TextUtils.equals("HomeCompanyActivity", activityName) ) {
            ((HomeCompanyActivity) getActivity()).setActionBarTitle( "" + getResources().getString(R.string.facilityinterface));
            ((HomeCompanyActivity) getActivity()).setDrawerIndicatorEnabled( false);

        }else if ( TextUtils.equals("MainUserActivity", activityName) ){
            ((MainUserActivity) getActivity()).setActionBarTitle( "" + getResources().getString(R.string.facilityinterface));
            ((MainUserActivity) getActivity()).setDrawerIndicatorEnabled( false);

        }else if ( TextUtils.equals("MainDoctorActivity", activityName) ){
            ((MainDoctorActivity) getActivity()).setActionBarTitle( "" + getResources().getString(R.string.facilityinterface));
            ((MainDoctorActivity) getActivity()).setDrawerIndicatorEnabled( false);


        }

        init(view);

        return view;
    }


    /**
     * Binds views, fills the header from the stored user, builds the tiles and then starts both
     * requests. The user is parsed before the tiles are added so orders_count is known when the
     * Requests tile is created, and the network calls come last because their callbacks touch the
     * adapter and views set up here.
     */
    public void init(View view){

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerHome);
        recycler_notification = (RecyclerView) view.findViewById(R.id.recycler_notification);
        user_name = view.findViewById(R.id.user_name);
        layout_show_more = view.findViewById(R.id.layout_show_more);
        img_edit_profile = view.findViewById(R.id.img_edit_profile);
        img_edit_profile.setOnClickListener(this);
        layout_show_more.setOnClickListener(this);
        avatar = (ImageView) view.findViewById(R.id.avatar);
        // With no saved user, token, name and logo are left unset and orders_count stays 0.
        if ( !TextUtils.equals( json , "0") ) {
            User user = gson.fromJson(json, User.class);

            token = user.getAccess_token();

            user_name.setText(user.getName());

            Facility facility = user.getFacility();
            if ( facility != null ){

                // The logo URL is the web service root joined with the facility's logo path, and
                // it is loaded only when that path is non-null.
                String image = RetrofitWebService.getRoot() + facility.getLogo();
                if ( facility.getLogo() != null ){
                    Glide.with(getActivity()).load(image).into(avatar);
                }

                // A facility's name replaces the user name set just above.
                user_name.setText(facility.getName());
            }

            Log.e("orders_count", "" + user.getOrders_count());

            // The count arrives as a string; a non-numeric value makes parseInt throw
            // NumberFormatException.
            if (user.getOrders_count() != null) {
                orders_count = Integer.parseInt( user.getOrders_count());
            }


        }



        // List order must match the position checks in the click listener below: 0 Doctors through
        // 5 Patients.
        homeItems.add(new HomeItem(1 , getString(R.string.Doctors) ,  R.drawable.ic_doctor, 0));
        homeItems.add(new HomeItem(2 , getString(R.string.Services),  R.drawable.ic_service, 0));
        homeItems.add(new HomeItem(3 , getString(R.string.Requests),   R.drawable.ic_requests, orders_count));
        homeItems.add(new HomeItem(4 , getString(R.string.Chat),   R.drawable.ic_doctor , 0 ));
        homeItems.add(new HomeItem(5 , getString(R.string.Bookingdates),  R.drawable.ic_dates , 0));
        homeItems.add(new HomeItem(6 , getString(R.string.Patients),   R.drawable.ic_sick, 0));


        adapter = new RecyclerHomeItem(
                getActivity(),
                homeItems,
                new OnItemClickListener() {


                    @Override
                    public void onItemClick(
                            View view, int position) throws JSONException, FileNotFoundException {

                        RecyclerHomeItem.CustomViewHomeItem holder = (RecyclerHomeItem.CustomViewHomeItem) recyclerView.findContainingViewHolder(view);


                // Positions 0 to 2 swap fragments into the host, 3 starts the chat list, 4
                // appointments and 5 patients; the checks are separate ifs but at most one
                // matches.
                if (position == 0) {
                    openFragment(new DectorsListFragment());
                }
                if (position == 1) {
                    openFragment(new ServicesEditFragment());
                }
                if (position == 2) {
                    openFragment(new OrdersListFragment());
                }
                if (position == 3) {
                    OpenAllChatActivity();

                }

                if (position == 4) {

                    Intent intent = new Intent(getActivity(), AppointmentsActivity.class);
                    startActivity(intent);

                }
                if (position == 5) {

                    Intent intent = new Intent(getActivity(), PatientsActivity.class);
                    startActivity(intent);

                }

                // Runs after every tile click, whichever branch was taken.
                adapter.notifyDataSetChanged();

            }
        });


        // Three columns, so the six tiles fill two rows.
        gridLayoutManager = new GridLayoutManager(
                getActivity(),
                3
        );

        recyclerView.setLayoutManager(gridLayoutManager);



        // set adapter
        recyclerView.setAdapter(adapter);


        // The list ends up holding one new HomeCompanyFragment instance, not this one.
        RootManager.fragmentList.clear();
        RootManager.fragmentList.add(new HomeCompanyFragment());

        // Looked up in the host activity's view tree, not in this fragment's layout, and disabled
        // while this screen is shown.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(false);

        getProfileWebService();

        getNotficationList();
    }

    /**
     * Re-derives the token from json and requests notifications in the current app language with a
     * Bearer header. The third argument is passed as the literal text "Accept: application/json".
     */
    private void getNotficationList() {

        token = getUserToken();

        String lang = AppLanguage.getLanguage(getActivity());
        Call<NotificationsResponse> call = RetrofitWebService.getService().GetListNotifications(
                lang, "Bearer " + token, "Accept: application/json");
        call.enqueue(new Callback<NotificationsResponse>() {
            @Override
            public void onResponse(Call<NotificationsResponse> call,
                                   Response<NotificationsResponse> response) {
                // Callbacks can arrive after the fragment is detached; getActivity and
                // getResources need it attached.
                if (!isAdded()) return;

                if (response.code() == 200) {

                    // Built before the status check so the error and fail branches share it.
                    String message = ReadMessageArray.read( response.body().getStatus().getMessage() );

                    if ("success".equals(response.body().getStatus().getStatus())) {

                        // A non-null list rebuilds the notification adapter; "show more" is made
                        // visible only when the list is non-empty, otherwise its visibility is
                        // left unchanged.
                        if (response.body().getNotifications() != null) {
                            notificationsLinst = response.body().getNotifications();

                            RecyclerNotificaton( notificationsLinst);

                            if ( notificationsLinst.size() > 0 ){
                                layout_show_more.setVisibility(View.VISIBLE);
                            }

                        } else {
                            // A success status with a null list shows an error dialog whose
                            // message is the literal "noInsurance".
                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error),
                                    "noInsurance");
                        }


                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error),
                                message);

                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error),
                                message);
                    }
                } else {
                    // Covers every HTTP code other than 200.
                    AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error),
                            getResources().getString(R.string.UnexpectedError) );

                }
            }

            @Override
            public void onFailure(Call<NotificationsResponse> call, Throwable t) {
                if (!isAdded()) return;
                // Prefixing "" turns a null exception message into the text "null" rather than
                // passing null.
                AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error),
                        ""+t.getMessage());
            }
        });
    }


    /**
     * Creates a new adapter each call. A click hands the tapped item's title, message, ref id and
     * type to the host, which is cast to HostActivity; the tag argument is not used.
     */
    private void RecyclerNotificaton(List<Notifications> notificationsList) {
        adapter_notification = new RecyclerNotfication(
                getActivity(),
                notificationsList,
                new OnItemClickTagListener() {
                    @Override
                    public void onItemClick(
                            View view, int position ,  String tag) throws JSONException, FileNotFoundException {




                        ((HostActivity) getActivity()).OpenDialogeChat(
                                notificationsList.get(position).getTitle(),
                                notificationsList.get(position).getMessage() ,
                                notificationsList.get(position).getRef_id(),
                                notificationsList.get(position).getType());



                    }
                });


        // Default LinearLayoutManager, so notifications stack in a vertical list.
        linearnotificationManager = new LinearLayoutManager(
                getActivity()
        );
        recycler_notification.setLayoutManager(linearnotificationManager);

        // set adapter
        recycler_notification.setAdapter(adapter_notification);
    }


    private void OpenAllChatActivity() {

        Intent intent = new Intent(getActivity(), ChatUserActivity.class);
        startActivity(intent);
    }


    /**
     * Replaces whatever is in the host's R.id.fragment container and commits without adding to the
     * back stack, so Back does not return to this screen through the fragment manager.
     */
    public void openFragment(Fragment fragment) {

        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, fragment).commit();
    }






    /**
     * Handles the two views registered in init: the edit icon swaps in the company edit form, and
     * "show more" opens the full notifications screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_edit_profile:

                openFragment(new EditCompanyFragment());
                break;
            case R.id.layout_show_more:

                Intent intent = new Intent(getActivity(), NotficationsActivity.class);
                startActivity(intent);
                break;

        }
    }

    /**
     * Parses json afresh on each call and returns an empty string when no user is saved, so
     * requests then send "Bearer " with nothing after it.
     */
    private String getUserToken() {
        String token = "";

        if (!TextUtils.equals(json, "0")) {

            Gson gson = new Gson();
            User user = gson.fromJson(json, User.class);

            token = user.getAccess_token();

        }
        return token;

    }


    /**
     * Runs only while RootManager.isFirstGetProfile is true. The flag is cleared before the
     * request is sent, so later instances skip the call even if this one fails.
     */
    private void getProfileWebService() {
        if ( RootManager.isFirstGetProfile ){
            token = getUserToken();
            RootManager.isFirstGetProfile = false;
            String lang = AppLanguage.getLanguage(getActivity());
            Call<LoginResponse> call = RetrofitWebService.getService().GetProfile(
                    lang, "Bearer " + token, "Accept: application/json");
            call.enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, final Response<LoginResponse> response) {
                    if (!isAdded()) return;

                    Log.e("response" , response.toString());

                    if ( response.code() == 200 ){

                        if ("success".equals(response.body().getStatus().getStatus())) {

                            response.body().getUser();
                            // The tile update and preference write are posted to the main-looper
                            // handler and run after the current callback returns.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    User user = response.body().getUser();
                                    // The server's user gets the token used for this request
                                    // before it is saved as userJson, so later reads of the
                                    // preference keep a usable token.
                                    user.setAccess_token(token);
                                    String json = new Gson().toJson(user);
                                    AppPreferences.saveString(getActivity(), "userJson", json);

                                    // Tile 2 is Requests. For example, a count of "4" sets its
                                    // badge to 4 and redraws, while a null count resets it to 0.
                                    if ( user.getOrders_count() != null ){
                                        if ( homeItems.size() > 2 ){
                                            Integer orders_count =  Integer.parseInt ( user.getOrders_count());
                                            homeItems.get(2).setCountRequest(orders_count);
                                            adapter.notifyDataSetChanged();
                                        }else {
                                            homeItems.get(2).setCountRequest(0);
                                        adapter.notifyDataSetChanged();
                                        }
                                    }else {
                                        homeItems.get(2).setCountRequest(0);
                                        adapter.notifyDataSetChanged();
                                    }


                                }
                            });




                        } else if ("error".equals(response.body().getStatus().getStatus())) {

                            // Error and fail join each server message with a trailing newline,
                            // e.g. ["a","b"] gives "a\nb\n".
                            String message = "";
                            List<String> messageLst = response.body().getStatus().getMessage();
                            for (int i = 0; i < messageLst.size(); i++) {

                                message += messageLst.get(i) + "\n";
                            }
                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error),
                                    message);

                        } else if ("fail".equals(response.body().getStatus().getStatus())) {

                            String message = "";
                            List<String> messageLst = response.body().getStatus().getMessage();
                            for (int i = 0; i < messageLst.size(); i++) {

                                message += messageLst.get(i) + "\n";
                            }
                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error),
                                    message);
                        }
                    }


                }

                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    // Network failure is only logged; no dialog is shown and the profile flag
                    // stays cleared.
                    Log.e("response" , call.toString());
                }
            });

        }

    }



}
