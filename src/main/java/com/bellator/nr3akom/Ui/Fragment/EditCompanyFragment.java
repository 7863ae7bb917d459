/*
 * Lets a signed-in user edit their facility's name, license number, commercial register number,
 * address, facility type, departments and three images (license copy, commercial register copy and
 * logo). When the view is created, the fragment reads the stored user JSON and install JSON from
 * AppPreferences, fills the form and loads the current images with Glide. Image controls ask for
 * camera and storage permissions through Dexter and then open ImagePickerActivity. Each result
 * comes back through onActivityResult, is turned into a File field, and the type and department
 * pickers leave their ids in fields. On submit, UpdateCommpanyWebService checks the text fields,
 * builds the form parts and chooses an UpdateProfileWebService overload based on which images were
 * picked; on success the returned user is stored with the kept token.
 */
package com.bellator.nr3akom.Ui.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.bellator.nr3akom.Helper.FontManager;
import com.bellator.nr3akom.Helper.ReadMessageArray;
import com.bellator.nr3akom.Helper.RootManager;
import com.bellator.nr3akom.Helper.UplodeFile;
import com.bellator.nr3akom.Model.Facility;
import com.bellator.nr3akom.Model.Install.DepartmentType;
import com.bellator.nr3akom.Model.Install.FacilityType;
import com.bellator.nr3akom.Model.Install.InstallClass;
import com.bellator.nr3akom.Model.Install.Insurance;
import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.R;
import com.bellator.nr3akom.Ui.Activty.HomeCompanyActivity;
import com.bellator.nr3akom.Ui.Activty.ImagePickerActivity;
import com.bellator.nr3akom.Ui.Activty.MainDoctorActivity;
import com.bellator.nr3akom.Ui.Activty.MainUserActivity;
import com.bellator.nr3akom.Ui.Activty.SelectListActivity;
import com.bellator.nr3akom.Ui.Activty.SelectListOnlyActivity;
import com.bellator.nr3akom.manager.AppErrorsManager;
import com.bellator.nr3akom.manager.AppLanguage;
import com.bellator.nr3akom.manager.AppPreferences;
import com.bellator.nr3akom.manager.FilePath;
import com.bellator.nr3akom.webService.RetrofitWebService;
import com.bellator.nr3akom.webService.model.response.LoginResponse;
import com.tuyenmonkey.mkloader.MKLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment that is its own click listener for every form control. Its fields carry the picked
 * files and selected ids from onActivityResult to the submit path, so the picks survive until the
 * user presses edit.
 */
public class EditCompanyFragment extends Fragment implements View.OnClickListener {
    /**
     * Device paths of the last picked license, commercial register and logo images, in that order,
     * each set by the matching getImageFromGalleryFile method.
     */
    String newImageUri_1 = "";
    String newImageUri_2 = "";
    String newImageUri_3 = "";
    /**
     * Files made from the picked bitmaps for the license copy, commercial register copy and logo;
     * each stays null until an image is picked, and the submit path uses which ones are non-null
     * to decide what to upload.
     */
    File fileSchema1, fileSchema2, fileSchema3;
    /**
     * Department selection string returned by SelectListActivity and sent as
     * facilities_departments; it starts as "" so a form sent without a pick still has a value.
     */
    String maltiSelect_int = "";

    EditText edit_license_num, edit_commercialRegister, addressEditText, edit_nameCampany;
    Button btn_edit;
    private Gson gson;
    InstallClass installClass;
    TextView text_select_facilities, text_View_type, btn_license_num, btn_commercialRegister;
    /**
     * JSON forms of the department, facility type and insurance lists from the install data, built
     * so they can be passed as String extras to the picker activities.
     */
    String StringList, StingtypeList, StingtinsuranceList;

    List<FacilityType> typeList = new ArrayList<>();
    List<Insurance> insuranceList = new ArrayList<>();
    /**
     * Request codes 50, 51 and 52 stand for the license, commercial register and logo images; they
     * differ from 3 and 4, which the list pickers use, so onActivityResult can route each result.
     */
    private static final int GALLERY_REQUEST_CODE_SCHEMA = 50, GALLERY_REQUEST_CODE_SCHEMA_2 = 51, GALLERY_REQUEST_CODE_SCHEMA_3 = 52;
    ImageView image_license_num, image_commercialRegister, avatar;


