/*
 * Rebuilds a WorkDate from a JSON primitive that holds a whole number, by reading its text and
 * parsing it as a long, the reverse of WorkDateSerializer.
 */
package org.quaritix.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

import org.quaritix.util.WorkDate;

public class WorkDateDeserializer implements JsonDeserializer<WorkDate> {

    public WorkDateDeserializer () {
    }

    @Override
    public WorkDate deserialize (JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        JsonPrimitive ob = json.getAsJsonPrimitive ();
        String time_string = ob.getAsString ();
        // Because the text is read first, both 1700 and "1700" are accepted, while fractional or
        // out-of-range values throw NumberFormatException.
        long time = Long.parseLong (time_string);
        return new WorkDate (time);
    }

}
