package de.gartatra.washapp.android.service;

import io.reactivex.e_2;
import io.reactivex.f_2;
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

  private ErrorHandlingCallAdapterFactory() {
    rxJavaAdapter = RxJava2CallAdapterFactory.a();
  }

  public static CallAdapter.Factory create() {
    return new ErrorHandlingCallAdapterFactory();
  }

  @Override
  public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
    // The RxJava 2 adapter does the real work; this wrapper only changes the errors.
    CallAdapter delegate = rxJavaAdapter.get(returnType, annotations, retrofit);
    return new ErrorHandlingCallAdapter(retrofit, delegate);
  }

  private class ErrorHandlingCallAdapter<R> implements CallAdapter {
    private final Retrofit retrofit;
    private final CallAdapter<R, e_2<?>> delegate;

    public ErrorHandlingCallAdapter(Retrofit retrofit, CallAdapter<R, e_2<?>> delegate) {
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
    public e_2<?> adaptWithErrorHandling(Call<R> call) {
      // Turns every error from the call into a RetrofitException, so subscribers only see this one
      // type.
      return delegate.adapt(call)
          .b(new Function<Throwable, f_2>() {
            @Override
            public f_2 apply(Throwable throwable) throws Exception {

              return e_2.a(toRetrofitException(throwable));
            }

          });
    }

    private RetrofitException toRetrofitException(Throwable throwable) {
      // Checked first; non-2xx replies keep their response and request url.
      if (throwable instanceof HttpException) {
        Response response = ((HttpException)throwable).a();
        String url = response.a().a().a().toString();
        return RetrofitException.httpFailure(url, response, retrofit);
      }

      // Connection and read failures, timeouts among them, become NETWORK.
      if (throwable instanceof IOException) {
        return RetrofitException.networkFailure((IOException) throwable);
      }

      // Everything else, for example conversion errors, becomes UNEXPECTED.
      return RetrofitException.unexpectedFailure(throwable);
    }
  }
}
