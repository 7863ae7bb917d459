/*
 * Shows one order to the user in one of two modes, picked from the fragment arguments. With no
 * usable "orderJson" argument it previews a draft order built from separate arguments and lets the
 * user submit it through CreateNewOrder. With an order passed as JSON it shows that order's
 * status, and can delete it, open its chat, or open the pharmacy reply screen. onCreateView loads
 * the stored user JSON before init runs, because SetValueToView and every request read the user
 * and token through getUserDetails. latitude and longitude are filled later by an async location
 * lookup, and the static order is shared by onClick, GoToShowPharmacyReplay and onActivityResult.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bellator.nr3akom.ChatKit.ChatActivity;
import com.bellator.nr3akom.Data.OnItemClickListener;
import com.bellator.nr3akom.Data.ValueCreateOrderUser;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Helper.UplodeFile;
import com.bellator.nr3akom.Model.ImagesUp;
import com.bellator.nr3akom.Model.ImagesUpString;
import com.bellator.nr3akom.Model.Order;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Activty.OrderDetailsByUserActivity;
import com.bellator.nr3akom.Ui.Activty.PharmacyReplyByUserActivity;
import com.bellator.nr3akom.Ui.Adapter.ImageAdapter;
import com.bellator.nr3akom.callback.InstallCallback;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.RootResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers itself as the click listener for every button, so all taps go through the one onClick
 * switch keyed on view id.
 */
public class OrderUserCompleteFragment extends Fragment implements View.OnClickListener {
    private Handler handler;
    /**
     * Raw user JSON read from preferences under "userJson"; getUserDetails treats the exact value
     * "0" as no signed-in user.
     */
    private String json;
    private FusedLocationProviderClient fusedLocationClient;
    List<ImagesUp> imagesUpList = new ArrayList<>();
    /**
     * Draft-order values read from the arguments in new-order mode; Doctor_name is also copied
     * from an existing order so the status-change request can check it.
     */
    String Doctor_id = "", Doctor_name = "", service_name = "", service_section_name = "", date_booking = "", notes, facitities_name = "";
    /**
     * Stay 0.0 until the last known location arrives, so an order sent before that lookup finishes
     * carries "0.0" for both lat and lng.
     */
    Double latitude = 0.0, longitude = 0.0;
    // image
    RecyclerView recycleViewImage;
    /**
     * Each of these defaults to 1 when its argument is absent.
     */
    int service_section_id, service_id, facitities_id;
    private ImageAdapter imageAdapter;
    private Gson gson;
    /**
     * Stays -1 until an existing order is loaded; the delete button does nothing while it is -1.
     */
    int orderId = -1;
    private String token;
    /**
     * JSON list of ImagesUpString passed in the arguments for service id 6; it is parsed into
     * imageList.
     */
    String images = "";
    ImageView avatar;
    TextView user_name, text_service, text_facility, text_doctor, text_status, text_booking_date, text_notes, addImage, time_text;
    Button btn_create_order, btn_edit_order, btn_delete_order, btn_pharmacy_replay, btn_open_chat;
    LinearLayout layout_addImage;

    /**
     * Static, so one value is shared by every instance of this fragment class; it is set only in
     * existing-order mode and read later by the chat button and by onActivityResult.
     */
    private static Order order;
    private String jsonInstall;
    /**
     * Backing list for the image grid. In new-order mode it holds Uri-plus-file entries; in
     * existing-order mode it holds attachment strings. CreateNewOrder uploads only the entries
     * that have a file.
     */
    private List<ImagesUp> imageList = new ArrayList<>();
    MKLoader mkLoader;
    /**
     * Empty, missing or the literal "null" selects new-order mode in SetValueToView.
     */
    String orderJson = "";
    /**
     * When 1, an existing order opens its chat screen as soon as it is displayed.
     */
    int isOpenChat = 0;
    /**
     * Simple class name of the host activity; used to pick which activity type to cast to for
     * toolbar changes and for the update flag after a delete.
     */
    String nameActivity = "";

