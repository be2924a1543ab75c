package nl.elletec.routeradar.__legacy__.sktools.download.model;

import java.util.Locale;

import nl.elletec.routeradar.__legacy__.app.UiUtils;

/**
 * One offline map package, known by its id: the package code in the map SDK, a country code.
 */
public class DownloadEntry {

	private final String id;

	public DownloadEntry(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * The country's name in Dutch.
	 */
	public String getName() {
		// A code Locale has no country name for comes back as the code itself. "NL" gives
		// "Nederland".
		return new Locale("", id).getDisplayCountry(UiUtils.getDutchLocale());
	}

}
