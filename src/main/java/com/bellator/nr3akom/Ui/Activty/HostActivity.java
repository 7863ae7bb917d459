/*
 * Base activity for the home screens. onCreate builds the toolbar, the drawer toggle and the
 * drawer item listeners, then puts the subclass's home fragment into the container on a fresh
 * start. Drawer clicks replace that fragment or log out. Back closes the drawer, pops the fragment
 * back stack, or walks RootManager.fragmentList, a list shared with the fragments that push
 * themselves when shown. The saved user, read from preferences under "userJson", supplies the
 * bearer token for the logout and order calls, and notification dialogs route by type to an order
 * fetch or to the chat screen.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.bellator.nr3akom.ChatKit.ChatAdminActivity;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Helper.StatusBarColor;
import com.bellator.nr3akom.Model.Order;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Fragment.ChangePasswordFragment;
import com.bellator.nr3akom.Ui.Fragment.InsurancesListFragment;
import com.bellator.nr3akom.callback.InstallCallback;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.LoginResponse;
import com.bellator.nr3akom.webService.model.response.OrderResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * What the three home screens share: the toolbar with its drawer toggle, the drawer (change
 * password, logout, and the insurances item a subclass may show), the fragment container inside
 * the swipe-refresh layout, back through RootManager.fragmentList, and the notification dialog.
 */
