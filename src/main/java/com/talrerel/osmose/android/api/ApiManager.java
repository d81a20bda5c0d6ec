/*
 * Holds the static state of the server api: the base address, one array of paths per ApiType, the
 * session token and a lazily built Retrofit service. loadEntries must run first because it stores
 * the context and base address that signIn and service use, and it fills the direct paths.
 * loadEntriesWith can then replace paths with cached urls. getService signs in by OAuth password
 * grant in direct mode when the session lacks a token or user, then returns the service. The
 * service adds the bearer token to each request and turns a 401 into an OAuthException, clearing
 * the token so the next direct call signs in again.
 */
package com.talrerel.osmose.android.api;

import android.content.Context;

import com.google.gson.Gson;
import com.talrerel.osmose.android.TalrerelApplication;
import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.api.auth.OAuthException;
import com.talrerel.osmose.android.exceptions.CodedException;
import com.talrerel.osmose.android.util.AppPreferences;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.Single;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Addresses of the server api and the signed-in service. The base address is the api_base_url
 * resource, or the system property talrerel.api.url when set.
 */
public final class ApiManager {

    /**
     * DIRECT signs in before returning the service when the session is incomplete; CACHED never
     * signs in.
     */
    public enum ApiMode {
        DIRECT, CACHED
    }

    public enum ApiType {
        VERSION(false), ACCESSORIES, ASSEMBLY_CONFIGURATIONS, ASSEMBLY_LINKS, ASSEMBLY_LOCATIONS,
        ASSEMBLY_LOCATION_LINKS, ASSEMBLY_THEMES, ASSEMBLY_THEME_LINKS, CATALOGS, CATEGORY_CAPTURES_LINKS,
        COLLECTIONS, COMMENTS, COMPANIES, DOCUMENTS, DRESSING_CONFIGURATION, DRESSING_SHADE_LINKS,
        DYNAMIC_FIELD_LINKS, ECOLIX_CONFIGURATION_MATCHING, ECOLIX_OPTIONS, FURNITURES, FURNITURE_VARIANTS,
        FURNITURE_VARIANT_LINKS, HOMEPAGES, OPTIONS, OPTION_ITEM, POIS, PPOIS, PRICE_CONFIGURATION,
        PRICE_CONFIGURATION_LINK, PRODUCT_SHEET_FIELDS, SERVER_CAPTURES, SHADES, STRUCTURES, TAGS, TAG_LINKS,
        THEMES, THEME_LINKS, TRENDS, ZONES, ZONE_LINKS, CATEGORIES,
        // Not tables
        TIME(false), JSONS(true), SECURITY(false), CART_CONNECTOR(false);

        /**
         * Set to true by the no-argument constructor; only VERSION, TIME, SECURITY and
         * CART_CONNECTOR are declared false.
         */
        private final boolean list;

        ApiType() {
            this(true);
        }

        ApiType(final boolean list) {
            this.list = list;
        }

        public boolean isList() {
            return list;
        }

        /** Endpoint name, as the json list names it. */
        public String endpoint() {
            // Example: ASSEMBLY_LINKS gives "assembly_links". Locale.ROOT keeps the lower-casing
            // the same under any device locale.
            return name().toLowerCase(Locale.ROOT);
        }

        /** The type of an endpoint name, or null. */
        public static ApiType from(final String endpoint) {
            // Case-sensitive linear scan over all constants, so "Catalogs" finds nothing and
            // returns null.
            for (final ApiType type : values()) {
                if (type.endpoint().equals(endpoint)) return type;
            }
            return null;
        }

        /** Every table type, from VERSION to CATEGORIES, must have its urls. */
        public static int requiredApisCount() {
            // The count is the number of constants declared before TIME, so a new table type is
            // counted only when declared ahead of TIME.
            return TIME.ordinal();
        }
    }

    /**
     * Both fields stay null until a sign-in succeeds. token is package-private, so only this
     * package reads or clears it.
     */
    public static final class Session {
        public String user;
        String token;
    }

    private static final Session session = new Session();
    /**
     * One array of paths per type; getDefaultPath uses the first entry.
     */
    private static final Map<ApiType, String[]> paths = new EnumMap<>(ApiType.class);
    private static Context context;
    /**
     * Always ends with "/" once loadEntries has run, which Retrofit requires of a base URL.
     */
    private static String baseUrl;
    /**
     * Built lazily by service(); set back to null when the base address changes so it is rebuilt
     * against the new one.
     */
    private static ApiService service;

    private ApiManager() {}

    public static Session getSession() {
        return session;
    }

    /** Direct paths of every type, under the base address. */
    public static synchronized void loadEntries(final Context ctx) {
        // The application context is kept so that the static field does not hold an activity.
        context = ctx.getApplicationContext();
        final String base = System.getProperty("talrerel.api.url", context.getString(R.string.api_base_url));
        // When the address differs from the stored one, a trailing slash is added and the service
        // is dropped.
        if (!base.equals(baseUrl)) {
            baseUrl = base.endsWith("/") ? base : base + "/";
            service = null;
        }
        // Every type gets a one-entry direct path, which replaces any urls set earlier by
        // loadEntriesWith. Example: CATALOGS gets "api/catalogs"; SECURITY gets its
        // download_complete path instead.
        for (final ApiType type : ApiType.values()) {
            switch (type) {
                case SECURITY:
                    paths.put(type, new String[]{"api/security/download_complete"});
                    break;
                default:
                    paths.put(type, new String[]{"api/" + type.endpoint()});
                    break;
            }
        }
    }