    /**
     * Raw install JSON read from preferences under the key "install".
     */
    private String jsoninstall;
    /**
     * Progress view shown while an update request is in flight and hidden when it ends.
     */
    MKLoader mkLoader;

    public EditCompanyFragment() {
    }

    private Handler handler;
    /**
     * Stored user JSON under "userJson"; init and getUserToken treat the value "0" as no stored
     * user.
     */
    private String json;
    /**
     * Access token; init sets it, and each UpdateProfileWebService refreshes it from json before
     * sending.
     */
    private String token;

    /**
     * Sets the host's title and drawer, loads the stored user and install data into fields, then
     * calls init, which depends on json being set first.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_edit_comapny, container, false);
        FontManager.applyFont(getActivity(), view);
        // Registers an instance of this fragment type in RootManager's shared list.
        RootManager.fragmentList.add(new EditCompanyFragment());
        Log.e("nameFragment", "" + getActivity().getClass().getSimpleName());
        String activityName = getActivity().getClass().getSimpleName();
        // The host is matched by its simple class name, so each cast below only runs for the class
        // it names; any other host keeps its own title and drawer state.
        if (TextUtils.equals("HomeCompanyActivity", activityName)) {
            ((HomeCompanyActivity) getActivity()).setActionBarTitle("" + getResources().getString(R.string.editfacility));
            ((HomeCompanyActivity) getActivity()).setDrawerIndicatorEnabled(true);

        } else if (TextUtils.equals("MainUserActivity", activityName)) {
            ((MainUserActivity) getActivity()).setActionBarTitle("" + getResources().getString(R.string.editfacility));
            ((MainUserActivity) getActivity()).setDrawerIndicatorEnabled(true);
        } else if (TextUtils.equals("MainDoctorActivity", activityName)) {
            ((MainDoctorActivity) getActivity()).setActionBarTitle("" + getResources().getString(R.string.editfacility));
            ((MainDoctorActivity) getActivity()).setDrawerIndicatorEnabled(true);
        }
        handler = new Handler(Looper.getMainLooper());
        gson = new Gson();
        // Must be read before init, which parses it to fill the form and take the token.
        json = AppPreferences.getString(getActivity(), "userJson");
        installClass = new InstallClass();
        jsoninstall = AppPreferences.getString(getActivity(), "install");
        // Precondition: preferences must already hold the install JSON, since the lists below are
        // read straight from the parsed object.
        installClass = gson.fromJson(jsoninstall, InstallClass.class);
        typeList = installClass.facilityType;
        insuranceList = installClass.insurance;
        // These three lists are serialized back to JSON for use as intent extras in onClick.
        StringList = gson.toJson(installClass.departmentType);
        StingtypeList = gson.toJson(installClass.facilityType);
        StingtinsuranceList = gson.toJson(installClass.insurance);
        init(view);

        return view;
    }

    /**
     * Binds the form views, routes their clicks to onClick and, when a user is stored, fills the
     * form from that user's facility.
     */
    public void init(View view) {
        mkLoader = view.findViewById(R.id.mkLoader);

        edit_license_num = view.findViewById(R.id.edit_license_num);
        edit_commercialRegister = view.findViewById(R.id.edit_commercialRegister);
        addressEditText = view.findViewById(R.id.addressEditText);
        image_license_num = view.findViewById(R.id.image_license_num);
        image_commercialRegister = view.findViewById(R.id.image_commercialRegister);

        btn_license_num = view.findViewById(R.id.btn_license_num);
        btn_commercialRegister = view.findViewById(R.id.btn_commercialRegister);
        btn_edit = view.findViewById(R.id.btn_edit);
        text_select_facilities = view.findViewById(R.id.text_select_facilities);
        text_View_type = view.findViewById(R.id.text_View_type);
        edit_nameCampany = view.findViewById(R.id.edit_nameCampany);
        avatar = view.findViewById(R.id.avatar);

        btn_edit.setOnClickListener(this);
        btn_license_num.setOnClickListener(this);
        btn_commercialRegister.setOnClickListener(this);
        text_select_facilities.setOnClickListener(this);
        text_View_type.setOnClickListener(this);
        avatar.setOnClickListener(this);

        // Only a stored user yields a token and facility data; otherwise the form stays empty and
        // Facility_type_id keeps -1.
        if (!TextUtils.equals(json, "0")) {
            User user = new Gson().fromJson(json, User.class);
            token = user.getAccess_token();
            Facility facility = user.getFacility();
            if (facility != null) {

                edit_nameCampany.setText(facility.getName());
                edit_license_num.setText(facility.getLicense_num());
                edit_commercialRegister.setText(facility.getCommercial_register_num());

                // Image URLs are the server root from RetrofitWebService plus the relative paths
                // stored on the facility.
                String photoLicence_Uri = RetrofitWebService.getRoot() + facility.getLicense_copy();
                String commercial_registerCopy_Uri = RetrofitWebService.getRoot() + facility.getCommercial_register_copy();
                String photourl = RetrofitWebService.getRoot() + facility.getLogo();

                Glide.with(getActivity()).load(photoLicence_Uri).into(image_license_num);
                Glide.with(getActivity()).load(commercial_registerCopy_Uri).into(image_commercialRegister);

                // Only the logo load depends on a stored path; the license and register images are
                // loaded even when their paths are null.
                if (facility.getLogo() != null) {
                    Glide.with(getActivity()).load(photourl).into(avatar);

                }
                addressEditText.setText(facility.getAddress());

                // Keeps the stored type as an int for the picker and the submit. For example, "7"
                // becomes 7 and is later sent as "7"; with no stored type the field stays -1.
                if (facility.getFacility_type_id() != null)
                    Facility_type_id = Integer.parseInt(facility.getFacility_type_id());

                // The current departments are serialized so the department picker can show them as
                // already selected.
                if (facility.getDepartmentType() != null) {
                    departmentType = facility.getDepartmentType();
                    StringList_old_select = new Gson().toJson(departmentType);
                }
            }
        }

        // Turns off pull-to-refresh in the host activity while this form is shown; the host layout
        // must contain swipeRefreshLayout.
        SwipeRefreshLayout swipe_layout = getActivity().findViewById(R.id.swipeRefreshLayout);
        swipe_layout.setEnabled(false);
    }

