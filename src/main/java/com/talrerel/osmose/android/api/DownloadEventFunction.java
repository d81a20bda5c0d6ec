package com.talrerel.osmose.android.api;

import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.api.ApiManager.ApiType;

import io.b.aa;
import io.reactivex.functions.Function;

/**
 * Reports a completed download to the default SECURITY path with the application id. It holds no
 * state, so one instance is shared.
 */
public final class DownloadEventFunction
    implements Function<ApiService, aa> {
  private static final Function<ApiService, aa>
      instance = new DownloadEventFunction();

  private DownloadEventFunction() {}

  public static Function<ApiService, aa>
  getInstance() {
    return instance;
  }

  @Override
  public aa
  apply(final ApiService service) {
    return service.downloadCompleteEvent(
        ApiManager.getDefaultPath(ApiType.SECURITY),
        TalrerelApplication.getApplicationId());
  }
}
