/*
 * Declares Retrofit GET calls on the locations resource, each with a fixed query_type and the
 * search text as q. Street and house-number lookups narrow the search by city_name and
 * street_name, and Retrofit leaves any null query value out of the URL.
 */
package nl.elletec.routeradar.__legacy__.net.locations;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface LocationsEndpoint {

	@GET("locations?query_type=free")
	public Call<List<LocationImpl>> fetch(
			@Query("q") String query);
	
	@GET("locations?query_type=city")
	public Call<List<LocationImpl>> fetchCity(
			@Query("q") String query);
	
	@GET("locations?query_type=street")
	public Call<List<LocationImpl>> fetchStreet(
			@Query("q") String query,
			@Query("city_name") String cityName);
	
	@GET("locations?query_type=housenr")
	public Call<List<LocationImpl>> fetchHouseNumber(
			@Query("q") String query,
			@Query("city_name") String cityName,
			@Query("street_name") String streetName);
	
}
