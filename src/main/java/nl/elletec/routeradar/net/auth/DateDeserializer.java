/*
 * Gson date adapter that turns any date the base DateTypeAdapter rejects into null instead of an
 * error. deserialize delegates to fromJsonElement, so both entry points share this fallback. Only
 * JsonParseException is caught, so other exceptions still propagate.
 */
package nl.elletec.routeradar.net.auth;

import com.zaltaro.model.json.DateTypeAdapter;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class DateDeserializer extends DateTypeAdapter {
    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return fromJsonElement(json, typeOfT, context);
    }

    @Override
    public Date fromJsonElement(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Date result = null;
        try {
            result = super.fromJsonElement(json, typeOfT, context);
        } catch (JsonParseException ex) {
            // ignore
        }
        return result;
    }
}
