/*
 * Shows orders fetched with the stored user's token as a paged list under a calendar that marks
 * each day holding a loaded order. Every fetch sends a page number, the app language and a bearer
 * token; a page-1 answer replaces orderList and rebuilds the adapter, a later page is appended,
 * and each success re-marks the calendar and sets IsLodeMore to say whether scrolling may fetch
 * more. TypeResult records whether the list is unfiltered or limited to the day picked on the
 * calendar. Paging and the refresh after a detail screen returns both repeat the request of that
 * mode, while picking a day resets page_count to 1 and switches to the filtered mode.
 */
package com.bellator.nr3akom.Ui.Activty;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bellator.nr3akom.Helper.EventDecoratorNew;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.OnItemClickListener;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Model.Order;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Adapter.EndlessRecyclerViewScrollListener;
import com.bellator.nr3akom.Ui.Adapter.RecyclerReservations;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.OrdersResponse;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.threeten.bp.LocalDate;
import org.threeten.bp.format.DateTimeFormatter;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppointmentsActivity extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView recyclerView;
    RecyclerReservations adapter;
    /**
     * Order dates gathered for the calendar; never cleared here, so each SetValueToCalendarView
     * call appends the dates of the whole current list again, and duplicates do not change how a
     * day is grouped.
     */
    private List<String> dataList = new ArrayList<>();
    /**
     * Replaced, not cleared, by a page-1 response, so the adapter must be rebuilt around the new
     * list object each time.
     */
    public List<Order> orderList = new ArrayList<>();
    private String token;
    private String json;
    MKLoader mkLoader;
    LinearLayoutManager linearLayoutManager;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Gate for scroll paging: both fetch methods set it false before sending so a pending page is
     * not requested twice, and a success sets it true only while fewer orders are loaded than the
     * server's total.
     */
    boolean IsLodeMore = false;
    /**
     * Number of the page last requested; reset to 1 whenever the list is reloaded from the start.
     */
    private int page_count = 1;
    LinearLayout layout_empty;
    /**
     * ISO yyyy-MM-dd text of the day picked on the calendar, kept so later pages of the filtered
     * list ask for the same day.
     */
    private String newDate = "";
    ImageView back;
    MaterialCalendarView calendarView;
    TextView titleDate_text;
    final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * 1 means the unfiltered list is showing, 2 the list for newDate; each fetch method sets it
     * before sending its request.
     */
    private int TypeResult = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so whatever it applies to this context is already in place
        // when the layout is inflated.
        AppLanguage.setContentLang(this);
        setContentView(R.layout.activity_appointments);
        FontManager.applyFont(this, findViewById(R.id.layout));
        initSetUp();
    }

    /**
     * Views are looked up before the first fetch because its callbacks use mkLoader, layout_empty
     * and the recycler.
     */
    private void initSetUp() {
        calendarView = findViewById(R.id.calendarView);
        titleDate_text = findViewById(R.id.titleDate_text);
        layout_empty = findViewById(R.id.layout_empty);
        mkLoader = findViewById(R.id.mkLoader);
        back = findViewById(R.id.back);
        back.setOnClickListener(this);
        // Attaches an adapter over the still-empty list so the recycler and its scroll listener
        // exist before any data arrives.
        SetRecyclerView(orderList);
        page_count = 1;
        GetListOrdersWebService(page_count);
    }


    /**
     * Builds a new adapter bound to the given list and re-attaches paging; called again for every
     * page-1 response. The click handler indexes the list passed in, which is the same object
     * later pages are appended to, so positions stay valid until the next rebuild.
     */
    private void SetRecyclerView(List<Order> orderLists) {
        recyclerView = findViewById(R.id.recyclerView);
        adapter = new RecyclerReservations(this, orderLists, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) throws JSONException, FileNotFoundException {
                RecyclerReservations.CustomView holder = (RecyclerReservations.CustomView) recyclerView.findContainingViewHolder(view);

                // Users of type 3 open the user-side detail screen; every other type opens the
                // general one. Both are started with request code 200.
                if (getSavedUser().getType() == 3) {
                    GoToEditOrderByUser(orderLists.get(position));
                } else {
                    GoToEditOrder(orderLists.get(position));
                }
                adapter.notifyDataSetChanged();
            }
        });
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        SetLodeMore();
    }

    /**
     * "0" is the stored value meaning no user is saved, in which case this returns null.
     */
    private User getSavedUser() {
        String userJson = AppPreferences.getString(getApplicationContext(), "userJson");
        if (!TextUtils.equals(userJson, "0")) {
            Gson gson = new Gson();
            User user = gson.fromJson(userJson, User.class); //    to return the object from the gson
            return user;

        }
        return null;
    }


    /**
     * Appends the orders' dates to dataList, installs the day-selection handler and redraws the
     * event marks. Runs after every successful fetch, so the handler is replaced each time.
     */
    private void SetValueToCalendarView(List<Order> list) {
        for (int i = 0; i < list.size(); i++) {

            dataList.add(list.get(i).getOrder_date());
        }
        calendarView.setShowOtherDates(2);
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
                // Title text is the year, the short English month name, two spaces, then the
                // two-digit day.
                String selectedDate = DateTimeFormatter.ofPattern("yyyy MMM  dd", Locale.ENGLISH).format(date.getDate());
                titleDate_text.setText("" + selectedDate.toString());
                page_count = 1;
                // LocalDate.toString gives the ISO yyyy-MM-dd form, which is both stored for
                // paging and sent to the server.
                newDate = date.getDate().toString();
                // The callee sets TypeResult to 2, so later paging and refreshes stay on this day.
                GetListOrdersWebService(date.getDate().toString(), page_count);
            }
        });
        long x = System.currentTimeMillis();
        setEvent(dataList);
        calendarView.invalidateDecorators();
    }

    /**
     * Parses yyyy-MM-dd in the default locale and time zone and returns that day's local midnight
     * as epoch milliseconds, or 0 when the text does not parse.
     */
    public long milliseconds(String date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date d = f.parse(date);
            long milliseconds = d.getTime();
            System.out.println("Date in milli :: " + milliseconds);
            return milliseconds;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * addDecorators adds to the decorators already on the calendar; it does not replace them.
     */
    void setDecor(List<CalendarDay> calendarDays, int resId) {
        calendarView.addDecorators(new EventDecoratorNew(this, resId, calendarDays));
    }

    /**
     * Converts the date strings to LocalDate, skipping any that fail to parse, then sorts each
     * event day into one of four groups by whether its neighbouring days are also event days.
     * Example: with events on days 10, 11 and 12 of a month and one on day 20, day 10 has only a
     * following event and lands in previousDay, day 11 has both and lands in bothDays, day 12 has
     * only a preceding event and lands in nextDay, and day 20 lands in withOutEvent.
     */
    void setEvent(List<String> list) {
        List<LocalDate> myEventDates = new ArrayList<LocalDate>();
        LocalDate localDate;
        for (String days : list) {
            localDate = getLocalDate(days);
            if (localDate != null) {
                myEventDates.add(localDate);
            }
        }


        List<CalendarDay> bothDays = new ArrayList<>();
        List<CalendarDay> nextDay = new ArrayList<>();
        List<CalendarDay> previousDay = new ArrayList<>();
        List<CalendarDay> withOutEvent = new ArrayList<>();


        // Compares every pair, so the work grows with the square of the number of dates,
        // duplicates included.
        for (LocalDate localDate1 : myEventDates) {
            boolean next = false;
            boolean previous = false;
            for (LocalDate localDate2 : myEventDates) {
                // True when the day before localDate1 is also an event day.
                if (localDate1.isEqual(localDate2.plusDays(1)))
                    next = true;
                // True when the day after localDate1 is also an event day.
                if (localDate2.isEqual(localDate1.plusDays(1)))
                    previous = true;
            }

            if (next && previous) {
                bothDays.add(CalendarDay.from(localDate1));
            } else {
                if (next) {
                    nextDay.add(CalendarDay.from(localDate1));
                } else if (previous) {
                    previousDay.add(CalendarDay.from(localDate1));
                } else {
                    withOutEvent.add(CalendarDay.from(localDate1));
                }
            }
        }

        // Both language branches pass the same drawable to every group, so each event day is
        // currently drawn alike whatever its group or the language.
        if (TextUtils.equals("ar", AppLanguage.getLanguage(this))) {
            setDecor(bothDays, R.drawable.shape_btn_round);
            setDecor(nextDay, (R.drawable.shape_btn_round));
            setDecor(previousDay, (R.drawable.shape_btn_round));
            setDecor(withOutEvent, (R.drawable.shape_btn_round));
        } else {
            setDecor(bothDays, (R.drawable.shape_btn_round));
            setDecor(nextDay, (R.drawable.shape_btn_round));
            setDecor(previousDay, (R.drawable.shape_btn_round));
            setDecor(withOutEvent, (R.drawable.shape_btn_round));
        }
    }


    /**
     * Chooses a parsing locale from the app language, mapping the display names and the codes for
     * Arabic and English and using any other value as a language code. Calendar months count from
     * 0, so January comes back as 0 and is shifted to 1 for LocalDate. A null string makes parse
     * throw NullPointerException, and that case or unparseable text returns null.
     */
    LocalDate getLocalDate(String date) {
        Locale loc;
        String currentLang = AppLanguage.getLanguage(this);
        switch (currentLang) {
            case "العربية":
                loc = new Locale("ar");
                break;
            case "English":
                loc = new Locale("en");
                break;
            case "en":
                loc = new Locale("en");
                break;
            case "ar":
                loc = new Locale("ar");
                break;
            default:
                loc = new Locale(currentLang);
                break;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", loc);
        Date given = null;
        try {
            given = sdf.parse(date);

            Calendar cal = Calendar.getInstance();
            cal.setTime(given);

            return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
        } catch (NullPointerException | ParseException e) {
            return null;
        }
    }


    /**
     * Also stores the raw user JSON in the json field. With no saved user it returns an empty
     * string, so the header sent is just "Bearer ".
     */
    private String getUserToken() {
        json = AppPreferences.getString(this, "userJson");
        if (!TextUtils.equals(json, "0")) {
            Gson gson = new Gson();
            User user = gson.fromJson(json, User.class); //    to return the object from the gson
            return user.getAccess_token();
        }
        return "";
    }

    /**
     * Near the end of the list, waits one second and then, if IsLodeMore allows it, bumps
     * page_count and repeats the request of the current mode. Since that request clears IsLodeMore
     * until its answer arrives, further scroll events in the meantime do not fetch the same page
     * again.
     */
    private void SetLodeMore() {

        // A new listener is created each time the adapter is rebuilt, so its own page bookkeeping
        // starts over with each page-1 reload.
        scrollListener = new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (IsLodeMore == true) {
                            page_count += 1;
                            if (TypeResult == 1) {
                                GetListOrdersWebService(page_count);
                            } else {
                                GetListOrdersWebService(newDate, page_count);
                            }
                        }
                    }
                }, 1000);


            }

            @Override
            public void onReachTop(boolean mIsTop) {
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

        // Adds the scroll listener to RecyclerView
        recyclerView.clearOnScrollListeners();
        // Listeners were cleared just above so that repeated rebuilds do not leave several
        // listeners each triggering a fetch.
        recyclerView.addOnScrollListener(scrollListener);

    }

    @Override
    public void onClick(View view) {
        // Only the back button is registered with this listener.
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            default:
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request code 200 comes from either detail screen. The list reloads from page 1 in the
        // current mode whenever a result intent is returned, whatever the result code.
        switch (requestCode) {
            case 200:
                if (intent != null) {
                    page_count = 1;
                    if (TypeResult == 1)
                        GetListOrdersWebService(page_count);
                    else
                        GetListOrdersWebService(newDate, page_count);

                }
                break;
            default:
                break;

        }
    }
    /**
     * The order travels to the detail screen as JSON in the "orderJson" extra; request code 200
     * ties its result to onActivityResult.
     */
    private void GoToEditOrder(Order order) {
        Intent intent = new Intent(getApplicationContext(), OrderDetailsActivity.class);
        Gson gson = new Gson();
        String orderJson = gson.toJson(order);
        intent.putExtra("orderJson", orderJson);
        startActivityForResult(intent, 200);
    }
    private void GoToEditOrderByUser(Order order) {
        Intent intent = new Intent(getApplicationContext(), OrderDetailsByUserActivity.class);
        Gson gson = new Gson();
        String orderJson = gson.toJson(order);
        intent.putExtra("orderJson", orderJson);
        startActivityForResult(intent, 200);
    }

    /**
     * Fetches one page of orders for the given day and switches the screen into the filtered mode.
     * Unlike the unfiltered fetch, it shows the loader and makes the recycler visible before
     * sending.
     */
    private void GetListOrdersWebService(String newDate, int page) {
        TypeResult = 2;
        String token_ = getUserToken();
        IsLodeMore = false;
        mkLoader.setVisibility(View.VISIBLE);
        String currentLang = AppLanguage.getLanguage(this);
        recyclerView.setVisibility(View.VISIBLE);
        Call<OrdersResponse> call = RetrofitWebService.getService().GetListOrdersByDate(page, currentLang, "Bearer " + token_, "Accept: application/json", newDate);
        call.enqueue(new Callback<OrdersResponse>() {
            @Override
            public void onResponse(Call<OrdersResponse> call, Response<OrdersResponse> response) {
                Log.e("GetListInsurances", response.toString());
                // Only HTTP 200 is read as a status body; any other code shows the generic
                // unexpected-error dialog.
                if (response.code() == 200) {
                    // The server message is read before the status is checked, so it is ready for
                    // both the "error" and "fail" branches.
                    String errorMessage = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {
                        Log.e("GetListInsurances", orderList.size() + "####");
                        if (response.body().getOrders() != null) {
                            // Page 1 replaces the list and rebuilds the adapter around it; later
                            // pages are appended in place and only need a data-change notice.
                            if (page == 1) {
                                orderList = response.body().getOrders();
                                SetRecyclerView(orderList);
                            } else {
                                orderList.addAll(response.body().getOrders());
                                adapter.notifyDataSetChanged();
                            }
                            // An empty result shows the empty-state layout in place of the list.
                            if (orderList.size() == 0) {
                                IsLodeMore = false;
                                layout_empty.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                layout_empty.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                            Log.e("createDoctor", orderList.size() + ">= " + response.body().getPaging().getTotal());
                            // Paging stops once the loaded count reaches the server's total.
                            // Example: with a total of 25, 20 loaded orders leave IsLodeMore true,
                            // and 25 set it false.
                            if (orderList.size() >= response.body().getPaging().getTotal()) {
                                IsLodeMore = false;
                            } else {
                                IsLodeMore = true;
                            }
                            // The calendar is given the whole accumulated list, not just the new
                            // page.
                            SetValueToCalendarView(orderList);
                        } else {
                            // A success with no order list shows an error dialog with the literal
                            // text "noInsurance".
                            AppErrorsManager.showCustomErrorDialog(AppointmentsActivity.this, getResources().getString(R.string.error), "noInsurance");
                        }
                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(AppointmentsActivity.this, getResources().getString(R.string.error), errorMessage);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(AppointmentsActivity.this, getResources().getString(R.string.error), errorMessage);
                    }
                } else {
                    AppErrorsManager.showCustomErrorDialog(AppointmentsActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.UnexpectedError));
                }
                // The loader is hidden after any response that reached here, whatever its status.
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<OrdersResponse> call, Throwable t) {
                Log.e("GetListInsurances", call.toString());
                Log.e("GetListInsurances", "" + t.getMessage());
                AppErrorsManager.showCustomErrorDialog(AppointmentsActivity.this, getResources().getString(R.string.error), t.getMessage());
                mkLoader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fetches one page of all orders with no date and switches the screen back to the unfiltered
     * mode. Setting TypeResult before sending lets the callback's guard detect a day chosen while
     * the request was pending.
     */
    private void GetListOrdersWebService(int page) {
        TypeResult = 1;
        String token_ = getUserToken();
        IsLodeMore = false;
        String currentLang = AppLanguage.getLanguage(this);
        Call<OrdersResponse> call = RetrofitWebService.getService().GetListOrdersByDate(page, currentLang, "Bearer " + token_, "Accept: application/json");
        call.enqueue(new Callback<OrdersResponse>() {
            @Override
            public void onResponse(Call<OrdersResponse> call, Response<OrdersResponse> response) {
                // A day picked while this unfiltered page was on its way has replaced the list.
                if (TypeResult != 1) return;
                Log.e("GetListInsurances", response.toString());
                if (response.code() == 200) {
                    String errorMessage = ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {
                        Log.e("GetListInsurances", orderList.size() + "####");
                        if (response.body().getOrders() != null) {
                            if (page == 1) {
                                orderList = response.body().getOrders();
                                SetRecyclerView(orderList);
                            } else {
                                orderList.addAll(response.body().getOrders());
                                adapter.notifyDataSetChanged();
                            }
                            if (orderList.size() == 0) {
                                IsLodeMore = false;
                                layout_empty.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            } else {
                                layout_empty.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                            Log.e("createDoctor", orderList.size() + ">= " + response.body().getPaging().getTotal());
                            // Same stop rule as the filtered fetch: once the loaded orders reach
                            // the paging total, scrolling stops asking for pages.
                            if (orderList.size() >= response.body().getPaging().getTotal()) {
                                IsLodeMore = false;
                            } else {
                                IsLodeMore = true;
                            }
                            // Each successful page adds its whole list's dates to dataList again
                            // and adds another set of decorators.
                            SetValueToCalendarView(orderList);
                        } else {
                            AppErrorsManager.showCustomErrorDialog(AppointmentsActivity.this, getResources().getString(R.string.error), "noInsurance");
                        }
                    } else if ("error".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(AppointmentsActivity.this, getResources().getString(R.string.error), errorMessage);
                    } else if ("fail".equals(response.body().getStatus().getStatus())) {
                        AppErrorsManager.showCustomErrorDialog(AppointmentsActivity.this, getResources().getString(R.string.error), errorMessage);
                    }
                } else {
                    AppErrorsManager.showCustomErrorDialog(AppointmentsActivity.this, getResources().getString(R.string.error), getResources().getString(R.string.UnexpectedError));
                }
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<OrdersResponse> call, Throwable t) {
                Log.e("GetListInsurances", call.toString());
                Log.e("GetListInsurances", "" + t.getMessage());
                AppErrorsManager.showCustomErrorDialog(AppointmentsActivity.this, getResources().getString(R.string.error), t.getMessage());
                mkLoader.setVisibility(View.GONE);
            }
        });
    }
}
