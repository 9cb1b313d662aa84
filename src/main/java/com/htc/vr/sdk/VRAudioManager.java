/*
 * Maps the Android volume keys onto the music stream and broadcasts the resulting music volume
 * level to a notification receiver. onCreate must run first: it fetches the AudioManager that key
 * handling uses and casts the context to an Activity. Each handled key press raises a counter
 * capped at 3 and starts a Handler loop if none is running. Each loop pass takes one off the
 * counter, sends one broadcast and reposts itself 200 ms later, until a pass finds the counter at
 * zero.
 */
package com.htc.vr.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

/**
 * <p> The {@link VRAudioManager} is used in controlling audio system settings and volume control.
 * <p> Its main features is that:
 * 	<ul>
 * 	<li> Manage the stream that belongs to the {@link VRActivity}.
 * 	<li> Music volume control from the mounted headset and dispatching onscreen (Android notifications etc.)
 * 	</ul>
 *
 */
public class VRAudioManager
{
	private String TAG = "VRAudioManager";
	private AudioManager mAudioManager;
	private int mAlarmVolume;

	private Context mContext;
	/**
	 * Passed as the flags argument of every adjustStreamVolume call below.
	 */
	public static final int FLAG_FROM_KEY = 0x00001000;

	//control Music Volume
	//use Handler delay to define the window period to do volume control.
	private int volumeEventCount = 0;
	/**
	 * True while the runnable loop is scheduled, so further key presses only raise the counter
	 * instead of posting a second loop.
	 */
	private boolean isVolumeNotifyRunning = false;
	/**
	 * Bound to the Looper of the thread that constructs this object, so the runnable runs there.
	 */
	private android.os.Handler mHandler = new android.os.Handler();

	/**
	 * Example: three fast presses leave the counter at 3 by the second pass, so broadcasts go out
	 * at 0, 200 and 400 ms and the pass at 600 ms stops the loop.
	 */
	private Runnable mVolumeChangeRunnable = new Runnable(){
		public void run() {
			if (volumeEventCount <= 0){
				isVolumeNotifyRunning = false;
				Log.d(TAG, "Stop VolumeChanger.");
			} else {
				isVolumeNotifyRunning =true;
				// Drops any pending copy before reposting, so at most one pass stays queued.
				mHandler.removeCallbacks(mVolumeChangeRunnable);
				modifyingEventCount(false);
				notifyVolumeChange();
				Log.d(TAG, "Handle Volume Event. ");
                mHandler.postDelayed(mVolumeChangeRunnable, 200);
            }
		}
	};
	/**
	 * The context must be an Activity, because onCreate casts it.
	 */
	public VRAudioManager(Context ctx){
		mContext = ctx;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		Log.d(TAG, "onCreate");
		// Until this runs mAudioManager is null, so key handling must not happen before onCreate.
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		((Activity) mContext).setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	public void onStart()
	{
	}

	public void onResume()
	{
		Log.d(TAG, "onResume");
	}

	public void onPause()
	{
		Log.d(TAG, "onPause");

	}
	public void onStop()
	{
	}

	public void onDestroy()
	{
		Log.d(TAG, "onDestroy");
	}

	/**
	 * Returns true for volume up, down and mute, and false for any other key, which leaves the
	 * volume and the counter unchanged.
	 */
	public boolean interceptVolumeKeyevent(int keyCode, KeyEvent event){
		boolean result=true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				Log.d(TAG, "Consume Key : volume-up");
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, FLAG_FROM_KEY);
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				Log.d(TAG, "Consume Key : volume-down");
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, FLAG_FROM_KEY);
				break;
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				Log.d(TAG, "Consume Key : mute");
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, FLAG_FROM_KEY);
				break;
			default:
				result=false;
				break;
		}
		if (result) {
			// The counter is raised after adjustStreamVolume, so the broadcast reads the adjusted
			// level.
			modifyingEventCount(true);
			if (!isVolumeNotifyRunning) {
				Log.d(TAG, "interceptVolumeKeyevent: start VolumeChanger");
				mHandler.post(mVolumeChangeRunnable);
			}
		}
		return result;
	}

	/**
	 * Returns true whatever the key is, and passes only ACTION_DOWN events on, so key-up events
	 * change nothing.
	 */
	public boolean dispatchKeyEvent(KeyEvent event){
		 Log.d(TAG, "dispatchKeyEvent");
		 boolean result=true;
		 int keyCode = event.getKeyCode();

		 if (event.getAction() == KeyEvent.ACTION_DOWN) {
			interceptVolumeKeyevent(keyCode, event);
		 }
		return result;
	}

//volume control for client notification service
	private void notifyVolumeChange(){
		int volumeV =  getCurrentVolume();
		Log.d(TAG, "notifyVolumeChange : "+volumeV);
		Intent intent = new Intent();
		intent.setAction("com.htc.vr.core.server.notification.service.receiver");
		intent.putExtra("volume_type", AudioManager.STREAM_MUSIC);
		intent.putExtra("volume_value", volumeV);
		mContext.sendBroadcast(intent);
	}

	private int getCurrentVolume(){
		int currVolumeV = 0;

		currVolumeV = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		Log.d(TAG, "CurrentMusicVolume: "+currVolumeV);
		return currVolumeV;
	}

	/**
	 * Synchronized because both key handling and the runnable change the counter. The cap of 3
	 * limits a burst of presses to three broadcasts, and the counter never drops below zero.
	 */
	private synchronized void modifyingEventCount(boolean isAdding){
		if (isAdding && volumeEventCount < 3)
			volumeEventCount++;
		else if (!isAdding && volumeEventCount > 0)
			volumeEventCount--;
		Log.d(TAG, "modifyingEventCount:  VolumeEventCount = "+volumeEventCount);
	}
}
