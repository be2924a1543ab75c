/*
 * Runs a countdown that closes a dialog fragment after a given number of seconds unless the user
 * touches it first. A subclass calls startCountdown while building its view, which saves the views
 * and duration and creates a worker thread without starting it. startTimer resets the remaining
 * seconds, attaches a touch listener and starts that thread, while stopTimer clears the running
 * flag and interrupts it. The worker thread and the UI thread share remainingSeconds and running,
 * and every view change is posted to the UI thread through the host activity.
 */
package nl.elletec.routeradar.__legacy__.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import nl.elletec.routeradar.R;

public abstract class AutoCloseDialog extends DialogFragment {
	/**
	 * View whose touches stop the timer; it is only saved when the duration is above zero, and
	 * startTimer relies on it being non-null then.
	 */
	protected View touchTarget;
	protected Thread countdownThread;
	protected int durationSeconds;
	protected int remainingSeconds;
	protected TextView countdownView;
	protected boolean useDefaultMessage;
	/**
	 * Set by startCountdownOn and cleared by stopTimer; the worker thread polls it every 100 ms to
	 * find out it should stop.
	 */
	protected boolean running;

	// dismiss listener
	private DismissListener dismissListener;

	public interface DismissListener {
		public void onDismissed(AutoCloseDialog dialog);
	}

	public void setDismissListener(DismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	/**
	 * Tells the registered listener, if any, after the fragment has done its own dismiss handling.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (this.dismissListener != null) {
			dismissListener.onDismissed(AutoCloseDialog.this);
		}
	}

	/***
	 * Hide countdown view
	 */
	private void hideCountdownView() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (AutoCloseDialog.this.countdownView != null) {
						AutoCloseDialog.this.countdownView.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Shows the remaining seconds; a false result means no activity is attached, which ends the
	 * thread without closing the dialog.
	 */
	private boolean tickCountdown() {
		return updateCountdownText(null);
	}


	/**
	 * Update countdown text
	 */
	private boolean updateCountdownText(final Integer newMessageId) {

		// A null id formats the default message with remainingSeconds, otherwise the given string
		// is shown. The result only says whether an update was posted, because the text is set
		// later on the UI thread.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// update
					if (AutoCloseDialog.this.countdownView != null) {
						Activity activity = getActivity();
						if (activity != null) {
							String message;
							if (newMessageId != null) {
								message = activity.getString(newMessageId);
							} else {
								message = activity.getString(R.string.routeradar_dialog_autoclose_message, new Object[]{Integer.valueOf(AutoCloseDialog.this.remainingSeconds)});
							}

							// show message
							AutoCloseDialog.this.countdownView.setText(message);
						}
					}
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Start close countdown
	 */
	protected void startCountdown(View touchTarget, int countdownViewResId, int durationSeconds) {
		startCountdownWithMessage(touchTarget, countdownViewResId, durationSeconds, null);
	}

	/**
	 * Start countdown with custom message
	 */
	protected void startCountdownWithMessage(View touchTarget, int countdownViewResId, int durationSeconds, final Integer messageId) {
		TextView countdownView = null;
		if (touchTarget != null) {
			countdownView = (TextView) touchTarget.findViewById(countdownViewResId);
		}
		startCountdownOn(touchTarget, countdownView, durationSeconds, messageId);
	}

	/**
	 * Start countdown on view
	 */
	protected void startCountdownOn(View touchTarget, TextView countdownView, int durationSeconds, final Integer messageId) {

		// A duration of zero or less saves nothing and creates no thread, so later startTimer and
		// stopTimer calls do nothing.
		if (durationSeconds > 0) {
			// save
			this.touchTarget = touchTarget;
			this.countdownView = countdownView;
			this.durationSeconds = durationSeconds;

			// store for later
			this.useDefaultMessage = messageId == null;
			this.running = true;

			// turn on
			if (this.countdownView != null) {
				this.countdownView.setVisibility(this.running ? View.VISIBLE : View.GONE);

				this.countdownView.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// close
						closeDialog();
					}
				});
			}

			// create thread
			this.countdownThread = new Thread() {
				// Each pass shows the count, then sleeps ten times 100 ms so a stop is seen within
				// about 100 ms. For a duration of 3 it shows 3, 2 and 1 about a second apart, then
				// closes the dialog.
				@Override
				public void run() {
					// start looping
					while (AutoCloseDialog.this.remainingSeconds > 0) {
						// tick
						if (!tickCountdown()) {
							return;
						}

						// sleep
						for (int i = 0; i < 10; i++) {
							try {
								Thread.sleep(100);
								// When stopped through the flag or by an interrupt, the thread
								// updates the countdown view and returns without closing.
								if (!AutoCloseDialog.this.running) {
									if (AutoCloseDialog.this.useDefaultMessage) {
										hideCountdownView();
									} else {
										updateCountdownText(messageId);
									}
									return;
								}
							} catch (InterruptedException ex) {
								if (AutoCloseDialog.this.useDefaultMessage) {
									hideCountdownView();
								} else {
									updateCountdownText(messageId);
								}
								return;
							}
						}

						// decrement
						AutoCloseDialog.this.remainingSeconds--;
					}

					// close
					closeDialog();
				}
			};
		}
	}

	/**
	 * Close the dialog
	 */
	protected void closeDialog() {
		// When shown as a dialog it dismisses that dialog; when embedded it finishes the host
		// activity with RESULT_CANCELED. Nothing happens if no activity is attached.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// check for dialog fragment
					if (AutoCloseDialog.this.getShowsDialog()) {
						Dialog dlg = getDialog();
						if (dlg != null) {
							dlg.dismiss();
						}
					} else {
						Activity activity = getActivity();
						if (activity != null) {
							activity.setResult(Activity.RESULT_CANCELED);
							activity.finish();
						}
					}
				}
			});
		}
	}

	/**
	 * Start timer
	 */
	public void startTimer() {
		// reset
		this.remainingSeconds = this.durationSeconds;

		// start?
		if (countdownThread != null && running) {
			// Returning false leaves the touch unconsumed, so child views still get it after the
			// timer stops.
			this.touchTarget.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				public boolean onTouch(View v, MotionEvent event) {
					stopTimer();
					return false;
				}
			});

			// start is skipped when the thread is already running.
			if (!this.countdownThread.isAlive()) {
				this.countdownThread.start();
			}
		}
	}

	/**
	 * Stop timer
	 */
	public void stopTimer() {
		if (this.running) {
			// The interrupt wakes the thread from its sleep so it takes its stop path at once.
			if (this.countdownThread != null && this.countdownThread.isAlive()) {
				this.countdownThread.interrupt();
				this.countdownThread = null;
			}
			this.running = false;
		}
	}
}
