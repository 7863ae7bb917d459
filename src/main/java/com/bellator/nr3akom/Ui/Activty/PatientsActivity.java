/*
 * Shows a paged list of patients fetched from a web service, with pull-to-refresh and endless
 * scrolling. On create it reads the saved user JSON from preferences, and getPatientsList requests
 * page 1 with a bearer token taken from that JSON. The response callback either rebuilds the
 * adapter through SetRecyclerView or appends to usersLinst. SetRecyclerView installs the scroll
 * listener, whose onLoadMore increments the shared page field and fetches the next page only while
 * IsLodeMore is true; each response sets that flag by comparing the list size with the server's
 * paging total. onRefresh resets page to 1 and reloads.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickTagListener;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.StatusBarColor;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Adapter.EndlessRecyclerViewScrollListener;
import com.bellator.nr3akom.Ui.Adapter.RecyclerPatients;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.UsersResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Response;

public class PatientsActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener  {

    ImageView back;
    LinearLayout layout_empty;
    SwipeRefreshLayout swipeRefreshLayout;
    MKLoader mkLoader;
    TextView toolbar_title, text_empty;
    RecyclerView recycler_view;
    RecyclerPatients adapter;
    LinearLayoutManager linearManager;
    private Handler handler;
    private EndlessRecyclerViewScrollListener scrollListener;
    private Gson gson;
    private String json;
    /**
     * Holds every patient loaded so far; a page-1 response replaces it with the response's list,
     * and later pages are appended into that same list object before the adapter is notified.
     */
    List<User> usersLinst = new ArrayList<>();
    /**
     * Starts false, so no scroll can trigger a load before the first response arrives; afterwards
     * it is true only while fewer users are loaded than the server's paging total.
     */
    boolean IsLodeMore = false;
    /**
     * Last page requested; onLoadMore increments it and onRefresh resets it to 1, so both paths
     * share this one counter.
     */
    int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StatusBarColor(this).changeStatusBarColorHome();
        AppLanguage.setContentLang(this);
        setContentView(R.layout.activity_notfications);
        FontManager.applyFont(this, findViewById(R.id.layout));
        initSetUp();
    }


    private void initSetUp() {

        back = findViewById(R.id.back);
        mkLoader = findViewById(R.id.mkLoader);
        recycler_view = findViewById(R.id.recycler_notification);
        layout_empty = findViewById(R.id.layout_empty);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        toolbar_title = findViewById(R.id.toolbar_title);
        text_empty = findViewById(R.id.text_empty);
        toolbar_title.setText("" + getResources().getString(R.string.Patients));
        text_empty.setText("" + getResources().getString(R.string.PatientsEmpty));

        swipeRefreshLayout.setOnRefreshListener(this);

        back.setOnClickListener(this);

        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        // Saved user JSON; the string "0" is treated as no saved user by getUserToken and
        // getSavedUser.
        json = AppPreferences.getString(this, "userJson");
        // The first load starts as soon as the views are wired, with page 1, so its response
        // builds the adapter and the scroll listener.
        getPatientsList(page);

    }

    public String getUserToken() {
        // Parses the saved JSON on every call; with no saved user it returns an empty string, so
        // the request header becomes just "Bearer ".
        return !TextUtils.equals(json, "0") ? new Gson().fromJson(json, User.class).getAccess_token() : "";
    }

    /**
     * Returns null when no user is saved, so callers must check the result.
     */
    public User getSavedUser() {
        if (!TextUtils.equals(json, "0")) {
            return new Gson().fromJson(json, User.class);
        }
        return null;
    }

    private void SetLodeMore() {
        // Needs linearManager, so this only works after SetRecyclerView has created it. That
        // happens when the first page loads.
        scrollListener = new EndlessRecyclerViewScrollListener(linearManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {


                // Waits one second, then checks IsLodeMore again, and uses the activity's page
                // field rather than the listener's page parameter. Example: after page 1 loads 10
                // of 25 users, page becomes 2 and the response is appended.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (IsLodeMore) {
                            PatientsActivity.this.page++;
                            getPatientsList(PatientsActivity.this.page);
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
        // Removing older listeners first matters because every page-1 response rebuilds the
        // listener; without this, listeners would stack and one scroll would start several loads.
        recycler_view.clearOnScrollListeners();
        recycler_view.addOnScrollListener(scrollListener);
    }

    /**
     * The page parameter is the page asked for and decides whether the result replaces the list
     * (1) or is appended (anything else).
     */
    private void getPatientsList(int page) {
        final String token = getUserToken();
        final String lang = AppLanguage.getLanguage(this);
        // The loader is hidden again in both onResponse and onFailure.
        mkLoader.setVisibility(View.VISIBLE);
        recycler_view.setVisibility(View.VISIBLE);
        // Sends the page, the app language and the bearer token; the fourth argument is the
        // literal text "Accept: application/json", passed as a call parameter.
        RetrofitWebService.getService().GetListPatients(page, lang, "Bearer " + token, "Accept: application/json").enqueue(new retrofit2.Callback<UsersResponse>() {
            @Override
            public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                // Only an HTTP 200 body is read; any other code shows the generic UnexpectedError
                // dialog.
                if (response.code() == 200) {
                    // The server message is read before the status check so the error and fail
                    // branches can show it.
                    String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {
                        if (response.body().getUsers() != null) {
                            // Page 1 rebuilds the adapter and replaces the scroll listener each
                            // time, including after every refresh.
                            if (page == 1) {
                                usersLinst = response.body().getUsers();
                                SetRecyclerView(usersLinst);
                            } else {
                                usersLinst.addAll(response.body().getUsers());
                                adapter.notifyDataSetChanged();
                            }

                            if (usersLinst.size() == 0) {
                                IsLodeMore = false;
                            }

                            // Example: with a paging total of 25, after page 1 with 10 users, 10 <
                            // 25 keeps loading on; after page 3 the size reaches 25 and further
                            // loads stop.
                            if (usersLinst.size()>= (response.body().getPaging().getTotal())) {
                                IsLodeMore = false;
                            } else {
                                IsLodeMore = true;
                            }

                            // Switches between the list and the empty-state layout, based on the
                            // total loaded so far rather than on this page alone.
                            if (usersLinst.size() > 0) {
                                layout_empty.setVisibility(View.GONE);
                                recycler_view.setVisibility(View.VISIBLE);
                            } else {
                                layout_empty.setVisibility(View.VISIBLE);
                                recycler_view.setVisibility(View.GONE);
                            }

                        } else {
                            AppErrorsManager.showCustomErrorDialog(PatientsActivity.this, getResources().getString(R.string.error), "noDAta");

                        }
                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(PatientsActivity.this, getResources().getString(R.string.error), message);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(PatientsActivity.this, getResources().getString(R.string.error), message);
                    }
                } else {
                    AppErrorsManager.showCustomErrorDialog(PatientsActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.UnexpectedError));
                }
                // Hides the loader after every received response, whatever branch ran.
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<UsersResponse> call, Throwable t) {
                mkLoader.setVisibility(View.GONE);
                // Concatenating with "" means a null throwable message is shown as the text
                // "null".
                AppErrorsManager.showCustomErrorDialog(PatientsActivity.this, getResources().getString(R.string.error), "" + t.getMessage());
            }
        });

    }

    /**
     * Builds a new adapter and layout manager over the given list on every page-1 load, then
     * replaces the scroll listener, so its paging state starts fresh after each refresh.
     */
    private void SetRecyclerView(List<User> patients) {
        adapter = new RecyclerPatients(this, patients, new OnItemClickTagListener() {

            @Override
            public void onItemClick(View view, int pos, String fbid) throws JSONException, FileNotFoundException {
            }
        });
        linearManager = new LinearLayoutManager(this);
        recycler_view.setLayoutManager(linearManager);
        recycler_view.setAdapter(adapter);
        SetLodeMore();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onRefresh() {
        // The refresh spinner stays for two seconds, then is hidden and page 1 is requested, which
        // makes the response replace the list instead of appending to it.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                page = 1;
                getPatientsList(page);

            }
        }, 2000);
    }
}
