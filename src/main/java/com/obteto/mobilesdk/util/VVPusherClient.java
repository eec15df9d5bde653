package com.obteto.mobilesdk.util;

import com.pusher.client.Pusher;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

/**
 * Wraps one Pusher connection and one channel subscription, and forwards the channel's events to a
 * single delegate.
 */
public class VVPusherClient implements ConnectionEventListener, SubscriptionEventListener {
	private Pusher pusher;
	private Channel mChannel;
	private String channelName;
	private boolean stayConnected = true;
	private VVPusherDelegate delegate;
	
	public interface VVPusherDelegate {
		/**
		 * Callback will be executed when VAST tag begins playing for the first time (type=start)
		 */
		void onStart();
		/**
		 * Callback will be executed when VAST tag stops playing (type=stop)
		 */
		void onStop();
		/**
		 * Callback will be executed when a test VAST tag is played for the first time (type=test_start)
		 */
		void onTestStart();
		/**
		 * Callback will be executed when test VAST tag stops playing (type=test_stop)
		 */
		void onTestStop();
		
		/**
		 * These callbacks have no documented event type; "archived" is handled in onEvent but is
		 * never bound in the constructor.
		 */
		void onArchiving();
		void onArchived();
		/**
		 * Callback will be executed when VAST tag requires configuration to be re-downloaded (type=refresh).
		 * This does NOT mean the tag is stopping, but the our server needs to take action.
		 */
		void onRefresh();
		/**
		 * Callback will be executed when VAST tag requires configuration to be re-downloaded (type=reload).
		 * This implies that the current ad will have to be stopped.
		 */
		void onReload();
	}
	
	/**
	 * Given an application key and a channel name, listens to messages through PusherAPI for later use
	 * 
	 * @param apiKey	a valid API key
	 * @param cName		channel to listen to, usually some server reference
	 * @param streaming	if true, the "start" event is not listened for
	 */
	public VVPusherClient(String apiKey, String cName, boolean streaming) {
		pusher = new Pusher(apiKey);
		pusher.connect(this, ConnectionState.ALL);
		
		channelName = cName;
		mChannel = pusher.subscribe(channelName);
		// Streaming clients never bind "start", so onStart can only fire for non-streaming
		// clients.
		if (!streaming) mChannel.bind("start", this);
		mChannel.bind("stop", this);
		mChannel.bind("refresh", this);
		mChannel.bind("reload", this);
		mChannel.bind("test_start", this);
		mChannel.bind("test_stop", this);
		mChannel.bind("archiving", this);
		mChannel.bind("archived", this);
	}
	
	public void disconnect() {
		// The delegate is cleared first, so events that arrive during teardown are dropped by
		// onEvent's null check.
		stayConnected = false;
		delegate = null;
		
		mChannel.unbind("start", this);
		mChannel.unbind("stop", this);
		mChannel.unbind("refresh", this);
		mChannel.unbind("reload", this);
		mChannel.unbind("test_start", this);
		mChannel.unbind("test_stop", this);
		mChannel.unbind("archiving", this);
		mChannel.unbind("archived", this);
		

		// The client unsubscribes only while connected; disconnect is called in every state.
		if (this.pusher.getConnection().getState() == ConnectionState.CONNECTED) {
			this.pusher.unsubscribe(channelName);
		}
		this.pusher.disconnect();
	}
	
	public void setDelegate(VVPusherDelegate newDelegate) {
		delegate = newDelegate;
	}
	
	@Override
	public void onConnectionStateChange(ConnectionStateChange change) {
		Log.i("VVPusherClient state changed from [%s] to [%s]", change.getPreviousState()+"", change.getCurrentState()+"");
	}

	@Override
	public void onError(String message, String code, Exception e) {
		Log.e("VVPusherClient encountered an error[%s] -- %s", code, message);
	}

	@Override
	public void onEvent(String channel, String event, String data) {
		Log.i("VVPusherClient onEvent event=[%s] data=[%s]", event, data);
		// Events are logged even when no delegate is set, and then ignored.
		if (delegate == null) return;
		
		if (event.equalsIgnoreCase("start")) {
			// "start" is unbound after the first delivery, so onStart fires at most once per
			// client.
			this.mChannel.unbind("start", this);
			delegate.onStart();
		} else if (event.equalsIgnoreCase("stop")) {
			delegate.onStop();
		} else if (event.equalsIgnoreCase("test_start")) {
			delegate.onTestStart();
		} else if (event.equalsIgnoreCase("test_stop")) {
			delegate.onTestStop();
		} else if (event.equalsIgnoreCase("archiving")) {
			delegate.onArchiving();
		} else if (event.equalsIgnoreCase("archived")) {
			delegate.onArchived();
		} else if (event.equalsIgnoreCase("refresh")) {
			delegate.onRefresh();
		} else if (event.equalsIgnoreCase("reload")) {
			delegate.onReload();
		}
	}

}
