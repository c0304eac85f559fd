/*
 * Gson deserializer that turns each air-date string into a Date, failing the whole parse with a
 * JsonParseException when the text does not match the pattern.
 */
package com.allera.vsportoframework.network;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the API's air dates, UTC times such as "2016-03-01T18:30:00Z".
 */
public class AirDateTypeAdapter implements JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Built on each call, so no SimpleDateFormat instance is shared between threads; the
        // quoted 'Z' is literal text that must end the string.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // Without this the time would be read in the device's zone and the instant would shift.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(json.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