    /**
     * Sends each control to its action: the three image controls open the picker once permissions
     * are granted, btn_edit submits, and the two text views open the list pickers.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The logo image uses request code 52, so its result ends in getImageFromGalleryFile_3
            // and fileSchema3.
            case R.id.avatar:

                Dexter.withActivity(getActivity())
                        .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // Both CAMERA and WRITE_EXTERNAL_STORAGE must be granted; if
                                // either is denied, the tap does nothing.
                                if (report.areAllPermissionsGranted()) {
                                    launchGalleryIntent(GALLERY_REQUEST_CODE_SCHEMA_3);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

                                // Continues the request so the system dialog is shown again, with
                                // no explanation shown first.
                                token.continuePermissionRequest();
                            }
                        }).check();


                break;
            // The commercial register image uses request code 51, which leads to
            // getImageFromGalleryFile_2 and fileSchema2.
            case R.id.btn_commercialRegister:
                Dexter.withActivity(getActivity())
                        .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    launchGalleryIntent(GALLERY_REQUEST_CODE_SCHEMA_2);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

                                token.continuePermissionRequest();
                            }
                        }).check();

                break;
            // Validation and the choice of upload happen in UpdateCommpanyWebService.
            case R.id.btn_edit:
                UpdateCommpanyWebService();

                break;
            // The license image uses request code 50, which leads to getImageFromGalleryFile and
            // fileSchema1.
            case R.id.btn_license_num:
                Dexter.withActivity(getActivity())
                        .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    launchGalleryIntent(GALLERY_REQUEST_CODE_SCHEMA);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {

                                token.continuePermissionRequest();
                            }
                        }).check();
                break;
            // Opens the single-choice type picker with code 4 and passes the current type id so it
            // can be preselected.
            case R.id.text_View_type:
                Intent intent_select_types = new Intent(getActivity(), SelectListOnlyActivity.class);
                intent_select_types.putExtra("StringList", StingtypeList);
                intent_select_types.putExtra("select_old_id", Facility_type_id);
                startActivityForResult(intent_select_types, 4);
                break;
            // Opens the multi-choice department picker with code 3; the previous selection and its
            // "DepartmentType" tag are added only when a stored selection exists.
            case R.id.text_select_facilities:
                Intent intent_select = new Intent(getActivity(), SelectListActivity.class);
                intent_select.putExtra("StringList", StringList);
                if (!TextUtils.equals("", StringList_old_select)) {
                    intent_select.putExtra("StringList_old_select", StringList_old_select);
                    intent_select.putExtra("TypeList", "DepartmentType");
                }
                startActivityForResult(intent_select, 3);
                break;
        }
    }

    /**
     * Checks name, license number, commercial register and address in that order; the first empty
     * one gets an error and focus, and no request is sent. Once all are filled, it builds the text
     * parts and calls the overload that matches the picked images.
     */
    private void UpdateCommpanyWebService() {
        String license_num = edit_license_num.getText().toString().trim();
        String commercial = edit_commercialRegister.getText().toString().trim();
        String address = addressEditText.getText().toString().trim();
        String name_company = edit_nameCampany.getText().toString().trim();

        if (TextUtils.isEmpty(name_company)) {
            edit_nameCampany.setError(getString(R.string.required_field));
            edit_nameCampany.requestFocus();
        } else if (TextUtils.isEmpty(license_num)) {
            edit_license_num.setError(getString(R.string.required_field));
            edit_license_num.requestFocus();
        } else if (TextUtils.isEmpty(commercial)) {
            edit_commercialRegister.setError(getString(R.string.required_field));
            edit_commercialRegister.requestFocus();
        } else if (TextUtils.isEmpty(address)) {
            addressEditText.setError(getString(R.string.required_field));
            addressEditText.requestFocus();
        } else {
            // The int type id becomes text here, so an unpicked type is sent as "-1" and type 12
            // as "12".
            HashMap<String, RequestBody> map = GetMapData(name_company, license_num, commercial, address, Facility_type_id + "", maltiSelect_int);
            // The three-image case is tested first, then the pairs, then single images, then none.
            // For example, with only the license and logo picked, the third test matches and the
            // two-part overload gets license_copy and logo.
            if (fileSchema1 != null && fileSchema2 != null && fileSchema3 != null) {
                MultipartBody.Part fileSchema1_part = UplodeFile.GetFilePartFromFile(fileSchema1, "license_copy");
                MultipartBody.Part fileSchema2_PART = UplodeFile.GetFilePartFromFile(fileSchema2, "commercial_register_copy");
                MultipartBody.Part fileSchema3_PART = UplodeFile.GetFilePartFromFile(fileSchema3, "logo");
                UpdateProfileWebService(map, fileSchema1_part, fileSchema2_PART, fileSchema3_PART);
            } else if (fileSchema1 != null && fileSchema2 != null) {
                MultipartBody.Part fileSchema1_part = UplodeFile.GetFilePartFromFile(fileSchema1, "license_copy");
                MultipartBody.Part fileSchema2_PART = UplodeFile.GetFilePartFromFile(fileSchema2, "commercial_register_copy");
                UpdateProfileWebService(map, fileSchema1_part, fileSchema2_PART);
            } else if (fileSchema1 != null && fileSchema3 != null) {
                MultipartBody.Part fileSchema1_part = UplodeFile.GetFilePartFromFile(fileSchema1, "license_copy");
                MultipartBody.Part fileSchema3_PART = UplodeFile.GetFilePartFromFile(fileSchema3, "logo");
                UpdateProfileWebService(map, fileSchema1_part, fileSchema3_PART);
            } else if (fileSchema2 != null && fileSchema3 != null) {
                MultipartBody.Part fileSchema2_PART = UplodeFile.GetFilePartFromFile(fileSchema2, "commercial_register_copy");
                MultipartBody.Part fileSchema3_PART = UplodeFile.GetFilePartFromFile(fileSchema3, "logo");
                UpdateProfileWebService(map, fileSchema2_PART, fileSchema3_PART);
            } else {
                if (fileSchema1 != null) {
                    MultipartBody.Part fileSchema1_part = UplodeFile.GetFilePartFromFile(fileSchema1, "license_copy");
                    UpdateProfileWebService(map, fileSchema1_part);
                } else if (fileSchema2 != null) {
                    MultipartBody.Part part = UplodeFile.GetFilePartFromFile(fileSchema2, "commercial_register_copy");
                    UpdateProfileWebService(map, part);
                } else if (fileSchema3 != null) {
                    MultipartBody.Part part = UplodeFile.GetFilePartFromFile(fileSchema3, "logo");
                    UpdateProfileWebService(map, part);
                } else {
                    // With no new image, the one-part overload is called with a null part.
                    UpdateProfileWebService(map, null);
                }
            }
        }
    }

