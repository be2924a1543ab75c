/*
 * Converts java.util.Date to and from JSON strings for Gson. Serializing always writes UTC with a
 * literal trailing Z; deserializing tries that same pattern first, then two offset patterns in
 * order, and throws JsonParseException when none match. The formatters live in ThreadLocals
 * because SimpleDateFormat keeps mutable state, so each thread lazily builds its own instances on
 * first use.
 */
package com.zaltaro.model.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateTypeAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {
    private final ThreadLocal<DateFormat> utcFormat = new ThreadLocal<DateFormat>(){
        @Override protected DateFormat initialValue() {
            return createUtcFormat();
        }

        protected DateFormat createUtcFormat() {
            // The Z is a quoted literal, so the pattern carries no zone of its own and the time
            // zone set below decides the instant.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // Without this, the literal Z would be written and read in the device's default zone.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            return format;
        }
    };

    private final ThreadLocal<List<DateFormat>> fallbackFormats = new ThreadLocal<List<DateFormat>>(){
        @Override protected List<DateFormat> initialValue() {
            return createFallbackFormats();
        }

        protected List<DateFormat> createFallbackFormats() {
            List<DateFormat> list = new ArrayList<>();

            // Here Z is an offset pattern letter, so the offset parsed from the text, not the UTC
            // zone set below, decides the instant.
            DateFormat offsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
            offsetFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            list.add(offsetFormat);

            // Listed second, so it is tried only after the offset pattern without a colon has
            // failed.
            DateFormat offsetFormatWithColon = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
            offsetFormatWithColon.setTimeZone(TimeZone.getTimeZone("UTC"));
            list.add(offsetFormatWithColon);

            return list;
        }
    };

    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        return fromJsonElement(json, type, context);
    }

    @Override
    public JsonElement serialize(Date src, Type type, JsonSerializationContext context) {
        return toJsonPrimitive(src, type, context);
    }

    public String formatDate(Date date) {
        // Output is always UTC with a literal Z, whatever the device time zone.
        return utcFormat.get().format(date);
    }

    public JsonElement toJsonPrimitive(Date date, Type type, JsonSerializationContext context) {

        return new JsonPrimitive(formatDate(date));
    }

    public Date fromJsonElement(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
        // JsonNull, objects and arrays are rejected before any parsing.
        if (!(json instanceof JsonPrimitive)) {
            throw new JsonParseException("The date should be a string value");
        }

        return parseDate(json.getAsString());
    }

    public Date parseDate(String jsonDate) throws JsonParseException {
        // first attempt to parse the date using the primary UTC format.
        try {
            // DateFormat.parse(String) throws ParseException only when no match can start at the
            // beginning; text left after a match is ignored.
            return utcFormat.get().parse(jsonDate);
        } catch (ParseException e) {
            // primary format failed, iterate over fallback formats until successful
            for (DateFormat format : fallbackFormats.get()) {
                // The first fallback that parses wins; each failure is swallowed so the loop moves
                // to the next pattern.
                try {
                    return format.parse(jsonDate);
                } catch (ParseException pe) {
                }
            }

            // Reached only after the primary pattern and both fallbacks have failed.
            throw new JsonParseException("The date (" + jsonDate + ") should be formatted according to ISO8601 without fractions");
        }
    }
}
