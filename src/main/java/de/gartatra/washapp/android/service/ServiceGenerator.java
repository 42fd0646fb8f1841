package de.gartatra.washapp.android.service;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Web service generator class.
 *
 */
public class ServiceGenerator {

  /**
   * Creates the retrofit service.
   *
   * @param serviceClass Service class
   * @param baseUrl Base URL
   * @param authInterceptor Auth interceptor
   * @param <T> Service class
   * @return the service
   */
  public static <T> T createService(Class<T> serviceClass, String baseUrl, Interceptor authInterceptor) {
    Retrofit.Builder builder = new Retrofit.Builder()
        .baseUrl(baseUrl)
        .addCallAdapterFactory(ErrorHandlingCallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create());
    // The 15 second timeouts and auth header apply only when an interceptor is given.
    if (authInterceptor != null) {
      OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
      httpClient.readTimeout(15, TimeUnit.SECONDS);
      httpClient.connectTimeout(15, TimeUnit.SECONDS);
      httpClient.addInterceptor(authInterceptor);
      builder.client(httpClient.build());
    }
    Retrofit retrofit = builder.build();
    return retrofit.create(serviceClass);
  }

}
