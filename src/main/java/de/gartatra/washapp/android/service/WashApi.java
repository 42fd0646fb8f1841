package de.gartatra.washapp.android.service;

import de.gartatra.washapp.android.models.Usage;
import de.gartatra.washapp.android.rest.response.CarWashList;
import de.gartatra.washapp.android.rest.response.ChangePassword;
import de.gartatra.washapp.android.rest.response.ChangePin;
import de.gartatra.washapp.android.rest.response.CheckEmail;
import de.gartatra.washapp.android.rest.response.CreateUser;
import de.gartatra.washapp.android.rest.response.UserAccount;

import io.reactivex.Observable;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * Abstracts WebService calls using retrofit.
 *
 */
public interface WashApi {

  /**
   * Get user account
   *
   * @return UserAccount
   */
  @GET("useraccount")
  Observable<UserAccount> getUserAccount();

  /**
   * Get the QR code image.
   *
   * @param height Height
   * @param width Width
   * @return response body
   */
  @GET("qrcode")
  Observable<ResponseBody> getQrCode(@Query("height") int height, @Query("width") int width);

  /**
   * Get the carwash list.
   *
   * @param lastSync Last sync date
   * @return CarWashList
   */
  @GET("waschstrassen")
  Observable<CarWashList> getCarWashList(@Query("lastSync") long lastSync);

  /**
   * Change password.
   *
   * @param changePassword ChangePassword object
   * @return ChangePassword
   */
  @POST("useraccount/changepassword")
  Observable<ChangePassword> changePassword(@Body ChangePassword changePassword);

  /**
   * Change pin.
   *
   * @param changePin ChangePin
   * @return ChangePin
   */
  @POST("useraccount/changepin")
  Observable<ChangePin> changePin(@Body ChangePin changePin);

  /**
   * Registers the user.
   *
   * @param createUser CreateUser
   * @return CreateUser
   */
  @POST("useraccount/register")
  Observable<CreateUser> registerUser(@Body CreateUser createUser);

  /**
   * Update user account.
   *
   * @param userAccount UserAccount
   * @return UserAccount
   */
  @PUT("useraccount")
  Observable<UserAccount> updateUserAccount(@Body UserAccount userAccount);

  /**
   * Checks if email is registered.
   *
   * @param email String
   * @return CheckEmail
   */
  @GET("useraccount/checkmail")
  Observable<CheckEmail> checkEmail(@Query("email") String email);

  /**
   * Forgotten PIN request.
   *
   * @return response body
   */
  @GET("useraccount/forgotpin")
  Observable<ResponseBody> forgotPin();

  /**
   * Forgotten password request.
   *
   * @param email String
   * @return response body
   */
  @GET("useraccount/forgotpassword")
  Observable<ResponseBody> forgotPassword(@Query("email") String email);

  /**
   * Get all users usages.
   *
   * @return list of Usage
   */
  @GET("nutzungen")
  Observable<ArrayList<Usage>> getUsages();

}
