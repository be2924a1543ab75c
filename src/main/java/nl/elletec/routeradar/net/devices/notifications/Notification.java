/*
 * Models one device notification, either a nearby alert or an alert for a named road, with a
 * status, a topic list and separate weekday and weekend time windows. The factories build paused
 * notifications with the default topics and windows, and NotificationList sends them to the
 * server. After a save, didFinishOperation copies the server's reply into the object. Parcel
 * writes and reads must keep the same field order. ROAD_COMPARATOR orders road notifications by a
 * road type and number that are parsed lazily from the road name and then cached.
 */
package nl.elletec.routeradar.net.devices.notifications;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zaltaro.model.content.ModelItemState;
import com.zaltaro.model.content.impl.ModelItemImpl;
import com.zaltaro.model.operation.SaveOperation;
import com.zaltaro.model.operation.Operation;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.elletec.routeradar.__legacy__.app.UiUtils;
import nl.elletec.routeradar.__legacy__.net.reports.Report;

public class Notification extends ModelItemImpl {

    public static final String STATUS_PAUSED = "paused";
    public static final String STATUS_ACTIVE = "active";
    public static final String TYPE_NEARBY = "nearby";
    public static final String TYPE_ROAD = "road";
    /**
     * Arrays.asList wraps this array, so the factories' topic lists have a fixed size and share
     * this array's contents.
     */
    public static final String[] defaultTopics = {"speedcontrol"};

    /**
     * Builds a paused nearby notification whose weekday window is active from 07:00 to 19:00 and
     * whose weekend window is paused from 09:00 to 17:00.
     */
    public static Notification newAutomaticNotification() {
        return new Notification(TYPE_NEARBY, STATUS_PAUSED, Arrays.asList(defaultTopics), TimeFrame.defaultWeekdaysTimeFrame(), TimeFrame.defaultWeekendTimeFrame());
    }

    /**
     * Builds a road notification with the same defaults as the nearby one, plus the given road
     * name.
     */
    public static Notification newRoadNotification(String roadName) {
        return new Notification(TYPE_ROAD, STATUS_PAUSED, roadName, Arrays.asList(defaultTopics), TimeFrame.defaultWeekdaysTimeFrame(), TimeFrame.defaultWeekendTimeFrame());
    }

    @Expose private String nid;
    @Expose private String type;
    @Expose private String status;
    @Expose private String roadName;
    @Expose private List<String> topics;
    @Expose private TimeFrame weekdays;
    @Expose private TimeFrame weekend;

    // CONSTRUCTORS

    public Notification() { }

    /**
     * Sets the NEW state; NotificationList creates rather than updates items whose isNew() returns
     * true.
     */
    public Notification(String type, String status, List<String> topics, TimeFrame weekdays, TimeFrame weekend) {
        setState(ModelItemState.NEW);
        this.type = type;
        this.status = status;
        this.topics = topics;
        this.weekdays = weekdays;
        this.weekend = weekend;
    }

    public Notification(String type, String status, String roadName, List<String> topics, TimeFrame weekdays, TimeFrame weekend) {
        this(type, status, topics, weekdays, weekend);
        this.roadName = roadName;
    }

    /**
     * Restores every field from the parcel in the order writeToParcel wrote them.
     */
    public Notification(Parcel parcel) {
        readFromParcel(parcel);
    }

    // MODEL ITEM

    @Override
    public String getServerId() {
        return nid;
    }

    // ACCESSORS

    public String getType() {
        return type;
    }

    /**
     * A null or unknown status counts as not active; setIsActive only ever writes one of the two
     * status constants.
     */
    public boolean isActive() {
        return TextUtils.equals(status, STATUS_ACTIVE);
    }

    public void setIsActive(boolean active) {
        status = active ? STATUS_ACTIVE : STATUS_PAUSED;
    }

    public String getRoadName() {
        return roadName;
    }

    public void setRoadName(String roadName) {
        this.roadName = roadName;
    }

    /**
     * A missing window is replaced by the default and stored, so this getter changes the object,
     * and edits made through the returned frame are kept.
     */
    public TimeFrame getWeekdays() {
        if (weekdays == null) {
            setWeekdays(TimeFrame.defaultWeekdaysTimeFrame());
        }

        return weekdays;
    }

    public void setWeekdays(TimeFrame weekdays) {
        this.weekdays = weekdays;
    }

    public TimeFrame getWeekend() {
        if (weekend == null) {
            setWeekend(TimeFrame.defaultWeekendTimeFrame());
        }

        return weekend;
    }

