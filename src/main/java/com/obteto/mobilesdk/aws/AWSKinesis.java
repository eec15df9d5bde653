/*
 * Queues analytics messages and sends them in batches to a Kinesis stream with a SigV4-signed
 * PutRecord call on a cached thread pool. addMessage stamps each message with the current
 * playerUUID. submitMessages takes at most ten messages not already in flight, flags them as
 * sending, appends a meta record with the backlog and failure counts, and hands the batch to a
 * worker. The worker removes the batch from the queue on a 200 response and resets the failure
 * count; on any error it clears the sending flags so the next submitMessages call retries them,
 * and it counts the failure. The queue is guarded by this instance's lock.
 */
package com.obteto.mobilesdk.aws;

import android.util.Base64;

import com.obteto.mobilesdk.networking.VVRestTemplate;
import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.vmap.VVVmap;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;

public class AWSKinesis {

	private List<AWSKinesisMessage> messages = new ArrayList<AWSKinesisMessage>();
	/**
	 * Also the host in the signed canonical headers and in the request URL, so both change
	 * together with this value.
	 */
	private String domain = "kinesis.us-east-1.amazonaws.com";
	private String key, secret;
	private String streamName;
	private String region;
	private ExecutorService executor;
	private long heartbeat = 10000;
	
	/**
	 * Stamped onto messages as they are queued and onto the meta record at submit time, and used
	 * as the Kinesis partition key.
	 */
	public String playerUUID;
	
	private static final int BATCH_SIZE = 10;
	/**
	 * Consecutive failed sends: raised on each error, reset to zero on a 200, and reported in the
	 * next meta record.
	 */
	private int ingestFailures = 0;
	
	public AWSKinesis(String key, String secret, String streamName, String region, long heartbeat) {
		
		executor = Executors.newCachedThreadPool();
		
		this.key = key;
		this.secret = secret;
		this.streamName = streamName;
		this.region = region;
		this.heartbeat = heartbeat;
	}
	
	public float getHeartbeat() {
		// Converts the millisecond heartbeat to seconds, e.g. 10000 gives 10.0.
		return ((float)heartbeat)/1000f;
	}
	
	public synchronized void addMessage(AWSKinesisMessage msg) {
		// Copied at queue time, so a later change to playerUUID does not alter messages already
		// queued.
		msg.playerUUID = playerUUID;
		messages.add(msg);
	}
	
