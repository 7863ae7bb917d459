/*
 * Builds a patient home screen inside whichever host activity holds it. It reads a saved user JSON
 * from preferences to fill in the name, avatar and order count, shows four shortcut tiles in a
 * two-column grid, and loads notifications into a second list. onCreateView sets the host's title
 * and drawer indicator and then calls init, which wires the views and starts two Retrofit calls.
 * The profile call runs only while the shared RootManager.isFirstGetProfile flag is set; its reply
 * rewrites the stored user JSON and updates the Requests tile badge. The notifications call runs
 * each time init runs, and tile or button clicks either replace the R.id.fragment container or
 * start another activity.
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

/**
 * Implements View.OnClickListener so the edit-profile icon and the show-more row share the single
 * onClick switch below.
 */
public class HomeUserFragment extends Fragment implements View.OnClickListener {
    private RecyclerView recyclerView, recycler_notification;
    /**
     * Filled by init in a fixed order; index 1 is the Requests tile, whose badge the profile
     * response updates.
     */
    private List<HomeItem> homeItems = new ArrayList<>();
    RecyclerHomeItem adapter;
    LinearLayout layout_empty;
    LinearLayout layout_show_more;
    RecyclerNotfication adapter_notification;
    ImageView avatar, img_edit_profile;
    TextView user_name;
    GridLayoutManager gridLayoutManager;
    LinearLayoutManager linearnotificationManager;
    List<Notifications> notificationsLinst = new ArrayList<>();
    /**
     * Stays 0 when there is no saved user or the saved user has no orders count.
     */
    int orders_count = 0;
    private String token;
    private Handler handler;

    private RelativeLayout no_content;
    private ImageView waitProgress;

    private Gson gson;
    /**
     * Raw user JSON from preferences under "userJson"; init and getUserToken treat the exact
     * string "0" as no saved user.
     */
    private String json;

