/*
 * Adds nothing to RouteradarBaseMapView beyond the (Context, AttributeSet) constructor that
 * Android uses to inflate views from layout XML.
 */
package nl.elletec.routeradar.__legacy__.map;

import android.content.Context;
import android.util.AttributeSet;

public class RouteradarMapView extends RouteradarBaseMapView
{

	public RouteradarMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

}
