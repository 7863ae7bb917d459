/*
 * Shows the signed-in user's orders as a paged list, filtered by a status tab and optionally by
 * one date, and fetches them through Retrofit. Tab clicks, the date picker, clearing the search,
 * pull-to-refresh and returning from order details each reset page_count to 1 and call one of the
 * two GetListOrdersWebService overloads; the no-date overload also clears newDate. A page-1
 * response replaces OrdersList and rebuilds the adapter and the endless scroll listener, while
 * later pages are appended. The shared fields status_id, newDate, page_count and IsLodeMore decide
 * what the scroll listener and the refresh ask for next.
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

public class OrdersListFragment extends Fragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    RecyclerOrders adapter;
    /**
     * Holds the orders on screen. A page-1 response replaces this reference with the response's
     * list, and later pages are appended to it.
     */
    private List<Order> OrdersList = new ArrayList<>();
    private ImageView waitProgress;
    private RelativeLayout no_content;
    MKLoader mkLoader;
    private Handler handler;
    private String json, token;
    private Gson gson;
    ImageView img_close_search;
    LinearLayout layout_search, layout_empty;
    TextView text_CompletedRequests, text_CurrentRequests, text_NewRequests, text_date;
    LinearLayoutManager linearLayoutManager;
    private EndlessRecyclerViewScrollListener scrollListener;
    DatePickerDialog.OnDateSetListener date_to_picker;
    /**
     * Status filter sent with every request: "0" for the New tab (the default), "1" for Current
     * and "2" for Completed.
     */
    String status_id = "0";
    // The searched date ("yyyy-MM-dd"), or "" when the list is not filtered by date.
    String newDate = "";
    /**
     * True only while the last successful response left fewer orders loaded than the server's
     * paging total. Both request overloads clear it as they start, so scrolling during a load asks
     * for nothing.
     */
    boolean IsLodeMore = false;
    /**
     * The 1-based page to request next. Every reset path sets it to 1, and only the scroll
     * listener increments it.
     */
    private int page_count = 1;

    /**
     * Returns "" when the stored user JSON is the literal "0"; otherwise it parses the JSON into a
     * User and returns its access token. Callers prefix "Bearer ", so an empty token still sends
     * the header "Bearer ".
     */
    private String getUserToken() {
        String user_token = "";
        if (!TextUtils.equals(json, "0")) {
            User user = new Gson().fromJson(json, User.class);
            user_token = user.getAccess_token();
        }
        return user_token;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_orders_list, container, false);
        FontManager.applyFont(getActivity(), view);
        RootManager.fragmentList.add(new OrdersListFragment());
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        json = AppPreferences.getString(getActivity(), "userJson");
        // The host is told apart by its simple class name, and each branch casts getActivity() to
        // that class before calling its toolbar methods. Only the company host gets the Requests
        // title, and any other host gets no title or drawer change.
        String ActName = getActivity().getClass().getSimpleName();
        if (TextUtils.equals("HomeCompanyActivity", ActName)) {
            ((HomeCompanyActivity) getActivity()).setActionBarTitle("" + getResources().getString(R.string.Requests));
            ((HomeCompanyActivity) getActivity()).setDrawerIndicatorEnabled(true);
        } else if (TextUtils.equals("MainUserActivity", ActName)) {
            ((MainUserActivity) getActivity()).setDrawerIndicatorEnabled(true);
        } else if (TextUtils.equals("MainDoctorActivity", ActName)) {
            ((MainDoctorActivity) getActivity()).setDrawerIndicatorEnabled(true);
        }
        init(view);
        return view;
    }

    public void init(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);

        layout_search = view.findViewById(R.id.layout_search);
        img_close_search = view.findViewById(R.id.img_close_search);
        mkLoader = view.findViewById(R.id.mkLoader);

        text_CompletedRequests = view.findViewById(R.id.text_CompletedRequests);
        text_CurrentRequests = view.findViewById(R.id.text_CurrentRequests);
        text_NewRequests = view.findViewById(R.id.text_NewRequests);
        text_date = view.findViewById(R.id.text_date);

        layout_empty = view.findViewById(R.id.layout_empty);


        text_CompletedRequests.setOnClickListener(this);
        text_CurrentRequests.setOnClickListener(this);
        text_NewRequests.setOnClickListener(this);


        layout_search.setOnClickListener(this);
        img_close_search.setOnClickListener(this);


        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter is still null on this first pass. The first page-1 response builds it in
        // RefreshAdapter and attaches it there.
        recyclerView.setAdapter(adapter);
        // The first load asks for page 1 of the default New status with no date.
        GetListOrdersWebService(status_id, page_count);

        // The refresh layout is looked up in the host activity's views, not in this fragment's, so
        // the host layout has to contain swipeRefreshLayout.
        final SwipeRefreshLayout swipeRefreshLayout = getActivity().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After two seconds the list is reset to page 1 of the current status, keeping the
                // date filter. The spinner is hidden at once, not when the response arrives.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        page_count = 1;
                        // isAdded stops the reload if the fragment left its activity during the
                        // two-second delay.
                        if (isAdded() && TextUtils.isEmpty(newDate))
                            GetListOrdersWebService(status_id, page_count);
                        else if (isAdded())
                            GetListOrdersWebService(status_id, newDate, page_count);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

    }

    /**
     * Installs a new endless scroll listener tied to the current layout manager. RefreshAdapter
     * calls it after every page-1 response, so each new list gets its own listener.
     */
    private void SetLodeMore() {

        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The posted run can fire after the fragment is detached, and this check
                        // stops the request, which needs getResources and getActivity.
                        if (!isAdded()) return;
                        // Only one page is asked for per load, because the request overloads keep
                        // IsLodeMore false until a response sets it again. The date overload is
                        // used whenever a date filter is active, so appended pages match page 1.
                        if (IsLodeMore) {
                            page_count++;
                            if (TextUtils.isEmpty(newDate))
                                GetListOrdersWebService(status_id, page_count);
                            else
                                GetListOrdersWebService(status_id, newDate, page_count);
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
            public void onScrollStateChanged(@android.support.annotation.NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }


        };
        // Adds the scroll listener to RecyclerView
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Loads one page for status id with no date filter. It also drops any date filter by resetting
     * newDate and the date label, so every caller of this overload ends date searching.
     */
    private void GetListOrdersWebService(String id, int page) {
        final String userToken = getUserToken();
        // Cleared before the call so that the scroll listener cannot request another page until
        // this response decides whether more exist.
        IsLodeMore = false;
        text_date.setText("" + getResources().getString(R.string.Searchbydate));
        newDate = "";
        recyclerView.setVisibility(View.VISIBLE);
        String language = AppLanguage.getLanguage(getActivity());
        // Retrofit on Android delivers these callbacks on the main thread, so the views are
        // updated directly inside them.
        RetrofitWebService.getService().GetListOrders(page, language, "Bearer " + userToken, "Accept: application/json", id).enqueue(new Callback<OrdersResponse>() {
            @Override
            public void onResponse(Call<OrdersResponse> call, Response<OrdersResponse> response) {
                // Responses that arrive after the fragment is detached are ignored, since the
                // handling needs getResources and getActivity.
                if (!isAdded()) return;
                Log.e("GetListInsurances", response.toString());
                if (response.code() == 200) {
                    // The server message is read before branching because both the "error" and the
                    // "fail" branches show it.
                    String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {

                        if (response.body().getOrders() != null) {

                            // Page 1 replaces the list and rebuilds the adapter and scroll
                            // listener. Any later page is appended to the same list, and the
                            // existing adapter is notified.
                            if (page == 1) {
                                OrdersList = response.body().getOrders();
                                RefreshAdapter();
                            } else {
                                OrdersList.addAll(response.body().getOrders());
                                adapter.notifyDataSetChanged();
                            }
                            // An empty result swaps the list for the empty-state layout and stops
                            // further paging.
                            if (OrdersList.size() == 0) {
                                IsLodeMore = false;
                                layout_empty.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                layout_empty.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                            // For example, with a paging total of 25 and 10 orders per page, sizes
                            // 10 and 20 keep IsLodeMore true and 25 clears it. An empty list with
                            // a total of 0 clears it as well.
                            if (OrdersList.size() >= response.body().getPaging().getTotal()) {
                                IsLodeMore = false;
                            } else {
                                IsLodeMore = true;
                            }


                        }

                    } else if ("error".equals(response.body().getStatus().getStatus())) {

                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), message);

                    } else if ("fail".equals(response.body().getStatus().getStatus())) {

                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), message);
                    }
                } else {

                    // Any HTTP code other than 200 gets the generic unexpected-error text, because
                    // the body is not read.
                    AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), getResources().getString(R.string.UnexpectedError));

                }
                // The loader is hidden after every response handled while attached, whatever the
                // branch.
                mkLoader.setVisibility(View.GONE);

            }

            @Override
            public void onFailure(Call<OrdersResponse> call, Throwable t) {
                if (!isAdded()) return;
                Log.e("GetListInsurances", call.toString());
                Log.e("GetListInsurances", "" + t.getMessage());
                // The dialog shows the throwable's own message, such as a connection error.
                AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), t.getMessage());
                mkLoader.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Follows the same flow as the no-date overload but also sends by_date. It leaves newDate and
     * the date label untouched, so the caller owns the filter state. Its response handling is the
     * same, including the rule of replacing on page 1 and appending otherwise.
     */
    private void GetListOrdersWebService(String id, String by_date, int page) {
        final String userToken = getUserToken();
        IsLodeMore = false;
        String language = AppLanguage.getLanguage(getActivity());
        recyclerView.setVisibility(View.VISIBLE);
        RetrofitWebService.getService().GetListOrdersByDate(page, language, "Bearer " + userToken, "Accept: application/json", id, by_date).enqueue(new Callback<OrdersResponse>() {
            @Override
            public void onResponse(Call<OrdersResponse> call, Response<OrdersResponse> response) {
                if (!isAdded()) return;
                Log.e("GetListInsurances", response.toString());
                if (response.code() == 200) {
                    String message = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {

                        if (response.body().getOrders() != null) {

                            if (page == 1) {
                                OrdersList = response.body().getOrders();
                                RefreshAdapter();
                            } else {
                                OrdersList.addAll(response.body().getOrders());
                                adapter.notifyDataSetChanged();
                            }
                            if (OrdersList.size() == 0) {
                                IsLodeMore = false;
                                layout_empty.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                layout_empty.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                            // The same paging-total comparison as the no-date overload decides
                            // whether scrolling may load more dated results.
                            if (OrdersList.size() >= response.body().getPaging().getTotal()) {
                                IsLodeMore = false;
                            } else {
                                IsLodeMore = true;

                            }


                        }

                    } else if ("error".equals(response.body().getStatus().getStatus())) {

                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), message);

                    } else if ("fail".equals(response.body().getStatus().getStatus())) {

                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), message);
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
     * Builds a new adapter over the current OrdersList and attaches it, then installs a fresh
     * scroll listener. It runs only for page-1 responses.
     */
    private void RefreshAdapter() {

        adapter = new RecyclerOrders(getActivity(), OrdersList, new OnItemClickListener() {
            @Override
            public void onItemClick(View childView, int position) throws JSONException, FileNotFoundException {

                RecyclerOrders.CustomViewDectors holder = (RecyclerOrders.CustomViewDectors) recyclerView.findContainingViewHolder(childView);
                OrdersList.get(position).getId();
                // The clicked position indexes OrdersList, the list the adapter was built over.
                GoToEditOrder(OrdersList.get(position));
                adapter.notifyDataSetChanged();
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        SetLodeMore();
    }


    /**
     * Sends the order as JSON under "orderJson" and starts the details screen with request code
     * 200, the code onActivityResult checks for.
     */
    private void GoToEditOrder(Order order) {

        Intent intent = new Intent(getActivity(), OrderDetailsActivity.class);
        intent.putExtra("orderJson", gson.toJson(order));
        startActivityForResult(intent, 200);
    }


    @Override
    public void onClick(View v) {
        // Tab clicks switch the status filter, the search row opens the date picker, and the close
        // icon drops the date filter.
        switch (v.getId()) {
            case R.id.text_CompletedRequests:
                openCompletedRequests();
                break;
            case R.id.text_CurrentRequests:
                openCurrentRequests();
                break;
            case R.id.text_NewRequests:
                openNewRequests();
                break;

            case R.id.layout_search:
                openDatePicker();
                break;
            case R.id.img_close_search:
                clearSearch();
                break;

        }
    }

    /**
     * Resets the page and the label, and the no-date overload then clears newDate. Later refreshes
     * and scroll loads therefore stop sending the date.
     */
    private void clearSearch() {
        page_count = 1;
        text_date.setText("" + getResources().getString(R.string.Searchbydate));
        GetListOrdersWebService(status_id, page_count);
    }

    /**
     * Each tab method restyles all three tabs so that only the chosen one has the blue border and
     * primary text. It then sets status_id and reloads page 1 through the no-date overload, which
     * also drops any date filter.
     */
    private void openCompletedRequests() {


        text_NewRequests.setBackgroundResource(R.drawable.shape_border_grey);
        text_CurrentRequests.setBackgroundResource(R.drawable.shape_border_grey);
        text_CompletedRequests.setBackgroundResource(R.drawable.shape_border_blue);

        text_NewRequests.setTextColor(getResources().getColor(R.color.colorGrey));
        text_CurrentRequests.setTextColor(getResources().getColor(R.color.colorGrey));
        text_CompletedRequests.setTextColor(getResources().getColor(R.color.colorPrimary));
        // The Completed tab sends status "2".
        status_id = "2";
        page_count = 1;
        GetListOrdersWebService(status_id, page_count);


    }

    private void openCurrentRequests() {

        text_NewRequests.setBackgroundResource(R.drawable.shape_border_grey);
        text_CurrentRequests.setBackgroundResource(R.drawable.shape_border_blue);
        text_CompletedRequests.setBackgroundResource(R.drawable.shape_border_grey);

        text_NewRequests.setTextColor(getResources().getColor(R.color.colorGrey));
        text_CurrentRequests.setTextColor(getResources().getColor(R.color.colorPrimary));
        text_CompletedRequests.setTextColor(getResources().getColor(R.color.colorGrey));
        // The Current tab sends status "1".
        status_id = "1";
        page_count = 1;
        GetListOrdersWebService(status_id, page_count);

    }

    private void openNewRequests() {

        text_NewRequests.setBackgroundResource(R.drawable.shape_border_blue);
        text_CurrentRequests.setBackgroundResource(R.drawable.shape_border_grey);
        text_CompletedRequests.setBackgroundResource(R.drawable.shape_border_grey);

        text_NewRequests.setTextColor(getResources().getColor(R.color.colorPrimary));
        text_CurrentRequests.setTextColor(getResources().getColor(R.color.colorGrey));
        text_CompletedRequests.setTextColor(getResources().getColor(R.color.colorGrey));
        // The New tab sends status "0", the same as the initial load.
        status_id = "0";
        page_count = 1;
        GetListOrdersWebService(status_id, page_count);
    }

    /**
     * Replaces whatever is in the host's R.id.fragment container with the given fragment. The
     * transaction is not added to the back stack, so back does not return here.
     */
    public void openFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment, fragment)
                .commit();
    }

    public void openDatePicker() {

        // The dialog opens on today's date because myCalendar starts from Calendar.getInstance().
        final Calendar myCalendar = Calendar.getInstance();
        date_to_picker = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                // The picker's monthOfYear is 0-based, like Calendar.MONTH, so it is stored
                // without adjustment. The formatter then prints it 1-based as MM.
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Locale.US keeps the formatted digits ASCII whatever the app language, so the
                // server always gets a yyyy-MM-dd value.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Log.i("birthdatedate", myCalendar.getTime().toString());
                String formatedDate = sdf.format(myCalendar.getTime());
                text_date.setText(formatedDate);
                page_count = 1;
                // Storing newDate makes later pull-to-refresh and scroll loads keep using the date
                // overload until a tab, the close icon or a details result clears it.
                newDate = formatedDate;
                GetListOrdersWebService(status_id, formatedDate, page_count);


            }

        };

        new DatePickerDialog(getActivity(), date_to_picker, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result with data from the details screen reloads page 1 of the current status. The
        // no-date overload also drops an active date filter, and a result with no data leaves the
        // list as it is.
        if ((requestCode == 200) && (data != null)) {
            page_count = 1;
            GetListOrdersWebService(status_id, page_count);

        }
    }
}
