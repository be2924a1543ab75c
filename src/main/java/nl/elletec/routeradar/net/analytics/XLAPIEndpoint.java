/*
 * Declares the single GET call, which returns the labels response as an insertion-ordered map of
 * JSON values.
 */
package nl.elletec.routeradar.net.analytics;

import retrofit2.Call;
import retrofit2.http.GET;

import java.util.LinkedHashMap;

public interface XLAPIEndpoint {
    @GET(value = "version=1/fun=labels/ak=APP_KEY")
    Call<LinkedHashMap<String, Object>> getLabels();

}
