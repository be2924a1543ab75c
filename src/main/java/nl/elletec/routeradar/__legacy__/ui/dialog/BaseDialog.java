/*
 * Builds a title-less dialog fragment from a Bundle of arguments and wires it to the auto-close
 * countdown. onCreateView inflates the main layout, starts the countdown from the "autoDuration"
 * argument, and then fills in either a subclass content layout or the default icon, heading,
 * detail and left/right buttons. The center button is set up in both cases. The timer runs between
 * onResume and onPause.
 */
package nl.elletec.routeradar.__legacy__.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.elletec.routeradar.R;

public class BaseDialog extends AutoCloseDialog
{
	// click listener
	private View.OnClickListener leftClickListener;
	private View.OnClickListener centerClickListener;
	private View.OnClickListener rightClickListener;

	/**
	 * An empty Bundle is set so getArguments is non-null in onCreateView, and callers can fill it
	 * before the dialog is shown.
	 */
	public BaseDialog()
	{
		setArguments(new Bundle());
	}

	/**
	 * The no-title feature has to be requested before the dialog content is set, so it is done
	 * here as soon as the dialog exists.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// get the dialog
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// remove title
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// set background
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.legacy_dialog_window_background);

		// done
		return dialog;
	}

	public void setLeftClickListener(View.OnClickListener listener)
	{
		this.leftClickListener = listener;
	}

	public void setCenterClickListener(View.OnClickListener listener)
	{
		this.centerClickListener = listener;
	}

	public void setRightClickListener(View.OnClickListener listener)
	{
		this.rightClickListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// use sub-class layout or default layout?
		int mainLayoutResId = getMainLayoutResId();

		// create view
		View dialogView = inflater.inflate(mainLayoutResId, container, false);

		// check arguments
		Bundle args = getArguments();

		// start counter
		startCountdown(dialogView, R.id.routeradarDialogTransparentHeaderTextView, args.getInt("autoDuration", 0));

		// create view?
		int contentResId = getContentLayoutResId();
		// A subclass that returns a non-zero content layout replaces the whole default section, so
		// the icon, heading, detail, left and right arguments are ignored for it.
		if (contentResId != 0) {
			createContentView(inflater, dialogView, contentResId);
		} else {
			// Each default element stays in its layout state unless its argument is present; a
			// missing key gives 0 or null and leaves it untouched.
			int iconResId = args.getInt("headingIcon", 0);
			if (iconResId != 0) {
				// icon
				ImageView imageView = (ImageView)dialogView.findViewById(R.id.routeradarDialogImageView);
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(iconResId);
			}

			String heading = args.getString("headingText");
			if (heading != null) {
				// heading
				TextView headingTextView = (TextView)dialogView.findViewById(R.id.routeradarDialogHeadingTextView);
				headingTextView.setVisibility(View.VISIBLE);
				headingTextView.setText(heading);
			}

			// detail
			String detailText = args.getString("detailText");
			if (detailText != null) {
				// detail
				TextView detailTextView = (TextView)dialogView.findViewById(R.id.routeradarDialogDetailTextView);
				detailTextView.setVisibility(View.VISIBLE);
				detailTextView.setText(detailText);
			}

			// buttons layout
			LinearLayout buttonsLayout = (LinearLayout)dialogView.findViewById(R.id.routeradarDialogButtonsLinearLayout);
			// The button row is shown even if neither the left nor the right label is given.
			buttonsLayout.setVisibility(View.VISIBLE);

			// left?
			Button leftButton = (Button)dialogView.findViewById(R.id.routeradarDialogLeftButton);
			String leftLabel = args.getString("buttonLeftText");
			if (leftLabel != null) {
				// show left button
				leftButton.setVisibility(View.VISIBLE);
				leftButton.setText(leftLabel);
				leftButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						// Without a listener set for this button, a click just dismisses the
						// dialog; the same holds for the other two buttons.
						if (leftClickListener != null) {
							leftClickListener.onClick(v);
						} else {
							dismiss();
						}
					}
				});
			}

			// right?
			Button rightButton = (Button)dialogView.findViewById(R.id.routeradarDialogRightButton);
			String rightLabel = args.getString("buttonRightText");
			if (rightLabel != null) {
				// show right button
				rightButton.setVisibility(View.VISIBLE);
				rightButton.setText(rightLabel);
				rightButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						if (rightClickListener != null) {
							rightClickListener.onClick(v);
						} else {
							dismiss();
						}
					}
				});
			}
		}

		// center?
		Button centerButton = (Button)dialogView.findViewById(R.id.routeradarDialogCenterButton);
		String centerLabel = args.getString("buttonCenterText");
		// The center button is checked for null because a subclass main layout may not contain it.
		if (centerLabel != null && centerButton != null) {
			LinearLayout buttonsLayout = (LinearLayout)dialogView.findViewById(R.id.routeradarDialogButtonsLinearLayout);
			buttonsLayout.setVisibility(View.VISIBLE);

			// show center button
			centerButton.setVisibility(View.VISIBLE);
			centerButton.setText(centerLabel);
			centerButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					if (centerClickListener != null) {
						centerClickListener.onClick(v);
					} else {
						dismiss();
					}
				}
			});
		}

		// done
		return dialogView;
	}

	/**
	 * The countdown runs only while the fragment is resumed.
	 */
	@Override
	public void onResume() {
		// re-call
		super.onResume();

		// start timer
		startTimer();
	}

	/**
	 * The timer is stopped before the fragment pauses, which also ends the countdown thread.
	 */
	@Override
	public void onPause() {
		// stop timer
		stopTimer();

		// re-call
		super.onPause();
	}

	/**
	 * Because a container is passed as the root, inflate attaches the layout to it and returns the
	 * container rather than the new content view.
	 */
	protected View createContentView(LayoutInflater inflater, View parentView, int layoutResId) {
		ViewGroup containerView = (ViewGroup)parentView.findViewById(R.id.routeradarDialogContentRelativeLayout);
		return inflater.inflate(layoutResId, containerView);
	}

	/**
	 * Subclasses return a layout here to replace the default content.
	 */
	protected int getContentLayoutResId() {
		return 0; // 0 = default layout
	}

	protected int getMainLayoutResId() {
		return R.layout.legacy_routeradar_dialog_fragment;
	}
}
