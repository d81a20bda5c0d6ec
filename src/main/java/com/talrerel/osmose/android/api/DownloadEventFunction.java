/*
 * Single shared function that, given an ApiService, sends the download-complete event along with
 * the application id.
 */
package com.talrerel.osmose.android.api;

import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.api.ApiManager.ApiType;

import io.reactivex.SingleSource;
import okhttp3.ResponseBody;
import retrofit2.Response;
import io.reactivex.functions.Function;

public final class DownloadEventFunction
    implements Function<ApiService, SingleSource<Response<ResponseBody>>> {
  private static final Function<ApiService, SingleSource<Response<ResponseBody>>>
      instance = new DownloadEventFunction();

  private DownloadEventFunction() {}

  public static Function<ApiService, SingleSource<Response<ResponseBody>>>
  getInstance() {
    return instance;
  }

  @Override
  public SingleSource<Response<ResponseBody>>
  apply(final ApiService service) {
    // The default SECURITY path is used rather than a path of its own, so this call follows
    // whatever ApiManager returns for that type.
    return service.downloadCompleteEvent(
        ApiManager.getDefaultPath(ApiType.SECURITY),
        TalrerelApplication.getApplicationId());
  }
}
