/*
 * Runs the campaign flow of an in-app messaging client on a Looper thread. An app-start message
 * fetches campaigns and the promotion and installed-app lists from a server in parallel, reports
 * downloads for promoted apps already installed, picks one eligible campaign and a
 * language-matched instance, preloads its image if it has one, and asks the session to show
 * AppMessagesActivity. Click, impression and download events arrive as messages and are sent by a
 * single-thread pool that retries each failure every three minutes. All server calls go through
 * sendRequest, which encrypts the JSON request and decrypts the Base64 reply with the session's
 * key. The session object holds all shared state: counters, shown and future campaigns, remote
 * lists and the current context.
 */
package com.brivirel.appmessages;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Base64InputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppMessagesHandler extends Handler {
	/**
	 * Message codes read in handleMessage. MSG_APP_START starts the display flow; the other three
	 * queue a network report built from the message's Bundle.
	 */
	protected static final int MSG_APP_START    = 1;
	protected static final int MSG_SEND_IMPRESSION = 2;
	protected static final int MSG_SEND_CLICK = 3;
	protected static final int MSG_SEND_DOWNLOAD = 4;
	
	/**
	 * In milliseconds. sendRequest uses it as both the connect and the socket timeout, and
	 * showMessage waits this long plus 1000 for the two parallel fetches.
	 */
	protected static final int CONNECTION_DATA_TIMEOUT = 20000;
	/**
	 * Milliseconds to wait for the image preload before the image message is given up.
	 */
	protected static final int CONNECTION_IMAGES_TIMEOUT = 60000;
	
	/**
	 * One thread, so reports run strictly one after another in arrival order; a report stuck in
	 * its retry loop holds back every report queued behind it.
	 */
	private ExecutorService mSendEventsPool = Executors.newFixedThreadPool(1);
	/**
	 * Set when an app-start passes and cleared by the worker thread after showMessage returns, so
	 * at most one showMessage run is active.
	 */
	private final AtomicBoolean mIntentStarted = new AtomicBoolean(false);
	
	private AppMessagesSession mSession;
	
	public AppMessagesHandler(Looper looper, AppMessagesSession session) {
		super(looper);
		mSession = session;
	}
	
	@Override
	public void handleMessage(Message msg) {
		mSession.logDebug("Message: " + msg.what);
		
		// Held in a final local so the pooled Runnables below can read the event's ids after
		// handleMessage has returned.
		final Bundle data = msg.getData();
		
		try {
			switch (msg.what) {
				case MSG_APP_START:
					if (! AppMessagesUtil.getInstance().isOnline())
						return;
					
					if (!mSession.checkIsInitiatedAndWait())
						return;
					
					boolean pass = false;
					
					// While a showMessage thread is still running the flag stays true, so further
					// app-start messages are logged as declined and dropped rather than queued.
					synchronized (mIntentStarted) 
					{
						if (!mIntentStarted.get())
						{
							mIntentStarted.set(true);
							pass = true;
						}
					}
					
					if (pass)
					{
						mSession.logDebug("MSG_APP_START PASSED!");
						
						// showMessage waits up to 21 s for data and up to 60 s for an image, and
						// it posts messages back to this Handler, so it runs on a fresh thread
						// rather than blocking the Looper.
						new Thread (new Runnable() {
							
							@Override
							public void run() {
								showMessage();
								
								synchronized (mIntentStarted) 
								{
									mIntentStarted.set(false);
								}
							}
						}).start();
					}
					else 
						mSession.logDebug("MSG_APP_START DECLINE!");
										
					break;
				case MSG_SEND_CLICK:
					mSendEventsPool.execute(new Runnable() {
						
						@Override
						public void run() {
							// Retry loop: a false result sleeps 180000 ms (three minutes) and
							// tries again, and success or an interrupt during the sleep ends it.
							// While offline no attempt is made and the loop keeps checking
							// isOnline.
							while (true)
							{
								if (AppMessagesUtil.getInstance().isOnline())
								{	
									boolean result = sendClick(data.getInt("compaignID"), data.getInt("instanceID"), data.getString("promotion_app_sdk_key"));
									if (!result) {
										try {
											Thread.sleep(180000l);
										} catch (InterruptedException e) { break; }
									} else {
										break;
									}
								}
							}
							
						}
					});
					break;
				case MSG_SEND_IMPRESSION:
					mSendEventsPool.execute(new Runnable() {
						
						@Override
						public void run() {
							while (true)
							{
								if (AppMessagesUtil.getInstance().isOnline())
								{
									// The keys match those put in the Bundle by the showActivity
									// callback in showMessage.
									boolean result = sendImpression(data.getInt("compaignID"), data.getInt("instanceID"));
									if (!result) {
										try {
											Thread.sleep(180000l);
										} catch (InterruptedException e) { break; }
									} else {
										break;
									}
								}
							}
						}
					});
					break;
				case MSG_SEND_DOWNLOAD:
					mSendEventsPool.execute(new Runnable() {
						
						@Override
						public void run() {
							while (true)
							{
								if (AppMessagesUtil.getInstance().isOnline())
								{
									// promoList is the JSON text of the remaining promotion
									// entries, built in showMessage and parsed back to an array
									// inside sendDownload.
									boolean result = sendDownload(data.getInt("compaignID"), data.getInt("instanceID"), data.getString("promotion_app_sdk_key"), data.getString("promoList"));
									if (!result) {
										try {
											Thread.sleep(180000l);
										} catch (InterruptedException e) { break; }
									} else {
										break;
									}
								}
							}
						}
					});
					break;
				default:
					super.handleMessage(msg);
			}
		} catch (java.lang.Exception e) { e.printStackTrace(); }
	}
	
	/**
	 * The result is an instant in epoch milliseconds, which does not depend on the Calendar's time
	 * zone. getBestCompain compares it against campaign start and end times given in seconds.
	 */
	public Long currentTimeMillis ()
	{
		Long last_system_time = System.currentTimeMillis();
		Calendar current_date = Calendar.getInstance();
		current_date.setTimeInMillis(last_system_time);
		current_date.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		
		Long last_current_time = current_date.getTimeInMillis();
		
		return last_current_time;
	}
	
	/**
	 * Linear scan of the session's shown-campaign list. Each entry stores its id as a string under
	 * "id", which is parsed to int for the comparison; entries lacking "id" are skipped through
	 * the JSONException handler.
	 */
	public boolean compainShowed(int compainId)
	{
		JSONArray compains = mSession.getShowedCompains();
		for (int i=0; i < compains.length(); i++)
		{
			try {
				if (Integer.parseInt(compains.getJSONObject(i).getString("id")) == compainId)
					return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * One campaign parsed from the server's data array in showMessage. date_start and date_end are
	 * in seconds, since getBestCompain multiplies them by 1000 before comparing with milliseconds;
	 * days and runs are thresholds checked against the session counters.
	 */
	class CompainHolder {
		int id;
		
		int days;
		int runs;
		
		Long date_start;
		Long date_end;
		
		String promotion_app_sdk_key;
		String visibility;
		
		int orientation_portrait;
		int orientation_landscape;
		
		/**
		 * When 1, the campaign must also have been recorded for the future while the device was
		 * still at or below both thresholds (see getBestCompain).
		 */
		int match_runs_exactly;
		
		/**
		 * When 1, the run and day counters read for this campaign are those of the current app
		 * version only.
		 */
		int each_update;
		
		ArrayList<InstanceHolder> instances = new ArrayList<AppMessagesHandler.InstanceHolder>();
	}
	
	/**
	 * Filters campaigns and returns a random one from the best non-empty bucket: one-time
	 * campaigns not yet shown, then EVERYn campaigns whose period matches the run count, then
	 * ongoing ones. It returns null if none qualifies, and ids in excludeList are skipped. It
	 * changes session state (deleteCompain, setCompainForFuture) and turns a runs value of zero
	 * into one, and showMessage calls it repeatedly.
	 */
	public CompainHolder getBestCompain(ArrayList<CompainHolder> compains, ArrayList<Integer> excludeList)
	{
		ArrayList<CompainHolder> compains_exact = new ArrayList<AppMessagesHandler.CompainHolder>();
		ArrayList<CompainHolder> compains_once = new ArrayList<AppMessagesHandler.CompainHolder>();
		ArrayList<CompainHolder> compains_every = new ArrayList<AppMessagesHandler.CompainHolder>();
		ArrayList<CompainHolder> compains_ongoing = new ArrayList<AppMessagesHandler.CompainHolder>();
		
		Random random;
		
		CompainHolder holder = null;
		
		for (CompainHolder compain: compains)
		{
			if (excludeList != null && excludeList.contains(compain.id)) continue;
			
			// The active window is strict at both ends, so a campaign starting or ending exactly
			// now is skipped. For example, date_start 1000 gives 1000000 ms, and the campaign
			// passes only once the clock reads more than 1000000.
			if (compain.date_start*1000l >= currentTimeMillis())
				continue;
			
			if (compain.date_end*1000l <= currentTimeMillis())
				continue;
			
			boolean currentVersionOnly = false;;
			
			if (compain.each_update == 1)
			{
				currentVersionOnly = true;
				
				// When the session reports an app update for this campaign, deleteCompain runs
				// before any counter is read.
				if (mSession.appUpdatedForCompain(compain.id))
				{
					mSession.deleteCompain(compain.id);
				}
			}
			
			// A runs threshold of 0 is treated as 1, so a campaign never qualifies before the
			// first recorded run. The change is made on the holder itself.
			if (compain.runs == 0) compain.runs = 1;
			
			// Example with runs 5 and days 0: at run 3 the days check passes only if the day
			// counter is still 0, in which case both counters are within the thresholds and the id
			// is recorded. At run 6 the first test fails, but that earlier record lets the
			// campaign through; a device first seen at run 6 would skip it.
			if (compain.match_runs_exactly == 1)
			{
				if (mSession.getAppRuns(currentVersionOnly).intValue() <= compain.runs && mSession.getDays(currentVersionOnly) <= compain.days)
					mSession.setCompainForFuture(compain.id);
				else if (!mSession.isCompainRecordedForFuture(compain.id)) continue;
			}
			
			// A campaign is eligible only once both counters have reached its thresholds.
			// Visibility then decides the bucket, and an unrecognised visibility puts the campaign
			// in none.
			if (compain.days <= mSession.getDays(currentVersionOnly) && compain.runs <= mSession.getAppRuns(currentVersionOnly).intValue())
			{
				if ("ONETIME".equals(compain.visibility))
				{
					// A one-time campaign drops out for good once setShowedCompain has recorded
					// it.
					if (!compainShowed(compain.id)) 
						compains_once.add(compain);
				}
				else if ("ONGOING".equals(compain.visibility))
					compains_ongoing.add(compain);
				
				else if (compain.visibility.startsWith("EVERY"))
				{
					// "EVERYn": shown when the run count is a multiple of n
					if (compain.visibility.length() < 6 || !Character.isDigit(compain.visibility.charAt(5)))
						continue;
					// Only the single digit at index 5 is read, so "EVERY12" yields 1. "EVERY0" is
					// skipped by the next test, which avoids dividing by zero.
					int every = Integer.parseInt(compain.visibility.substring(5, 6));
					if (every == 0)
						continue;
					// Compares a floating-point quotient with the integer one, which is true only
					// when the runs divide evenly. Example with EVERY3: runs 6 gives 2.0 == 2 and
					// the campaign is added; runs 7 gives 2.33 against 2 and it is not.
					if ((double)(mSession.getAppRuns(currentVersionOnly).intValue())/every == (mSession.getAppRuns(currentVersionOnly).intValue())/every)
						compains_every.add(compain);
				}
			}
		}
		
		// Seeded from the clock; each call creates a new generator.
		random = new Random(System.currentTimeMillis());
		int pos = 0;
		
		// Buckets are tried in a fixed priority, and a lower bucket is drawn from only when all
		// the higher ones are empty.
		if (compains_exact.size() > 0)
		{
			pos = random.nextInt(compains_exact.size());
			holder = compains_exact.get(pos);
		}
		else if (compains_once.size() > 0)
		{
			pos = random.nextInt(compains_once.size());
			holder = compains_once.get(pos);
		}
		else if (compains_every.size() > 0)
		{
			pos = random.nextInt(compains_every.size());
			holder = compains_every.get(pos);
		}
		else if (compains_ongoing.size() > 0)
		{
			pos = random.nextInt(compains_ongoing.size());
			holder = compains_ongoing.get(pos);
		}
		
		return holder;
	}
	
	/**
	 * One localized variant of a campaign message. isImage is true only when the instance carried
	 * a PORTRAIT or LANDSCAPE object and graphic instances were enabled. In that case PORTRAIT and
	 * LANDSCAPE hold whichever image was present, and the other stays null.
	 */
	class InstanceHolder {
		int id;
		String title;
		String text;
		
		String close_button_label;
	    String action_button_label;
	    
	    String language_code;
	    
	    String campaign_right_button_url;
	    
	    boolean isImage = false;
	    
	    ImageHolder PORTRAIT;
	    ImageHolder LANDSCAPE;
	}
	
	class ImageHolder {
		String orientation;
		String mime_type;
		String image_url;
	}
	
	/**
	 * Picks a random instance whose language_code equals the device language, falling back to a
	 * random English one. It returns null when neither exists, which makes showMessage exclude the
	 * campaign. When the device language is "en", English instances land in the first list.
	 */
	public InstanceHolder getBestInstance(CompainHolder compain)
	{
		ArrayList<InstanceHolder> instance_NativeLang = new ArrayList<AppMessagesHandler.InstanceHolder>();
		ArrayList<InstanceHolder> instance_EnglishLang = new ArrayList<AppMessagesHandler.InstanceHolder>();
		
		String language = AppMessagesUtil.getInstance().getLanguage();
		
		Random random;
		InstanceHolder holder = null;
		
		for (InstanceHolder instance: compain.instances)
		{
			if (instance.language_code.equals(language))
				instance_NativeLang.add(instance);
			
			else if ("en".equals(instance.language_code))
				instance_EnglishLang.add(instance);
		}
		
		random = new Random(System.currentTimeMillis());
		int pos = 0;
		
		if (instance_NativeLang.size() > 0)
		{
			pos = random.nextInt(instance_NativeLang.size());
			holder = instance_NativeLang.get(pos);
		}
		else if (instance_EnglishLang.size() > 0)
		{
			pos = random.nextInt(instance_EnglishLang.size());
			holder = instance_EnglishLang.get(pos);
		}
		
		return holder;
	}
	
	/**
	 * The full display flow for one app start, run on its own thread from handleMessage. It
	 * fetches campaign data and app lists in parallel and stops unless both succeeded in time. It
	 * then reports installed promoted apps, parses campaigns, chooses a campaign and an instance,
	 * optionally preloads an image, and hands an Intent to the session. Every early return leaves
	 * nothing shown.
	 */
	public void showMessage()
	{
		// Shared by both fetch tasks; either one sets it on a network, protocol or server error.
		final AtomicBoolean hasException = new AtomicBoolean(false);
		ExecutorService threadsExecutor = Executors.newFixedThreadPool(2);
		
		threadsExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				getCompaigns(hasException);
			}
		});
		
		threadsExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				getAppList(hasException);
			}
		});
		
		boolean allDone = false;
		
		try {
			mSession.logDebug("pool start");
			// shutdown lets the two submitted tasks finish but accepts no new ones.
			// awaitTermination then waits at most 21000 ms, one second longer than the HTTP
			// timeouts.
			threadsExecutor.shutdown();
			
			if (threadsExecutor.awaitTermination(CONNECTION_DATA_TIMEOUT+1000, TimeUnit.MILLISECONDS))
			{
				// A timeout or a flagged failure leaves allDone false, so the run counter is not
				// increased and nothing is shown.
				if (!hasException.get()) 
					allDone = true;
			}
			mSession.logDebug("pool end");
		} 
		catch (InterruptedException e) {}
		
		mSession.logDebug("allDone: " + allDone);
		
		if (allDone)
		{
			// The run counter rises before any campaign check, so every successful fetch counts as
			// an app run even if no message follows.
			mSession.preventNextWindowOpen();
			mSession.increaseAppRuns();
			
			JSONArray compains = mSession.getRemoteCompains();
			
			// With no campaigns, the download reporting below is skipped as well.
			if (compains.length() == 0) return;
			
			ArrayList<String> installed = mSession.getRemoteInstalledApps();
			mSession.logDebug("Compains: " + compains.toString());
			mSession.logDebug("Istalled: " + installed.toString());
			
			// Report a download for each promoted app that is already installed
			do {	
				// Each pass rereads the promotion list from the session, finds the first entry
				// whose promotion_app_sdk_key is in the installed list, and reports it. The loop
				// ends only when a pass finds no such entry.
				JSONArray promo_list = mSession.getRemotePromoApps();
				
				mSession.logDebug("PromoList: " + mSession.getRemotePromoApps().toString());
								
				int found_pos = -1;
				String promotion_app_sdk_key = "";
				
				// Entries without the key are skipped. promotion_app_sdk_key keeps the last value
				// read, and it is relied on only when found_pos >= 0.
				for (int i = 0; i < promo_list.length(); i++) {
					try {
						promotion_app_sdk_key = promo_list.getJSONObject(i).getString("promotion_app_sdk_key");
						if (installed.contains(promotion_app_sdk_key)) {
							found_pos = i;
							break;
						}
					} catch (JSONException e) {
						continue;
					}
				}
				
				if (found_pos >= 0)
				{
					JSONArray promo_list_clean = new JSONArray();
					
					Message msg = new Message();
					msg.what = MSG_SEND_DOWNLOAD;
					
					// Splits the list. Entries with the matched key fill the message, with a later
					// match overwriting the ids of an earlier one, and all other entries go to
					// promo_list_clean.
					for (int i = 0; i < promo_list.length(); i++) {
						try {
							if (promotion_app_sdk_key.equals(promo_list.getJSONObject(i).getString("promotion_app_sdk_key")))
							{
								msg.getData().putInt("compaignID", promo_list.getJSONObject(i).getInt("compaignID"));
								msg.getData().putInt("instanceID", promo_list.getJSONObject(i).getInt("instanceID"));
								msg.getData().putString("promotion_app_sdk_key", promo_list.getJSONObject(i).getString("promotion_app_sdk_key"));
								
							} else promo_list_clean.put(promo_list.getJSONObject(i));
							
						} catch (JSONException e) {}
					}
					
					msg.getData().putString("promoList", promo_list_clean.toString());
					
					// Posted to this Handler, so it is handled on the Looper and queued to
					// mSendEventsPool like any other download report.
					sendMessage(msg);
					mSession.logDebug("Sent Download to: " + msg.getData().getString("promotion_app_sdk_key"));
					
					// Storing the list without the reported key is what moves the next pass on to
					// another installed app.
					mSession.setRemotePromoApps(promo_list_clean);
					
				} else break;
			}
			while(true);
			
			mSession.logDebug("Cheack orientation");
			
			int current_orientation = AppMessagesUtil.getInstance().getOrientation();
			
			// Returns without showing anything when the device's current orientation is one the
			// session does not support.
			if ((current_orientation == Configuration.ORIENTATION_LANDSCAPE && !mSession.supportLandscape()) ||
					(current_orientation == Configuration.ORIENTATION_PORTRAIT && !mSession.supportPortrait())) return;
			
			mSession.logDebug("Cheack orientation ok");
			
			ArrayList<CompainHolder> compains_list = new ArrayList<AppMessagesHandler.CompainHolder>();
			
			for (int i = 0; i < compains.length(); i++)
			{
				try {
					// A missing or mistyped field throws JSONException, and the whole campaign is
					// skipped, including any instances already parsed.
					JSONObject compain = compains.getJSONObject(i);
					
					CompainHolder ch = new CompainHolder();
					ch.id = compain.getInt("id");
					ch.days = compain.getInt("days");
					ch.runs = compain.getInt("runs");
					ch.date_start = compain.getLong("date_start");
					ch.date_end = compain.getLong("date_end");
					ch.promotion_app_sdk_key = compain.getString("promotion_app_sdk_key");
					
					ch.visibility = compain.getString("visibility");
					ch.orientation_portrait = compain.getInt("orientation_portrait");
					ch.orientation_landscape = compain.getInt("orientation_landscape");
					
					ch.match_runs_exactly = compain.getInt("match_runs_exactly");
					
					ch.each_update = compain.getInt("each_update");
					
					JSONArray instances = compain.getJSONArray("instances");
					for (int j = 0; j < instances.length(); j++)
					{
						JSONObject instance = instances.getJSONObject(j);
						
						InstanceHolder ih = new InstanceHolder();
						ih.id = instance.getInt("id");
						ih.title = instance.getString("title");
						ih.text = instance.getString("text");
						ih.close_button_label = instance.getString("close_button_label");
						ih.action_button_label = instance.getString("action_button_label");
						ih.language_code = instance.getString("language_code");
						ih.campaign_right_button_url = instance.getString("campaign_right_button_url");
						
						JSONObject object = instance.optJSONObject("PORTRAIT");
						// An instance with an image object is kept with its images when graphic
						// instances are enabled. Otherwise it is dropped through continue, so only
						// text instances remain.
						if (object != null || instance.optJSONObject("LANDSCAPE") != null)
						{
							if (AppMessagesSession.mGraphicInstancesEnabled)
							{
								if (instance.optJSONObject("PORTRAIT") != null)
								{
									ImageHolder imageP = new ImageHolder();
									imageP.orientation = instance.getJSONObject("PORTRAIT").getString("orientation");
									imageP.mime_type = instance.getJSONObject("PORTRAIT").getString("mime_type");
									imageP.image_url = instance.getJSONObject("PORTRAIT").getString("image_url");
									ih.PORTRAIT = imageP;
								}
								if (instance.optJSONObject("LANDSCAPE") != null)
								{
									ImageHolder imageL = new ImageHolder();
									imageL.orientation = instance.getJSONObject("LANDSCAPE").getString("orientation");
									imageL.mime_type = instance.getJSONObject("LANDSCAPE").getString("mime_type");
									imageL.image_url = instance.getJSONObject("LANDSCAPE").getString("image_url");
									ih.LANDSCAPE = imageL;
								}
								
								ih.isImage = true;
							} else continue;	
						}
						
						ch.instances.add(ih);
					}
					compains_list.add(ch);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			final Context currentContext = mSession.getCurrentContext();
			mSession.logDebug("AppRuns: " + mSession.getAppRuns(false) + ", Days: " + mSession.getDays(false));
			
			// Holds ids rejected by the loop below. Passing them to getBestCompain stops it from
			// returning the same campaign again, so the loop ends once every candidate has been
			// tried.
			ArrayList<Integer> excludeList = new ArrayList<Integer>();
			
			CompainHolder bestCompain;
			InstanceHolder bestInstance = null;
			do {
				bestCompain = getBestCompain(compains_list, excludeList);
				if(bestCompain == null) break;
				// A campaign is accepted if it promotes this app itself or an app that is not
				// installed. A campaign for another installed app is excluded at the bottom of the
				// loop.
				if(bestCompain.promotion_app_sdk_key.equals(mSession.APP_SDK_KEY) || 
						!installed.contains(bestCompain.promotion_app_sdk_key)) 
				{
					bestInstance = getBestInstance(bestCompain);
					if (bestInstance == null) {
						excludeList.add(bestCompain.id);
						continue;
					}
					if (bestInstance.isImage)
					{
						// An image instance is rejected when the app supports only landscape and
						// the instance has no landscape image, or supports only portrait and has
						// no portrait image.
						if ((mSession.supportLandscape() && bestInstance.LANDSCAPE == null) && (!mSession.supportPortrait())) 
						{
							excludeList.add(bestCompain.id);
							continue;
						}
						
						if ((mSession.supportPortrait() && bestInstance.PORTRAIT == null) && (!mSession.supportLandscape())) 
						{
							excludeList.add(bestCompain.id);
							continue;
						}
					}
					break;
				}
				excludeList.add(bestCompain.id);
			}
			while (true);
			
			// When the loop ended because no campaign was left, bestInstance may still hold an
			// instance from a rejected campaign, which is why bestCompain is checked too.
			if (bestCompain == null || bestInstance == null) return;
			
			if (currentContext != null) 
			{
				final AtomicBoolean hasError = new AtomicBoolean(false);
				
				Intent intent = new Intent(currentContext, AppMessagesActivity.class);
				
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

				// Starts as a text message and is switched to "image" below only when an image
				// loaded successfully.
				intent.putExtra("type", "text");
				intent.putExtra("compaignID", bestCompain.id);
				intent.putExtra("instanceID", bestInstance.id);
				intent.putExtra("promotion_app_sdk_key", bestCompain.promotion_app_sdk_key);
				intent.putExtra("url", bestInstance.campaign_right_button_url);
				
				
				if (!bestInstance.isImage)
				{
					intent.putExtra("header", bestInstance.title);
					intent.putExtra("message", bestInstance.text);
					intent.putExtra("message_ok", bestInstance.action_button_label);
					intent.putExtra("message_cancel", bestInstance.close_button_label);
				} 
				else 
				{
					final InstanceHolder finalBestInstance = bestInstance;
					ExecutorService ImageLoadersPool = Executors.newFixedThreadPool(2);
					
					if (!hasError.get())
					{
						if (finalBestInstance.LANDSCAPE == null && finalBestInstance.PORTRAIT == null) 
							hasError.set(true);
						else
						{
							int currentOrienation = AppMessagesUtil.getInstance().getOrientation();
							String _currentExtraParam = null;
							String _currentExtraParamUrl = null;
							
							// The landscape image is chosen when it exists, landscape is
							// supported, and either the device is in landscape or there is no
							// portrait image; the portrait branch mirrors this. If neither branch
							// matches, no loader runs and the type stays "text".
							if (finalBestInstance.LANDSCAPE != null && mSession.supportLandscape() && (currentOrienation == Configuration.ORIENTATION_LANDSCAPE || finalBestInstance.PORTRAIT == null))
							{
								_currentExtraParam = "LANDSCAPE_url";
								_currentExtraParamUrl = finalBestInstance.LANDSCAPE.image_url;
								
								ImageLoadersPool.execute(new Runnable() {
									
									@Override
									public void run() {
										Long tm = System.currentTimeMillis();
										// run() returns nothing, so the loadImage result reaches
										// the waiting thread through hasError.
										boolean ok = AppMessagesImageCache.get().loadImage(finalBestInstance.LANDSCAPE.image_url);
										if (! ok) hasError.set(true);
										mSession.logDebug("image time 1: " + (System.currentTimeMillis() - tm));
									}
								});
							}
							else if (finalBestInstance.PORTRAIT != null && mSession.supportPortrait() && (currentOrienation == Configuration.ORIENTATION_PORTRAIT || finalBestInstance.LANDSCAPE == null))
							{
								_currentExtraParam = "PORTRAIT_url";
								_currentExtraParamUrl = finalBestInstance.PORTRAIT.image_url;
								
								ImageLoadersPool.execute(new Runnable() {
									
									@Override
									public void run() {
										Long tm = System.currentTimeMillis();
										boolean ok = AppMessagesImageCache.get().loadImage(finalBestInstance.PORTRAIT.image_url);
										if (! ok) hasError.set(true);
										mSession.logDebug("image time 1: " + (System.currentTimeMillis() - tm));
									}
								});
							}
							
				    		try {
				    			ImageLoadersPool.shutdown();
								// Waits up to 60000 ms. A timeout sets hasError, which stops the
								// message from being shown.
								if (ImageLoadersPool.awaitTermination(CONNECTION_IMAGES_TIMEOUT, TimeUnit.MILLISECONDS))
								{
									if (!hasError.get() && _currentExtraParam != null && _currentExtraParamUrl != null) 
									{
										intent.putExtra("type", "image");
										intent.putExtra(_currentExtraParam, _currentExtraParamUrl);
									}
								}
								else hasError.set(true);
							} catch (InterruptedException e) {}
						}
					}
				}
				
				if (! hasError.get())
				{
					mSession.logDebug("show message");
					
					final CompainHolder finalBestCompain = bestCompain;
					final InstanceHolder finalBestInstance1 = bestInstance;
					
					// The Runnable marks the campaign as shown, which removes a one-time campaign
					// from future picks. It then posts an impression report with the campaign and
					// instance ids.
					mSession.showActivity(intent, new Runnable() {
						
						@Override
						public void run() {
							mSession.setShowedCompain(finalBestCompain.id);
							
							Message msg = new Message();
							msg.what = MSG_SEND_IMPRESSION;
							msg.getData().putInt("compaignID", finalBestCompain.id);
							msg.getData().putInt("instanceID", finalBestInstance1.id);
							sendMessage(msg);
						}
					});
				}
			}
		}
	}

	
	/**
	 * Returns a new array holding the first length bytes of buffer. A length greater than
	 * buffer.length makes System.arraycopy throw IndexOutOfBoundsException, and a negative length
	 * fails at array creation with NegativeArraySizeException.
	 */
	protected byte[] truncateByteArray (byte[] buffer, int length)
	{
		byte[] result = new byte[length];
		System.arraycopy(buffer, 0, result, 0, length);
		return result;
	}

	// Request body is AES-encrypted; response is Base64 of the AES-encrypted answer
	protected String sendRequest(String json_str) throws IOException, JSONException
	{
		mSession.logDebug("execute request: " + json_str);
		
		// The same 20000 ms limit applies to connecting and to each socket read.
		HttpParams httpParameters = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_DATA_TIMEOUT);
	    HttpConnectionParams.setSoTimeout(httpParameters, CONNECTION_DATA_TIMEOUT);
	    HttpClient httpclient = new DefaultHttpClient(httpParameters);
	    HttpPost httppost = new HttpPost("http://campaign-server.example/api");
	    httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
	    // Identifies the application to the server in plain text, alongside the encrypted body.
	    httppost.setHeader("amApplicationCode", mSession.APP_SDK_KEY);
	    
	    ByteArrayEntity se = new ByteArrayEntity(mSession.AES128Encrypt(json_str, mSession.APP_SDK_SECRET_KEY));
	    httppost.setEntity(se);
	    
	    HttpResponse response = httpclient.execute(httppost);
	    
	    BufferedInputStream inStream = new BufferedInputStream (new DataInputStream (response.getEntity().getContent()));
	    
	    // Decodes Base64 as it reads. The loop collects all decoded bytes in 512-byte reads until
	    // end of stream, so decryption receives the whole ciphertext at once.
	    Base64InputStream bis = new Base64InputStream(inStream, Base64.DEFAULT);
	    byte[] buffer = new byte[512];
        
        ByteArrayOutputStream output = new ByteArrayOutputStream();
	    int n = 0;
	    while (-1 != (n = bis.read(buffer))) {
	    	output.write(buffer, 0, n);
	    }
	    
	    bis.close();
		
		String body = mSession.AES128Decrypt(output.toByteArray(), mSession.APP_SDK_SECRET_KEY);
		
		httpclient.getConnectionManager().shutdown();
	    
	    return body;
	}
	
	/**
	 * Fills values in place: values[1] gets days, values[2] gets runs, and values[0] = 1 is
	 * written last as a success flag. The array needs at least three elements. On any failure the
	 * array is left as it was, so values[0] keeps whatever the caller put there.
	 */
	public void getHistory(int[] values)
	{
		try {
			String body = sendRequest(mSession.getCommonParams("get_history").toString());
			mSession.logDebug("get_history: " + body);
			JSONObject json = new JSONObject(body);
			
			if (json.getInt("error") == 0)
			{
				values[1] = (Integer) json.getJSONObject("data").get("days");
				values[2] = (Integer) json.getJSONObject("data").get("runs");
				values[0] = 1;
			}
			
			else
				throw new JSONException("error = " + json.getInt("error") + ", data: " + body);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the installed list and the promotion list in the session for showMessage, and sets
	 * hasException on any failure, including a nonzero server error. It always returns an empty
	 * JSONObject, so results are read from the session, not from the return value.
	 */
	public JSONObject getAppList(AtomicBoolean hasException)
	{
		mSession.logDebug("getAppList start");
		try {
			String body = sendRequest(mSession.getCommonParams("get_service_info").toString());
			mSession.logDebug("get_service_info: " + body);
			JSONObject json = new JSONObject(body);
			
			if (json.getInt("error") == 0)
			{
				mSession.setRemoteInstalledApps(json.getJSONArray("installed_list"));
				mSession.setRemotePromoApps(json.getJSONArray("promotion_list"));
			}
			
			else
				throw new JSONException("error = " + json.getInt("error") + ", data: " + body);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			hasException.set(true);
		} catch (IOException e) {
			e.printStackTrace();
			hasException.set(true);
		} catch (JSONException e) {
			e.printStackTrace();
			hasException.set(true);
		}
		mSession.logDebug("getAppList end");		
		return new JSONObject();
	}
	
	/**
	 * Stores the campaign array in the session. A reply with error 0 but no "data" array stores an
	 * empty array and counts as success; showMessage then returns after increasing the run
	 * counter.
	 */
	public JSONObject getCompaigns(AtomicBoolean hasException)
	{
		mSession.logDebug("getCompaigns start");		
		try {
			String body = sendRequest(mSession.getCommonParams("get_data").toString());
			mSession.logDebug("get_data: " + body);
			JSONObject json = new JSONObject(body);
			
			if (json.getInt("error") == 0)
			{
				try {mSession.setRemoteCompains(json.getJSONArray("data")); }
				catch (JSONException e) {mSession.setRemoteCompains(new JSONArray());}
			}
			
			else
				throw new JSONException("error = " + json.getInt("error") + ", data: " + body);
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			hasException.set(true);
		} catch (IOException e) {
			e.printStackTrace();
			hasException.set(true);
		} catch (JSONException e) {
			e.printStackTrace();
			hasException.set(true);
		}
		mSession.logDebug("getCompaigns end");		
		return new JSONObject();
	}
	
	/**
	 * True only for a server answer with error 0. Any JSON or I/O failure returns false, which
	 * makes the caller's loop retry after three minutes.
	 */
	public boolean sendImpression(int companyID, int instanceID)
	{
		boolean success = false;
		
		JSONObject json = mSession.getCommonParams("add_impression");
		
		try {
			json.put("compaignID", companyID);
			json.put("instanceID", instanceID);
			
			String body = sendRequest(json.toString());
			
			JSONObject answer = new JSONObject(body);
			if (answer.getInt("error") == 0) success = true;
			
		} catch (JSONException e) {
        } catch (IOException e) {
		}
		
		return success;
	}
	
	public boolean sendClick(int companyID, int instanceID, String promotion_app_sdk_key)
	{
		// Starts true and is cleared on a nonzero error or any exception, so the outcome matches
		// sendImpression and sendDownload despite the opposite starting value.
		boolean success = true;
		
		JSONObject json = mSession.getCommonParams("add_click");
		
		try {
			json.put("compaignID", companyID);
			json.put("instanceID", instanceID);
			json.put("promotion_app_sdk_key", promotion_app_sdk_key);
			json.put("storePromotion", 1);
			
			String body = sendRequest(json.toString());
			
			JSONObject answer = new JSONObject(body);
			if (answer.getInt("error") != 0) success = false;
			
		} catch (JSONException e) {
            success = false;
        } catch (IOException e) {
        	success = false;
		}
		
		return success;
	}
	
	public boolean sendDownload(int companyID, int instanceID, String promotion_app_sdk_key, String promoList)
	{
		boolean success = false;
		
		JSONObject json = mSession.getCommonParams("add_download");
		
		try {
			json.put("compaignID", companyID);
			json.put("instanceID", instanceID);
			json.put("promotion_app_sdk_key", promotion_app_sdk_key);
			// promoList is parsed back into an array so it is sent as nested JSON rather than as a
			// string. A malformed string makes the method return false.
			json.put("promoList", new JSONArray(promoList));
			
			String body = sendRequest(json.toString());
			
			JSONObject answer = new JSONObject(body);
			if (answer.getInt("error") == 0) success = true;
			
		} catch (JSONException e) {
        } catch (IOException e) {
		}
		
		return success;
	}
}