    /** An address that the resource names under api_base_url, under the base address in use. */
    public static String onServer(final Context ctx, final int resId) {
        // Swaps the resource base inside the named string for the override. When the property is
        // unset, the base is replaced by itself and the string is unchanged.
        final String base = ctx.getString(R.string.api_base_url);
        return ctx.getString(resId).replace(base, System.getProperty("talrerel.api.url", base));
    }

    /** Cached mode: the urls of the json list replace the paths of their types. */
    public static synchronized void loadEntriesWith(final Context ctx, final Map<ApiType, List<String>> urls) {
        // Only the types present in the map are replaced; all others keep their direct paths.
        for (final Map.Entry<ApiType, List<String>> entry : urls.entrySet()) {
            paths.put(entry.getKey(), entry.getValue().toArray(new String[0]));
        }
    }

    /**
     * Null for a type whose paths were never loaded.
     */
    public static synchronized String[] getPaths(final ApiType type) {
        return paths.get(type);
    }

    public static String getDefaultPath(final ApiType type) {
        return getPaths(type)[0];
    }

    /**
     * Built from the endpoint name, not from the paths map, so cached urls do not change it. The
     * diff path below works the same way, e.g. "api/catalogs/diff".
     */
    public static String getToRemovePath(final ApiType type) {
        return "api/" + type.endpoint() + "/to_remove";
    }

    public static String getDiffPath(final ApiType type) {
        return "api/" + type.endpoint() + "/diff";
    }

    public static String getDisplayName(final ApiType type) {
        // Example: ASSEMBLY_LINKS is shown as "assembly links".
        return type == null ? "null" : type.endpoint().replace('_', ' ');
    }

    /**
     * The service, signed in first in direct mode when no session is open.
     */
    public static Single<ApiService> getService(final ApiMode mode) {
        // fromCallable defers the blocking sign-in and the service build until subscription, so
        // they run on the subscriber's scheduler.
        return Single.fromCallable(() -> {
            // A session whose user was reset (logout, new login) signs in again
            if (mode == ApiMode.DIRECT && (session.token == null || session.user == null)) signIn();
            return service();
        });
    }

    /**
     * Synchronized so that concurrent first calls build a single service.
     */
    private static synchronized ApiService service() {
        if (service == null) {
            final OkHttpClient client = TalrerelApplication.defaultHttpClient.newBuilder()
                .addInterceptor(chain -> {
                    final Request.Builder request = chain.request().newBuilder();
                    // The token is read on every request, so a token from a later sign-in reaches
                    // the existing service.
                    if (session.token != null) request.header("Authorization", "Bearer " + session.token);
                    final Response response = chain.proceed(request.build());
                    // An api refusal of the session is an OAuth error
                    if (response.code() == 401) {
                        final OAuthError error = readError(response);
                        session.token = null;
                        response.close();
                        throw new OAuthException(401, error.error, error.error_description);
                    }
                    return response;
                }).build();
            // The Gson converter turns bodies into maps and lists; the RxJava2 adapter lets
            // ApiService return Flowable and Single.
            service = new Retrofit.Builder().baseUrl(baseUrl).client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build().create(ApiService.class);
        }
        return service;
    }

    /** OAuth password grant with the stored credentials, or the default ones of the build. */
    private static synchronized void signIn() throws Exception {
        // Checked again under the lock, so a caller that waited while another signed in returns
        // without a second request.
        if (session.token != null && session.user != null) return;
        final String login = AppPreferences.getLogin().or(context.getString(R.string.default_login));
        final String password = AppPreferences.getPassword().or(context.getString(R.string.default_password));
        // Empty credentials fail with code 0, which OAuthException.isOAuthError treats as no
        // server refusal.
        if (login.isEmpty() || password.isEmpty()) {
            throw new OAuthException(0, "invalid_request", "No credentials");
        }
        // Sent with the default client, not the service client, so it carries no bearer header and
        // skips the 401 interceptor.
        final Request request = new Request.Builder().url(baseUrl + "oauth/token")
            .post(new FormBody.Builder().add("grant_type", "password").add("username", login)
                .add("password", password).add("client_id", TalrerelApplication.getApplicationId()).build())
            .build();
        try (Response response = TalrerelApplication.defaultHttpClient.newCall(request).execute()) {
            if (response.isSuccessful()) {
                final OAuthToken token = new Gson().fromJson(response.body().charStream(), OAuthToken.class);
                session.token = token.access_token;
                session.user = token.user;
            } else if (response.code() == 400 || response.code() == 401) {
                final OAuthError error = readError(response);
                throw new OAuthException(response.code(), error.error, error.error_description);
            } else {
                throw new CodedException(response.code(), "Sign-in failed : " + response.code());
            }
        }
    }

    /**
     * Falls back to "invalid_token" when the body does not parse, is empty or has no error field.
     * Example: a plain HTML 401 page makes Gson throw, and the fallback is returned.
     */
    private static OAuthError readError(final Response response) {
        try {
            final OAuthError error = new Gson().fromJson(response.body().charStream(), OAuthError.class);
            if (error != null && error.error != null) return error;
        } catch (final RuntimeException ignored) {
        }
        final OAuthError error = new OAuthError();
        error.error = "invalid_token";
        return error;
    }

    /**
     * Field names match the JSON keys that Gson fills.
     */
    private static final class OAuthToken {
        String access_token;
        String user;
    }

    private static final class OAuthError {
        String error;
        String error_description;
    }
}