public abstract class HostActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both fields are set in onCreate; onClick, onBackPressed and setDrawerIndicatorEnabled rely
     * on it having run.
     */
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle toggle;

    /**
     * The fragment shown first; it resets RootManager.fragmentList to itself.
     */
    protected abstract Fragment getHomeFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StatusBarColor(this).changeStatusBarColorHome();
        AppLanguage.setContentLang(this);
        setContentView(R.layout.activity_host);
        FontManager.applyFont(this, findViewById(R.id.layout));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Gives the toolbar its up arrow before the toggle is made, so the toggle keeps that arrow
        // for setDrawerIndicatorEnabled(true).
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerLayout = findViewById(R.id.drawer_layout);
        // Passing the toolbar lets the toggle own the navigation icon; the listener set below is
        // only called while the drawer indicator is off.
        toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.s_open_drawer, R.string.s_close_drawer);
        // The toggle listens to drawer slides so its icon follows the drawer.
        drawerLayout.addDrawerListener(toggle);
        toggle.setToolbarNavigationClickListener(v -> onBackPressed());
        // Matches the icon to the drawer's current open or closed state.
        toggle.syncState();

        findViewById(R.id.drawer_change_password).setOnClickListener(this);
        findViewById(R.id.drawer_insurances).setOnClickListener(this);
        findViewById(R.id.drawer_logout).setOnClickListener(this);

        // On recreation the fragment manager restores the fragment that was showing, so adding the
        // home fragment again would replace it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment, getHomeFragment()).commit();
        }
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * true: an up arrow that goes back (inner screens); false: the drawer's icon (home screens).
     */
    public void setDrawerIndicatorEnabled(boolean enabled) {
        // The flag is inverted: true turns the drawer indicator off, which shows the up arrow
        // whose click runs onBackPressed.
        toggle.setDrawerIndicatorEnabled(!enabled);
    }

    @Override
    public void onClick(View v) {
        // The drawer closes first for every item, logout included.
        drawerLayout.closeDrawer(GravityCompat.START);
        if (v.getId() == R.id.drawer_change_password) {
            openFragment(new ChangePasswordFragment());
        } else if (v.getId() == R.id.drawer_insurances) {
            openFragment(new InsurancesListFragment());
        } else if (v.getId() == R.id.drawer_logout) {
            logout();
        }
    }

    /**
     * Nothing is added to the back stack, so back from these screens goes through
     * RootManager.fragmentList rather than popBackStack.
     */
    private void openFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // The order matters: an open drawer is closed before any navigation, and back stack
        // entries are popped before the shared list is used.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (RootManager.fragmentList.size() > 1) {
            // The last entry is the screen shown now; the one before it pushes itself again when
            // it is shown.
            RootManager.fragmentList.remove(RootManager.fragmentList.size() - 1);
            Fragment fragment = RootManager.fragmentList.remove(RootManager.fragmentList.size() - 1);
            openFragment(fragment);
        } else {
            // With one entry or none left, the default behaviour runs.
            super.onBackPressed();
        }
    }

    /**
     * The string "0" means no user, and logout writes that value; any other string is parsed as
     * User JSON.
     */
    private User getSavedUser() {
        String json = AppPreferences.getString(this, "userJson");
        if (!TextUtils.equals(json, "0")) {
            return new Gson().fromJson(json, User.class);
        }
        return null;
    }

    private void logout() {
        User user = getSavedUser();
        // With no saved user the header is just "Bearer " and the request is still sent.
        String token = user != null ? user.getAccess_token() : "";
        RetrofitWebService.getService().logout(AppLanguage.getLanguage(this), "Bearer " + token)
                .enqueue(new Callback<LoginResponse>() {
                    @Override
                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                        // Any response, error codes included, clears the user and opens login;
                        // NEW_TASK with CLEAR_TASK removes this activity and the rest of its task.
                        AppPreferences.saveString(HostActivity.this, "userJson", "0");
                        Intent intent = new Intent(HostActivity.this, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                        // On a network failure the user stays saved and only an error dialog
                        // appears.
                        AppErrorsManager.showCustomErrorDialog(HostActivity.this, getResources().getString(R.string.error), "" + t.getMessage());
                    }
                });
    }

    /**
     * Same as NotficationsActivity.OpenDialogeChat: type "1" opens the order with its chat, "3" the
     * order, "2" the chat room refId.
     */
    public void OpenDialogeChat(final String titel, final String message, final String RefId, final String type) {
        // The routing runs in onStatusDone; onError does nothing, and types other than "1", "2"
        // and "3" are ignored.
        AppErrorsManager.showChatMessageDialog(this, titel, message, type,
                new InstallCallback() {
                    @Override
                    public void onStatusDone(String status) {
                        if (TextUtils.equals("1", type)) {
                            if (!TextUtils.isEmpty(RefId)) {
                                // RefId must be numeric here, otherwise Integer.parseInt throws;
                                // true asks the details screen to open its chat.
                                GetOrderByIdWebService(Integer.parseInt(RefId), true);
                            }
                        } else if (TextUtils.equals("2", type)) {
                            // RefId is used as the chat room id without the empty check.
                            OpenChatBox(getSavedUser(), RefId, message);
                        } else if (TextUtils.equals("3", type)) {
                            if (!TextUtils.isEmpty(RefId)) {
                                GetOrderByIdWebService(Integer.parseInt(RefId), false);
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {

                    }
                });
    }

    private void OpenChatBox(User user, String chatRoomIdString, String message) {
        // The company name is the text before the first colon of the message, the user id the text
        // after the dash of the room id "<facility user id>-<user id>" ("1" when there is none).
        String userCompany = getResources().getString(R.string.Chat);
        // Example: message "Clinic: hi" gives "Clinic"; with no colon the whole message becomes
        // the name.
        String[] userCompanyName = message.split(":");
        if (userCompanyName.length > 0) {
            userCompany = userCompanyName[0];
        }
        String UserComanyID = "1";
        // Example: "12-34" gives user id "34", while "12" keeps the default "1".
        String[] UserComanyIDName = chatRoomIdString.split("-");
        if (UserComanyIDName.length > 1) {
            UserComanyID = UserComanyIDName[1];
        }

        Intent chatIntent = new Intent(getApplicationContext(), ChatAdminActivity.class);
        chatIntent.putExtra("user_id", UserComanyID);
        // A patient (type 3) has no facility.
        if (user.getType() != 3) {
            // Both extras carry the same facility user id.
            chatIntent.putExtra("CompanyID", user.getFacility().getUser_id());
            chatIntent.putExtra("UserCompanyID", user.getFacility().getUser_id());
        }
        chatIntent.putExtra("companyName", userCompany);
        chatIntent.putExtra("chatRoomId", chatRoomIdString);
        startActivity(chatIntent);
    }

    private void GetOrderByIdWebService(int ref_id, final boolean IsOpenChat) {
        final User user = getSavedUser();
        if (user != null) {
            RetrofitWebService.getService().GetOrderById(ref_id, AppLanguage.getLanguage(this), "Bearer " + user.getAccess_token())
                    .enqueue(new Callback<OrderResponse>() {
                        @Override
                        public void onResponse(Call<OrderResponse> call, Response<OrderResponse> response) {
                            // Only a 200 whose body status is "success" opens a screen; other
                            // responses and failures are dropped silently.
                            if (response.code() == 200 && "success".equals(response.body().getStatus().getStatus())) {
                                GoToEditOrder(user, response.body().getOrder(), IsOpenChat);
                            }
                        }

                        @Override
                        public void onFailure(Call<OrderResponse> call, Throwable t) {
                        }
                    });
        }
    }

    private void GoToEditOrder(User user, Order order, boolean IsOpenChat) {
        Intent intent;
        // Type 3 users get the user-side details screen, all others the facility one.
        if (user.getType() == 3) {
            intent = new Intent(this, OrderDetailsByUserActivity.class);
        } else {
            intent = new Intent(this, OrderDetailsActivity.class);
        }
        // The extra is only put when true, so its absence means the chat is not opened.
        if (IsOpenChat)
            intent.putExtra("isOpenChat", 1);
        // The order is passed as Gson JSON, so the details screen must parse it back with the same
        // Order shape.
        intent.putExtra("orderJson", new Gson().toJson(order));
        startActivityForResult(intent, 200);
    }
}
