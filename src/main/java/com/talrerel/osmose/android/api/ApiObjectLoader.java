/*
 * Builds the remote requests that fetch every object of an API type and turns each response into
 * MapParameters. fetchObjects returns one Flowable per request: a single version call for VERSION,
 * otherwise one call per path from ApiManager.getPaths, with list endpoints flattened to one map
 * per item. Each stream passes through toObjectsList, which maps, moves work to the io scheduler
 * and retries. The service calls sit inside flatMapPublisher, so they run only once a returned
 * Flowable is subscribed and the service Single succeeds.
 */
package com.talrerel.osmose.android.api;

import android.content.Context;

import com.google.common.collect.Lists;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.api.ApiManager.ApiMode;
import com.talrerel.osmose.android.api.ApiManager.ApiType;
import com.talrerel.osmose.android.util.AppPreferences;
import com.talrerel.osmose.core.loader.ObservableBridge;
import com.talrerel.osmose.core.loader.RetryHandler;
import com.talrerel.osmose.core.sync.MapParameters;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.reactivestreams.Publisher;

import retrofit2.Response;

/**
 * Implements object retrieving from an API mode.
 */
public final class ApiObjectLoader {

  /**
   * Loads all objects of {@code apiType}.
   */
  public static List<Flowable<MapParameters>> fetchObjects(final Context context,
                                                           final ApiMode apiMode,
                                                           final ApiType apiType) {
    // Order follows the path array; ObjectSyncManager.sync uses the index to flag the first and
    // last request.
    final List<Flowable<MapParameters>> requests = Lists.newArrayList();
    final Single<ApiService> serviceObservable = ApiManager.getService(apiMode);
    if (apiType == ApiType.VERSION) {
      requests.add(toObjectsList(apiType, serviceObservable.flatMapPublisher(new Function<ApiService, Publisher<Map<String, Object>>>() {
        @Override
        public Publisher<Map<String, Object>> apply(final ApiService service) {
          // Read inside apply, so the preference is checked on each subscription; FULL_DOWNLOAD
          // false asks for a partial version.
          final boolean isPartial = !AppPreferences.getBooleanPreference(context, "FULL_DOWNLOAD");
          return service.version(ApiManager.getDefaultPath(apiType), isPartial, TalrerelApplication.getApplicationId());
        }
      })));
    } else {
      // An empty path array leaves the returned list empty, so the caller gets nothing to
      // subscribe.
      final String[] paths = ApiManager.getPaths(apiType);
      for (final String path : paths) {
        // List endpoints answer with one list; ListFlattener turns that into a stream of maps, as
        // toObjectsList expects.
        if (apiType.isList()) {
          requests.add(toObjectsList(apiType, serviceObservable.flatMapPublisher(new Function<ApiService, Publisher<List<Map<String, Object>>>>() {
            @Override
            public Publisher<List<Map<String, Object>>> apply(final ApiService service) {
              return service.objects(path, TalrerelApplication.getApplicationId());
            }
          }).compose(new ObservableBridge.ListFlattener<Map<String, Object>>())));
        } else {
          requests.add(toObjectsList(apiType, serviceObservable.flatMapPublisher(new Function<ApiService, Publisher<Map<String, Object>>>() {
            @Override
            public Publisher<Map<String, Object>> apply(final ApiService service) {
              return service.object(path, TalrerelApplication.getApplicationId());
            }
          })));
        }
      }
    }
    return requests;
  }

  private static Flowable<MapParameters> toObjectsList(final ApiType apiType,
                                                       final Flowable<Map<String, Object>> serverResponse) {
    // subscribeOn moves the request onto the io scheduler; retryWhen hands failures to a
    // RetryHandler labelled with the type's display name.
    return serverResponse.map(ListObjectMapper.getInstance()).subscribeOn(Schedulers.io()).retryWhen(new RetryHandler("Getting objects list for " + ApiManager.getDisplayName(apiType)));
  }

  /**
   * Sends the given parameters to the cart connector endpoint.
   */
  public static SingleSource<Response<ResponseBody>> sendQuote(final Map map, final ApiService service) {
    // Uses the default CART_CONNECTOR path. Fields without a value (null) are left out of the form.
    final Map<String, Object> fields = new java.util.LinkedHashMap<String, Object>(map);
    // Removing through the values view deletes whole entries from the copy only, leaving the
    // caller's map untouched and keeping insertion order for the rest.
    fields.values().removeIf(java.util.Objects::isNull);
    return service.cartConnector(ApiManager.getDefaultPath(ApiType.CART_CONNECTOR), fields);
  }
}
