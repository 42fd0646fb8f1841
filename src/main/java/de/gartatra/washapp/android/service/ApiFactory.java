package de.gartatra.washapp.android.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import de.gartatra.washapp.android.WashAppApplication;

/**
 * Creates the API.
 *
 */
public class ApiFactory {

  public WashApi createApi(Context context, Boolean withCredentials) {

    AuthInterceptor authInterceptor = null;
    // Unboxed here, so a null Boolean throws a NullPointerException.
    if (withCredentials) {
      WashAppApplication application = (WashAppApplication) context.getApplicationContext();
      String credentials = application.getUserSettings().getCredentialString();
      PackageInfo packageInfo = null;
      try {
        // A failed lookup leaves packageInfo null, and the interceptor sends empty version fields.
        packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      } catch (PackageManager.NameNotFoundException ignored) {

      }
      authInterceptor = new AuthInterceptor(credentials, packageInfo);
    }

    // Without credentials no interceptor is passed, so the request has no auth header and the
    // client keeps its default timeouts.
    return ServiceGenerator.createService(WashApi.class, baseUrl(), authInterceptor);
  }

  /**
   * Base address of the backend: the system property "washapp.api.url" when set (runs and tests
   * point it at the local replacement), else the backend's own address.
   */
  public static String baseUrl() {
    return System.getProperty("washapp.api.url", "https://api.service-host.example/");
  }
}
