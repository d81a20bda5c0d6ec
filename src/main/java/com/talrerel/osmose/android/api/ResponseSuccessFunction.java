/*
 * Checks only the status of a Retrofit response: a code in 200-299 yields the fixed string
 * "Success" and the body and headers are ignored; any other code throws LookupException with the
 * code, e.g. "Bad response from server : 404".
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.android.exceptions.LookupException;

import io.reactivex.functions.Function;

import retrofit2.Response;

/**
 * Maps a {@code Response} to the result.
 */
public final class ResponseSuccessFunction implements Function<Response<?>, String> {
  private static final Function<Response<?>, String> instance = new ResponseSuccessFunction();

  private ResponseSuccessFunction() {
  }

  public static Function<Response<?>, String> getInstance() {
    return instance;
  }

  @Override
  public String apply(final Response<?> response) {
    if (response.isSuccessful()) {
      return "Success";
    } else {
      throw new LookupException("Bad response from server : " + response.code());
    }
  }
}
