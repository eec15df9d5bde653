/*
 * Groups the VAST resources of one ad break with their assets, and links packs of the same break
 * into a previous/next chain. It arms a trigger on a content player shared by all packs, so the
 * master controller is told when content reaches the break. Offsets are chained: the first pack
 * uses the break's offset and each later one adds its predecessor's duration. A trigger requested
 * before setContentPlayer is queued in a shared static list and replayed once the player is set.
 * An asset that is a player reports to the master controller when it ends.
 */
package com.obteto.mobilesdk.vplayer;

import com.obteto.mobilesdk.util.Function;
import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.vast.VVBaseResource;
import com.obteto.mobilesdk.vast.VVLinear;
import com.obteto.mobilesdk.vast.VVNonLinear;
import com.obteto.mobilesdk.vmap.VVAdBreak;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VVCreativePack {
	
	private float _creativeDuration;
	private float lastEndTime = 0;

    private List<VVBaseResource> resources = new ArrayList<VVBaseResource>();
    private List<Object> assets = new ArrayList<Object>();
	private VVAdBreak _adBreak;
	private static VVBasicPlayer _ContentPlayer;
	/**
	 * Pending triggers, as maps holding the pack under pack and the Float offset under offset.
	 */
	private static List<Map<String, Object>> _QueuedSetContentOffsetTriggers = new ArrayList<Map<String, Object>>();

	private VVCreativePack previous;
	private VVCreativePack next;
	private Function boundaryTimeObserver;
    private VVMasterController masterController;

	private VVCreativePack() {
		
	}

	private static VVCreativePack initWithAdBreak(VVAdBreak adBreak, VVMasterController c) {
        VVCreativePack creative = new VVCreativePack();
		creative._adBreak = adBreak;
        creative.masterController = c;
		return creative;
	}

	protected static VVCreativePack creativePackForAdBreak(VVAdBreak adBreak, VVBaseResource resource, Object asset, VVMasterController c) {
        VVCreativePack result = initWithAdBreak(adBreak, c);
		result.addResource(resource, asset);
        return result;
	}

	protected void addResource(VVBaseResource resource, Object asset) {
        resources.add(resource);
        assets.add(asset);
        if(asset instanceof VVBasicPlayer) {
            ((VVBasicPlayer) asset).addEndObserver(new Function() {
                @Override
                public void call(Object... args) {
                    masterController.finishedCreativePack(VVCreativePack.this);
                }
            });
        }
	}

    protected int count() {
		return resources.size();
	}

	protected VVAdBreak adBreak() {
		return _adBreak;
	}

	/**
	 * Duration of the first linear or non-linear resource in insertion order, or 0 when there is
	 * none.
	 */
	protected float creativeDuration() {
		for(VVBaseResource resource : resources) {
			if(resource instanceof VVLinear) {
				return ((VVLinear) resource).duration();
			} else if(resource instanceof VVNonLinear) {
				return ((VVNonLinear) resource).duration();
			}
		}
		return 0;
	}

	protected float contentOffset() {
		// Recursive along the chain: with a break offset of 30 and earlier packs lasting 10 and
		// 15, the third pack starts at 55.
		if(previous != null) {
			Log.i("offset(previous): "+(previous.contentOffset() + previous.creativeDuration()));
			return previous.contentOffset() + previous.creativeDuration();
		} else {
			Log.i("offset(this): "+_adBreak.contentOffset());
			return _adBreak.contentOffset();
		}
	}

	protected static void setContentPlayer(VVBasicPlayer player) {
		_ContentPlayer = player;

		for(Map<String, Object> dict : _QueuedSetContentOffsetTriggers) {
            VVCreativePack pack = (VVCreativePack)dict.get("pack");
            float offset = (Float)dict.get("offset");
            pack.setContentOffsetTrigger(offset);
        }

		// Cleared after replay so no trigger is applied twice.
		_QueuedSetContentOffsetTriggers.clear();
	}
	
	protected void setPreviousCreativePack(VVCreativePack previousPack) {
		this.previous = previousPack;
		// Any observer armed for an earlier position is cancelled before the pack is relinked.
		if(boundaryTimeObserver != null) {
			_ContentPlayer.cancelObserver(boundaryTimeObserver);
		}
		boundaryTimeObserver = null;
		// A previous pack from another break is not chained; this pack then counts as first in its
		// own break.
		if((previous != null) && (previous.adBreak() != _adBreak)) {
			previous = null;
		}
		// Only the first pack of a break in non-live content gets a content trigger; a later pack
		// instead registers itself as its predecessor's next.
		if((previous == null) && (!this.masterController.isLiveContent())) {
			setContentOffsetTrigger(_adBreak.contentOffset());
		} else {
			if((previous != null) && (previous.adBreak() == _adBreak)) {
				previous.setNextCreativePack(this);
			}
		}
	}

	protected void setNextCreativePack(VVCreativePack nextPack) {
		this.next = nextPack;
	}
	
	protected void setContentOffsetTrigger(float offset) {
		if(boundaryTimeObserver != null) {
            _ContentPlayer.cancelObserver(boundaryTimeObserver);
        }

		boundaryTimeObserver = null;
		// Packs that are not first, and live content, get no trigger, but any old observer has
		// already been cancelled.
		if((previous == null) && (!this.masterController.isLiveContent())) {
			if(_ContentPlayer != null) {
                // A negative offset is read as a fraction of content duration; -1 is the end.
                if (offset == -1) offset = Float.POSITIVE_INFINITY;
                final float time = (offset >= 0) ? offset : (_ContentPlayer.getDuration() * offset);
                // Microseconds: a 30-second offset gives 30,000,000.
                final long o = (long) (time * 1000 * 1000);
                // The break starts through the master controller, as for pool sources; a pre-roll
                // (offset 0) is started by the master controller before the content.
                if (time > 0) {
                    boundaryTimeObserver = _ContentPlayer.addOffsetObserver(time, new Function() {
                        @Override
                        public void call(Object... args) {
                            // With a content skip of 5 seconds and a 30-second offset, the jump
                            // runs from 30,000,000 to 35,000,000 microseconds.
                            masterController.contentPlayerItemJumped(o, o + (long) (_adBreak.contentSkip() * 1000 * 1000));
                        }
                    });
                }
			} else {
				// no content player yet, apply once it is set
				Map<String, Object> dict = new HashMap<String, Object>();
				dict.put("pack", this);
				// Stored as an autoboxed Float, matching the cast in setContentPlayer.
				dict.put("offset", offset);
				_QueuedSetContentOffsetTriggers.add(dict);
			}
		}
	}

	protected VVBasicPlayer player() {
		// The first asset that is a player, or null.
		for(Object asset : assets) {
            if(asset instanceof VVBasicPlayer) {
                return (VVBasicPlayer) asset;
            }
        }
		return null;
	}

	protected VVCreativePack nextCreativePack() {
		return next;
	}

	protected Boolean firstInAdBreak() {
		return (previous == null);
	}

	protected VVLinear getLinear() {
        for(VVBaseResource resource : resources) {
            if(resource instanceof VVLinear) {
                return (VVLinear)resource;
            }
        }
        return null;
    }

}
