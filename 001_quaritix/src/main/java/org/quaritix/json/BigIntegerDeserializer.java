/*
 * Turns a JSON primitive, whether a number or a quoted string, into a BigInteger by parsing its
 * text, so digits beyond the long or double range survive.
 */
package org.quaritix.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigInteger;

public class BigIntegerDeserializer implements JsonDeserializer<BigInteger> {

    @Override
    public BigInteger deserialize (JsonElement json, Type typeOfT,
            JsonDeserializationContext context) throws JsonParseException {
        JsonPrimitive ob = json.getAsJsonPrimitive ();
        String num_string = ob.getAsString ();
        // The text is parsed in base ten, so input such as "1.5" or "1e3" throws
        // NumberFormatException.
        return new BigInteger (num_string);
    }

}
