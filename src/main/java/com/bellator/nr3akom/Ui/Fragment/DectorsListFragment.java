/*
 * Shows a paged list of doctors fetched from the GetListDoctors web service and lets the user open
 * a doctor's details, start a chat with one, or add a new doctor. onCreateView loads the stored
 * user JSON, then init builds the list and requests the first page; a page 1 response replaces
 * doctorsList and rebuilds the adapter and scroll listener in setupRecycler, while later pages are
 * appended. page_count and IsLodeMore are shared between the request callback, the endless-scroll
 * listener and pull-to-refresh: each request clears IsLodeMore, and a successful response sets it
 * only while fewer doctors are held than the paging total.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.bellator.nr3akom.ChatKit.ChatAdminActivity;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickTagListener;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Adapter.EndlessRecyclerViewScrollListener;
import com.bellator.nr3akom.Ui.Adapter.RecyclerDectors;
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
import retrofit2.Callback;
import retrofit2.Response;

public class DectorsListFragment extends Fragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    RecyclerDectors adapter;
    private String token;
    ImageView img_add_doctor;
    private EndlessRecyclerViewScrollListener scrollListener;
    LinearLayoutManager linearLayoutManager;
    private Gson gson;
    private Handler handler;
    private String json;
    private RelativeLayout no_content;
    private ImageView waitProgress;
    /**
     * Replaced, not cleared, by each page 1 response, so the adapter built in init keeps the old
     * list until setupRecycler binds the new one; click handlers index this field by position.
     */
    private List<User> doctorsList = new ArrayList<>();
    /**
     * True only after a successful response showed more doctors remain on the server than are
     * held; gates the next page request.
     */
    boolean IsLodeMore = false;
    /**
     * Last page requested; the scroll listener increments it before requesting and refresh resets
     * it to 1.
     */
    private int page_count = 1;
    MKLoader mkLoader;

    /**
     * A stored value of "0" is treated as no signed-in user and gives an empty token, so the
     * request carries just "Bearer ".
     */
    private String getUserToken() {
        if (TextUtils.equals(json, "0"))
            return "";
        User user = new Gson().fromJson(json, User.class);
        return user.getAccess_token();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dectors_list, container, false);
        FontManager.applyFont(getActivity(), v);

        // Registers a new, separate instance in the shared RootManager.fragmentList, not this one,
        // each time the view is created.
        RootManager.fragmentList.add(new DectorsListFragment());
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        // Must be read before init, because init sends the first request and getUserToken parses
        // this JSON.
        json = AppPreferences.getString(getActivity(), "userJson");
        ((HomeCompanyActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.Doctors) + "");
        ((HomeCompanyActivity) getActivity()).setDrawerIndicatorEnabled(true);
        init(v);

        return v;
    }

    private void SetLodeMore() {
        // The page number passed to onLoadMore is not used; paging follows page_count instead.
        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                new Handler().postDelayed(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        // The flag is checked when the delayed task runs, not when scrolling
                        // fires; since each request clears it until its response arrives, repeated
                        // scroll events during a load do not request the next page twice.
                        if (IsLodeMore) {
                            page_count++;
                            GetListDoctorsWebService(page_count);
                        }

                    }
                }, 1000);

            }

            @Override
            public void onReachTop(boolean isReachTop) {
                new Handler().postDelayed(new Runnable() {
                    @SuppressLint("NewApi")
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
        recyclerView.addOnScrollListener(scrollListener);
    }


    public void init(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        img_add_doctor = (ImageView) view.findViewById(R.id.img_add_doctor);
        mkLoader = (MKLoader) view.findViewById(R.id.mkLoader);


        img_add_doctor.setOnClickListener(this);

        // Item clicks carry a tag: "view" opens AddDectorFragment with the doctor's id as the "Id"
        // argument, "chat" opens the chat screen for that doctor.
        adapter = new RecyclerDectors(getActivity(), doctorsList, new OnItemClickTagListener() {
            @Override
            public void onItemClick(View view, int position, String tag) throws JSONException, FileNotFoundException {
                RecyclerDectors.CustomViewDectors myViewHolderCategory = (RecyclerDectors.CustomViewDectors) recyclerView.findContainingViewHolder(view);

                if (TextUtils.equals("view", tag)) {

                    openFragmentWithData(new AddDectorFragment(), doctorsList.get(position).getId());

                } else if (TextUtils.equals("chat", tag)) {

                    OpenChatBox(doctorsList.get(position));


                }

                adapter.notifyDataSetChanged();
            }
        });

        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // The first request uses page_count, which starts at 1, so its response goes through the
        // replace branch and setupRecycler.
        GetListDoctorsWebService(page_count);


//====================================refresh list===================================//

        final SwipeRefreshLayout swipeRefreshLayout = getActivity().findViewById(R.id.swipeRefreshLayout);
        // The refresh layout is looked up in the host activity, not in this fragment's view, so
        // the activity layout must contain it.
        swipeRefreshLayout.setEnabled(true);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // After 2 s, page_count returns to 1 so the response replaces the list; the
                // isAdded check skips the request once the fragment is detached, and the spinner
                // is stopped without waiting for the response.
                new Handler().postDelayed(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        page_count = 1;
                        if (isAdded()) GetListDoctorsWebService(page_count);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);


            }
        });
    }


    /**
     * Called only for page 1 results; clicks still index the doctorsList field, which is the same
     * list object as list when called from the response handler. It also attaches the
     * endless-scroll listener.
     */
    private void setupRecycler(List<User> list) {
        adapter = new RecyclerDectors(getActivity(), list, new OnItemClickTagListener() {
            @Override
            public void onItemClick(View view, int position, String tag) throws JSONException, FileNotFoundException {
                RecyclerDectors.CustomViewDectors myViewHolderCategory = (RecyclerDectors.CustomViewDectors) recyclerView.findContainingViewHolder(view);

                if (TextUtils.equals("view", tag)) {

                    openFragmentWithData(new AddDectorFragment(), doctorsList.get(position).getId());

                } else if (TextUtils.equals("chat", tag)) {

                    OpenChatBox(doctorsList.get(position));


                }

                adapter.notifyDataSetChanged();
            }
        });

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        SetLodeMore();
    }

    private void GetListDoctorsWebService(int page) {

        String userToken = getUserToken();
        // Cleared before sending so the scroll listener cannot start another page while this one
        // is in flight.
        IsLodeMore = false;
        String language = AppLanguage.getLanguage(getActivity());

        RetrofitWebService.getService().GetListDoctors(page, language, "Bearer " + userToken, "Accept: application/json").enqueue(new Callback<UsersResponse>() {
            @Override
            public void onResponse(@NonNull Call<UsersResponse> call, @NonNull Response<UsersResponse> response) {
                // Callbacks can arrive after the fragment is detached, when getActivity and
                // getResources are no longer usable, so the response is dropped.
                if (!isAdded()) return;
                Log.e("createDoctor", response.toString());

                if (response.code() == 200) {

                    // The message is read up front because both the error and fail branches show
                    // it.
                    String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {
                        Log.e("createDoctor", doctorsList.size() + "####");
                        if (response.body().getUsers() != null) {
                            // Page 1 swaps in the returned list and a new adapter; later pages add
                            // to the same list object the adapter holds, so notifyDataSetChanged
                            // is enough to show them.
                            if (page == 1) {
                                doctorsList = response.body().getUsers();
                                setupRecycler(doctorsList);
                            } else {
                                //add to list
                                doctorsList.addAll(response.body().getUsers());
                                adapter.notifyDataSetChanged();
                            }

                            if (doctorsList.size() == 0)
                                IsLodeMore = false;
                            Log.e("createDoctor", doctorsList.size() + ">= " + response.body().getPaging().getTotal());

                            // Example: with a paging total of 25 and 10 doctors per page, after
                            // page 1 10 < 25 sets the flag; after page 3 the list holds 25, 25 >=
                            // 25 clears it and scrolling stops requesting.
                            if (doctorsList.size() >= response.body().getPaging().getTotal())
                                IsLodeMore = false;
                            else
                                IsLodeMore = true;

                        } else {
                            // A success response with no users array shows an error dialog with
                            // the literal text "noUsers", and IsLodeMore stays cleared.
                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), "noUsers");
                        }
                    } else if ("error".equals(response.body().getStatus().getStatus())) {

                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), message);

                    } else if ("fail".equals(response.body().getStatus().getStatus())) {

                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), message);

                    }
                } else {
                    // Any status code other than 200 shows a generic error without reading the
                    // body.
                    AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.UnexpectedError));
                }


                // While the list is shown, the loader is hidden on every response path, including
                // errors and non-200 codes.
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(@NonNull Call<UsersResponse> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                Log.e("createDoctor", call.toString());
                Log.e("createDoctor", "" + t.getMessage());

                AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), t.getMessage());


                // The failure path also hides the loader and leaves IsLodeMore cleared, so
                // scrolling will not request again until a refresh.
                mkLoader.setVisibility(View.GONE);
            }
        });


    }

    /**
     * The chat room id joins the facility's user_id and the doctor's user id with a dash, e.g. 7
     * and 42 give "7-42"; getDoctor and getFacility must be non-null or this throws.
     */
    private void OpenChatBox(User doctors) {
        Intent intent = new Intent(getActivity(), ChatAdminActivity.class);
        Log.e("tDoctorId", doctors.getDoctor().getId() + "");
        Log.e("tDoctorId", doctors.getDoctor().getId() + "");
        intent.putExtra("user_id", doctors.getId() + "");
        intent.putExtra("CompanyID", doctors.getFacility().getUser_id());
        intent.putExtra("companyName", doctors.getName());
        intent.putExtra("chatRoomId", doctors.getFacility().getUser_id() + "-" + doctors.getId());

        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_add_doctor) {
            openFragment(new AddDectorFragment());
        }
    }

    /**
     * Replaces whatever sits in the R.id.fragment container without adding the transaction to the
     * back stack.
     */
    public void openFragment(Fragment fragment) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment, fragment);
        transaction.commit();
    }

    /**
     * Same replacement as openFragment, but first passes the doctor id to the new fragment under
     * the "Id" argument key.
     */
    public void openFragmentWithData(Fragment fragment, String doctorId) {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("Id", doctorId);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.fragment, fragment);
        transaction.commit();
    }


}
