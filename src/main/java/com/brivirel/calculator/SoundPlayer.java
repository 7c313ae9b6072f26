/*
 * Plays a short click for key presses unless the sound preference is off. On API level 10 and
 * below it uses one MediaPlayer and queues presses that arrive while a click is playing, replaying
 * once per queued press from the completion callback; on newer levels it plays through a
 * single-stream SoundPool. The constructor loads the clip, checkSoundMode rereads the preference,
 * and release frees whichever player was created.
 */
package com.brivirel.calculator;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.utils.Prefs;

import java.util.LinkedList;

@SuppressWarnings("deprecation")
public class SoundPlayer {
	
	/**
	 * Read once at class load; the same check against 10 picks the player in the constructor,
	 * playClick and release.
	 */
	private static int SDK_INT = Build.VERSION.SDK_INT;
	private LinkedList<SoundClip> queue = new LinkedList<SoundClip>();
	private MediaPlayer mp;
	private boolean isSoundDisabled;
	private SoundPool mSoundPool;
	private int mSound; 
	private Context mContext;
    
	/**
	 * Fires when a click ends and starts the next queued one, draining the queue one click per
	 * completion.
	 */
	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			emptyQueue(mp);
		}
	};
	
	public SoundPlayer(Context context){
		mContext = context;
        isSoundDisabled = Prefs.isSoundDisabled(context);
        if (SDK_INT <= 10) {
			mp = MediaPlayer.create(context, R.raw.click);
			mp.setOnCompletionListener(onCompletionListener);
	    } else {
	    	// With at most one stream, a new click may stop one that is still playing instead of
	    	// overlapping it.
	    	mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	    	mSound = mSoundPool.load(mContext, R.raw.click, 1);
	    }
	}
	
    public void checkSoundMode(Context context) {
        isSoundDisabled = Prefs.isSoundDisabled(context);
    }
	
	public void playClick() {
        if (!isSoundDisabled) {
            if (SDK_INT <= 10) {
                // The queue is locked because the completion callback also reads and removes from
                // it.
                synchronized (queue) {
                    if (  (! mp.isPlaying()) ) {
                        if (isSoundDisabled) {
                            emptyQueue(mp);
                        } else {
                            mp.start();
                        }
                    }else
                        queue.add(new SoundClip());
                }
            } else {
                // Full volume on both channels, priority 0, no loop, normal rate.
                mSoundPool.play(mSound, 1, 1, 0, 0, 1);
            }
        }
	}
	
	/**
	 * Removes one queued entry and restarts the clip; entries are only counters, so their content
	 * is never used.
	 */
	private void emptyQueue(MediaPlayer mp) {
		synchronized (queue) {
			if (queue.size() > 0) {
				queue.remove();
				mp.start();
			}
		}
	}
	
	/**
	 * Releases the SoundPool, or the MediaPlayer on API 10 and below. After release neither can play.
	 */
	public void release() {
		if (SDK_INT > 10) {
			mSoundPool.release();
		} else {
			mp.release();
		}
	}
	
	/**
	  * Sound Clip used for QUEUE
	  *
	  */
	private class SoundClip {
	}
	
}
