/*
 * Rush-hour prediction parsed by Gson from Dutch-named JSON keys, with derived enums and date
 * flags filled in by prepare. prepare compares the raw day-month date with today's and tomorrow's
 * date in Amsterdam time. It then maps the lowercased Dutch rush-hour type and day-part names onto
 * the Type, Day and DayPart enums. Until prepare runs, and for any text it does not recognise, the
 * enums stay Unknown and both flags stay false.
 */
package nl.elletec.routeradar.__legacy__.net.reports.predictions;

import com.zaltaro.model.content.impl.ModelItemImpl;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import nl.elletec.routeradar.__legacy__.app.UiUtils;

public class RushhourPredictionImpl extends ModelItemImpl implements RushhourPrediction {
	/**
	 * Compared as text against a dd-MM rendering, so the server value must use that exact form,
	 * e.g. "05-11".
	 */
	@Expose
	@SerializedName("Dag")
	private String  _rawDate;

	@Expose
	@SerializedName("SpitsType")
	private String  _rawType;

	@Expose
	@SerializedName("DagNaam")
	private String  _rawDayPart;

	@Expose
	@SerializedName("SpitsBeschrijving")
	private String  _summary;

	@Expose
	@SerializedName("SpitsToelichting")
	private String  _description;

	private boolean _isToday,
	                _isTomorrow;

	/**
	 * These defaults remain when prepare finds no matching text.
	 */
	private Type    _type    = Type.Unknown;
	private Day     _day     = Day.Unknown;
	private DayPart _dayPart = DayPart.Unknown;

	@Override
	public String getServerId() {
		// Always null, so entries carry no server identity.
		return null;
	}

	@Override
	public boolean isToday()
	{
		return _isToday;
	}

	@Override
	public boolean isTomorrow()
	{
		return _isTomorrow;
	}

	@Override
	public Type getType()
	{
		return _type;
	}

	@Override
	public Day getDay()
	{
		return _day;
	}

	@Override
	public DayPart getDayPart()
	{
		return _dayPart;
	}

	@Override
	public String getRawDayPart()
	{
		return _rawDayPart;
	}

	@Override
	public String getSummary()
	{
		return _summary;
	}

	@Override
	public String getDescription()
	{
		return _description;
	}

	protected void prepare()
	{
		// Tomorrow is taken as now plus 24 hours rather than as a calendar step.
		Date
				now      = new Date(),
				tomorrow = new Date(now.getTime() + 86400000L); // + 24 hours

		// Only day and month are formatted, so the year plays no part. The fixed Amsterdam zone
		// keeps the comparison independent of the device's time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM", UiUtils.getDutchLocale());
		dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));

		_isToday =
				dateFormat
						.format(now)
						.equals(_rawDate);

		_isTomorrow =
				dateFormat
						.format(tomorrow)
						.equals(_rawDate);

		// prepare expects _rawType and _rawDayPart to be non-null, since both are lowercased with
		// the Dutch locale before matching. An unknown type leaves _type as it was.
		switch (_rawType.toLowerCase(UiUtils.getDutchLocale()))
		{
			case "geen spits":
				_type = Type.None;
				break;

			case "lichte spits":
				_type = Type.Light;
				break;

			case "normale spits":
				_type = Type.Normal;
				break;

			case "zware spits":
				_type = Type.Heavy;
				break;

			case "zeer zware spits":
				_type = Type.Extreme;
				break;
		}

		// Each recognised name sets both day and day part. For example, "Dinsdagavond" lowercases
		// to "dinsdagavond" and gives Tuesday and Evening. An unmatched name leaves both as they
		// were.
		switch (_rawDayPart.toLowerCase(UiUtils.getDutchLocale()))
		{
			case "maandagochtend":
				_day     = Day.Monday;
				_dayPart = DayPart.Morning;
				break;

			case "maandagavond":
				_day     = Day.Monday;
				_dayPart = DayPart.Evening;
				break;

			case "dinsdagochtend":
				_day     = Day.Tuesday;
				_dayPart = DayPart.Morning;
				break;

			case "dinsdagavond":
				_day     = Day.Tuesday;
				_dayPart = DayPart.Evening;
				break;

			case "woensdagochtend":
				_day     = Day.Wednesday;
				_dayPart = DayPart.Morning;
				break;

			case "woensdagavond":
				_day     = Day.Wednesday;
				_dayPart = DayPart.Evening;
				break;

			case "donderdagochtend":
				_day     = Day.Thursday;
				_dayPart = DayPart.Morning;
				break;

			case "donderdagavond":
				_day     = Day.Thursday;
				_dayPart = DayPart.Evening;
				break;

			case "vrijdagochtend":
				_day     = Day.Friday;
				_dayPart = DayPart.Morning;
				break;

			case "vrijdagavond":
				_day     = Day.Friday;
				_dayPart = DayPart.Evening;
				break;

			case "zaterdagochtend":
				_day     = Day.Saterday;
				_dayPart = DayPart.Morning;
				break;

			case "zaterdagavond":
				_day     = Day.Saterday;
				_dayPart = DayPart.Evening;
				break;

			case "zondagochtend":
				_day     = Day.Sunday;
				_dayPart = DayPart.Morning;
				break;

			case "zondagavond":
				_day     = Day.Sunday;
				_dayPart = DayPart.Evening;
				break;
		}
	}
}
