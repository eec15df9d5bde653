/*
 * A debug list that renders VVBasicPlayer.playerInstances directly, with no copy. Each row shows
 * the player's string form, URL and duration in whole seconds, plus a background chosen from its
 * playback state and from whether it is the tracked controller's active player. The adapter reads
 * the static list on every call, so callers must call update after the list or a player changes.
 * Both update and setController request a refresh only while the context is still held.
 */
package com.obteto.mobilesdk.vplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obteto.mobilesdk.R;

import java.lang.ref.WeakReference;

/**
 * Monitor all {@link VVBasicPlayer} instances and display some data useful for debug.
 */
public class PlayerMonitorView extends ListView {

    /**
     * Held weakly; getView inflates rows through it, and refreshes are skipped once it has been
     * cleared.
     */
    private WeakReference<Context> context=new WeakReference<Context>(null);
    private PlayerAdapter adapter;
    /**
     * Optional; when null, rows get no state background and no duration fallback.
     */
    private VolarPlayerController controller;

    /**
     * Create a new instance of {@link PlayerMonitorView}
     * @param ctx {@link Context}
     */
    public PlayerMonitorView(Context ctx) {
        super(ctx);
        adapter = new PlayerAdapter();
        context = new WeakReference<Context>(ctx);
        this.setAdapter(adapter);
    }

    /**
     * Update listview data
     */
    public void update() {
        if(context.get()!=null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Set a controller to track to highlight active player
     * @param c {@link VolarPlayerController} to track
     */
    @SuppressWarnings("unused")
    public void setController(VolarPlayerController c) {
        controller = c;
        if(context.get()!=null)
            adapter.notifyDataSetChanged();
    }

    private class PlayerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Live size of the shared static list, not a snapshot.
            return VVBasicPlayer.playerInstances.size();
        }

        @Override
        public Object getItem(int pos) {
            return VVBasicPlayer.playerInstances.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View convert, ViewGroup vg) {
            // reuse the recycled view if there is one
            View v = convert;
            if (v == null) {
                LayoutInflater li = (LayoutInflater)context.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = li.inflate(R.layout.player_monitor_item, null);
            }
            // validate position against data
            if(pos>=VVBasicPlayer.playerInstances.size()) {
                return v;
            }
            // bind content
            VVBasicPlayer p = VVBasicPlayer.playerInstances.get(pos);
            ((TextView)v.findViewById(R.id.address)).setText(p+"");
            ((TextView)v.findViewById(R.id.url)).setText(p.url());
            // Truncated toward zero, so 12.7 is shown as 12s.
            int duration = (int) p.getDuration();
            // A player reporting exactly zero falls back to the duration the master controller
            // gives for that creative, when a controller with a master is set.
            if((p.getDuration()==0.f)&&(controller!=null)&&(controller.getMasterController()!=null))
                duration = (int) controller.getMasterController().getCreativeDuration(p);
            ((TextView)v.findViewById(R.id.duration)).setText(String.format("%ds", duration));
            // update background
            if(controller!=null) {
                // Identity comparison: the active player gets the _active drawable variants.
                // States match case-insensitively, and any unlisted state uses the uninitialized
                // background.
                if(p==controller.getActivePlayer()) {
                    if(p.getState().equalsIgnoreCase("playing")) {
                        v.setBackgroundResource(R.drawable.player_playing_active_bg);
                    } else if(p.getState().equalsIgnoreCase("buffering")) {
                        v.setBackgroundResource(R.drawable.player_buffering_active_bg);
                    } else if(p.getState().equalsIgnoreCase("paused")) {
                        v.setBackgroundResource(R.drawable.player_paused_active_bg);
                    } else if(p.getState().equalsIgnoreCase("reached_end")) {
                        v.setBackgroundResource(R.drawable.player_eof_active_bg);
                    } else {
                        v.setBackgroundResource(R.drawable.player_uninitialized_active_bg);
                    }
                } else {
                    if(p.getState().equalsIgnoreCase("playing")) {
                        v.setBackgroundResource(R.drawable.player_playing_bg);
                    } else if(p.getState().equalsIgnoreCase("buffering")) {
                        v.setBackgroundResource(R.drawable.player_buffering_bg);
                    } else if(p.getState().equalsIgnoreCase("paused")) {
                        v.setBackgroundResource(R.drawable.player_paused_bg);
                    } else if(p.getState().equalsIgnoreCase("reached_end")) {
                        v.setBackgroundResource(R.drawable.player_eof_bg);
                    } else {
                        v.setBackgroundResource(R.drawable.player_uninitialized_bg);
                    }
                }
            }
            return v;
        }
    };

}
