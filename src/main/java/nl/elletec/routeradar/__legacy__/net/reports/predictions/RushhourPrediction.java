/*
 * One rush-hour forecast: its intensity, weekday and morning or evening part as enums, plus
 * summary, description and raw day-part text. Each enum starts with Unknown for unrecognised
 * input.
 */
package nl.elletec.routeradar.__legacy__.net.reports.predictions;

import com.zaltaro.model.content.ModelEntity;

public interface RushhourPrediction extends ModelEntity {
	public enum Type {
		Unknown,
		None,
		Light,
		Normal,
		Heavy,
		Extreme
	}

	public enum Day {
		Unknown,
		Sunday,
		Monday,
		Tuesday,
		Wednesday,
		Thursday,
		Friday,
		Saterday
	}

	public enum DayPart {
		Unknown,
		Morning,
		Evening
	}

	Type getType();
	Day getDay();
	DayPart getDayPart();
	boolean isToday();
	boolean isTomorrow();
	String getSummary();
	String getDescription();
	String getRawDayPart();
}
