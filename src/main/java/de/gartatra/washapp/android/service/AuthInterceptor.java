/*
 * Adds a Basic Authorization header built from a credential string, and a User-Agent carrying the
 * app version, to every request before passing it on.
 */
package de.gartatra.washapp.android.service;

import android.content.pm.PackageInfo;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Authentication interceptor.
 *
 */
public class AuthInterceptor implements Interceptor  {
  private String credentials;
  private PackageInfo packageInfo;

  public AuthInterceptor(String credentials, PackageInfo info) {
    this.credentials = credentials;
    this.packageInfo = info;
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    Request request = chain.request();

    String basic = null;
    try {
      // Credentials are encoded as ISO-8859-1 bytes and Base64 without line breaks; if the charset
      // is missing, basic stays null.
      basic = "Basic " + Base64.encodeToString(credentials.getBytes("ISO-8859-1"), Base64.NO_WRAP);
    } catch (UnsupportedEncodingException ignored) {

    }

    // With versionCode 12 and versionName 1.2 this gives "User-Agent (versionCode: 12,
    // versionName: 1.2)"; without package info both values are blank.
    String header = String.format("%s (versionCode: %s, versionName: %s)",
            "User-Agent",
            packageInfo == null ? "" : packageInfo.versionCode,
            packageInfo == null ? "" : packageInfo.versionName);
    Request authenticatedRequest = request.newBuilder()
        .header("Authorization", basic)
        .header("User-Agent", header)
        .build();
    return chain.proceed(authenticatedRequest);
  }

}
