/*
 * Insertion-ordered key-value state exchanged with the prediction server as an opaque blob, plus a
 * Gson adapter that converts it to and from plain Java values. Serializing drops entries whose
 * value is null. Deserializing turns a JSON object into nested maps, lists, strings, booleans and
 * numbers, drops null values, and gives an empty state for any input that is not an object.
 */
package nl.elletec.routeradar.__legacy__.net.drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DrivePredictState extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = -2658569761085447695L;

	/**
	 * Leaves out properties with a null value when serializing and deserializing the state.
	 */
	public static class DrivePredictStateAdapter implements JsonDeserializer, JsonSerializer {
		
		@Override
		public Object deserialize( JsonElement src, Type typeOfSrc, JsonDeserializationContext context ) throws JsonParseException {
			return deserializeState(src, typeOfSrc, context);
		}
		
		@Override
		public JsonElement serialize( Object predictState, Type type, JsonSerializationContext context ) {
			// The cast accepts only DrivePredictState; any other type throws ClassCastException.
			return serializeState( (DrivePredictState)predictState, type, context );
		}
		
		public JsonElement serializeState( DrivePredictState predictState, Type type, JsonSerializationContext context ) {
			JsonObject dest = new JsonObject();
			for( Map.Entry<String, Object> entry : predictState.entrySet() ) {
				Object value = entry.getValue();
				if( value == null ) {
					continue;
				}
				// Values go through the context, so nested objects use whatever adapters Gson has
				// registered for their types.
				JsonElement valueElement = context.serialize( value );
				if( valueElement != null ) {
					dest.add( entry.getKey(), valueElement );
				}
			}
			return dest;
		}

		public DrivePredictState deserializeState(JsonElement src, Type typeOfSrc, JsonDeserializationContext context) throws JsonParseException {
			DrivePredictState predictState = new DrivePredictState();
			// An array, primitive or JSON null yields an empty state rather than an error.
			if ( src.isJsonObject()) {
				Map<String, Object> map = toMap( (JsonObject)src );
				predictState.putAll( map );
			}
			return predictState;
		}

		private Map<String, Object> toMap( JsonObject src ) {
			Map<String, Object> dest = new LinkedHashMap<String, Object>();
			for( Map.Entry<String, JsonElement> entry : src.entrySet() ) {
				JsonElement value = entry.getValue();
				if ( value == null ) {
					continue;
				}
				Object valueObject = toValue( value );
				if ( valueObject != null ) {
					dest.put( entry.getKey(), valueObject );
				}
			}
			return dest;
		}
		
		private List<Object> toList( JsonArray src ) {
			List<Object> dest = new ArrayList<Object>();
			for( JsonElement element : src ) {
				if ( element != null ) {
					Object value = toValue( element );
					if ( value != null ) {
						dest.add( value );
					}
				}
			}
			return dest;
		}

		/**
		 * JSON null matches none of the branches and returns null, which the map and list builders
		 * drop.
		 */
		private Object toValue( JsonElement src ) {
			if( src.isJsonPrimitive() ) {
				return toPrimitiveValue( (JsonPrimitive)src );
			} else if( src.isJsonObject() ) {
				return toMap( (JsonObject)src );
			} else if( src.isJsonArray() ) {
				return toList( (JsonArray)src );
			}
			return null;
		}

		private Object toPrimitiveValue( JsonPrimitive primitive ) {
			if( primitive.isNumber() ) {
				// Whole numbers become Long and others Double: 3.0 gives 3, 2.5 gives 2.5, and
				// -2.5 floors to -3, which differs, so it stays -2.5.
				double d = primitive.getAsNumber().doubleValue();
				// A number beyond the long range, such as 1e20, skips this branch, is neither
				// string nor boolean, and comes back null, so it is dropped.
				if( d >= Long.MIN_VALUE && d <= Long.MAX_VALUE ) {
					long l = (long)Math.floor( d );
					if( d == (double)l ) {
						return l;
					} else {
						return d;
					}
				}
			}
			if( primitive.isString() ) {
				return primitive.getAsString();
			} else if( primitive.isBoolean() ) {
				return primitive.getAsBoolean();
			}
			return null;
		}

	}
	
}