    public void setWeekend(TimeFrame weekend) {
        this.weekend = weekend;
    }

    // OPERATIONS

    @Override
    public void didFinishOperation(Operation operation) {
        // The cast assumes every save operation returns a Notification.
        if (operation instanceof SaveOperation) {
            // After a save (create or update) the fields are copied over from the server's reply,
            // including nid, so this object mirrors it.
            Notification notification = (Notification) operation.getResult();

            this.nid = notification.nid;
            this.type = notification.type;
            this.status = notification.status;
            this.roadName = notification.roadName;
            this.topics = notification.topics;
            this.weekdays = notification.weekdays;
            this.weekend = notification.weekend;
        }

        // The base class runs after the copy, so whatever it does next sees the server's values.
        super.didFinishOperation(operation);
    }

    // PARCELABLE

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base state comes first, then the four strings, the topics and the two frames;
        // readFromParcel must follow the same order.
        super.writeToParcel(dest, flags);

        dest.writeValue(nid);
        dest.writeValue(type);
        dest.writeValue(status);
        dest.writeValue(roadName);
        dest.writeStringList(topics);
        dest.writeParcelable(weekdays, flags);
        dest.writeParcelable(weekend, flags);
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);

        // readValue accepts the nulls that writeValue stored, so missing strings come back as
        // null.
        ClassLoader stringClassLoader = String.class.getClassLoader();
        nid = (String)source.readValue(stringClassLoader);
        type = (String)source.readValue(stringClassLoader);
        status = (String)source.readValue(stringClassLoader);
        roadName = (String)source.readValue(stringClassLoader);
        // The list is filled in place; a null topics list written out comes back as an empty list.
        topics = new ArrayList<>();
        source.readStringList(topics);

        ClassLoader timeFrameClassLoader = TimeFrame.class.getClassLoader();
        // A null frame stays null here, and getWeekdays and getWeekend then supply the defaults.
        weekdays = (TimeFrame)source.readParcelable(timeFrameClassLoader);
        weekend = (TimeFrame)source.readParcelable(timeFrameClassLoader);
    }

    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel source) {
            return new Notification(source);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    // COMPARATOR

    private static final String PRIMARY_ROAD = "A";
    private static final String SECONDARY_ROAD = "N";
    /**
     * The name must be A or N, then a number without a leading zero, optionally followed by
     * segments that start with ';'. For example, "A12" gives a primary road 12 and "N7;x" a
     * secondary road 7, while "A01", "a12" and "A12 " all fall into the other type.
     */
    private static final Pattern ROAD_NUMBER_PATTERN = Pattern.compile("^([AN])([1-9]\\d*)(?:;(?:.*))*$");

    // Primary roads first, then secondary roads, then all others; equal types by number or name
    public static Comparator<Notification> ROAD_COMPARATOR = new Comparator<Notification>() {
        @Override
        public int compare(Notification lhs, Notification rhs) {
            Report.RoadType lhsType = lhs.getRoadType();
            Report.RoadType rhsType = rhs.getRoadType();

            if (lhsType == rhsType) {
                return (lhsType != Report.RoadType.RoadTypeOther) ? lhs.getRoadNumber() - rhs.getRoadNumber() : CASE_INSENSITIVE_COMPARATOR.compare(lhs.getRoadName(), rhs.getRoadName());
            } else {
                switch (lhsType) {
                    case RoadTypePrimary:
                        return -1;
                    case RoadTypeSecondary:
                        // A secondary road sorts before one of the other type but after a primary
                        // road.
                        return (Report.RoadType.RoadTypeOther == rhsType) ? -1 : 1;
                    case RoadTypeOther:
                        return 1;
                }
            }

            return 0;
        }
    };

    /**
     * Nulls sort after any non-null name; for example, null against "Ring" returns 1.
     */
    public static Comparator<String> CASE_INSENSITIVE_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            if ((lhs != null) && (rhs != null))
                return lhs.compareToIgnoreCase(rhs);

            if ((lhs == null) && (rhs == null))
                return 0;

            return (lhs != null) ? -1 : 1;
        }
    };

    // ROAD TYPE

    private Integer _roadNumber;
    private Report.RoadType _roadType;

    public Report.RoadType getRoadType() {
        if (_roadType == null)
            processRoadName();

        return _roadType;
    }

    public Integer getRoadNumber() {
        if (_roadType == null)
            processRoadName();

        return _roadNumber;
    }

    /**
     * The type is set to other before matching, so a name that does not match is not parsed again
     * on the next call, and its number stays null.
     */
    private void processRoadName() {
        String name = getRoadName();
        _roadType = Report.RoadType.RoadTypeOther;

        if ((name != null) && !name.isEmpty()) {
            Matcher matcher = ROAD_NUMBER_PATTERN.matcher(name);

            if (matcher.matches()) {
                _roadNumber = Integer.valueOf(matcher.group(2));

                _roadType = PRIMARY_ROAD.equals(matcher.group(1)) ? Report.RoadType.RoadTypePrimary : Report.RoadType.RoadTypeSecondary;
            }
        }
    }

    // TIME FRAME

    public static class TimeFrame implements Parcelable {

        /**
         * These hold the same strings as the outer class's status constants.
         */
        public static final String STATUS_PAUSED = "paused";
        public static final String STATUS_ACTIVE = "active";

        public static TimeFrame defaultWeekdaysTimeFrame() {
            return new TimeFrame(STATUS_ACTIVE, "07:00", "19:00");
        }

        public static TimeFrame defaultWeekendTimeFrame() {
            return new TimeFrame(STATUS_PAUSED, "09:00", "17:00");
        }

        @Expose private String status;
        @Expose private String windowstart;
        @Expose private String windowend;

        // CONSTRUCTORS

        public TimeFrame() { }

        public TimeFrame(TimeFrame copy) {
            this.status = copy.status;
            this.windowstart = copy.windowstart;
            this.windowend = copy.windowend;
        }

        public TimeFrame(String status, String windowStart, String windowEnd) {
            this.status = status;
            this.windowstart = windowStart;
            this.windowend = windowEnd;
        }

        protected TimeFrame(Parcel parcel) {
            readFromParcel(parcel);
        }

        // ACCESSORS

        public boolean isActive() {
            return TextUtils.equals(status, STATUS_ACTIVE);
        }

        public void setIsActive(boolean active) {
            status = active ? STATUS_ACTIVE : STATUS_PAUSED;
        }

        /**
         * A missing start reads as "00:00" and a missing end as "24:00", so an empty window spans
         * the whole day, from minute 0 to minute 1440.
         */
        public String getWindowStart() {
            return (windowstart != null) ? windowstart : "00:00";
        }

        public void setWindowStart(String windowstart) {
            this.windowstart = windowstart;
        }

        public int getWindowStartMinutes() {
            return toMinutes(getWindowStart());
        }

        public void setWindowStartMinutes(int start) {
            windowstart = fromMinutes(start);
        }

        public String getWindowEnd() {
            return (windowend != null) ? windowend : "24:00";
        }

        public void setWindowEnd(String windowend) {
            this.windowend = windowend;
        }

        public int getWindowEndMinutes() {
            return toMinutes(getWindowEnd());
        }

        public void setWindowEndMinutes(int end) {
            windowend = fromMinutes(end);
        }

        /**
         * Needs an "H:M" string with at least two parts; for example, "07:30" gives 7 * 60 + 30 =
         * 450.
         */
        private static int toMinutes(String time) {
            String[] parts = time.split(":");

            int hour = Integer.valueOf(parts[0]);
            int minute = Integer.valueOf(parts[1]);

            return hour * 60 + minute;
        }

        /**
         * Reverses toMinutes with zero padding: 450 gives "07:30" and 1440 gives "24:00", which
         * matches the default end.
         */
        private static String fromMinutes(int minutesParam) {
            int hours = minutesParam / 60;
            int minutes = (minutesParam % 60);

            return String.format(UiUtils.getDutchLocale(), "%02d:%02d", hours, minutes);
        }

        // PARCELABLE

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The three strings are written in the same order that readFromParcel reads them; the
            // frame has no base state.
            dest.writeValue(status);
            dest.writeValue(windowstart);
            dest.writeValue(windowend);
        }

        public void readFromParcel(Parcel source) {
            ClassLoader stringClassLoader = String.class.getClassLoader();
            status = (String)source.readValue(stringClassLoader);
            windowstart = (String)source.readValue(stringClassLoader);
            windowend = (String)source.readValue(stringClassLoader);
        }

        public static final Parcelable.Creator<TimeFrame> CREATOR = new Parcelable.Creator<TimeFrame>() {
            @Override
            public TimeFrame createFromParcel(Parcel source) {
                return new TimeFrame(source);
            }

            @Override
            public TimeFrame[] newArray(int size) {
                return new TimeFrame[size];
            }
        };
    }
}
