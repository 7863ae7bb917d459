/*
 * Declares the server's HTTP endpoints for Retrofit, which builds an implementation from the
 * annotations: each method maps to one path and verb, and returns a Call that does nothing until
 * it is executed or enqueued. Every method sends the X-localization header. All except install,
 * signup and login also send an Authorization header, and many also take an explicit Accept value.
 * Several endpoints are reached through overloads that differ only in which optional fields, query
 * values or file parts they add. Java picks an overload at compile time from the argument types
 * and count, so the same path can carry different payloads.
 */
package com.bellator.nr3akom.webService;

import com.bellator.nr3akom.Model.User;
import com.bellator.nr3akom.webService.model.response.FacilitiesResponse;
import com.bellator.nr3akom.webService.model.response.InstallResponse;
import com.bellator.nr3akom.webService.model.response.InsurancesResponse;
import com.bellator.nr3akom.webService.model.response.LoginResponse;
import com.bellator.nr3akom.webService.model.response.NotificationsResponse;
import com.bellator.nr3akom.webService.model.response.OrderResponse;
import com.bellator.nr3akom.webService.model.response.OrdersResponse;
import com.bellator.nr3akom.webService.model.response.RootResponse;
import com.bellator.nr3akom.webService.model.response.ServicesResponse;
import com.bellator.nr3akom.webService.model.response.UsersResponse;

