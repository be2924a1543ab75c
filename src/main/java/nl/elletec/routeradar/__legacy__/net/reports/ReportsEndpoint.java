/*
 * Retrofit declarations of the report API. The overview, count and tile queries share the reports
 * path and differ by query_type, while flag and confirm post a body for one report id.
 */
package nl.elletec.routeradar.__legacy__.net.reports;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import java.util.List;

import nl.elletec.routeradar.__legacy__.net.reports.count.ReportCountResult;
import nl.elletec.routeradar.__legacy__.net.reports.predictions.RushhourPredictionImpl;

public interface ReportsEndpoint {

    @GET(value="reports?query_type=overview")
    Call<List<ReportImpl>> fetchOverview();

    @GET(value="reports?query_type=count")
    Call<ReportCountResult> fetchCount();

    /**
     * A separate overload without the timestamp query serves live tiles, and TileReportFetch picks
     * between the two.
     */
    @GET(value="reports?query_type=tile")
    Call<List<ReportImpl>> fetchTile(@Query(value="level") Integer level, @Query(value="x") Integer x, @Query(value="y") Integer y, @Query(value="timestamp") String timestamp);

    @GET(value="reports?query_type=tile")
    Call<List<ReportImpl>> fetchTile(@Query(value="level") Integer level, @Query(value="x") Integer x, @Query(value="y") Integer y);

    /**
     * The report id fills the {rid} path segment, and the annotation fixes the Authorization
     * header value.
     */
    @Headers("Authorization: MAC")
    @POST(value="reports/{rid}/flag")
    Call<Void> flag(@Path(value="rid") String rid, @Body Report.Flag flagData);

    @Headers("Authorization: MAC")
    @POST(value="reports/{rid}/confirm")
    Call<Void> confirm(@Path(value="rid") String rid, @Body Report.Confirm confirmData);

    @GET(value="spits/GetVerwachting")
    Call<List<RushhourPredictionImpl>> fetchRushhourPredictions();

}