    private TextView cookerTxt;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View itemView = inflater.inflate(R.layout.fragment_home_company, container, false);
        FontManager.applyFont(getActivity(), itemView);
        // Replaces the shared list with a new one; init later clears it and puts a single
        // HomeUserFragment in it.
        RootManager.fragmentList = new ArrayList<>();
        // Bound to the main looper; the profile callback posts its preference and badge updates
        // through it.
        handler =  new Handler(Looper.getMainLooper());;
        gson = new Gson();
        json = AppPreferences.getString(getActivity(), "userJson");
        Log.e("nameFragment",""+getActivity().getClass().getSimpleName());
        // The host is matched by simple class name, and each cast below depends on that match; a
        // host with any other name keeps its title and drawer indicator unchanged.
        String activityName=getActivity().getClass().getSimpleName();
        if (TextUtils.equals("HomeCompanyActivity",activityName)){
            ((HomeCompanyActivity) getActivity()).setActionBarTitle(""+getResources().getString(R.string.PatientInterface));
            ((HomeCompanyActivity) getActivity()).setDrawerIndicatorEnabled(false);
        }else {
            if (TextUtils.equals("MainUserActivity",activityName)){
                ((MainUserActivity) getActivity()).setActionBarTitle(""+getResources().getString(R.string.PatientInterface));
                ((MainUserActivity) getActivity()).setDrawerIndicatorEnabled(false);
            }else{
                if (TextUtils.equals("MainDoctorActivity",activityName)){
                    ((MainDoctorActivity) getActivity()).setActionBarTitle(""+getResources().getString(R.string.PatientInterface));
                    ((MainDoctorActivity) getActivity()).setDrawerIndicatorEnabled(false);
                }
            }
        }
        init(itemView);
        return itemView;
    }


    public void init(final View itemView) {
        recyclerView = (RecyclerView) itemView.findViewById(R.id.recyclerHome);
        user_name = (TextView) itemView.findViewById(R.id.user_name);
        avatar = (ImageView) itemView.findViewById(R.id.avatar);
        recycler_notification = (RecyclerView) itemView.findViewById(R.id.recycler_notification);
        layout_show_more = (LinearLayout) itemView.findViewById(R.id.layout_show_more);
        img_edit_profile = (ImageView) itemView.findViewById(R.id.img_edit_profile);
        layout_empty = (LinearLayout) itemView.findViewById(R.id.layout_empty);
        // Both views route to onClick, which tells them apart by view id.
        img_edit_profile.setOnClickListener(this::onClick);
        layout_show_more.setOnClickListener(this::onClick);
        // Without a saved user, token stays null and the name, avatar and badge keep their layout
        // defaults.
        if (!TextUtils.equals(json,"0")){
            User user=gson.fromJson(json,User.class);
            token=user.getAccess_token();
            user_name.setText(user.getName());
            if (user.getImage()!=null){
                Glide.with(getActivity()).load(RetrofitWebService.getRoot()+user.getImage()).into(avatar);
            }
            if (user.getOrders_count()!=null){
                // The count is stored as a string, so a saved "3" becomes a badge of 3 on the
                // Requests tile.
                orders_count= Integer.parseInt(user.getOrders_count());
            }
        }

        // The click handler uses adapter positions 0 to 3, not these ids, so this insertion order
        // decides where each tile leads: AddRequests, Requests, Bookingdates, then Settings.
        homeItems.add(new HomeItem(1,getString(R.string.AddRequests),R.drawable.ic_requests,0));
        homeItems.add(new HomeItem(2,getString(R.string.Requests),R.drawable.ic_requests,orders_count));
        homeItems.add(new HomeItem(3,getString(R.string.Bookingdates),R.drawable.ic_requests,0));
        homeItems.add(new HomeItem(4,getString(R.string.Settings),R.drawable.ic_setting,0));

        adapter=new RecyclerHomeItem(getActivity(), homeItems, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) throws JSONException, FileNotFoundException {
                RecyclerHomeItem.CustomViewHomeItem holder = (RecyclerHomeItem.CustomViewHomeItem) recyclerView.findContainingViewHolder(view);
                if (position==0){
                    openFragment(new ServicesUserSelectFragment());
                }else if (position==1){
                    openFragment(new OrdersListUserFragment());
                }else if (position==2){
                    Intent intent = new Intent(getActivity(), AppointmentsActivity.class);
                    startActivity(intent);
                }else if (position==3){
                    openFragment(new ChangePasswordFragment());
                }
                adapter.notifyDataSetChanged();
            }
        });
        // Two columns lay the four tiles out as a 2 by 2 grid.
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        RootManager.fragmentList.clear();
        RootManager.fragmentList.add(new HomeUserFragment());
        // The refresh layout is looked up in the host activity's views, not this fragment's, and
        // is disabled while this screen is shown.
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(false);
        // Both requests are asynchronous and independent, so their replies can arrive in either
        // order.
        getProfileWebService();
        getNotficationList();
    }



    /**
     * Replace removes whatever fragment is in R.id.fragment, and no back-stack entry is added for
     * this transaction.
     */
    public void openFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, fragment)
                .commit();
    }
    /**
     * Parses the saved JSON again on each call instead of reusing the field; with no saved user it
     * returns "", so requests carry the header "Bearer " with nothing after it.
     */
    private String getUserToken() {
        if (!TextUtils.equals(json,"0")){
            Gson gson = new Gson();
            // from JSON to java object
            User user = gson.fromJson(json, User.class);
            return user.getAccess_token();
        }else {
            return "";
        }
    }
    private void getProfileWebService() {
        // A one-shot flag on RootManager: once it is cleared here, later instances of this
        // fragment skip the profile fetch for as long as it stays false.
        if (RootManager.isFirstGetProfile){
            token=getUserToken();
            RootManager.isFirstGetProfile=false;
            String lang= AppLanguage.getLanguage(getActivity());
            // Sends the app language and the bearer token; the reply is handled on the callback
            // below.
            RetrofitWebService.getService().GetProfile(lang,"Bearer "+token,"Accept: application/json").enqueue(new Callback<LoginResponse>() {
                @Override
                public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                    // The reply can arrive after the fragment is detached, when getActivity() and
                    // getResources() would no longer be usable, so it is dropped.
                    if (!isAdded()) return;
                    Log.e("response",response.toString());
                    if (response.code()==200) {
                        if ("success".equals(response.body().getStatus().getStatus())){
                            User user=response.body().getUser();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    User user=response.body().getUser();
                                    // The returned user gets the request token copied onto it
                                    // before saving, so later getUserToken calls read the same
                                    // token back from the stored JSON.
                                    user.setAccess_token(token);
                                    String userJson=new Gson().toJson(user);
                                    AppPreferences.saveString(getActivity(), "userJson", userJson);
                                    if (user.getOrders_count()!=null){
                                        // For example, a returned orders count of "5" sets the
                                        // Requests tile badge to 5 and redraws the grid.
                                        if (homeItems.size()>1){
                                            Integer count=Integer.parseInt(user.getOrders_count());
                                            homeItems.get(1).setCountRequest(count);
                                            adapter.notifyDataSetChanged();
                                        }else {
                                            homeItems.get(1).setCountRequest(0);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }else {
                                        homeItems.get(1).setCountRequest(0);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }else if ("error".equals(response.body().getStatus().getStatus())){
                            // Every message line ends with a newline, so ["a", "b"] is shown as
                            // "a\nb\n".
                            List<String>messages=response.body().getStatus().getMessage();
                            StringBuilder message= new StringBuilder();
                            for (int j=0;j<messages.size();j++){
                                message.append(messages.get(j)).append("\n");
                            }
                            AppErrorsManager.showCustomErrorDialog(getActivity(),getResources().getString(R.string.error),message.toString());
                        }else if ("fail".equals(response.body().getStatus().getStatus())){
                            List<String>messages=response.body().getStatus().getMessage();
                            StringBuilder message= new StringBuilder();
                            for (int j=0;j<messages.size();j++){
                                message.append(messages.get(j)).append("\n");
                            }
                            AppErrorsManager.showCustomErrorDialog(getActivity(),getResources().getString(R.string.error),message.toString());
                        }
                    }
                }
                @Override
                public void onFailure(Call<LoginResponse> call, Throwable t) {
                    // A network failure is only logged; the screen keeps the values it got from
                    // preferences.
                    Log.e("response",call.toString());
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.img_edit_profile:
                openFragment(new EditProfileFragment());
                break;
            case R.id.layout_show_more:
                Intent intent = new Intent(getActivity(), NotficationsActivity.class);
                startActivity(intent);
                break;
        }

    }
    private void getNotficationList() {
        // Refreshes the field from storage, which picks up any token the profile reply has already
        // saved.
        token=getUserToken();
        String lang= AppLanguage.getLanguage(getActivity());
        // The list is shown before the request; an empty success reply hides it again.
        recycler_notification.setVisibility(View.VISIBLE);
        RetrofitWebService.getService().GetListNotifications(lang,"Bearer "+token,"Accept: application/json").enqueue(new Callback<NotificationsResponse>() {
            @Override
            public void onResponse(Call<NotificationsResponse> call, Response<NotificationsResponse> response) {
                if (!isAdded()) return;
                if (response.code()==200) {
                    // Read before the status check so the error and fail branches can both show
                    // it.
                    String message= ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())){
                        if (response.body().getNotifications()!=null){
                            notificationsLinst=response.body().getNotifications();
                            RecyclerNotificaton(notificationsLinst);
                            // A non-empty list shows the show-more row; an empty list shows the
                            // empty placeholder and hides the list.
                            if (notificationsLinst.size()>0){
                                layout_show_more.setVisibility(View.VISIBLE);
                                recycler_notification.setVisibility(View.VISIBLE);
                            }else {
                                layout_empty.setVisibility(View.VISIBLE);
                                recycler_notification.setVisibility(View.GONE);
                            }
                        }else {
                            // A success reply with no notifications list shows an error dialog
                            // with the literal text "noInsurance".
                            AppErrorsManager.showCustomErrorDialog(getActivity(),getResources().getString(R.string.error),"noInsurance");
                        }
                    }else  if ("error".equals(response.body().getStatus().getStatus())){
                        AppErrorsManager.showCustomErrorDialog(getActivity(),getResources().getString(R.string.error),message);
                    }else if ("fail".equals(response.body().getStatus().getStatus())){
                        AppErrorsManager.showCustomErrorDialog(getActivity(),getResources().getString(R.string.error),message);
                    }
                }else {
                    // Any HTTP code other than 200 gets the generic unexpected-error text.
                    AppErrorsManager.showCustomErrorDialog(getActivity(),getResources().getString(R.string.error),getResources().getString(R.string.UnexpectedError));
                }
            }
            @Override
            public void onFailure(Call<NotificationsResponse> call, Throwable t) {
                if (!isAdded()) return;
                // Prefixing with "" turns a null exception message into the text "null".
                AppErrorsManager.showCustomErrorDialog(getActivity(),getResources().getString(R.string.error),""+t.getMessage());
            }
        });
    }
    /**
     * Builds a fresh adapter on each call; tapping a row passes that notification's title,
     * message, ref id and type to the host's OpenDialogeChat, so the host must be a HostActivity.
     */
    private void RecyclerNotificaton(List<Notifications> notificationsList) {
        adapter_notification = new RecyclerNotfication(getActivity(), notificationsList, new OnItemClickTagListener() {
            @Override
            public void onItemClick(View view, int position, String tag) throws JSONException, FileNotFoundException {
                ((HostActivity)getActivity()).OpenDialogeChat(notificationsList.get(position).getTitle(),notificationsList.get(position).getMessage(),notificationsList.get(position).getRef_id(),notificationsList.get(position).getType());
            }
        });
        linearnotificationManager = new LinearLayoutManager(getActivity());
        recycler_notification.setLayoutManager(linearnotificationManager);
        recycler_notification.setAdapter(adapter_notification);
    }
}
