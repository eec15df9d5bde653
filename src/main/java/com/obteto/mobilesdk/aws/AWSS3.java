/*
 * Downloads an object from an S3 bucket with a SigV4-signed, path-style GET to the
 * s3.amazonaws.com host, signed for us-east-1. getFile returns at once; signing and the request
 * run on a cached thread pool. The handler is called on that worker thread, with success and the
 * body bytes on a 200, or with a default response (success false, body null) after an error status
 * or exception. If the executor has been shut down, nothing runs.
 */
package com.obteto.mobilesdk.aws;

import com.obteto.mobilesdk.networking.VVRestTemplate;
import com.obteto.mobilesdk.util.Log;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;

public class AWSS3 {
	private String domain = "s3.amazonaws.com";
	private String key, secret;
	private String bucketName;
	private ExecutorService executor;
	
	public AWSS3(String key, String secret, String bucketName) {
		executor = Executors.newCachedThreadPool();
		this.key = key;
		this.secret = secret;
		this.bucketName = bucketName;
	}
	
	public void getFile(final String fileName, final AWSS3ResponseHandler handler) {
		
		safeExecute(new Runnable() {
			
			@Override
			public void run() {
				/*
				 * DEFINE VARIABLES
				 */
				Date now = new Date();
				String dateStamp = AWSAuth.dateWithFormat(now, "yyyyMMdd");
				String amzDate = AWSAuth.dateWithFormat(now, "yyyyMMdd'T'HHmmss'Z'");

				String service = "s3";
				String region = "us-east-1";
				
				
				/* ********************************* *
				 * TASK 1: CREATE A CANONICAL REQUEST
				 * ********************************* */
				
				String requestMethod = "GET";
				// Same bucket/file path as the endpoint URL below; the two must stay in step or
				// the signature will not match.
				String canonicalUri = "/" + bucketName + "/" + fileName;
				String canonicalQstr = "";
				// A GET has no body, so the payload hash is the SHA-256 of the empty string; it is
				// both signed and sent as X-Amz-Content-Sha256.
				String hashedPayload = AWSAuth.sha256("");
				// Sorted lowercase names matching signedHeaders; the Date header set later is sent
				// but not covered by the signature.
				String canonicalHeaders = String.format("host:%s\nx-amz-content-sha256:%s\nx-amz-date:%s\n", domain, hashedPayload, amzDate);
				String signedHeaders = "host;x-amz-content-sha256;x-amz-date";
						
				String canonicalRequest = String.format("%s\n%s\n%s\n%s\n%s\n%s", requestMethod, canonicalUri, canonicalQstr, canonicalHeaders, signedHeaders, hashedPayload);
				
				/* ******************************** *
				 * TASK 2: CREATE THE STRING TO SIGN
				 * ******************************** */
				String algorithm = "AWS4-HMAC-SHA256";
				String credentialScope = String.format("%s/%s/%s/%s", dateStamp, region, service, "aws4_request");
				// Algorithm, timestamp, scope and the hex hash of the canonical request, one per
				// line.
				String stringToSign = String.format("%s\n%s\n%s\n%s",
						algorithm,
						amzDate,
						credentialScope,
						AWSAuth.sha256(canonicalRequest));
				
				/* ********************************** *
				 * TASK 3: CALCULATE THE SIGNATURE
				 * ********************************** */
				
				byte[] kSigning = AWSAuth.getSignatureKey(secret, dateStamp, region, service);
				// Key built from the secret and the same date, region and service that appear in
				// credentialScope.
				byte[] signatureBytes = AWSAuth.hmacSHA256(stringToSign, kSigning);
				
				String signature = AWSAuth.bytesToHex(signatureBytes);

				
				/* ******************************************* *
				 * TASK 4: ADD SIGNING INFORMATION TO THE REQUEST
				 * ******************************************* */
				
				String authHeader = String.format("%s Credential=%s/%s, SignedHeaders=%s, Signature=%s", algorithm, key, credentialScope, signedHeaders, signature);
				
				
				/* ******************************************* *
				 * DO THE DAMN REQUEST
				 * ******************************************* */
				try {
					VVRestTemplate REST = VVRestTemplate.newREST();
					
					REST.setErrorHandler(new ResponseErrorHandler() {
						
						@Override
						public boolean hasError(ClientHttpResponse response)
								throws IOException {
							// Only 200 counts as success, so even a 206 or 304 goes to handleError
							// and the caller sees a failure.
							return response.getRawStatusCode() != 200;
						}
						
						@Override
						public void handleError(ClientHttpResponse response)
								throws IOException {
							StringWriter writer = new StringWriter();
							IOUtils.copy(response.getBody(), writer);
							String errResponse = writer.toString();
							
							Log.e("AWSS3 -- errResponse: %s", errResponse);
							// Thrown so that exchange does not return; the catch below gives the
							// handler a response with success false and a null body.
							throw new IOException("AWSS3 -- status " + response.getRawStatusCode());
						}
					});
					
					// Build endpoint
					String endpoint = String.format("https://%s/%s/%s", domain, bucketName, fileName);
					
					// Add headers
					String date = AWSAuth.dateWithFormat(now, "EEE, dd MMM yyyy HH:mm:ss 'GMT'");
					
					HttpHeaders headers = new HttpHeaders();
					headers.set("Authorization", authHeader);
					headers.set("Date", date);
					headers.set("X-Amz-Content-Sha256", hashedPayload);
					headers.set("X-Amz-Date", amzDate);
					HttpEntity<String> requestEntity = new HttpEntity<String>(headers);
					
					// Asking for byte[] returns the object's raw bytes with no text decoding.
					ResponseEntity<byte[]> response = REST.exchange(endpoint, HttpMethod.GET, requestEntity, byte[].class);
					
					AWSS3Response mResponse = new AWSS3Response();
					mResponse.success = true;
					mResponse.body = response.getBody();
					handler.handleResponse(mResponse);
				} catch (Exception e) {
					// A transport failure reaches the handler as a failed response, as an error
					// status does.
					e.printStackTrace();
					handler.handleResponse(new AWSS3Response());
				}
			}
		});
	}
	
	private void safeExecute(Runnable runnable) {
		// Once the executor is shut down the task is dropped and the handler is never called.
		if (!executor.isShutdown()) {
			executor.execute(runnable);
		}
	}
	
	/**
	 * The defaults describe a failure: success false and a null body.
	 */
	public static class AWSS3Response {
		public boolean success = false;
		public byte[] body = null;
	}
	
	public static interface AWSS3ResponseHandler {
		public void handleResponse(AWSS3Response response);
	}
}
