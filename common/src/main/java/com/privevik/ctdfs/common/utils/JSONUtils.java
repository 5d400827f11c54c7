package com.privevik.ctdfs.common.utils;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * JSON相关的工具类
 */
public class JSONUtils {
    /**
     * constructor
     */
    private JSONUtils(){

    }

    /**
     * json to string
     * @param obj 对象
     * @throws IOException IO异常
     * @return JSON string
     */
    public static String buildJSONString(Object obj) throws IOException{
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()){
            // ObjectMapper.writeValue, reached through writeObject, flushes the generator by
            // default, so the bytes are already in the stream before toString.
            try(JsonGenerator jsonGenerator = new ObjectMapper().getFactory().createGenerator(outputStream, JsonEncoding.UTF8)){
                jsonGenerator.writeObject(obj);
                // decoded with the charset the bytes were written in
                return outputStream.toString("UTF-8");
            }
        }
    }
}
