/*
 * Writes a BigInteger as a JSON string of its decimal digits, which BigIntegerDeserializer parses
 * back.
 */
package org.quaritix.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigInteger;

public class BigIntegerSerializer implements JsonSerializer<BigInteger> {

    @Override
    public JsonElement serialize (BigInteger num, Type typeOfNum,
            JsonSerializationContext context) {
        // A JSON string keeps every digit; for example, 12345678901234567890 is written as
        // "12345678901234567890".
        return new JsonPrimitive (num.toString ());
    }

}
