/*
 * Shows a doctor's orders as a paged list, filtered by a status tab and an optional date, with
 * pages fetched from the web service. onCreateView sets up the host activity and calls init, and
 * init requests page 1. Each page-1 response replaces OrdersList, builds a new adapter and
 * attaches a new endless-scroll listener. That listener requests further pages while IsLodeMore is
 * true. The fragment fields page_count, status_id, date_search and IsLodeMore hold the current
 * query between the tab buttons, the date picker, swipe refresh, load-more and the return from the
 * details screen, and every path resets page_count to 1 before starting a new query.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickListener;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Model.Order;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Activty.OrderDetailsActivity;
import com.bellator.nr3akom.Ui.Adapter.EndlessRecyclerViewScrollListener;
import com.bellator.nr3akom.Ui.Adapter.RecyclerOrders;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.OrdersResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment handles its own clicks for the two status tabs, the date search bar and the
 * clear-search icon.
 */
public class OrdersListDoctorFragment extends Fragment implements View.OnClickListener {

    private Handler handler;
    private Gson gson;
    private RecyclerView recyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;
    LinearLayoutManager linearLayoutManager;
    /**
     * The adapter is built on this exact list reference, so replacing it on page 1 requires a new
     * adapter, while appending on later pages only needs a notify.
     */
    private List<Order> OrdersList = new ArrayList<>();
    RecyclerOrders adapter;
    LinearLayout layout_search;
    MKLoader mkLoader;
    LinearLayout layout_empty;
    TextView text_CompletedRequests, text_CurrentRequests, text_date;
    DatePickerDialog.OnDateSetListener date_to_picker;
    private String token, json;
    /**
     * Status "1" is used by the current-requests tab and "2" by the completed-requests tab.
     */
    String status_id = "1";
    /**
     * An empty string means no date filter is active, and load-more then calls the unfiltered
     * overload.
     */
    String date_search = "";
    /**
     * This flag is false while a request is in flight and after the last page has arrived, so the
     * scroll listener will not request another page in those cases.
     */
    boolean IsLodeMore = false;
    /**
     * This is the last page number requested, and it is kept separately from the page argument
     * that the scroll listener passes in.
     */
    private int page_count = 1;
    private ImageView waitProgress;
    private RelativeLayout no_content;

    /**
     * Builds the bearer token from the user JSON cached in onCreateView. If the stored value is
     * "0", it returns an empty string and the request goes out with a bare "Bearer " header.
     */
    private String getUserToken() {
        if (TextUtils.equals(json, "0")) {
            return "";
        } else {
            Gson gson = new Gson();
            User user = gson.fromJson(json, User.class);
            return user.getAccess_token();
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders_doctor_list, container, false);
        FontManager.applyFont(getActivity(), view);

        // This registers a newly constructed instance of the fragment, not this one.
        RootManager.fragmentList.add(new OrdersListDoctorFragment());
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        json = AppPreferences.getString(getActivity(), "userJson");
        // The host activity is matched by its simple class name. Every host gets the drawer
        // indicator, but only MainDoctorActivity also gets the Requests title.
        String nameClass = getActivity().getClass().getSimpleName();
        if (TextUtils.equals("HomeCompanyActivity", nameClass)) {
            ((HomeCompanyActivity) getActivity()).setDrawerIndicatorEnabled(true);
        } else if (TextUtils.equals("MainUserActivity", nameClass)) {
            ((MainUserActivity) getActivity()).setDrawerIndicatorEnabled(true);
        } else if (TextUtils.equals("MainDoctorActivity", nameClass)) {
            ((MainDoctorActivity) getActivity()).setDrawerIndicatorEnabled(true);
            ((MainDoctorActivity) getActivity()).setActionBarTitle("" + getResources().getString(R.string.Requests));
        }
        init(view);
        return view;
    }

