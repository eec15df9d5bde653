/*
 * Backs a ViewPager with a single page, the inflated QoS overlay, and also owns a
 * PlayerMonitorView that callers reach through setController and updatePlayerMonitor. Both views
 * are built once in the constructor, so getQosView returns the same instance each time, and
 * instantiateItem attaches that instance rather than inflating a fresh one. The overlay's copy
 * button puts the stored player UUID on the system clipboard and confirms with a short toast.
 */
package com.obteto.mobilesdk.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obteto.mobilesdk.R;
import com.obteto.mobilesdk.util.LocalStorageHelper;
import com.obteto.mobilesdk.vplayer.PlayerMonitorView;
import com.obteto.mobilesdk.vplayer.VolarPlayerController;

public class QosAdapter extends PagerAdapter {

	private Context context;
	private LayoutInflater li;
	
	private View qosView;
	private PlayerMonitorView monitorView;
	
	public QosAdapter(Context context) {
		this.context = context;
		this.li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		setupViews();
	}
	
	private void setupViews() {
		// Inflated with a null parent, so the root's layout params are not applied here; the pager
		// gets its params when instantiateItem adds the view.
		qosView = li.inflate(R.layout.qos_overlay, null);
		qosView.findViewById(R.id.copy_uuid).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
		    	// The UUID is read from local storage on each click, not when the view is built,
		    	// so a UUID stored later is still the one copied.
		    	ClipData clip = ClipData.newPlainText("player_uuid",LocalStorageHelper.getPlayerUUID(context));
		    	clipboard.setPrimaryClip(clip);
		    	Toast.makeText(context, "Copied Player UUID", Toast.LENGTH_SHORT).show();
			}
		});
		
		monitorView = new PlayerMonitorView(context);
	}
	
	public View getQosView() {
		return qosView;
	}
	
	public void setController(VolarPlayerController controller) {
		monitorView.setController(controller);
	}
	
	public void updatePlayerMonitor() {
		monitorView.update();
	}

	@Override
	public int getCount() {
		// One page only, so the pager asks instantiateItem for position 0 alone.
		return 1;
	}

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		final int TAB_QOS = 0;
		final int TAB_MONITOR = 1;
		
		View view = null;
        switch(position) {
        case TAB_QOS:
        	view = qosView;
        	break;
        case TAB_MONITOR:
        	view = monitorView;
        	break;
        }

        ((ViewPager) collection).addView(view, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
 
        return view;
	}

	@Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so an identity comparison is
		// enough to match them.
		return view == ((View)object);
	}

}
