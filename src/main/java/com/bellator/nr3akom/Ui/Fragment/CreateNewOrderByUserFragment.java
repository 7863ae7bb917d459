/*
 * Collects the details of a new user order and passes them on to OrderUserCompleteFragment. The
 * order's state lives in static fields of ValueCreateOrderUser rather than in this fragment, so
 * notes, the chosen doctor, the booking date and the picked images are kept across fragment
 * instances, and init puts them back into the views. Service id 6 switches the form to a mode that
 * takes notes plus images; every other service asks for a date, a doctor and notes. Choosing a
 * doctor first fetches the doctor list and then opens SelectListOnlyActivity for a result. Images
 * come back from ImagePickerActivity, and both results arrive in onActivityResult, which updates
 * the shared state.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.bellator.nr3akom.Data.OnItemClickListener;
import com.bellator.nr3akom.Data.ValueCreateOrderUser;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Model.ImagesUp;
import com.bellator.nr3akom.Model.ImagesUpString;
import com.bellator.nr3akom.Model.Select;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Activty.ImagePickerActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Activty.SelectListOnlyActivity;
import com.bellator.nr3akom.Ui.Adapter.ImageAdapter;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.manager.FilePath;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.UsersResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateNewOrderByUserFragment extends Fragment implements View.OnClickListener {
    /**
     * Request code for the image picker. onActivityResult uses it to tell image results apart from
     * the doctor list, which uses request code 4.
     */
    private static final int GALLERY_REQUEST_CODE_SCHEMA = 50;

    Button btn_add;
    EditText detailsEditText;
    TextView DateTxt, addImage;
    RelativeLayout date_layout;
    LinearLayout layout_select_doctor, layout_addImage;
    private String json, token;
    MKLoader mkLoader;
    TextView text_view_doctor;
    private Handler handler;
    private Gson gson;
    private String jsonInstall;
    /**
     * Built on ValueCreateOrderUser._imageList itself. Any code that changes that list calls
     * notifyDataSetChanged on this adapter so the grid matches it.
     */
    private ImageAdapter imageAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_order_user, container, false);
        FontManager.applyFont(getActivity(), view);
        RootManager.fragmentList.add(new CreateNewOrderByUserFragment());
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        json = AppPreferences.getString(getActivity(), "userJson");
        ((MainUserActivity) getActivity()).setDrawerIndicatorEnabled(true);

        init(view);
        return view;
    }

    /**
     * Shows the static image list in a three-column grid. Tapping an item removes it only when its
     * getImages() returns null, and the adapter is refreshed either way. Removal goes through the
     * shared list, so the removed image is also gone from the order that GoToCompleteOrder later
     * sends.
     */
    private void SetUpRecyclerImages(View view) {

        RecyclerView recyclerView = view.findViewById(R.id.recycleView);

        imageAdapter = new ImageAdapter(getActivity(), ValueCreateOrderUser._imageList, new OnItemClickListener() {
            @Override
            public void onItemClick(View item, int position) {

                if (ValueCreateOrderUser._imageList.get(position).getImages() == null) {
                    ValueCreateOrderUser._imageList.remove(position);
                }
                imageAdapter.notifyDataSetChanged();

            }
        });

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(imageAdapter);
    }

    /**
     * The same rule applies here: a stored "0" gives an empty token without parsing. Any other
     * value is parsed as a User, and its access token is returned.
     */
    private String getUserToken() {
        if (TextUtils.equals(json, "0")) {
            return "";
        } else {
            User user = new Gson().fromJson(json, User.class);
            return user.getAccess_token();
        }
    }


    public void init(View view) {
        btn_add = (Button) view.findViewById(R.id.btn_add);
        date_layout = view.findViewById(R.id.date_layout);
        text_view_doctor = view.findViewById(R.id.text_view_doctor);
        detailsEditText = view.findViewById(R.id.detailsEditText);
        layout_select_doctor = view.findViewById(R.id.layout_select_doctor);

        addImage = view.findViewById(R.id.addImage);
        layout_addImage = view.findViewById(R.id.layout_addImage);
        addImage.setOnClickListener(this);
        DateTxt = view.findViewById(R.id.DateTxt);
        mkLoader = view.findViewById(R.id.mkLoader);
        ((MainUserActivity) getActivity()).setActionBarTitle("" + getResources().getString(R.string.create_order));

        btn_add.setOnClickListener(this);
        date_layout.setOnClickListener(this);
        layout_select_doctor.setOnClickListener(this);
        // get Bundle
        if (getArguments() != null) {
            ValueCreateOrderUser._service_section_id = getArguments().getInt("service_section_id", 1);
            ValueCreateOrderUser._service_id = getArguments().getInt("service_id", 1);
            ValueCreateOrderUser._facitities_id = getArguments().getInt("facitities_id", 1);
            ValueCreateOrderUser._service_name = getArguments().getString("service_name");
            ValueCreateOrderUser._service_section_name = getArguments().getString("service_section_name");
            ValueCreateOrderUser._facitities_name = getArguments().getString("facitities_name");
        }

        // Earlier entries are restored into the views. Empty or null values leave the layout's
        // default text in place, which matters for the date: GoToCompleteOrder compares DateTxt
        // against its placeholder.
        if (!TextUtils.isEmpty(ValueCreateOrderUser._notes)) {
            detailsEditText.setText("" + ValueCreateOrderUser._notes);
        }

        if (!TextUtils.isEmpty(ValueCreateOrderUser._Doctor_name)) {
            text_view_doctor.setText("" + ValueCreateOrderUser._Doctor_name);
        }
        if (!TextUtils.isEmpty(ValueCreateOrderUser._dateBooking)) {
            DateTxt.setText("" + ValueCreateOrderUser._dateBooking);
        }
        // Service id 6 shows the image section and hides date and doctor selection; any other id
        // does the reverse. GoToCompleteOrder branches on the same value, so these two checks must
        // stay in step.
        if (ValueCreateOrderUser._service_id == 6) {
            layout_addImage.setVisibility(View.VISIBLE);
            date_layout.setVisibility(View.GONE);
            layout_select_doctor.setVisibility(View.GONE);

        } else {
            layout_addImage.setVisibility(View.GONE);
            date_layout.setVisibility(View.VISIBLE);
            layout_select_doctor.setVisibility(View.VISIBLE);


        }
        SetUpRecyclerImages(view);

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.date_layout:
                // GoToCompleteOrder reads the booking date back from DateTxt's text, not from a
                // field, so the chosen date counts only once it appears in that view.
                DialogFragment newFragment = new DatePickerMinFragment();
                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
                break;
            case R.id.layout_select_doctor:
                GetListDoctorsWebService();
                break;
            case R.id.btn_add:
                GoToCompleteOrder();
                break;
            case R.id.addImage:
                // Camera and storage permissions are requested together. The picker opens only
                // when both are granted; a denial does nothing. When a rationale is due, the
                // request simply continues without an explanation.
                Dexter.withActivity(getActivity())
                        .withPermissions(
                                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    launchGalleryIntent();
                                }

                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();
                            }
                        }).check();
                break;
            default:
                break;
        }
    }

    /**
     * The picked image returns through onActivityResult under GALLERY_REQUEST_CODE_SCHEMA and is
     * handled there only when the result is RESULT_OK.
     */
    private void launchGalleryIntent() {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        startActivityForResult(intent, GALLERY_REQUEST_CODE_SCHEMA);

    }

    /**
     * Saves the trimmed notes into the shared state first, so they are kept even when validation
     * then fails. Orders for service 6 need notes and at least one image; each image is turned
     * into its URI string plus file and sent as JSON under "images". Other orders need notes and a
     * date other than the placeholder, and they send the doctor id and name with the date. Both
     * paths replace the content of R.id.fragment with a new OrderUserCompleteFragment.
     */
    private void GoToCompleteOrder() {
        ValueCreateOrderUser._notes = detailsEditText.getText().toString().trim();
        if (ValueCreateOrderUser._service_id == 6) {
            if (TextUtils.isEmpty(ValueCreateOrderUser._notes)) {
                detailsEditText.setError(getResources().getString(R.string.required_field));
                detailsEditText.findFocus();
            } else {
                if (ValueCreateOrderUser._imageList.size() == 0) {
                    AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.info), getResources().getString(R.string.please_select_Prescription));
                } else {
                    List<ImagesUpString> imagesUpStringList;
                    imagesUpStringList = new ArrayList<>();
                    // Covers indices 0 through size-1, so three images give indices 0, 1 and 2,
                    // each copied in list order.
                    for (int i = 0; i <= ValueCreateOrderUser._imageList.size() - 1; i++) {
                        imagesUpStringList.add(new ImagesUpString(ValueCreateOrderUser._imageList.get(i).getUri().toString(), ValueCreateOrderUser._imageList.get(i).getImageFile()));
                    }
                    String json_imagesUpString = new Gson().toJson(imagesUpStringList);

                    Fragment fragment = new OrderUserCompleteFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    Bundle bundle = new Bundle();
                    bundle.putString("service_name", ValueCreateOrderUser._service_name);
                    bundle.putString("service_section_name", ValueCreateOrderUser._service_section_name);
                    bundle.putInt("service_section_id", ValueCreateOrderUser._service_section_id);
                    bundle.putInt("service_id", ValueCreateOrderUser._service_id);
                    bundle.putInt("facitities_id", ValueCreateOrderUser._facitities_id);
                    bundle.putString("facitities_name", ValueCreateOrderUser._facitities_name);
                    bundle.putString("notes", ValueCreateOrderUser._notes);
                    bundle.putString("images", json_imagesUpString);
                    fragment.setArguments(bundle);
                    fragmentManager.beginTransaction().replace(R.id.fragment, fragment).commit();
                }
            }
        } else {
            ValueCreateOrderUser._dateBooking = DateTxt.getText().toString().trim();
            // A date counts as missing while DateTxt still shows the selectBookingdates string.
            // The check therefore depends on the layout's default text being that same resource.
            if (TextUtils.equals(ValueCreateOrderUser._dateBooking, getResources().getString(R.string.selectBookingdates))) {
                AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.selectBookingdates), getResources().getString(R.string.selectBookingdates));
            } else if (TextUtils.isEmpty(ValueCreateOrderUser._notes)) {
                detailsEditText.setError(getResources().getString(R.string.required_field));
                detailsEditText.findFocus();
            } else {
                Fragment fragment = new OrderUserCompleteFragment();
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                Bundle bundle = new Bundle();
                bundle.putString("Doctor_id", ValueCreateOrderUser._Doctor_id);
                bundle.putString("Doctor_name", ValueCreateOrderUser._Doctor_name);
                bundle.putString("service_name", ValueCreateOrderUser._service_name);
                bundle.putString("service_section_name", ValueCreateOrderUser._service_section_name);
                bundle.putInt("service_section_id", ValueCreateOrderUser._service_section_id);
                bundle.putInt("service_id", ValueCreateOrderUser._service_id);
                bundle.putInt("facitities_id", ValueCreateOrderUser._facitities_id);
                bundle.putString("facitities_name", ValueCreateOrderUser._facitities_name);
                bundle.putString("date_booking", ValueCreateOrderUser._dateBooking);
                bundle.putString("notes", ValueCreateOrderUser._notes);
                fragment.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.fragment, fragment).commit();
            }
        }


    }


    /**
     * Requests doctors for the stored facility and service section, passing 50 and the language as
     * given. Each returned User is mapped to a Select whose name and ar_name both hold the user's
     * name. The list is kept as JSON in the shared state and opened in SelectListOnlyActivity with
     * request code 4. The current doctor id is passed as select_old_id only when one is already
     * set.
     */
    private void GetListDoctorsWebService() {
        mkLoader.setVisibility(View.VISIBLE);
        String userToken = getUserToken();
        String lang = AppLanguage.getLanguage(getActivity());
        String bearerToken = "Bearer " + userToken;
        Call<UsersResponse> call = RetrofitWebService.getService().GetListDoctorsByFacitiyAndService(50, lang, bearerToken, ValueCreateOrderUser._facitities_id, ValueCreateOrderUser._service_section_id);
        call.enqueue(new Callback<UsersResponse>() {
            @Override
            public void onResponse(Call<UsersResponse> call, Response<UsersResponse> response) {
                Log.e("createDoctor", response.toString());
                // The list opens only for a 200 response with status "success". Any other response
                // just hides the loader and shows no message; only a failed call shows an error
                // dialog.
                if (response.code() == 200) {
                    ReadMessageArray.read(response.body().getStatus().getMessage());
                    if ("success".equals(response.body().getStatus().getStatus())) {
                        List<User> users = response.body().getUsers();
                        List<Select> doctor_selectList = new ArrayList<>();
                        for (int i = 0; i < users.size(); i++) {
                            Select select = new Select();
                            select.setId(users.get(i).getId());
                            select.setName(users.get(i).getName());
                            select.setAr_name(users.get(i).getName());

                            doctor_selectList.add(select);
                        }
                        ValueCreateOrderUser._StingsDoctorList = gson.toJson(doctor_selectList);
                        Intent intent = new Intent(getActivity(), SelectListOnlyActivity.class);
                        intent.putExtra("StringList", ValueCreateOrderUser._StingsDoctorList);
                        if (ValueCreateOrderUser._Doctor_id != null) {
                            intent.putExtra("select_old_id", Integer.parseInt(ValueCreateOrderUser._Doctor_id));
                        }
                        startActivityForResult(intent, 4);
                    }
                }
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<UsersResponse> call, Throwable t) {
                AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), t.getMessage());
                mkLoader.setVisibility(View.GONE);
            }
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4) {
            if (data != null) {
                String code = data.getStringExtra("code");
                String name = data.getStringExtra("name");
                Log.e("Code", code);
                ValueCreateOrderUser._Doctor_id = code;
                ValueCreateOrderUser._Doctor_name = name + "";
                text_view_doctor.setText(name + "");
                text_view_doctor.setBackgroundColor(getResources().getColor(R.color.hint_yallow));
            }
        }
        if (requestCode == GALLERY_REQUEST_CODE_SCHEMA && resultCode == Activity.RESULT_OK) {
            getImageFromGalleryFile(data);
        }
    }


    /**
     * Adds the picked image to the shared list unless the list already holds more than three
     * entries. For example, with three images a fourth is still added; with four, the error dialog
     * is shown and nothing is added. The "path" extra is resolved to a file path through
     * FilePath.getPath, and the URI and File are stored together as one ImagesUp.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void getImageFromGalleryFile(@Nullable Intent data) {

        if (data == null) {
            return;
        }
        if (ValueCreateOrderUser._imageList.size() > 3) {
            AppErrorsManager.showErrorDialog(getActivity(), getString(R.string.you_should_least_3_images));
            return;
        } else {
            Uri selectedImageUri = data.getParcelableExtra("path");
            File image = null;
            String pathHolder = FilePath.getPath(this.getActivity(), selectedImageUri);
            Log.e("pdfPathHolder", "" + pathHolder);
            image = new File(pathHolder);
            ImagesUp imagesUp = new ImagesUp(selectedImageUri, image);
            ValueCreateOrderUser._imageList.add(imagesUp);
            imageAdapter.notifyDataSetChanged();
        }
    }


}
