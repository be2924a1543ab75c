/*
 * Shows a dialog that offers an alternative route and states how much faster or slower it is than
 * the current one. It supplies its own content layout, reads the current and new durations from
 * the arguments and binds their difference into a holder for the route item. A click on the start
 * button is forwarded to the listener set from outside.
 */
package nl.elletec.routeradar.__legacy__.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import nl.elletec.routeradar.R;

public class BetterRouteDialog extends BaseDialog
{
	/**
	 * Argument keys for the two route durations, which showDetail treats as seconds.
	 */
	public static String ARG_CURRENT_DURATION = "cr";
	public static String ARG_NEW_DURATION = "nr";

	private AlternativeRouteHolder alternativeRoute;


	// alternate route click listener
	private View.OnClickListener clickListener;

	public void setAlternativeClickListener(View.OnClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, View parentView, int layoutResId)
	{
		// base
		View contentView = super.createContentView(inflater, parentView, getContentLayoutResId());

		// route menu
		View routeMenuLayout = contentView.findViewById(R.id.routeMenuLayout);
		View alternativeRouteView = routeMenuLayout.findViewById(R.id.routeAlternativeItem);
		int currentDuration = 0;
		int newDuration = 0;

		// arguments
		Bundle arguments = this.getArguments();
		// Missing durations count as 0, so the difference is then 0 and shown as faster.
		if (arguments != null) {
			currentDuration = arguments.getInt(ARG_CURRENT_DURATION, 0);
			newDuration = arguments.getInt(ARG_NEW_DURATION, 0);
		}

		// create alternative route
		this.alternativeRoute = new AlternativeRouteHolder(alternativeRouteView);
		// A positive difference means the new route takes less time than the current one.
		this.alternativeRoute.bindRoute(currentDuration-newDuration);

		// done
		return contentView;
	}

	@Override
	protected int getContentLayoutResId()
	{
		return R.layout.legacy_route_menu_better_route;
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// alternative route holder

	private class AlternativeRouteHolder implements View.OnClickListener
	{
		private final Button startButton;
		private final TextView nameView;
		private final TextView detailView;

		AlternativeRouteHolder(View itemView)
		{
			// get views
			this.startButton = (Button) itemView.findViewById(R.id.routeStartButton);
			this.startButton.setOnClickListener(this);

			this.nameView = (TextView) itemView.findViewById(R.id.routeNameTextView);

			this.detailView = (TextView) itemView.findViewById(R.id.routeDetailTextView);
		}

		public void bindRoute(int diff)
		{
			// update button
			startButton.setVisibility(View.VISIBLE);
			startButton.setEnabled(true);

			// name & detail
			nameView.setText(R.string.better_route_alternative_route);
			showDetail(diff);
		}

		public void showDetail(int diff)
		{
			// check format
			boolean isFaster = diff >= 0;
			// Seconds are rounded to whole minutes and the sign is dropped. For example, 4500
			// gives 75 minutes, shown as 1 hour 15 minutes faster, and -90 rounds to -1, shown as
			// 1 minute slower.
			int totalMinutes = Math.abs(Math.round((float)diff / 60.0f));
			int hours = totalMinutes / 60;
			int minutes = totalMinutes % 60;

			// show hours or only minutes?
			if (hours > 0) {
				detailView.setText(getString(isFaster ? R.string.faster_better_route_format_hours : R.string.slower_better_route_format_hours, Integer.valueOf(hours), Integer.valueOf(minutes)));
			} else {
				detailView.setText(getString(isFaster ? R.string.faster_better_route_format_minutes : R.string.slower_better_route_format_minutes, Integer.valueOf(minutes)));
			}
		}

		/// click listener
		public void onClick(View v)
		{
			// The click is ignored, and the dialog stays open, when no listener is set.
			if (clickListener != null) {
				clickListener.onClick(v);
			}
		}
	}
}
