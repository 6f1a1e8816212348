/*
 * Writes a WorkDate as one JSON primitive holding the value of getTime, which WorkDateDeserializer
 * turns back into a WorkDate through Long.parseLong.
 */
package org.quaritix.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.quaritix.util.WorkDate;

public class WorkDateSerializer implements JsonSerializer<WorkDate> {

    public WorkDateSerializer () {
    }

    @Override
    public JsonElement serialize (WorkDate date, Type typeOfSrc,
            JsonSerializationContext context) {
        return new JsonPrimitive (date.getTime ());
    }

}
