/*
 * Lets Gson store byte[] fields as a single base64 string instead of an array of numbers; register
 * it as a type adapter for byte[].
 */
package com.torvevo.mobilekit.appbuilder.commons;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Base64;

/**
 * Writes byte arrays as base64 strings and reads them back.
 */
public class ByteArrayToBase64TypeAdapter implements JsonSerializer<byte[]>, JsonDeserializer<byte[]> {
    @Override
    public JsonElement serialize(final byte[] src, final Type typeOfSrc, final JsonSerializationContext context) {
        // Uses the standard base64 alphabet with padding, so {1, 2, 3} becomes "AQID".
        return new JsonPrimitive(Base64.getEncoder().encodeToString(src));
    }

    @Override
    public byte[] deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) {
        // A string that is not valid base64 makes the decoder throw IllegalArgumentException.
        return Base64.getDecoder().decode(json.getAsString());
    }
}
