package de.gartatra.washapp.android.service;

import de.gartatra.washapp.android.models.Usage;
import de.gartatra.washapp.android.rest.response.CarWashList;
import de.gartatra.washapp.android.rest.response.ChangePassword;
import de.gartatra.washapp.android.rest.response.ChangePin;
import de.gartatra.washapp.android.rest.response.CheckEmail;
import de.gartatra.washapp.android.rest.response.CreateUser;
import de.gartatra.washapp.android.rest.response.UserAccount;

import io.reactivex.e_2;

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
  e_2<UserAccount> getUserAccount();

  /**
   * Get the QR code image.
   *
   * @param height Height
   * @param width Width
   * @return response body
   */
  @GET("qrcode")
  e_2<ResponseBody> getQrCode(@Query("height") int height, @Query("width") int width);

  /**
   * Get the carwash list.
   *
   * @param lastSync Last sync date
   * @return CarWashList
   */
  @GET("waschstrassen")
  e_2<CarWashList> getCarWashList(@Query("lastSync") long lastSync);

  /**
   * Change password.
   *
   * @param changePassword ChangePassword object
   * @return ChangePassword
   */
  @POST("useraccount/changepassword")
  e_2<ChangePassword> changePassword(@Body ChangePassword changePassword);

  /**
   * Change pin.
   *
   * @param changePin ChangePin
   * @return ChangePin
   */
  @POST("useraccount/changepin")
  e_2<ChangePin> changePin(@Body ChangePin changePin);

  /**
   * Registers the user.
   *
   * @param createUser CreateUser
   * @return CreateUser
   */
  @POST("useraccount/register")
  e_2<CreateUser> registerUser(@Body CreateUser createUser);

  /**
   * Update user account.
   *
   * @param userAccount UserAccount
   * @return UserAccount
   */
  @PUT("useraccount")
  e_2<UserAccount> updateUserAccount(@Body UserAccount userAccount);

  /**
   * Checks if email is registered.
   *
   * @param email String
   * @return CheckEmail
   */
  @GET("useraccount/checkmail")
  e_2<CheckEmail> checkEmail(@Query("email") String email);

  /**
   * Forgotten PIN request.
   *
   * @return response body
   */
  @GET("useraccount/forgotpin")
  e_2<ResponseBody> forgotPin();

  /**
   * Forgotten password request.
   *
   * @param email String
   * @return response body
   */
  @GET("useraccount/forgotpassword")
  e_2<ResponseBody> forgotPassword(@Query("email") String email);

  /**
   * Get all users usages.
   *
   * @return list of Usage
   */
  @GET("nutzungen")
  e_2<ArrayList<Usage>> getUsages();

}