	public synchronized void submitMessages() {
		int numMessages = 0;
		int messagesWithheld = 0;
		
		final List<AWSKinesisMessage> messagesToSend = new ArrayList<AWSKinesisMessage>();
		// Example: 13 idle messages and 2 in flight give a batch of 10 and 3 withheld; the
		// in-flight ones count toward neither.
		for (AWSKinesisMessage msg : messages) {
			if (!msg.sending && numMessages < BATCH_SIZE) {
				msg.sending = true;
				messagesToSend.add(msg);
				numMessages++;
			} else if (!msg.sending){
				messagesWithheld++;
			}
		}
		
		// Returns before any meta record or worker task is made when the queue is empty or every
		// message is already in flight.
		if(messagesToSend.size() == 0) {
			Log.i("AWSKinesis -- No messages to send");
			return;
		}
		
		Log.i("AWSKinesis -- %d message(s) withheld", messagesWithheld);
		
		// Add the meta message
		MetaMessage msg = new MetaMessage(messagesToSend.get(0).vmap, messagesWithheld, ingestFailures);
		// The meta record takes the first batched message's vmap and is never added to messages,
		// so removal after success passes over it and each submit builds a fresh one.
		msg.playerUUID = playerUUID;
		messagesToSend.add(msg);
		
		Log.i("AWSKinesis -- %d message(s) to send", messagesToSend.size());
		
		safeExecute(new Runnable() {
			
			@Override
			public void run() {
				/*
				 * DEFINE VARIABLES
				 */
				Date now = new Date();
				
				// Both stamps come from one Date, so the credential scope date and the X-Amz-Date
				// header agree.
				String dateStamp = AWSAuth.dateWithFormat(now, "yyyyMMdd");
				String amzDate = AWSAuth.dateWithFormat(now, "yyyyMMdd'T'HHmmss'Z'");

				String amzTarget = "Kinesis_20131202.PutRecord";
				String service = "kinesis";
				String contentType = "application/x-amz-json-1.1";
				
				
				/* ********************************* *
				 * TASK 1: CREATE A CANONICAL REQUEST
				 * ********************************* */
				
				String requestMethod = "POST";
				String canonicalUri = "/";
				String canonicalQstr = "";
				// Header names are lowercase and sorted, each line ends with a newline, and the
				// list must match signedHeaders and the headers actually sent; the HTTP client
				// sends host from the URL.
				String canonicalHeaders = String.format("content-type:%s\nhost:%s\nx-amz-date:%s\nx-amz-target:%s\n", contentType, domain, amzDate, amzTarget);
				String signedHeaders = "content-type;host;x-amz-date;x-amz-target";
				
				// ArrayList.toString joins each message's JSON text between brackets with commas,
				// so Data decodes to a JSON array holding the batch and the meta record.
				String dataJSON = messagesToSend.toString();
				
				// NO_WRAP keeps line breaks out of the Base64 text, which sits inside a JSON
				// string value.
				String payloadJSON = String.format("{\"Data\":\"%s\",\"PartitionKey\":\"%s\",\"StreamName\":\"%s\"}", 
						(new String(Base64.encode(dataJSON.getBytes(), Base64.NO_WRAP))),
						playerUUID,
						streamName);
				// Hashes the exact body string sent below; any change to payloadJSON after this
				// point would break the signature.
				String payloadHash = AWSAuth.sha256(payloadJSON);
						
				// canonicalHeaders already ends in a newline, so a blank line separates it from
				// signedHeaders, as the signing format expects.
				String canonicalRequest = String.format("%s\n%s\n%s\n%s\n%s\n%s", requestMethod, canonicalUri, canonicalQstr, canonicalHeaders, signedHeaders, payloadHash);
				
				
				/* ******************************** *
				 * TASK 2: CREATE THE STRING TO SIGN
				 * ******************************** */
				String algorithm = "AWS4-HMAC-SHA256";
				String credentialScope = String.format("%s/%s/%s/%s", dateStamp, region, service, "aws4_request");
				String stringToSign = String.format("%s\n%s\n%s\n%s",
						algorithm,
						amzDate,
						credentialScope,
						AWSAuth.sha256(canonicalRequest));
				
				/* ********************************** *
				 * TASK 3: CALCULATE THE SIGNATURE
				 * ********************************** */
				
				byte[] kSigning = AWSAuth.getSignatureKey(secret, dateStamp, region, service);
				// Signs with the key built from the secret and the same date, region and service
				// that appear in credentialScope.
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
							// Only 200 counts as success; any other status, including other 2xx
							// codes, goes to handleError.
							return response.getRawStatusCode() != 200;
						}
						
						@Override
						public void handleError(ClientHttpResponse response)
								throws IOException {
							StringWriter writer = new StringWriter();
							IOUtils.copy(response.getBody(), writer);
							String errResponse = writer.toString();
							
							Log.i("AWSKinesis -- errResponse: %s", errResponse);
							// Thrown so that exchange does not return; the catch below requeues.
							throw new IOException("AWSKinesis -- status " + response.getRawStatusCode());
						}
					});
					
					// Add headers
					HttpHeaders headers = new HttpHeaders();
					headers.set("Authorization", authHeader);
					headers.set("Content-type", contentType);
					headers.set("X-Amz-Date", amzDate);
					headers.set("X-Amz-Target", amzTarget);
					HttpEntity<String> requestEntity = new HttpEntity<String>(payloadJSON, headers);
					
					ResponseEntity<String> response = REST.exchange("https://"+domain, HttpMethod.POST, requestEntity, String.class);
					
					Log.i("AWSKinesis -- response: %s", response.getBody());
					// Takes the same lock as addMessage and submitMessages, which may run on other
					// threads while this worker finishes.
					synchronized (AWSKinesis.this) {
						for (AWSKinesisMessage msg : messagesToSend) {
							messages.remove(msg);
						}
					}
					
					ingestFailures = 0;
					
				} catch (Exception e) {
					// An error status or a transport failure: clears the in-flight flag so the
					// messages are picked up again by the next submit.
					e.printStackTrace();
					// The batch stays queued; clearing the flag makes it eligible again, so a
					// resend carries it along with newer messages, still capped at ten.
					for (AWSKinesisMessage msg : messagesToSend) {
						msg.sending = false;
					}
					
					ingestFailures++;
				}
			}
		});
	}
	
	private void safeExecute(Runnable runnable) {
		// Once the executor is shut down the task is dropped without running.
		if (!executor.isShutdown()) {
			executor.execute(runnable);
		}
	}
	
	/**
	 * Summary record added to every batch: how many idle messages were left out of it and how many
	 * sends have failed in a row.
	 */
	private class MetaMessage extends AWSKinesisMessage {
		private int msgBacklog;
		private double ingestFailures;
		
		public MetaMessage(VVVmap vmap, int msgBacklog, int ingestFailures) {
			super("meta", vmap);
			this.msgBacklog = msgBacklog;
			this.ingestFailures = ingestFailures;
		}
		
		@Override
		public JSONObject toJSONObject() {
			JSONObject json = super.toJSONObject();
			
			try {
				json.put("msgBacklog", msgBacklog);
				json.put("ingestFailures", ingestFailures);
				json.put("usingPassthru", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return json;
		}
	}
}
