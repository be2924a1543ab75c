package nl.elletec.routeradar.net.config;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import java.util.List;

/**
 * Retrofit endpoint for app configuration, resolved against the ConfigAPI base URL.
 */
public interface ConfigEndpoint {
	/**
	 * Value sent in the platform query parameter by this app.
	 */
	public static final String PLATFORM_ANDROID = "android";
	public static final String PLATFORM_IOS = "ios";

	/**
	 * Fetch a configuration object specific to a combination of platform and package.
	 *
	 * @param platform The platform to fetch an API configuration object for. This
	 *                 should be one of {@link ConfigEndpoint#PLATFORM_ANDROID} or
	 *                 {@link ConfigEndpoint#PLATFORM_IOS},
	 * @param appId The full application package this configuration applies to, such
	 *              as {@code com.example.app}.
	 * @param version The version name of the application on the platform this call is
	 *                from.
	 * @return A call which requests the matching configurations from the server.
	 */
	@GET("configs")
	Call<List<Config>> fetch(@Query("platform") String platform, @Query("app_id") String appId, @Query("version") String version);
}
