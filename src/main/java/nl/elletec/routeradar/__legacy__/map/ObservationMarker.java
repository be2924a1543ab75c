/*
 * Turns an Observation into a map annotation that shows a fixed confirmation icon at the
 * observation's position, or returns null when the observation is not drawn. Because the
 * constructor is private, instances come only from the static factory.
 */
package nl.elletec.routeradar.__legacy__.map;

import android.content.Context;
import android.widget.ImageView;

import com.zentatec.ngx.SKCoordinate;
import com.zentatec.ngx.map.SKAnnotation;
import com.zentatec.ngx.map.SKAnnotationView;

import nl.elletec.routeradar.R;
import nl.elletec.routeradar.__legacy__.net.observations.Observation;

public class ObservationMarker extends SKAnnotation
{

	private final Observation observation;

	public static ObservationMarker createObservationAnnotation(Context context, Observation observation)
	{

		// Observations of type max-speed are never drawn. Callers must handle the null result,
		// which they also get when there is no position.
		if ("max-speed".equals(observation.getType()))
		{
			return null;
		}

		if (observation.getGeoPoint() == null)
		{
			return null;
		}

		ObservationMarker observationMarker = new ObservationMarker(observation);
		observationMarker.setLocation(new SKCoordinate(observation.getGeoPoint().getLatitude(), observation.getGeoPoint().getLongitude()));
		observationMarker.setMininumZoomLevel(5);

		SKAnnotationView annotationView = new SKAnnotationView();
		ImageView imageView = new ImageView(context);

		// Every observation that gets this far uses the same icon, whatever its type.
		int iconResId = R.drawable.legacy_observation_confirmation;
		imageView.setImageResource(iconResId);

		annotationView.setView(imageView);

		observationMarker.setAnnotationView(annotationView);

		return observationMarker;
	}

	private ObservationMarker(Observation observation)
	{
		super(0);
		this.observation = observation;
	}

}
