package de.gartatra.washapp.android.service;

import java.io.IOException;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Retrofit exception
 *
 */
public class RetrofitException extends RuntimeException {

  /**
   * Exception kind
   */
  public enum Kind {
    /**
     * An {@link IOException} occurred while communicating to the server.
     */
    NETWORK,
    /**
     * An HTTP error response was received from the server.
     */
    HTTP,
    /**
     * An internal error occurred while attempting to execute a request.
     */
    UNEXPECTED
  }

  private final String url;
  private final Response response;
  private final Kind kind;
  private final Retrofit retrofit;

  /**
   * The message is the status code and text, for example "404 Not Found".
   */
  public static RetrofitException httpFailure(String url, Response response, Retrofit retrofit) {
    String message = response.code() + " " + response.message();
    return new RetrofitException(message, url, response, Kind.HTTP, null, retrofit);
  }

  /**
   * Network and unexpected failures carry no url, response or retrofit; getResponse returns null
   * for them.
   */
  public static RetrofitException networkFailure(IOException exception) {
    return new RetrofitException(exception.getMessage(), null, null, Kind.NETWORK, exception, null);
  }

  public static RetrofitException unexpectedFailure(Throwable exception) {
    return new RetrofitException(exception.getMessage(), null, null, Kind.UNEXPECTED, exception, null);
  }

  /**
   * The cause is kept, so the original stack trace stays reachable.
   */
  RetrofitException(String message, String url, Response response, Kind kind, Throwable exception, Retrofit retrofit) {
    super(message, exception);
    this.url = url;
    this.response = response;
    this.kind = kind;
    this.retrofit = retrofit;
  }

  public Response getResponse() {
    return response;
  }

}
