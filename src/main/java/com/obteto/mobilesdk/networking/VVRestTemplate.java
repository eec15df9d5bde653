/*
 * Builds the RestTemplate the SDK uses: HttpURLConnection requests with fixed time-outs that read
 * and write only String and byte[] bodies.
 */
package com.obteto.mobilesdk.networking;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's RestTemplate: String and byte[] bodies over HttpURLConnection, with time-outs.
 */
public class VVRestTemplate extends RestTemplate {
    /**
     * In milliseconds: connecting gives up after 10 s and a read waits at most 20 s for data;
     * RestTemplate reports either as a ResourceAccessException.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 20000;

    private VVRestTemplate(SimpleClientHttpRequestFactory factory) {
        super(factory);
        // Replaces the default converters, so only String and byte[] bodies can be read or
        // written; asking for another type fails for want of a converter.
        List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        converters.add(new StringHttpMessageConverter());
        converters.add(new ByteArrayHttpMessageConverter());
        setMessageConverters(converters);
    }

    /**
     * Each call makes a new factory and template; VVCMSAPI.get makes one per request.
     */
    public static VVRestTemplate newREST() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(CONNECT_TIMEOUT_MS);
        factory.setReadTimeout(READ_TIMEOUT_MS);
        return new VVRestTemplate(factory);
    }
}