    /**
     * One-part upload: shows the loader, sends the app language, a Bearer token and the form map,
     * and handles the reply. On HTTP 200 it shows the server message and, on "success", replaces
     * the stored user.
     */
    private void UpdateProfileWebService(HashMap<String, RequestBody> map, MultipartBody.Part file) {
        mkLoader.setVisibility(View.VISIBLE);
        String lan = AppLanguage.getLanguage(getActivity());
        token = getUserToken();
        Call<LoginResponse> call = RetrofitWebService.getService().UpdatProfile(lan, "Bearer " + token, "Accept: application/json", map, file);
        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                // The reply may arrive after the fragment has left its activity; stopping here
                // avoids getActivity and getResources calls that need one.
                if (!isAdded()) return;
                Log.e("UpdateProfileWebService", "" + response.toString());
                switch (response.code()) {
                    case 200:
                        // The server's message array is read into one string for the dialog.
                        String msg = ReadMessageArray.read(response.body().getStatus().getMessage());
                        // Only the status strings success, error and fail produce a dialog; any
                        // other status, or any code other than 200, shows nothing.
                        if ("success".equals(response.body().getStatus().getStatus())) {

                            User user = response.body().getUser();
                            // The returned user gets the token that was sent, so the stored
                            // userJson keeps a token for later requests.
                            user.setAccess_token(token);
                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.info), msg);
                            final String userJson = new Gson().toJson(user);
                            AppPreferences.saveString(getActivity(), "userJson", userJson);

                        } else if ("error".equals(response.body().getStatus().getStatus()))
                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), msg);
                        else if ("fail".equals(response.body().getStatus().getStatus())) {


                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), msg);

                        }

                        break;
                }
                // While the form is shown, the loader is hidden after every response, whatever its
                // code, so the button can be used again.
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                // On a network or conversion failure, only a log entry is written and the loader
                // is hidden.
                Log.e("UpdateProfileWebService", "" + t.getMessage());
                mkLoader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Two-part upload, used for any pair of picked images; the reply is handled the same way as in
     * the one-part version.
     */
    private void UpdateProfileWebService(HashMap<String, RequestBody> map, MultipartBody.Part file1, MultipartBody.Part file2) {
        mkLoader.setVisibility(View.VISIBLE);
        String lan = AppLanguage.getLanguage(getActivity());
        token = getUserToken();

        Call<LoginResponse> call = RetrofitWebService.getService().UpdatProfile(lan, "Bearer " + token, "Accept: application/json", map, file1, file2);

        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (!isAdded()) return;

                Log.e("UpdateProfileWebService", "" + response.toString());

                switch (response.code()) {
                    case 200:
                        String msg = ReadMessageArray.read(response.body().getStatus().getMessage());
                        if ("success".equals(response.body().getStatus().getStatus())) {
                            User user = response.body().getUser();
                            user.setAccess_token(token);
                            // Logs the facility type stored on the server after the update.
                            Log.e("Facility_type_id", "" + user.getFacility().getFacility_type_id() + "   ::Inside");

                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.info), msg);
                            final String userJson = new Gson().toJson(user);
                            AppPreferences.saveString(getActivity(), "userJson", userJson);

                        } else if ("error".equals(response.body().getStatus().getStatus()))
                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), msg);
                        else if ("fail".equals(response.body().getStatus().getStatus())) {


                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), msg);

                        }

                        break;
                }
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Log.e("UpdateProfileWebService", "" + t.getMessage());
                mkLoader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Three-part upload, used when the license, commercial register and logo are all new; the
     * reply is handled the same way as in the other versions.
     */
    private void UpdateProfileWebService(HashMap<String, RequestBody> map, MultipartBody.Part file1, MultipartBody.Part file2, MultipartBody.Part file3) {
        mkLoader.setVisibility(View.VISIBLE);
        String lan = AppLanguage.getLanguage(getActivity());
        token = getUserToken();
        Call<LoginResponse> call = RetrofitWebService.getService().UpdatProfile(lan, "Bearer " + token, "Accept: application/json", map, file1, file2, file3);

        call.enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                if (!isAdded()) return;
                Log.e("UpdateProfileWebService", "" + response.toString());

                switch (response.code()) {
                    case 200:
                        String msg = ReadMessageArray.read(response.body().getStatus().getMessage());
                        if ("success".equals(response.body().getStatus().getStatus())) {
                            User user = response.body().getUser();
                            user.setAccess_token(token);
                            Log.e("Facility_type_id", "" + user.getFacility().getFacility_type_id() + "   ::Inside");

                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.info), msg);
                            final String userJson = new Gson().toJson(user);
                            AppPreferences.saveString(getActivity(), "userJson", userJson);

                        } else if ("error".equals(response.body().getStatus().getStatus()))
                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), msg);
                        else if ("fail".equals(response.body().getStatus().getStatus())) {
                            AppErrorsManager.showCustomErrorDialog(getActivity(), getResources().getString(R.string.error), msg);

                        }

                        break;
                }
                mkLoader.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                Log.e("UpdateProfileWebService", "" + t.getMessage());
                mkLoader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds the form-data text fields. facility_type_id is sent under the key "facility_type_id"
     * and departments under "facilities_departments". Every value must be non-null for
     * RequestBody.create.
     */
    private HashMap<String, RequestBody> GetMapData(String name_company, String license_num, String commercial, String address, String facility_type_id, String departments) {
        HashMap<String, RequestBody> map = new HashMap<>();
        // Each text field becomes a body with the multipart form-data media type.
        RequestBody commercial_register_num = RequestBody.create(MultipartBody.FORM, commercial);
        RequestBody license_num1 = RequestBody.create(MultipartBody.FORM, license_num);
        RequestBody address1 = RequestBody.create(MultipartBody.FORM, address);
        RequestBody name_company1 = RequestBody.create(MultipartBody.FORM, name_company);
        RequestBody facility_type_id1 = RequestBody.create(MultipartBody.FORM, facility_type_id);
        RequestBody facilities_departments1 = RequestBody.create(MultipartBody.FORM, departments);

        map.put("commercial_register_num", commercial_register_num);
        map.put("license_num", license_num1);
        map.put("address", address1);
        map.put("facility_type_id", facility_type_id1);
        map.put("facilities_departments", facilities_departments1);
        // The company name is sent under the key facility_name.
        map.put("facility_name", name_company1);

        return map;
    }

    /**
     * Selected facility type id, where -1 means none is stored and none has been picked.
     */
    int Facility_type_id = -1;
    String supported_insurances = "";
    List<Integer> selectPosList = new ArrayList<>();
    /**
     * The facility's current departments, and their JSON for the picker, where "" means there is
     * nothing to preselect.
     */
    List<DepartmentType> departmentType = new ArrayList<>();
    String StringList_old_select = "";


    /**
     * Routes each returned result by request code. The list pickers (3, 4) are handled whenever
     * data is present, whatever the result code; the image codes need RESULT_OK.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 && data != null) {
            text_select_facilities.setTextColor(getResources().getColor(R.color.colorPrimary));
            String code = data.getStringExtra("code");
            String name = data.getStringExtra("name");
            String maltiSelect_str = data.getStringExtra("maltiSelect_str");
            // The picker returns both a display string and an id string; only the id string is
            // sent to the server.
            maltiSelect_int = data.getStringExtra("maltiSelect_int");
            text_select_facilities.setText(maltiSelect_str);
        } else if (requestCode == 4 && data != null) {
            text_View_type.setTextColor(getResources().getColor(R.color.colorPrimary));
            String code = data.getStringExtra("code");
            String name = data.getStringExtra("name");
            Log.e("Code", code);
            // The type picker must return a numeric "code", for example "12", which becomes 12;
            // non-numeric text would throw NumberFormatException here.
            Facility_type_id = Integer.parseInt(code);
            Log.e("Facility_type_id", Facility_type_id + " Back");
            // The label shows a success text, not the name of the chosen type.
            text_View_type.setText(getResources().getString(R.string.DoneSuccessfully));
        } else if (requestCode == GALLERY_REQUEST_CODE_SCHEMA) {
            if (resultCode == Activity.RESULT_OK)
                getImageFromGalleryFile(data);
        } else if (requestCode == GALLERY_REQUEST_CODE_SCHEMA_2) {
            if (resultCode == Activity.RESULT_OK)
                getImageFromGalleryFile_2(data);
        } else if (requestCode == GALLERY_REQUEST_CODE_SCHEMA_3) {
            if (resultCode == Activity.RESULT_OK)
                getImageFromGalleryFile_3(data);
        }
    }

    private void openGalleryFile(int requestCode) {
        Intent intent = new Intent();
        intent.setType("*/*");
        String[] mimeTypes = {"image/*"};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, requestCode);
    }

    /**
     * ImagePickerActivity returns the image Uri under "path". The image is decoded to a Bitmap,
     * written to a File for upload as license_copy, and shown as a preview. If decoding fails,
     * fileSchema1 keeps its earlier value.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void getImageFromGalleryFile(Intent data) {
        Uri uri = data.getParcelableExtra("path");
        Log.e("image", "" + uri);
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
            fileSchema1 = UplodeFile.converBitmaptoFile(bitmap, "avatar", getActivity());
            Glide.with(this).load(uri).into(image_license_num);
        } catch (IOException e) {
            e.printStackTrace();
        }
        newImageUri_1 = FilePath.getPath(getActivity(), uri);
    }

    /**
     * Same steps as the license handler, but the result goes to fileSchema2 and the commercial
     * register preview.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void getImageFromGalleryFile_2(Intent data) {
        Uri uri = data.getParcelableExtra("path");

        Log.e("image", "" + uri);
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
            fileSchema2 = UplodeFile.converBitmaptoFile(bitmap, "avatar", getActivity());
            Glide.with(this).load(uri).into(image_commercialRegister);
        } catch (IOException e) {
            e.printStackTrace();
        }
        newImageUri_2 = FilePath.getPath(getActivity(), uri);
        Glide.with(this).load(uri).into(image_commercialRegister);
    }

    /**
     * Same steps for the logo: the result goes to fileSchema3, which is uploaded as "logo", and to
     * the avatar view.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void getImageFromGalleryFile_3(Intent data) {
        Uri uri = data.getParcelableExtra("path");

        Log.e("image", "" + uri);
        try {
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
            fileSchema3 = UplodeFile.converBitmaptoFile(bitmap, "avatar", getActivity());
            Glide.with(this).load(uri).into(avatar);
        } catch (IOException e) {
            e.printStackTrace();
        }
        newImageUri_3 = FilePath.getPath(getActivity(), uri);
        Glide.with(this).load(uri).into(avatar);
    }

    /**
     * Collects whichever of camera, write-storage and read-storage permissions are not yet granted
     * and requests them in one call with code 1; nothing is requested when all three are granted.
     */
    private void checkAndRequestPermissions() {
        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);
            }
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(getActivity(), listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
        }
    }

    /**
     * Opens ImagePickerActivity with option 1 and a locked 1:1 aspect ratio. The given number
     * becomes the request code, so for example 52 leads back to getImageFromGalleryFile_3.
     */
    private void launchGalleryIntent(int number) {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, number);
    }

    /**
     * Parses the json field again on each call and returns its access token, or "" when json is
     * "0", in which case the header sent is just "Bearer ".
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
}
