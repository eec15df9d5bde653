/*
 * Static building blocks of AWS Signature Version 4: UTC timestamps, hex SHA-256 digests,
 * HMAC-SHA256 and the derived signing key, each one stateless.
 */
package com.obteto.mobilesdk.aws;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The pieces of AWS Signature Version 4 that AWSKinesis and AWSS3 sign their requests with.
 */
public class AWSAuth {

    public static String dateWithFormat(Date date, String format) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
        // Signature V4 timestamps must be in UTC whatever the device's time zone; Locale.US keeps
        // the digits ASCII.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date);
    }

    /**
     * @return the lowercase hex SHA-256 of the UTF-8 text
     */
    public static String sha256(String text) {
        try {
            return bytesToHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hmacSHA256(String data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The SigV4 signing key: HMAC chain of "AWS4" + secret over date, region, service and
     * "aws4_request".
     */
    public static byte[] getSignatureKey(String secret, String dateStamp, String region, String service) {
        // Each HMAC is keyed with the previous result, so the order date, region, service,
        // "aws4_request" cannot change.
        byte[] kDate = hmacSHA256(dateStamp, ("AWS4" + secret).getBytes(StandardCharsets.UTF_8));
        byte[] kRegion = hmacSHA256(region, kDate);
        byte[] kService = hmacSHA256(service, kRegion);
        return hmacSHA256("aws4_request", kService);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff makes the byte unsigned: the byte -1 becomes 255 and prints "ff",
            // not "ffffffff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
