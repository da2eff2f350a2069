/*
 * JSON helpers built on Jackson that create a new ObjectMapper per call and return null for null
 * input or a failed conversion.
 */
package com.lw.plsapidal.core;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class Mapper {
    public static <T> T Deserialize(String json, TypeReference tr){
        Object data = null;
        if(json == null)
            return null;

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            data = objectMapper.readValue(json, tr);
        } catch (IOException e) {
        }
        // The cast is unchecked, so a mismatch with the caller's expected type surfaces only where
        // the result is used.
        return (T) data;
    }

    public static String Serialize(Object model){
        String data = null;
        if(model == null)
            return null;

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            data = objectMapper.writeValueAsString(model);
        } catch (IOException e) {
        }
        return data;
    }
}