import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface RetrofitService {

    /**
     * The only endpoint that needs nothing but the localization header, so it can be called before
     * any login.
     */
    @GET("install")
    Call<InstallResponse> GetInstall(@Header("X-localization") String local );

    /**
     * The User object is serialized as the request body by whatever converter the Retrofit
     * instance is built with.
     */
    @POST("auth/signup")
    Call<LoginResponse> createRegistration(@Header("X-localization") String local, @Body User user);


    @FormUrlEncoded
    @POST("auth/login")
    Call<LoginResponse> createLogin(@Header("X-localization") String local, @Field("email") String email, @Field("password") String password,
                                    @Field("device_token") String device_token, @Field("device_type") String device_type);

    /**
     * A POST with no body; the Authorization header alone identifies the session to end.
     */
    @POST("auth/logout")
    Call<LoginResponse> logout(@Header("X-localization") String local, @Header("Authorization") String acc);


    /**
     * The Accept header is supplied by the caller on each call rather than fixed in an annotation.
     */
    @GET("auth/me")
    Call<LoginResponse> GetProfile(@Header("X-localization") String local, @Header("Authorization") String acc,
                                   @Header("Accept") String Accept);


    @Multipart
    @POST("auth/facility_registration")
    Call<LoginResponse> createRegistrationfacility(@Header("X-localization") String local, @Header("Authorization") String acc,
                                                   @Header("Accept") String Accept, @PartMap HashMap<String, RequestBody> map,
                                                   @Part MultipartBody.Part file1, @Part MultipartBody.Part file2);


    /**
     * This and the next two overloads post to the same path and differ only in the number of file
     * parts, from one to three.
     */
    @Multipart
    @POST("auth/update")
    Call<LoginResponse> UpdatProfile(@Header("X-localization") String local, @Header("Authorization") String acc,
                                     @Header("Accept") String Accept,@PartMap HashMap<String, RequestBody> map,
                                     @Part MultipartBody.Part file1);

    /**
     * Two file parts; map entries are sent the same way as in the one-file overload.
     */
    @Multipart
    @POST("auth/update")
    Call<LoginResponse> UpdatProfile(@Header("X-localization") String local, @Header("Authorization") String acc,
                                     @Header("Accept") String Accept,@PartMap HashMap<String, RequestBody> map,
                                     @Part MultipartBody.Part file1,@Part MultipartBody.Part file2);
    /**
     * Three file parts; the caller picks this overload simply by passing a third
     * MultipartBody.Part.
     */
    @Multipart
    @POST("auth/update")
    Call<LoginResponse> UpdatProfile(@Header("X-localization") String local, @Header("Authorization") String acc,
                                     @Header("Accept") String Accept,@PartMap HashMap<String, RequestBody> map,
                                     @Part MultipartBody.Part file1,@Part MultipartBody.Part file2
            ,@Part MultipartBody.Part file3);
    /**
     * Unlike facility registration, this endpoint takes no Accept header, only the localization
     * and authorization headers.
     */
    @Multipart
    @POST("auth/user_registration")
    Call<LoginResponse> CompleteUserRegistration(@Header("X-localization") String local, @Header("Authorization") String acc,
                                                 @PartMap HashMap<String, RequestBody> map,
                                                 @Part MultipartBody.Part file1, @Part MultipartBody.Part file2);


    /**
     * Same path as the POST below: GET reads the facility's services and POST adds one selection.
     */
    @GET("facility/services")
    Call<ServicesResponse> GetListservicesSelected(@Header("X-localization") String local, @Header("Authorization") String acc,
                                                   @Header("Accept") String Accept);

    /**
     * Sends one service_section_id per call, so selecting several sections takes one request each.
     */
    @FormUrlEncoded
    @POST("facility/services")
    Call<RootResponse> SetSelectedserviceById(@Header("X-localization") String local, @Header("Authorization") String acc,
                                              @Header("Accept") String Accept, @Field("service_section_id") String section_id);

    /**
     * Reads the facility's insurances; the matching POST below adds one by id.
     */
    @GET("facility/insurances")
    Call<InsurancesResponse> GetListInsurances(@Header("X-localization") String local, @Header("Authorization") String acc,
                                               @Header("Accept") String Accept);

    /**
     * As with services, one insurance_id is sent per request and the result is a RootResponse.
     */
    @FormUrlEncoded
    @POST("facility/insurances")
    Call<RootResponse> SetSelectedInsuranceById(@Header("X-localization") String local, @Header("Authorization") String acc,
                                                @Header("Accept") String Accept, @Field("insurance_id") String insuranceId);



    /**
     * Parameter order does not matter to the HTTP request; page 2 produces facility/doctors?page=2
     * plus the three headers.
     */
    @GET("facility/doctors")
    Call<UsersResponse> GetListDoctors(@Query("page") int page,@Header("X-localization") String local, @Header("Authorization") String acc,
                                       @Header("Accept") String Accept);

    /**
     * {id} is replaced by the id argument, so id "15" requests facility/doctors/15; Retrofit
     * URL-encodes path values by default.
     */
    @GET("facility/doctors/{id}")
    Call<LoginResponse> GetDoctorDetailsById(@Header("X-localization") String local, @Header("Authorization") String acc,
                                             @Header("Accept") String Accept,@Path("id") String id);

    /**
     * Creating a doctor takes text fields in the map plus exactly one file part.
     */
    @Multipart
    @POST("facility/doctors")
    Call<LoginResponse> createDoctor(@Header("X-localization") String local, @Header("Authorization") String acc,
                                     @Header("Accept") String Accept,@PartMap HashMap<String, RequestBody> map,@Part MultipartBody.Part file);

    /**
     * The update posts to the doctor's own path, with the id filled into {id} and a single file
     * part as in creation.
     */
    @Multipart
    @POST("facility/doctors/{id}")
    Call<LoginResponse> UdateDoctor(@Header("X-localization") String local, @Header("Authorization") String acc,
                                    @Header("Accept") String Accept,@PartMap HashMap<String, RequestBody> map,
                                    @Part MultipartBody.Part file,@Path("id") String doctor_id);

    /**
     * Paged like the doctor list; only the page number is sent as a query value.
     */
    @GET("patients")
    Call<UsersResponse> GetListPatients(@Query("page") int page, @Header("X-localization") String local, @Header("Authorization") String acc,
                                        @Header("Accept") String Accept);

    /**
     * Query values appear in parameter order, for example orders?page=1&status=x; a null status is
     * left out of the URL.
     */
    @GET("orders")
    Call<OrdersResponse> GetListOrders(@Query("page") int page, @Header("X-localization") String local, @Header("Authorization") String acc,
                                       @Header("Accept") String Accept, @Query("status") String status);

    /**
     * This and the next two overloads share the orders path and add order_date and status only
     * when the chosen overload includes them.
     */
    @GET("orders")
    Call<OrdersResponse> GetListOrdersByDate(@Query("page") int page, @Header("X-localization") String local, @Header("Authorization") String acc,
                                             @Header("Accept") String Accept);

    /**
     * Adds order_date, for example orders?page=1&order_date=d.
     */
    @GET("orders")
    Call<OrdersResponse> GetListOrdersByDate(@Query("page") int page,@Header("X-localization") String local, @Header("Authorization") String acc,
                                              @Header("Accept") String Accept,@Query("order_date") String order_date);

    /**
     * Sends both filters: page=1, status s and date d give orders?page=1&status=s&order_date=d.
     */
    @GET("orders")
    Call<OrdersResponse> GetListOrdersByDate(@Query("page") int page, @Header("X-localization") String local, @Header("Authorization") String acc,
                                             @Header("Accept") String Accept,@Query("status") String status,@Query("order_date") String order_date);

    /**
     * The order id is an int here, so the {id} segment is its decimal text.
     */
    @GET("orders/{id}")
    Call<OrderResponse> GetOrderById(@Path("id") int order_id, @Header("X-localization") String local, @Header("Authorization") String acc);

    /**
     * Posts to a fixed path, with the order id sent as a form field and not in the URL.
     */
    @FormUrlEncoded
    @POST("orders/pharmacy_response")
    Call<RootResponse> PharmacyResponseById(@Header("X-localization") String local, @Header("Authorization") String acc,
                                            @Header("Accept") String Accept, @Field("order_id") String order_id,
                                            @Field("delivery_method")String delivery_method,
                                            @Field("delivery_cost")String delivery_cost,
                                            @Field("price")String price,
                                            @Field("instructions")String instructions,
                                            @Field("delivery_duration")String delivery_duration);

    /**
     * Same method name as above but a different parameter list: the order id goes in the path and
     * order_state is added to the pricing fields.
     */
    @FormUrlEncoded
    @POST("orders/{id}")
    Call<RootResponse> PharmacyResponseById(@Path("id") int order_id,@Header("X-localization") String local, @Header("Authorization") String acc,
                                            @Header("Accept") String Accept,
                                            @Field("delivery_method")String delivery_method,
                                            @Field("delivery_cost")String delivery_cost,
                                            @Field("price")String price,
                                            @Field("instructions")String instructions,
                                            @Field("delivery_duration")String delivery_duration,
                                            @Field("order_state")String order_state);

    /**
     * Sends only order_state to the order's path, with no pricing fields and no Accept header.
     */
    @FormUrlEncoded
    @POST("orders/{id}")
    Call<RootResponse> ComfrimOrderPharmacyByUser(@Path("id") int order_id,@Header("X-localization") String local, @Header("Authorization") String acc,
                                            @Field("order_state")String order_state);

    /**
     * The base status change; the overloads that follow add doctor_id, a time window with a date,
     * or both.
     */
    @FormUrlEncoded
    @POST("orders/{id}")
    Call<RootResponse> ChangeStatusOrderById(@Path("id") int order_id, @Header("X-localization") String local, @Header("Authorization") String acc,
                                             @Header("Accept") String Accept,@Field("status") String status
            ,@Field("description") String description);

    /**
     * Adds doctor_id to the status and description.
     */
    @FormUrlEncoded
    @POST("orders/{id}")
    Call<RootResponse> ChangeStatusOrderById(@Path("id") int order_id, @Header("X-localization") String local, @Header("Authorization") String acc,
                                             @Header("Accept") String Accept,@Field("status") String status
            ,@Field("description") String description,@Field("doctor_id") String doctor_id);
    /**
     * Adds order_time_from, order_time_to and order_date; it is told apart from the doctor_id
     * overload by its larger argument count.
     */
    @FormUrlEncoded
    @POST("orders/{id}")
    Call<RootResponse> ChangeStatusOrderById(@Path("id") int order_id, @Header("X-localization") String local, @Header("Authorization") String acc,
                                             @Header("Accept") String Accept,@Field("status") String status
            ,@Field("description") String description,@Field("order_time_from") String order_time_from,
                                             @Field("order_time_to") String order_time_to,@Field("order_date") String order_date);

    /**
     * The widest variant: status, description, doctor_id, time window and date all go into one
     * form body.
     */
    @FormUrlEncoded
    @POST("orders/{id}")
    Call<RootResponse> ChangeStatusOrderById(@Path("id") int order_id, @Header("X-localization") String local, @Header("Authorization") String acc,
                                             @Header("Accept") String Accept,@Field("status") String status
            ,@Field("description") String description,@Field("doctor_id") String doctor_id,@Field("order_time_from") String order_time_from,
                                             @Field("order_time_to") String order_time_to,@Field("order_date") String order_date);


    /**
     * The path id is the user the message goes to; ref_id and type are sent as form fields alongside
     * the message.
     */
    @FormUrlEncoded
    @POST("messages/{id}")
    Call<RootResponse> SendNotficationMessage(@Path("id") int user_id,@Header("X-localization") String local, @Header("Authorization") String acc,
                                              @Field("message") String message,@Field("ref_id") String ref_id,
                                              @Field("type") String type);

    /**
     * The unpaged notifications call sends no page query at all.
     */
    @GET("notifications")
    Call<NotificationsResponse> GetListNotifications(@Header("X-localization") String local, @Header("Authorization") String acc,
                                                     @Header("Accept") String Accept);

    /**
     * Paged variant of the same path; page 3 requests notifications?page=3.
     */
    @GET("notifications")
    Call<NotificationsResponse> GetListNotifications(@Query("page") int page, @Header("X-localization") String local,
                                                     @Header("Authorization") String acc, @Header("Accept") String Accept);

    /**
     * All three password fields go in one form body; this interface does not compare password with
     * password_confirmation.
     */
    @FormUrlEncoded
    @POST("auth/change_password")
    Call<RootResponse> ChangePassword(@Header("X-localization") String local, @Header("Authorization") String acc,
                                      @Header("Accept") String Accept, @Field("old_password") String old_password,
                                      @Field("password") String password, @Field("password_confirmation") String password_confirmation);



    /**
     * A multipart order with only text parts built from the map and no attachments.
     */
    @Multipart
    @POST("orders")
    Call<RootResponse> CreateOrderByUser(@Header("X-localization") String local, @Header("Authorization") String acc,
                                         @PartMap HashMap<String, RequestBody> map);


    /**
     * Each element of the list becomes its own part, so an empty list sends only the map entries.
     */
    @Multipart
    @POST("orders")
    Call<RootResponse> CreateOrderByUserWithAttachment(@Header("X-localization") String local, @Header("Authorization") String acc,
                                           @PartMap HashMap<String, RequestBody> map, @Part List<MultipartBody.Part> file);



    /**
     * service_section_id is an int query value, so 4 produces
     * order/facilities?service_section_id=4.
     */
    @GET("order/facilities")
    Call<FacilitiesResponse> GetListFacilitiesByServuceSection(@Header("X-localization") String local, @Header("Authorization") String acc,
                                                               @Query("service_section_id") int service_section_id);



    /**
     * per_page sets the page size, not the page number.
     */
    @GET("order/facilities/doctors")
    Call<UsersResponse> GetListDoctorsByFacitiyAndService(@Query("per_page") int per_page, @Header("X-localization") String local, @Header("Authorization") String acc,
                                       @Query("facility_id") int facility_id , @Query("service_section_id") int service_section_id);

}
