/*
 * Gives subclasses a shared setup for talking to a JSON HTTP API: one Gson, one converter factory
 * built on it, one OkHttp client, and one Retrofit per base URL, kept in a map. The constructor
 * builds these in a fixed order and then creates the Retrofit for the default base URL. Subclasses
 * override createCache and createInterceptor to change the client. Those hooks run during this
 * constructor, before any subclass field is assigned. The same Gson and date adapter also back the
 * JSON, date and error-body helpers.
 */
package nl.elletec.routeradar.net.api;

import com.zaltaro.model.json.DateTypeAdapter;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.annotation.Annotation;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import nl.elletec.routeradar.__legacy__.net.drive.DrivePredictState;
import nl.elletec.routeradar.net.auth.AuthInterceptor;
import nl.elletec.routeradar.net.auth.DateDeserializer;
import nl.elletec.routeradar.net.auth.ServerInfo;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base API class to handle API interaction.
 */
public abstract class ApiClientBase {
    // ******** Members ******** \\

    protected final Gson gson;
    /**
     * Built from the same Gson, so every Retrofit and parseError read JSON with the same naming
     * policy and adapters.
     */
    protected final GsonConverterFactory converterFactory;
    private final OkHttpClient httpClient;

    /**
     * Kept as a field so that formatDate and parseDate use the exact adapter that createGson
     * registers for Date. It is initialised before the constructor body calls createGson.
     */
    private final DateTypeAdapter dateAdapter = new DateDeserializer();
    private final DrivePredictState.DrivePredictStateAdapter drivePredictAdapter = new DrivePredictState.DrivePredictStateAdapter();

    protected final String baseUrl; // Always ends with a trailing slash
    private final Map<String, Retrofit> retrofitCache = new HashMap<>();

    /**
     * Created lazily on first use and then shared by every Retrofit this client builds.
     */
    private Executor callbackExecutor;

    // ******** Constructor ******** \\

    protected ApiClientBase(String baseUrl) {
        this.baseUrl = baseUrl.charAt(baseUrl.length() - 1) == '/' ? baseUrl : baseUrl + '/';

        gson = createGson();
        converterFactory = GsonConverterFactory.create(gson);
        // Must come after converterFactory and before createRetrofit, because createRetrofit reads
        // httpClient and skips it while it is still null.
        httpClient = createHttpClient();

        // Create default Retrofit
        createRetrofit(this.baseUrl);
    }

    // ******** Retrofit ******** \\

    protected Retrofit createRetrofit(String baseUrl) {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .callbackExecutor(getCallbackExecutor())
                .addConverterFactory(converterFactory);

        // If an override of createHttpClient returns null, no client is set and Retrofit falls
        // back to its own default client.
        if (httpClient != null) retrofitBuilder.client(httpClient);
        final Retrofit retrofit = retrofitBuilder.build();

        // Replaces any earlier Retrofit stored under the same URL.
        retrofitCache.put(baseUrl, retrofit);
        return retrofit;
    }

    private Executor getCallbackExecutor() {
        if (callbackExecutor == null) {
            // A single thread runs callbacks one at a time, in the order they are submitted.
            callbackExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override public Thread newThread(final Runnable runnable) {
                    return new Thread(new Runnable() {
                        @Override public void run() {
                            android.os.Process.setThreadPriority(9); // Run callbacks below default priority
                            runnable.run();
                        }
                    }, "Routeradar-Callback");
                }
            });
        }

        return callbackExecutor;
    }

    protected Retrofit getDefaultRetrofit() {
        return getRetrofit(baseUrl);
    }

    /**
     * Looks up the cache and builds and stores a new Retrofit only on a miss, so repeated calls
     * with one URL share an instance.
     */
    protected Retrofit getRetrofit(String baseUrl) {
        final Retrofit retrofit = retrofitCache.get(baseUrl);

        if (retrofit == null) {
            return createRetrofit(baseUrl);

        } else {
            return retrofit;
        }
    }

    protected OkHttpClient createHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Connect gives up after 15 s and read after 20 s.
        builder.connectTimeout(15000, TimeUnit.MILLISECONDS);
        builder.readTimeout(20000, TimeUnit.MILLISECONDS);

        Cache cache = createCache();
        // A null cache, which is the default here, leaves HTTP response caching off.
        if (cache != null) builder.cache(cache);

        Interceptor interceptor = createInterceptor();
        if (interceptor != null) builder.addInterceptor(interceptor);

        return builder.build();
    }

    /**
     * Hook for subclasses. It is called from the constructor, so an override must not rely on the
     * subclass's own instance fields.
     */
    protected Cache createCache() {
        return null;
    }

    protected Interceptor createInterceptor() {
        return new AuthInterceptor();
    }

    // ******** Gson ******** \\

    public Gson getGson() {
        return gson;
    }

    protected Gson createGson() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date.class, dateAdapter)
                .registerTypeAdapter(DrivePredictState.class, drivePredictAdapter)
                .create();
    }

    // ******** JSON Parse helpers ******** \\

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Returns null both for null input and for malformed JSON. Other exceptions from Gson are not
     * caught.
     */
    public Object fromJson(String json, Class<?> type) {
        if (json == null) return null;
        Object object = null;

        try {
            object = gson.fromJson(json, type);
        } catch (JsonSyntaxException ignored) {}

        return object;
    }

    public String formatDate(final Date date) {
        return dateAdapter.formatDate(date);
    }

    public Date parseDate(final String dateString) {
        return dateAdapter.parseDate(dateString);
    }

    // ******** Error Handling ******** \\

    public ServerInfo parseError(Response response) {
        if (response == null) return null;
        final int status = response.code();
        // Only 4xx statuses are parsed. For example, 404 is parsed, while 399 and 503 give null.
        if (status < 400 || status >= 500) {
            return null;
        }

        ServerInfo serverInfo;
        try {
            // Asks the shared Gson factory for a converter that turns the error body into a
            // ServerInfo.
            Converter<ResponseBody, ?> converter = converterFactory.responseBodyConverter(new TypeToken<ServerInfo>() {}.getType(), new Annotation[0], null);
            // Reads the error body, which can be consumed only once.
            serverInfo = (ServerInfo) converter.convert(response.errorBody());
        } catch (Exception e) {
            // Any failure to read or convert the body gives null.
            return null;
        }

        try {
            // An incomplete ServerInfo gives null. If isComplete() throws, the object is returned
            // anyway. A null serverInfo, as from an empty body, throws here and is therefore
            // returned as null.
            return serverInfo.isComplete() ? serverInfo : null;
        } catch (Exception e) {
            return serverInfo;
        }
    }
}
