package nl.elletec.routeradar.__legacy__.ui.helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds a mail to one recipient and offers it to the mail apps through a chooser.
 */
public class EmailIntentBuilder {
	private final Activity activity;
	private String chooserTitle;
	private String recipient;
	private String subject;
	private String body;

	/**
	 * Setters may be called in any order and any number of times; send reads the fields only when
	 * it runs.
	 */
	public EmailIntentBuilder(Activity activity) {
		this.activity = activity;
	}

	public void setChooserTitle(String chooserTitle) {
		this.chooserTitle = chooserTitle;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * A mailto intent only reaches apps that send mail; the chooser lets the user pick one.
	 */
	public void send() {
		// setRecipient must be called before send: Uri.fromParts rejects a null recipient. An
		// unset subject or body is put as a null extra.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", recipient, null));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(intent, chooserTitle));
	}
}
