package nl.elletec.routeradar.__legacy__.sktools.download.model;

/**
 * One offline map package as the package list names it: its id (the package code in the map SDK),
 * its name and its size in bytes. An entry restored from the saved queue knows only its id.
 */
public class DownloadEntry {

	private String id;
	private String name;
	private long size;

	public DownloadEntry(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

}