    public void init(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        layout_search = view.findViewById(R.id.layout_search);
        mkLoader = view.findViewById(R.id.mkLoader);
        text_CompletedRequests = view.findViewById(R.id.text_CompletedRequests);
        text_CurrentRequests = view.findViewById(R.id.text_CurrentRequests);
        text_date = view.findViewById(R.id.text_date);
        layout_empty = view.findViewById(R.id.layout_empty);

        text_CompletedRequests.setOnClickListener(this);
        text_CurrentRequests.setOnClickListener(this);
        layout_search.setOnClickListener(this);
        view.findViewById(R.id.img_close_search).setOnClickListener(this);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // On the first creation the adapter field is still null. RefreshAdapter attaches the real
        // adapter once page 1 comes back.
        recyclerView.setAdapter(adapter);
        GetListOrdersWebService(status_id, page_count);

        // The refresh layout is looked up in the host activity's view hierarchy, not in this
        // fragment's view.
        final SwipeRefreshLayout swipeRefreshLayout = getActivity().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a 2000 ms delay, the refresh reloads page 1 through the unfiltered
                // overload, which also drops any date filter. The spinner is stopped right after
                // the request is queued, not when the response arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page_count = 1;
                        if (isAdded()) GetListOrdersWebService(status_id, page_count);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000); // 2000 is the delayed time in milliseconds.
            }
        });
    }

    private void SetLodeMore() {

        // A new listener is created every time RefreshAdapter runs, so the state it tracks starts
        // over with each page-1 load.
        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(final int page, final int totalItemsCount) {
                // Loads the next page after a short delay if more items are available
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed runnable can fire after the fragment has been detached, so
                        // it exits early in that case.
                        if (!isAdded()) return;
                        if (IsLodeMore) {
                            page_count++;
                            // The fragment reuses the active date filter, if there is one, so
                            // later pages match the filter of the first page.
                            if (TextUtils.isEmpty(date_search)) {
                                GetListOrdersWebService(status_id, page_count);
                            } else {
                                GetListOrdersWebService(status_id, date_search, page_count);
                            }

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
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
            }
        };
// Adds the scroll listener to RecyclerView
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }


    /**
     * Unfiltered load for one status. Because it resets date_search and the date label, any call
     * to it, including from a tab switch or a refresh, clears the date search.
     */
    private void GetListOrdersWebService(final String status_id, final int page_body_count) {


        text_date.setText("" + getResources().getString(R.string.Searchbydate));
        date_search = "";


        String token = getUserToken();
        // Clearing the flag before the request blocks a second load-more until this response sets
        // the flag again.
        IsLodeMore = false;
        String authorization = "Bearer " + token;
        final String Lang = AppLanguage.getLanguage(getActivity());

        recyclerView.setVisibility(View.VISIBLE);
        RetrofitWebService
                .getService()
                .GetListOrders(page_body_count, Lang, authorization, "Accept: application/json", status_id).enqueue(new Callback<OrdersResponse>() {
            @Override
            public void onResponse(Call<OrdersResponse> call, final Response<OrdersResponse> response) {
                // The callback can arrive after the fragment is detached, and getResources and the
                // views would then be unusable, so the callback returns early.
                if (!isAdded()) return;
                Log.e("GetListInsurances", response.toString());
                if (response.code() == 200) {
                    final String ErrorMessage;
                    ErrorMessage = ReadMessageArray.read(response.body().getStatus().getMessage());
                    // Only the statuses "success", "error" and "fail" are handled. Any other
                    // status string shows nothing, but the loader is still hidden.
                    if ("success".equals(response.body().getStatus().getStatus())) {

                        if (response.body().getOrders() != null) {


                            // Page 1 replaces the list and rebuilds the adapter. Later pages
                            // append to the same list and rely on the adapter created by an
                            // earlier page-1 response.
                            if (page_body_count == 1) {
                                OrdersList = response.body().getOrders();
                                RefreshAdapter();

                            } else {
                                OrdersList.addAll(response.body().getOrders());
                                adapter.notifyDataSetChanged();
                            }
                            if(OrdersList.size()==0){
                                IsLodeMore = false;
                            }
                            // Paging continues until the loaded count reaches the server total.
                            // For example, with a total of 25 and 10 orders per page, the counts
                            // 10 and 20 keep IsLodeMore true, and 25 sets it false.
                            if (OrdersList.size() >= response.body().getPaging().getTotal()) {
                                IsLodeMore = false;
                            } else {
                                IsLodeMore = true;
                            }
                            // The empty placeholder replaces the list only when nothing has been
                            // loaded. If a successful response has no orders array, this block is
                            // skipped, IsLodeMore stays false and paging stops.
                            if (OrdersList.size() <= 0) {

                                layout_empty.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                layout_empty.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }

                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), ErrorMessage);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), ErrorMessage);
                    }
                } else {
                    AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.UnexpectedError));
                }
                // The loader is hidden on every response path after the detach check, including
                // error statuses.
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<OrdersResponse> call, Throwable t) {
                if (!isAdded()) return;
                Log.e("GetListInsurances", call.toString());
                Log.e("GetListInsurances", "" + t.getMessage());
                AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), t.getMessage());
                mkLoader.setVisibility(View.GONE);
            }

        });

    }


    /**
     * This overload is the date-filtered variant; it is used by the date picker and by load-more
     * after a date search, while the two-argument overload serves refresh, tab switches and
     * clearing the search.
     */
    private void GetListOrdersWebService(final String status_id, final String date, final int page_body_count) {
        // Storing the date makes later load-more pages call this overload with the same filter.
        // Unlike the unfiltered overload, this one leaves the date label alone, because the picker
        // has already set it.
        date_search = date;
        String token = getUserToken();
        IsLodeMore = false;

        String authorization = "Bearer " + token;
        recyclerView.setVisibility(View.VISIBLE);
        final String Lang = AppLanguage.getLanguage(getActivity());

        RetrofitWebService
                .getService()
                .GetListOrdersByDate(page_body_count,Lang, authorization, "Accept: application/json", status_id, date).enqueue(new Callback<OrdersResponse>() {
            @Override
            public void onResponse(Call<OrdersResponse> call, final Response<OrdersResponse> response) {
                if (!isAdded()) return;
                Log.e("GetListInsurances", response.toString());
                if (response.code() == 200) {
                    final String ErrorMessage;
                    ErrorMessage = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {

                        if (response.body().getOrders() != null) {


                            if (page_body_count == 1) {
                                OrdersList = response.body().getOrders();
                                RefreshAdapter();

                            } else {
                                OrdersList.addAll(response.body().getOrders());
                                adapter.notifyDataSetChanged();
                            }

                            // The bookkeeping that follows is the same as in the unfiltered
                            // overload: the loaded size is compared against the paging total to
                            // decide whether more pages exist.
                            if(OrdersList.size()==0){
                                IsLodeMore = false;
                            }
                            if (OrdersList.size() >= response.body().getPaging().getTotal()) {
                                IsLodeMore = false;
                            } else {
                                IsLodeMore = true;
                            }

                            if (OrdersList.size() <= 0) {

                                layout_empty.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                layout_empty.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        }

                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), ErrorMessage);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), ErrorMessage);
                    }
                } else {
                    AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.UnexpectedError));
                }
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<OrdersResponse> call, Throwable t) {
                if (!isAdded()) return;
                Log.e("GetListInsurances", call.toString());
                Log.e("GetListInsurances", "" + t.getMessage());
                AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), t.getMessage());
                mkLoader.setVisibility(View.GONE);
            }

        });

    }


    /**
     * Called only for page-1 responses. It binds a new adapter to the current OrdersList and then
     * re-attaches the scroll listener, which needs linearLayoutManager from init.
     */
    private void RefreshAdapter() {

        adapter = new RecyclerOrders(getActivity(), OrdersList, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) throws JSONException, FileNotFoundException {
                RecyclerOrders.CustomViewDectors viewHolderNews = (RecyclerOrders.CustomViewDectors) recyclerView.findContainingViewHolder(view);
                OrdersList.get(position).getId();

                // The tapped order is passed to the details screen, and the position indexes the
                // same list the adapter displays.
                GoToEditOrder(OrdersList.get(position));

                adapter.notifyDataSetChanged();
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        SetLodeMore();
    }

    /**
     * The order is sent as JSON under the "orderJson" key. Request code 200 is the code that
     * onActivityResult checks to trigger a reload.
     */
    private void GoToEditOrder(Order order) {
        Intent intent = new Intent(getActivity(), OrderDetailsActivity.class);
        intent.putExtra("orderJson", gson.toJson(order));
        startActivityForResult(intent, 200);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_close_search:
                clearSearch();
                break;
            case R.id.layout_search:

                openDatePicker();

                break;
            case R.id.text_CompletedRequests:

                openCompletedRequests();

                break;
            case R.id.text_CurrentRequests:
                openCurrentRequests();

                break;
        }
    }

    /**
     * Resets the label and goes back to page 1 of the current status tab without a date filter.
     */
    private void clearSearch() {

        text_date.setText("" + getResources().getString(R.string.Searchbydate));

        page_count = 1;
        GetListOrdersWebService(status_id, page_count);
    }

    /**
     * Highlights the completed tab, switches the status to "2" and reloads from page 1. Any date
     * filter is dropped because the unfiltered overload is used.
     */
    private void openCompletedRequests() {

        text_CurrentRequests.setBackgroundResource(R.drawable.shape_border_grey);
        text_CompletedRequests.setBackgroundResource(R.drawable.shape_border_blue);
        text_CurrentRequests.setTextColor(getResources().getColor(R.color.colorGrey));
        text_CompletedRequests.setTextColor(getResources().getColor(R.color.colorPrimary));
        status_id = "2";
        page_count = 1;
        GetListOrdersWebService(status_id, page_count);
    }

    /**
     * Mirror of openCompletedRequests: it highlights the current tab and reloads status "1" from
     * page 1.
     */
    private void openCurrentRequests() {
        text_CurrentRequests.setBackgroundResource(R.drawable.shape_border_blue);
        text_CompletedRequests.setBackgroundResource(R.drawable.shape_border_grey);
        text_CurrentRequests.setTextColor(getResources().getColor(R.color.colorPrimary));
        text_CompletedRequests.setTextColor(getResources().getColor(R.color.colorGrey));
        status_id = "1";
        page_count = 1;
        GetListOrdersWebService(status_id, page_count);
    }

    /**
     * Replaces the content of the host activity's R.id.fragment container. The transaction is not
     * added to the back stack.
     */
    public void openFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commit();

    }

    public void openDatePicker() {

        // The dialog opens on today's date. The same Calendar instance is then overwritten with
        // the date the user picks.
        final Calendar myCalendar = Calendar.getInstance();
        date_to_picker = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                // The picker reports months from zero, the same as Calendar.MONTH, so the value is
                // stored without adjustment.
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "yyyy-MM-dd";
                // Locale.US keeps the digits ASCII whatever the device language. The pattern pads
                // the month and day, so month index 2 and day 5 print as "03" and "05".
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

                Log.i("birthdatedate", myCalendar.getTime().toString());

                String date = sdf.format(myCalendar.getTime());

                text_date.setText(date);

                // A new date always starts again from page 1 and keeps the current status tab.
                page_count = 1;
                GetListOrdersWebService(status_id, date, page_count);

            }
        };


        new DatePickerDialog(getActivity(), date_to_picker, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the details screen that carries a result Intent reloads page 1 of the
        // current tab without a date filter, whatever the resultCode is.
        if (requestCode == 200 && data != null) {
            page_count = 1;
            GetListOrdersWebService(status_id, page_count);
        }
    }
}
