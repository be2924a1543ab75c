/*
 * Asks the drive endpoint for predictions along the current route, built from route ids, a
 * prediction range, drive context, earlier prediction state and recent locations. The constructor
 * builds the request once, and execute enqueues it only while the session is running. onResponse
 * stamps the caller's start distance on each returned prediction before passing the response on.
 * The response, error and cancel paths each first read the Poll-Interval header into pollInterval,
 * for callers to read afterwards.
 */
package nl.elletec.routeradar.__legacy__.net.drive;

import android.location.Location;

import com.zaltaro.model.content.ModelSource;
import com.zaltaro.model.request.ValueResponseCallback;

import retrofit2.Call;
import retrofit2.Response;

import java.util.List;

import nl.elletec.routeradar.__legacy__.app.RouteradarApplication;
import nl.elletec.routeradar.net.api.RouteradarApi;
import nl.elletec.routeradar.net.api.geojson.LineString;

public class DrivePredictTask extends ValueResponseCallback<DrivePredictResponse> {
    private final DrivePredictRequest request;
    private final List<Location> locations;
    /**
     * Copied into each returned prediction, where its difference to a later total distance is
     * subtracted from the reported distances.
     */
    private final Double startDistance;
    /**
     * Stays null until a response with a numeric Poll-Interval header has been seen.
     */
    private Integer pollInterval;

    public DrivePredictTask(final ModelSource modelSource, final String routeGroupId, final String routeId, final int predictionRange,
                            final DriveContext context, final List<Location> locations, final DrivePredictState predictState, final Double startDistance) {
        super(modelSource, false);
        this.startDistance = startDistance;
        this.locations = locations;
        // With no locations the request carries no geometry at all, not an empty line.
        request = new DrivePredictRequest(
                routeGroupId,
                routeId,
                predictionRange,
                context,
                this.locations != null ? new LineString(this.locations) : null,
                predictState);
    }

    @Override
    protected void execute() {
        // Without running location updates no request is made, and the task fails at once.
        if (RouteradarApplication.sessionState.isRunning()) {
            RouteradarApi.getInstance().driveEndpoint.predict(request).enqueue(this);
        } else {
            fail(DrivePredictModel.PredictModelException.createNoGpsException());
        }
    }

    public List<Location> getLocations() {
        return locations;
    }

    public Integer getPollInterval() {
        return pollInterval;
    }

    @Override
    public void onResponse(final Call<DrivePredictResponse> call, final Response<DrivePredictResponse> response) {
        // The response must be stored first, because parsePollInterval reads it back through
        // getResponse.
        setResponse(response);
        parsePollInterval();
        if (response.isSuccessful()) {
            final DrivePredictResponse predictResponse = response.body();
            if (predictResponse != null) {
                final List<DrivePrediction> predictions = predictResponse.getPredictions();
                if (predictions != null) {
                    for (final DrivePrediction prediction: predictions) {
                        /* Set the start distance on each prediction */
                        prediction.setStartDistance(startDistance);
                    }
                }
            }
        }
        // Called last, so listeners already see predictions that carry the start distance.
        super.onResponse(call, response);
    }

    @Override
    public void cancel() {
        parsePollInterval();
        super.cancel();
    }

    @Override
    protected void onErrored(final Throwable t) {
        parsePollInterval();
        super.onErrored(t);
    }

    protected void parsePollInterval() {
        /* Parse the poll interval */
        final Response response = (Response) getResponse();
        if (response != null) {
            final String pollIntervalHeader = response.headers().get("Poll-Interval");
            if (pollIntervalHeader != null) {
                try {
                    // A header of "30" becomes 30; a malformed value such as "30s" is ignored and
                    // leaves the earlier interval in place.
                    pollInterval = Integer.valueOf(pollIntervalHeader);
                } catch (NumberFormatException ignore) {}
            }
        }
    }
}