    /**
     * Shows the grid and its container, then binds imageList to a new adapter. A tapped entry is
     * removed only when its getImages() is null; the grid is redrawn in every case.
     */
    private void SetUpRecyclerImages() {
        recycleViewImage.setVisibility(View.VISIBLE);
        layout_addImage.setVisibility(View.VISIBLE);

        imageAdapter = new ImageAdapter(getActivity(), imageList, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (imageList.get(position).getImages() == null) {
                    imageList.remove(position);
                }
                imageAdapter.notifyDataSetChanged();
            }
        });
        // Three columns; nested scrolling is off so the grid scrolls with its parent instead of on
        // its own.
        recycleViewImage.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        recycleViewImage.setItemAnimator(new DefaultItemAnimator());
        recycleViewImage.setNestedScrollingEnabled(false);
        recycleViewImage.setAdapter(imageAdapter);
    }

    /**
     * Replaces the client on every call. With fine location granted, it asks for the last known
     * location and writes latitude and longitude when the answer arrives. Without that permission,
     * it only requests permissions and reads nothing in this call; the swipe-to-refresh handler
     * calls this method again.
     */
    public void GetLocationUser() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        if (getActivity().getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            // The listener is bound to the activity, so the Tasks API drops it once that activity
            // stops and a late answer is then ignored.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                        }
                    });
        } else {
            checkAndRequestPermissionsLocation();
        }
    }

    /**
     * Collects only the location permissions not yet granted and asks for those with request code
     * 1. If both are already granted, nothing is requested.
     */
    private void checkAndRequestPermissionsLocation() {
        String[] AllPermissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String p : AllPermissions) {
            int result = ContextCompat.checkSelfPermission(getActivity(), p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
        }
    }

    /**
     * Parses the stored JSON again on every call. It returns null when the value is "0", and also
     * when it is null, because Gson returns null for null input.
     */
    private User getUserDetails() {
        if (!TextUtils.equals(json, "0")) {
            return new Gson().fromJson(json, User.class);
        } else {
            return null;
        }
    }

    /**
     * The order of steps matters: json must be read before init, because init fills the views
     * through getUserDetails.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_user_complete, container, false);
        FontManager.applyFont(getActivity(), view);
        // Adds a newly built instance of this class to the shared RootManager list, not the
        // instance being shown.
        RootManager.fragmentList.add(new OrderUserCompleteFragment());
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        // Stored user JSON read here once; later calls reuse this value until the view is created
        // again.
        json = AppPreferences.getString(getActivity(), "userJson");
        init(view);
        return view;
    }

    /**
     * Binds views, routes button taps to onClick, fills the screen, adjusts the host activity's
     * toolbar, starts the location lookup and wires pull-to-refresh. It must run after the layout
     * is inflated.
     */
    public void init(View view) {
        mkLoader = view.findViewById(R.id.mkLoader);
        avatar = view.findViewById(R.id.avatar);
        user_name = view.findViewById(R.id.user_name);
        text_service = view.findViewById(R.id.text_service);
        text_facility = view.findViewById(R.id.text_facility);
        text_doctor = view.findViewById(R.id.text_doctor);
        text_status = view.findViewById(R.id.text_status);
        text_booking_date = view.findViewById(R.id.text_booking_date);
        text_notes = view.findViewById(R.id.text_notes);
        btn_create_order = view.findViewById(R.id.btn_create_order);
        btn_edit_order = view.findViewById(R.id.btn_edit_order);
        btn_delete_order = view.findViewById(R.id.btn_delete_order_new);
        layout_addImage = view.findViewById(R.id.layout_addImage);
        recycleViewImage = view.findViewById(R.id.recycleView);

        btn_pharmacy_replay = view.findViewById(R.id.btn_pharmacy_replay);
        btn_open_chat = view.findViewById(R.id.btn_open_chat);
        time_text = view.findViewById(R.id.time_text);
        // Method references to onClick; the switch in onClick tells the buttons apart by their
        // ids.
        btn_create_order.setOnClickListener(this::onClick);
        btn_delete_order.setOnClickListener(this::onClick);
        btn_edit_order.setOnClickListener(this::onClick);
        btn_pharmacy_replay.setOnClickListener(this::onClick);
        btn_open_chat.setOnClickListener(this::onClick);
        // Must follow the findViewById calls above, because it writes to those views and may
        // already start the chat activity.
        SetValueToView();
        // Matching by simple name means a host whose class is renamed or subclassed gets none of
        // these toolbar changes.
        nameActivity = getActivity().getClass().getSimpleName();
        if (TextUtils.equals("HomeCompanyActivity", nameActivity)) {
            ((HomeCompanyActivity) getActivity()).setDrawerIndicatorEnabled(true);
        } else if (TextUtils.equals("MainUserActivity", nameActivity)) {
            ((MainUserActivity) getActivity()).setDrawerIndicatorEnabled(true);
            ((MainUserActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.confirm_order)+"");
        } else if (TextUtils.equals("MainDoctorActivity", nameActivity)) {
            ((MainDoctorActivity) getActivity()).setDrawerIndicatorEnabled(true);
        }
        // Location is read once at start; each pull-to-refresh reads it again.
        GetLocationUser();
        // Looked up in the activity's layout, not the fragment's, so the host activity must
        // contain a view with this id.
        SwipeRefreshLayout mySwipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipeRefreshLayout);
        mySwipeRefreshLayout.setEnabled(true);
        mySwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The handler is created on the thread that calls onRefresh, the main
                        // thread, so after 2000 ms the location is re-read and the spinner is
                        // stopped there.
                        new Handler().postDelayed(new Runnable() {
                            @Override public void run() {

                                GetLocationUser();

                                mySwipeRefreshLayout.setRefreshing(false);
                            }
                        }, 2000);
                    }
                }
        );

    }

    /**
     * Does nothing without arguments. Otherwise it branches on orderJson: a draft preview from
     * separate arguments, or a display of a parsed Order.
     */
    private void SetValueToView() {
        if (getArguments() != null) {
            orderJson = getArguments().getString("orderJson");
            isOpenChat = getArguments().getInt("isOpenChat", 0);

            // New-order mode: every value comes from its own argument key.
            if (TextUtils.equals("null", orderJson) || TextUtils.isEmpty(orderJson)) {

                service_section_id = getArguments().getInt("service_section_id", 1);
                service_id = getArguments().getInt("service_id", 1);
                facitities_id = getArguments().getInt("facitities_id", 1);
                facitities_name = getArguments().getString("facitities_name");
                service_name = getArguments().getString("service_name");
                service_section_name = getArguments().getString("service_section_name");
                Doctor_id = getArguments().getString("Doctor_id");
                Doctor_name = getArguments().getString("Doctor_name");
                date_booking = getArguments().getString("date_booking");
                notes = getArguments().getString("notes");
                // Service id 6 takes its images from the "images" argument. Each entry's uri
                // string is parsed and paired with its file, and the grid is shown only when that
                // string is non-empty.
                if (service_id == 6) {
                    images = getArguments().getString("images");
                    if (!TextUtils.isEmpty(images)) {
                        Log.e("images", images + " GGG");
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<ImagesUpString>>() {
                        }.getType();
                        // An "[]" string yields an empty list, so the grid is still shown but has
                        // no items.
                        List<ImagesUpString> imagesUpStringList = gson.fromJson(images.toString(), type);
                        for (int i = 0; i < imagesUpStringList.size(); i++) {
                            Uri uri = Uri.parse(imagesUpStringList.get(i).getUri());
                            imageList.add(new ImagesUp(uri, imagesUpStringList.get(i).getImageFile()));
                        }
                        SetUpRecyclerImages();
                    }
                }
                // The avatar URL is the web-service root followed by the user's image path.
                User user = getUserDetails();
                if (user != null) {
                    user_name.setText(user.getName());
                    Glide.with(getActivity())
                            .load(RetrofitWebService.getRoot() + user.getImage())
                            .into(avatar);
                }
                // For example, service_name "A" and service_section_name "B" show "A / B"; a
                // missing name shows as "null" because of string concatenation.
                text_service.setText(service_name + " / " + service_section_name);
                // The date row is hidden when the value is empty or the literal "null"; the doctor
                // row below uses the same rule.
                if (!TextUtils.isEmpty(date_booking) && !TextUtils.equals("null", date_booking)) {
                    text_booking_date.setText((date_booking) + "");
                } else {
                    text_booking_date.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(Doctor_name) && !TextUtils.equals("null", Doctor_name)) {
                    text_doctor.setText((Doctor_name) + "");
                } else {
                    text_doctor.setVisibility(View.GONE);
                }
                // Notes and facility name are shown without a check, so missing values appear as
                // the text "null".
                text_notes.setText((notes) + "");
                text_facility.setText((facitities_name) + "");
            } else {
                // Existing-order mode. With isOpenChat 1, the chat opens at once, using "0" as the
                // doctor id when the order has none and the order id as the chat room id.
                order = new Gson().fromJson(orderJson, Order.class);
                if (isOpenChat == 1) {
                    if (order.getDoctor_id() != null) {
                        OpenChatBox(order.getUser().getId(), "" + order.getFacility().getId(), order.getFacility().getUser_id(), order.getDoctor_id(), order.getFacility().getName(), "" + order.getId());
                    } else {
                        OpenChatBox(order.getUser().getId(), "" + order.getFacility().getId(), order.getFacility().getUser_id(), "0", order.getFacility().getName(), "" + order.getId());
                    }
                }
                // Create and edit apply only to drafts, so both are hidden for an existing order.
                btn_create_order.setVisibility(View.GONE);
                btn_edit_order.setVisibility(View.GONE);
                User user = getUserDetails();
                if (user != null) {
                    user_name.setText(user.getName());
                    Glide.with(getActivity())
                            .load(RetrofitWebService.getRoot() + user.getImage())
                            .into(avatar);
                }
                // Shows the section's final_name first, then its parent service's final_name.
                text_service.setText(order.getServiceSection().final_name
                        + " / " + order.getServiceSection().service.final_name);
                if (!TextUtils.isEmpty(order.getOrder_date()) && !TextUtils.equals("null", order.getOrder_date())) {
                    text_booking_date.setText((order.getOrder_date()) + "");
                } else {
                    text_booking_date.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(order.getDoctor_name()) && !TextUtils.equals("null", order.getDoctor_name())) {
                    text_doctor.setText((order.getDoctor_name()) + "");
                    // Kept in the field so ChangeStatusOrderByIdWebService's doctor-name check
                    // passes for this order.
                    Doctor_name = order.getDoctor_name();
                } else {
                    text_doctor.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(order.getDescription())) {
                    text_notes.setText((order.getDescription()) + "");
                } else {
                    text_notes.setVisibility(View.GONE);
                }

                if (order.getFacility() != null) {
                    text_facility.setText((order.getFacility().getName()) + "");
                }
                // Setting orderId enables the delete button in onClick.
                orderId = order.getId();
                // Status "0" and "1" leave delete visible, while "2" and "3" hide it. Status "1"
                // also shows the pharmacy-reply button when order_state is "2" or "3". Each status
                // uses its own string and, except "0", its own text color.
                if (order.getStatus().equals("0")) {
                    text_status.setText(getResources().getString(R.string.state_order_0) + "");
                    btn_delete_order.setVisibility(View.VISIBLE);
                } else if (order.getStatus().equals("1")) {
                    text_status.setText(getResources().getString(R.string.state_order_1) + "");
                    Log.e("getOrder_state", order.getOrder_state() + "");
                    if (TextUtils.equals("2", order.getOrder_state()) ||
                            TextUtils.equals("3", order.getOrder_state())) {
                        btn_pharmacy_replay.setVisibility(View.VISIBLE);
                    }
                    text_status.setTextColor(getResources().getColor(R.color.colorGreenLight));
                    btn_delete_order.setVisibility(View.VISIBLE);
                } else if (order.getStatus().equals("2")) {
                    text_status.setText(getResources().getString(R.string.state_order_2) + "");
                    text_status.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    btn_delete_order.setVisibility(View.GONE);

                } else if (order.getStatus().equals("3")) {
                    text_status.setText(getResources().getString(R.string.state_order_3) + "");

                    text_status.setTextColor(getResources().getColor(R.color.colorRed));
                    btn_delete_order.setVisibility(View.GONE);
                }
                // For example, from "10:00" and to "12:00" show "10:00 | 12:00". The row is hidden
                // unless both times are present.
                if (!TextUtils.isEmpty(order.getOrder_time_from()) && !TextUtils.isEmpty(order.getOrder_time_to())) {
                    time_text.setText(order.getOrder_time_from() + " | " + order.getOrder_time_to());
                    time_text.setBackground(null);
                } else {
                    time_text.setVisibility(View.GONE);
                }
                // Service 6 loads each attachment string into imageList and shows the grid when
                // any exist. Service 7 shows the chat button only when status is "1".
                if (order.getServiceSection().service_id == 6) {
                    List<String> Attachments = order.getAttachments();
                    if (Attachments.size() > 0) {
                        for (int i = 0; i < Attachments.size(); i++) {
                            ImagesUp up = new ImagesUp();
                            up.setImages(Attachments.get(i).toString());
                            imageList.add(up);
                        }
                        SetUpRecyclerImages();
                    }
                } else if (order.getServiceSection().service_id == 7) {
                    if (order.getStatus().equals("1")) {
                        btn_open_chat.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Clears the static draft values in ValueCreateOrderUser after a successful create, so the
     * next order starts empty. The image list gets a new empty list instead of being cleared in
     * place.
     */
    private void ReSetData() {
        ValueCreateOrderUser._service_section_id = 0;
        ValueCreateOrderUser._service_id = 0;
        ValueCreateOrderUser._facitities_id = 0;
        ValueCreateOrderUser._Doctor_id = null;
        ValueCreateOrderUser._service_name = null;
        ValueCreateOrderUser._service_section_name = null;
        ValueCreateOrderUser._dateBooking = null;
        ValueCreateOrderUser._notes = null;
        ValueCreateOrderUser._StingsDoctorList = null;
        ValueCreateOrderUser._Doctor_name = null;
        ValueCreateOrderUser._facitities_name = null;
        ValueCreateOrderUser._imageList = new ArrayList<>();
    }

    /**
     * Delete is ignored until an order id is loaded. Edit just goes back to the previous screen.
     * The chat button reads the static order, which is set only in existing-order mode, the only
     * mode where that button can be shown.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create_order:
                CreateNewOrder();
                break;
            case R.id.btn_delete_order_new:
                if (orderId != -1) {
                    OpenDialogCancelOrder();
                }
                break;
            case R.id.btn_edit_order:
                getActivity().onBackPressed();
                break;
            case R.id.btn_open_chat:
                if (order.getDoctor_id() != null) {
                    OpenChatBox(order.getUser().getId(), "" + order.getFacility().getId(), order.getFacility().getUser_id(), order.getDoctor_id(), order.getFacility().getName(), "" + order.getId());
                } else {
                    OpenChatBox(order.getUser().getId(), "" + order.getFacility().getId(), order.getFacility().getUser_id(), "0", order.getFacility().getName(), "" + order.getId());
                }
                break;
            case R.id.btn_pharmacy_replay:
                GoToShowPharmacyReplay();
                break;
        }

    }

    /**
     * Packs the ids into string extras for ChatActivity; "" + DoctorId turns any value into a
     * string.
     */
    private void OpenChatBox(String user_id, String CompanyID, String CompanyUserId, String DoctorId,
                             String companyName, String chatRoomId) {
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("user_id", user_id);
        intent.putExtra("CompanyID", CompanyID);
        intent.putExtra("CompanyUserId", CompanyUserId);
        intent.putExtra("DoctorId", "" + DoctorId);
        intent.putExtra("companyName", companyName);
        intent.putExtra("chatRoomId", chatRoomId);
        startActivity(intent);
    }

    /**
     * Serializes the current order again so local changes, such as order_state set in
     * onActivityResult, reach the reply screen. Request code 201 is matched in onActivityResult.
     */
    private void GoToShowPharmacyReplay() {
        if (order != null) {
            orderJson = new Gson().toJson(order);
        }
        if (!TextUtils.isEmpty(orderJson)) {
            Intent intent = new Intent(getActivity(), PharmacyReplyByUserActivity.class);
            intent.putExtra("orderJson", orderJson);
            startActivityForResult(intent, 201);
        }
    }

    /**
     * The dialog's returned value is used as the cancel reason. The request sends status 4 for the
     * current orderId and sets RootManager.isFirstGetProfile to true.
     */
    private void OpenDialogCancelOrder() {
        AppErrorsManager.showCustomCancelDialog(getActivity(), new InstallCallback() {
            @Override
            public void onStatusDone(String value) {
                DeleteOrderByIdWebService(4, orderId, "" + value);
                RootManager.isFirstGetProfile = true;
            }

            @Override
            public void onError(String value) {

            }
        });
    }

    /**
     * Sends the status and reason for the order with the user's bearer token. On HTTP 200 it shows
     * the server message; confirming that dialog flags OrderDetailsByUserActivity as updated when
     * it is the host, then goes back. Other codes and failures only hide the loader. A signed-in
     * user is required, since getUserDetails() is dereferenced directly.
     */
    private void DeleteOrderByIdWebService(int status, int orderId, String order_cancel_reason) {
        mkLoader.setVisibility(View.VISIBLE);
        String lang = AppLanguage.getLanguage(getActivity());
        String api_token = getUserDetails().getAccess_token();
        Log.e("Doctor_name", Doctor_name + " " + Doctor_name);
        RetrofitWebService.getService()
                .ChangeStatusOrderById(orderId, lang, "Bearer " + api_token, "Accept: application/json", "" + status, order_cancel_reason)
                .enqueue(new Callback<RootResponse>() {
                    @Override
                    public void onResponse(Call<RootResponse> call, Response<RootResponse> response) {
                        Log.e("response", response.toString());
                        if (response.code() == 200) {
                            String msg = ReadMessageArray.read(response.body().getStatus().getMessage());
                            AppErrorsManager.showCustomErrorDialogNotCancel(getActivity(), getResources().getString(R.string.info), msg, new InstallCallback() {
                                @Override
                                public void onStatusDone(String value) {
                                    if (TextUtils.equals("OrderDetailsByUserActivity", nameActivity)) {
                                        ((OrderDetailsByUserActivity) getActivity()).SetUpdateTrue();
                                    }
                                    getActivity().onBackPressed();
                                }

                                @Override
                                public void onError(String value) {

                                }
                            });

                        }
                        mkLoader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Call<RootResponse> call, Throwable t) {
                        Log.e("response", t.getMessage().toString());

                        mkLoader.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Same request as DeleteOrderByIdWebService, but sent only when Doctor_name is non-empty and
     * not "null"; on success it goes back without touching the host activity.
     */
    private void ChangeStatusOrderByIdWebService(int status, int orderId, String order_cancel_reason) {
        mkLoader.setVisibility(View.VISIBLE);
        String lang = AppLanguage.getLanguage(getActivity());
        String api_token = getUserDetails().getAccess_token();
        Log.e("Doctor_name", Doctor_name + " " + Doctor_name);
        if (!TextUtils.isEmpty(Doctor_name) && !TextUtils.equals("null", Doctor_name)) {
            RetrofitWebService.getService()
                    .ChangeStatusOrderById(orderId, lang, "Bearer " + api_token, "Accept: application/json", "" + status, order_cancel_reason)
                    .enqueue(new Callback<RootResponse>() {
                        @Override
                        public void onResponse(Call<RootResponse> call, Response<RootResponse> response) {
                            Log.e("response", response.toString());
                            if (response.code() == 200) {
                                String msg = ReadMessageArray.read(response.body().getStatus().getMessage());
                                AppErrorsManager.showCustomErrorDialogNotCancel(getActivity(), getResources().getString(R.string.info), msg, new InstallCallback() {
                                    @Override
                                    public void onStatusDone(String value) {
                                        getActivity().onBackPressed();
                                    }

                                    @Override
                                    public void onError(String value) {

                                    }
                                });

                            }
                            mkLoader.setVisibility(View.GONE);
                        }

                        @Override
                        public void onFailure(Call<RootResponse> call, Throwable t) {
                            Log.e("response", t.getMessage().toString());

                            mkLoader.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Runs only with a signed-in user; otherwise the tap does nothing. Service 6 sends a multipart
     * request with files and no doctor or date. Every other service sends form fields that include
     * doctor and date.
     */
    private void CreateNewOrder() {
        if (getUserDetails() != null) {
            if (TextUtils.isEmpty(facitities_id + "")) {
                AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), getString(R.string.select_facilities));
            } else if (TextUtils.isEmpty(service_section_id + "")) {
                AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), getString(R.string.selectservice));
            } else {
                mkLoader.setVisibility(View.VISIBLE);
                String api_token = getUserDetails().getAccess_token();
                String lang = AppLanguage.getLanguage(getActivity());
                // Only entries holding a local file are uploaded, each under the "attachment[]"
                // part name; entries that hold only an attachment string are skipped.
                if (service_id == 6) {
                    List<MultipartBody.Part> imagePartList = new ArrayList<>();
                    if (!imageList.isEmpty()) {
                        for (int i = 0; i < imageList.size(); i++) {
                            File file = imageList.get(i).getImageFile();
                            if (file != null) {
                                MultipartBody.Part image = UplodeFile.GetFilePartFromFile(file, "attachment[]");
                                imagePartList.add(image);
                            }

                        }
                    }

                    // Numbers become strings here, for example facility 3 gives "3" and no
                    // location gives "0.0"; null notes become "null".
                    HashMap<String, RequestBody> map_Data = GetMapData(facitities_id + "",
                            service_section_id + "", notes + "", latitude + "", longitude + "");
                    RetrofitWebService.getService()
                            .CreateOrderByUserWithAttachment(lang, "Bearer " + api_token, map_Data, imagePartList)
                            .enqueue(new Callback<RootResponse>() {
                                @Override
                                public void onResponse(Call<RootResponse> call, Response<RootResponse> response) {
                                    Log.e("response", response.toString());
                                    if (response.code() == 200) {
                                        String msg = ReadMessageArray.read(response.body().getStatus().getMessage());
                                        // "success" resets the draft; confirming its dialog
                                        // restarts MainUserActivity and finishes the host. "error"
                                        // and "fail" show the server message. Any other status
                                        // shows nothing, but the loader is still hidden below.
                                        String status = (response.body().getStatus().getStatus());
                                        if ("success".equals(status)) {
                                            ReSetData();
                                            AppErrorsManager.showCustomErrorDialogNotCancel(getActivity(), getResources().getString(R.string.info), msg, new InstallCallback() {
                                                @Override
                                                public void onStatusDone(String value) {

                                                    Intent intent = new Intent(getActivity(), MainUserActivity.class);
                                                    startActivity(intent);
                                                    getActivity().finish();
                                                }

                                                @Override
                                                public void onError(String value) {

                                                }
                                            });

                                        } else if ("error".equals(status)) {

                                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), msg);
                                        } else if ("fail".equals(status)) {

                                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), msg);
                                        }


                                    } else {
                                        // Non-200 codes show the HTTP reason phrase from the
                                        // response.
                                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), "" + response.message());

                                    }
                                    mkLoader.setVisibility(View.GONE);
                                }

                                @Override
                                public void onFailure(Call<RootResponse> call, Throwable t) {
                                    AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), "" + t.getMessage());
                                    mkLoader.setVisibility(View.GONE);
                                }
                            });
                } else {

                    // Doctor_id is passed as is, so a null id leaves the doctor_id field out; the
                    // other values are concatenated with "" and are never null.
                    HashMap<String, RequestBody> map_Data = GetMapData(facitities_id + "",
                            service_section_id + "", Doctor_id, date_booking + "", notes + "", latitude + "", longitude + "");
                    RetrofitWebService.getService()
                            .CreateOrderByUser(lang, "Bearer " + api_token, map_Data)
                            .enqueue(new Callback<RootResponse>() {
                                @Override
                                public void onResponse(Call<RootResponse> call, Response<RootResponse> response) {
                                    Log.e("response", response.toString());
                                    if (response.code() == 200) {
                                        String msg = ReadMessageArray.read(response.body().getStatus().getMessage());
                                        String status = (response.body().getStatus().getStatus());
                                        if ("success".equals(status)) {
                                            ReSetData();
                                            AppErrorsManager.showCustomErrorDialogNotCancel(getActivity(), getResources().getString(R.string.info), msg, new InstallCallback() {
                                                @Override
                                                public void onStatusDone(String value) {
                                                    Intent intent = new Intent(getActivity(), MainUserActivity.class);
                                                    startActivity(intent);
                                                    getActivity().finish();
                                                }

                                                @Override
                                                public void onError(String value) {

                                                }
                                            });

                                        } else if ("error".equals(status)) {

                                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), msg);
                                        } else if ("fail".equals(status)) {

                                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), msg);
                                        }


                                    } else {
                                        AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), "" + response.message());

                                    }
                                    mkLoader.setVisibility(View.GONE);
                                }

                                @Override
                                public void onFailure(Call<RootResponse> call, Throwable t) {
                                    AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), "" + t.getMessage());
                                    mkLoader.setVisibility(View.GONE);
                                }
                            });
                }
            }
        }
    }


    /**
     * Wraps each value as a form-type part for the request. doctor_id is added only when non-null;
     * every other argument must be non-null, which callers ensure by concatenating with "".
     */
    private HashMap<String, RequestBody> GetMapData(String facilities_id, String service_section_id,
                                                    String doctor_id, String order_date,
                                                    String description, String lat, String lng) {

        HashMap<String, RequestBody> Map = new HashMap<>();
        Map.put("facility_id", RequestBody.create(MultipartBody.FORM, facilities_id));
        Map.put("service_section_id", RequestBody.create(MultipartBody.FORM, service_section_id));
        if (doctor_id != null) {
            Map.put("doctor_id", RequestBody.create(MultipartBody.FORM, doctor_id + ""));
        }
        Map.put("order_date", RequestBody.create(MultipartBody.FORM, order_date));
        Map.put("description", RequestBody.create(MultipartBody.FORM, description));
        Map.put("lat", RequestBody.create(MultipartBody.FORM, lat));
        Map.put("lng", RequestBody.create(MultipartBody.FORM, lng));
        return Map;
    }

    /**
     * Variant for the attachment request: it carries no doctor_id and no order_date fields.
     */
    private HashMap<String, RequestBody> GetMapData(String facilities_id, String service_section_id, String description, String lat, String lng) {
        HashMap<String, RequestBody> Map = new HashMap<>();
        Map.put("facility_id", RequestBody.create(MultipartBody.FORM, facilities_id));
        Map.put("service_section_id", RequestBody.create(MultipartBody.FORM, service_section_id));
        Map.put("description", RequestBody.create(MultipartBody.FORM, description));
        Map.put("lat", RequestBody.create(MultipartBody.FORM, lat));
        Map.put("lng", RequestBody.create(MultipartBody.FORM, lng));
        return Map;
    }

    /**
     * Handles only request code 201 with a data intent. When isUpdate is true, a value of
     * "confrim" sets the shared order's order_state to "3" and stays on screen; any other value
     * goes back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 201) {
            if (data != null) {
                boolean isUpdate = data.getBooleanExtra("isUpdate", false);
                String value = data.getStringExtra("value");
                Log.e("isUpdate", isUpdate + " value " + value);
                if (isUpdate) {
                    if (TextUtils.equals("confrim", value)) {
                        order.setOrder_state("3");
                    } else {
                        getActivity().onBackPressed();
                    }
                }
            }
        }
    }
}
