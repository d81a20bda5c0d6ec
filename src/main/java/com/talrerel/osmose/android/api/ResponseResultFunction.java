/*
 * Turns a Retrofit response into the value of its "result" header, which is null when the header
 * is absent; any status outside 200-299 throws ValidationException carrying the HTTP code, e.g.
 * "Bad response from server : 500".
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.android.exceptions.ValidationException;

import io.reactivex.functions.Function;

import retrofit2.Response;

public final class ResponseResultFunction implements Function<Response<?>, String> {
  private static final Function<Response<?>, String> instance = new ResponseResultFunction();

  private ResponseResultFunction() {}

  public static Function<Response<?>, String> getInstance() {
    return instance;
  }

  @Override
  public String apply(final Response<?> response) {
    if (response.isSuccessful()) {
      return response.headers().get("result");
    } else {
      throw new ValidationException("Bad response from server : " + response.code());
    }
  }
}
