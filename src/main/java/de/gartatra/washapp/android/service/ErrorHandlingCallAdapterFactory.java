/*
 * Wraps the RxJava2 call adapter so that any error an API Observable emits is replaced by a
 * RetrofitException. The factory takes the adapter the RxJava2 factory picks for a return type and
 * hands it to an inner adapter. That adapter keeps the delegate's response type and adds an error
 * mapping to each adapted call. HTTP error responses, IOExceptions and all other throwables map to
 * the three kinds of RetrofitException.
 */
package de.gartatra.washapp.android.service;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * HANDLING EXCEPTIONS
 *
 */
public class ErrorHandlingCallAdapterFactory extends CallAdapter.Factory {
  private final RxJava2CallAdapterFactory rxJavaAdapter;

  /**
   * Instances come only from create().
   */
  private ErrorHandlingCallAdapterFactory() {
    rxJavaAdapter = RxJava2CallAdapterFactory.create();
  }

  public static CallAdapter.Factory create() {
    return new ErrorHandlingCallAdapterFactory();
  }

  @Override
  public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
    // The RxJava2 factory picks the adapter for the return type; this factory only adds the
    // wrapper around it.
    CallAdapter delegate = rxJavaAdapter.get(returnType, annotations, retrofit);
    return new ErrorHandlingCallAdapter(retrofit, delegate);
  }

  private class ErrorHandlingCallAdapter<R> implements CallAdapter {
    private final Retrofit retrofit;
    private final CallAdapter<R, Observable<?>> delegate;

    public ErrorHandlingCallAdapter(Retrofit retrofit, CallAdapter<R, Observable<?>> delegate) {
      this.retrofit = retrofit;
      this.delegate = delegate;
    }

    @Override
    public Object adapt(Call call) {
      return adaptWithErrorHandling(call);
    }

    @Override
    public Type responseType() {
      return delegate.responseType();
    }

    /**
     * Adapts the call and maps every error to a {@link RetrofitException}.
     */
    public Observable<?> adaptWithErrorHandling(Call<R> call) {
      // onErrorResumeNext swaps the original error for a new error stream, so subscribers only
      // ever see a RetrofitException.
      return ((Observable) delegate.adapt(call))
          .onErrorResumeNext(new Function<Throwable, ObservableSource>() {
            @Override
            public ObservableSource apply(Throwable throwable) throws Exception {

              return Observable.error(toRetrofitException(throwable));
            }

          });
    }

    /**
     * Checked in this order: an HttpException carries the response and its request URL; an
     * IOException becomes a network failure; anything else is unexpected.
     */
    private RetrofitException toRetrofitException(Throwable throwable) {
      if (throwable instanceof HttpException) {
        Response response = ((HttpException)throwable).response();
        String url = response.raw().request().url().toString();
        return RetrofitException.httpFailure(url, response, retrofit);
      }

      if (throwable instanceof IOException) {
        return RetrofitException.networkFailure((IOException) throwable);
      }

      return RetrofitException.unexpectedFailure(throwable);
    }
  }
}
