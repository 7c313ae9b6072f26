/*
 * Shows the settings screen: a horizontal pager of skin previews with matching indicator dots,
 * sound and history toggles, and an upgrade page whose purchase runs through Google Play billing
 * or the Amazon purchasing library, depending on the configured market. onCreate builds the pages,
 * picks the starting page and binds to the Play billing service; the connection callback and
 * onActivityResult both mark the app upgraded and restart this activity. Clicks from every page
 * and toggle go to the shared onClick, which uses mClosed and mLastClickBannerTime to keep one
 * Play purchase flow open at a time.
 */
package com.brivirel.calculator.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.IInAppBillingService;
import com.brivirel.calculator.CalcApplication;
import com.brivirel.calculator.activity.support.BaseActivity;
import com.brivirel.calculator.activity.support.CalcPurchaseObserver;
import com.brivirel.calculator.config.Const;
import com.brivirel.calculator.config.DeviceConfig;
import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.skin.SkinInfo;
import com.brivirel.calculator.support.FlurryHelper;
import com.brivirel.calculator.ui.HorizontalPager;
import com.brivirel.calculator.utils.Prefs;
import com.brivirel.calculator.xternal.ExtensionManager;
import com.brivirel.calculator.xternal.advert.AdvertisingManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	IInAppBillingService mService;
	public static final int ELEMENT_ADDED = 0, POST_EXECUTE = 1;

	/**
	 * Set when Play billing connects and cleared on disconnect, so every use of mService after
	 * onCreate can find it null; purchase calls on a null service throw and are caught below.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);

			// Only users who are not yet upgraded are checked for an earlier purchase of the
			// full-version item, which restores an upgrade after reinstalling.
			if (Prefs.isUpgraded(CalcApplication.single()) == false) {
				try {
					Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);

					if (ownedItems != null) {
						ArrayList<String> mySkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

						if (mySkus != null && mySkus.contains("com.brivirel.calculator.gp_full")) {
							Prefs.setUpgraded(getApplicationContext());
							AdvertisingManager.tryToHide();
							CalcApplication.single().updateSkins();

							// Restarts this activity with its own intent and no animation, so
							// onCreate runs again with the upgraded flag and rebuilds the pages
							// without the upgrade page.
							Intent intent = getIntent();
							overridePendingTransition(0, 0);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							finish();

							startActivity(intent);
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds only after a connection was made; if the service never connected, mService is
		// still null and no unbind is attempted.
		if (mService != null) {
			unbindService(mServiceConn);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View main = LayoutInflater.from(this).inflate(R.layout.screen_settings, null);
		mGroup = (LinearLayout) main.findViewById(R.id.dots);
		mPager = (HorizontalPager) main.findViewById(R.id.pager);
		boolean isSoundsDisabled = Prefs.isSoundDisabled(this);
		toggleButtonSound = (ToggleButton) main.findViewById(R.id.toggleSound);
		toggleButtonSound.setChecked(!isSoundsDisabled);
		toggleButtonSound.setOnClickListener(this);

		boolean isHistoryDisabled = Prefs.isHistoryDisabled(this);
		toggleButtonHistory = (ToggleButton) main.findViewById(R.id.toggleHistory);
		toggleButtonHistory.setChecked(!isHistoryDisabled);
		toggleButtonHistory.setOnClickListener(this);

		setContentView(main);

		findViewById(R.id.imagebutton_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String currSkin = Prefs.getDefaultSkin(this);

		int screen = 0;

		ArrayList<SkinInfo> skins;
		// After an upgrade on the Google market the skin list is reinitialised, which picks up
		// skins unlocked by the upgrade; otherwise the cached list is used.
		if (Const.DEFAULT_MARKET == DeviceConfig.Market.GOOGLE && Prefs.isUpgraded(CalcApplication.single())) {
			skins = CalcApplication.single().getSkinManager().reinitAndGetSkins(getApplicationContext());
		} else {
			skins = CalcApplication.single().getSkinManager().getSkins();
		}

		// Each skin adds one pager page and one dot, so page index i and dot index i always refer
		// to the same entry; getChildAt(screen) below relies on this.
		for (int i = 0; i < skins.size(); i++) {
			SkinInfo skin = skins.get(i);

			ImageButton rb = new ImageButton(this);
			rb.setImageResource(R.drawable.radio_btn);
			rb.setBackgroundDrawable(null);

			View elem = inflater.inflate(R.layout.view_skin_preview, null, false);

			SkinTag tag = new SkinTag();
			tag.skin = skin;

			tag.image = (ImageView) elem.findViewById(R.id.imgSkinLogo);
			elem.setTag(tag);

			// Preview images are chosen by substring of the skin name, in this order, so a name
			// containing both "doodle" and "old" gets the doodle preview.
			if (skin.getSkinName().contains("doodle")) {
				tag.image.setImageResource(R.drawable.preview_doodle);
			} else if (skin.getSkinName().contains("modern")) {
				tag.image.setImageResource(R.drawable.preview_modern);
			} else if (skin.getSkinName().contains("girl")) {
				tag.image.setImageResource(R.drawable.preview_girl);
			} else if (skin.getSkinName().contains("old")) {
				tag.image.setImageResource(R.drawable.preview_old);
			} else {
				tag.image.setImageResource(R.drawable.preview_default);
			}

			// The start page is the last skin whose name contains the saved default skin name; if
			// none matches it stays 0.
			if (skin.getSkinName().contains(currSkin)) {
				screen = i;
			}

			elem.setOnClickListener(SettingsActivity.this);
			mPager.addView(elem);

			mGroup.addView(rb);
		}

		// An upgrade page is always added on Amazon, and on Google only while not upgraded.
		// Example: 3 skins on Google, not upgraded, gives 4 pages and 4 dots, with the upgrade
		// page at index 3.
		if (Const.DEFAULT_MARKET == DeviceConfig.Market.AMAZON) {
			View elem = inflater.inflate(R.layout.view_upgrade, null, false);
			SkinTag tag = new SkinTag();
			elem.setTag(tag);

			tag.skin = null;
			tag.image = (ImageView) elem.findViewById(R.id.imgUpgradeLogo);

			elem.setOnClickListener(SettingsActivity.this);
			mPager.addView(elem);

			ImageButton rb = new ImageButton(this);
			rb.setImageResource(R.drawable.radio_btn);
			rb.setBackgroundDrawable(null);
			mGroup.addView(rb);
		}
		if (Const.DEFAULT_MARKET == DeviceConfig.Market.GOOGLE && !Prefs.isUpgraded(CalcApplication.single())) {
			View elem = inflater.inflate(R.layout.view_upgrade, null, false);
			SkinTag tag = new SkinTag();
			elem.setTag(tag);

			tag.skin = null;
			tag.image = (ImageView) elem.findViewById(R.id.imgUpgradeLogo);

			elem.setOnClickListener(SettingsActivity.this);
			mPager.addView(elem);

			ImageButton rb = new ImageButton(this);
			rb.setImageResource(R.drawable.radio_btn);
			rb.setBackgroundDrawable(null);
			mGroup.addView(rb);
		}

		// A saved page index from a previous instance wins over the page of the current skin.
		if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_CURRENT_SCREEN)) {
			screen = savedInstanceState.getInt(EXTRA_CURRENT_SCREEN);
		}

		//Must use non-animated switch here!
		final int finalScreen = screen;
		mPager.setCurrentScreen(screen, false);

		// The current page's dot is shown disabled and all others enabled; the switch listener
		// repeats this on every page change.
		for (int i = 0; i < mGroup.getChildCount(); i++) {
			mGroup.getChildAt(i).setEnabled(true);
		}
		mGroup.getChildAt(screen).setEnabled(false);

		mPager.setOnScreenSwitchListener(new HorizontalPager.OnScreenSwitchListener() {
			@Override
			public void onScreenSwitched(int screen) {

				for (int i = 0; i < mGroup.getChildCount(); i++) {
					mGroup.getChildAt(i).setEnabled(true);
				}

				mGroup.getChildAt(screen).setEnabled(false);
			}
		});

		Handler handler = new Handler();
		// After 50 ms the same page is requested again, this time animated. The Handler was
		// created on the main thread, so runOnUiThread runs the inner task at once.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mPager.setCurrentScreen(finalScreen, true);
					}
				});
			}
		}, 50);

		// Binding is asynchronous: mService is set later in onServiceConnected, so an upgrade
		// click before that reaches the catch block.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
	}

	@Override
	public void onClick(View v) {
		// Dispatched by the clicked view's id; the pages register this activity as their listener,
		// so only pages whose root ids match these cases react.
		switch (v.getId()) {
		case R.id.close:
			finish();
			break;

		case R.id.ltUpgradeLogo:
			// A click counts only if at least 2000 ms have passed since the last accepted one and
			// no Play purchase flow is open. Example: accepted at t=10000, clicks before t=12000
			// are ignored.
			if (System.currentTimeMillis() - 2000 >= mLastClickBannerTime && mClosed) {
				mLastClickBannerTime = System.currentTimeMillis();

				// On Amazon the upgrade only opens the store page; a missing store app is ignored.
				if (Const.DEFAULT_MARKET == DeviceConfig.Market.AMAZON) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.brivirel.calculator"));
						startActivity(i);
					} catch (Exception e) {
					}
					break;
				}

				try {
					// Marks a purchase flow as open; it is reopened for clicks only in
					// onActivityResult for request 1001 or when building the buy intent fails.
					mClosed = false;
					ArrayList<String> skuList = new ArrayList<String>();
					skuList.add("com.brivirel.calculator.gp_full");
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

					// The details query only reads its reply; response 3 shows a dialog offering
					// to open the store, trying the market URI first, then the web page, then a
					// toast.
					int response = skuDetails.getInt("RESPONSE_CODE");
					if (response == 0) {
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

						for (String thisResponse : responseList) {
							JSONObject object = new JSONObject(thisResponse);
							object.getString("productId");
							object.getString("price");
						}
					} else if (response == 3) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
						alertDialogBuilder.setTitle(getResources().getString(R.string.dialog_login_title)).setMessage(getResources().getString(R.string.dialog_login_text)).setCancelable(false).setNegativeButton(getResources().getString(R.string.dialog_login_negative), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setPositiveButton(getResources().getString(R.string.dialog_login_positive), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								String appPackageName = getPackageName();
								try {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
								} catch (ActivityNotFoundException anfe) {
									try {
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
									} catch (ActivityNotFoundException anfe2) {
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_need_client), 1500).show();
									}
								}
							}
						});
						AlertDialog alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					}
				} catch (Exception e1) {
				}

				final String productIdToBuy = "com.brivirel.calculator.gp_full";
				try {
					// The buy intent is requested whatever the details query returned; the
					// developer payload is the product id with a suffix.
					Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(), productIdToBuy, "inapp", productIdToBuy + "_dev");
					PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
					// Request code 1001 must match the check in onActivityResult, otherwise
					// mClosed is never reset after the flow.
					startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				} catch (Exception e1) {
					mClosed = true;
				}
			}

			break;

		case R.id.ltSkinLogo:
			// Ignores the click unless more than 10 ms have passed since the stored snap time.
			if (Prefs.getSnapTime(this) + 10 < System.currentTimeMillis()) {

				SkinTag stag = (SkinTag) v.getTag();
				SkinInfo skin = stag.skin;
				// A purchased skin becomes the default and closes settings; an unpurchased one
				// starts the Amazon purchase of a fixed skin-pack item.
				if (skin.isPurchased()) {

					Prefs.setDefaultSkin(SettingsActivity.this, skin.getSkinName());
					finish();
					FlurryHelper.logSkinEvent(skin.getSkinName());
				} else {
					initiatePurchase("brivirel.skin.calculatorfree.skinpack0");
				}
			}
			break;

		case R.id.toggleSound:
			// The toggles show "enabled", while the preferences store "disabled", hence the
			// negation.
			Prefs.setSoundDisabled(this, !toggleButtonSound.isChecked());
			break;

		case R.id.toggleHistory:
			Prefs.setHistoryDisabled(this, !toggleButtonHistory.isChecked());
			break;
		}
	}

	private void writeToFile(String data) {
		try {
			// Creating the private file without append mode replaces any earlier contents; write
			// errors are dropped.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("config_out.txt", Context.MODE_PRIVATE));
			outputStreamWriter.write(data);
			outputStreamWriter.close();
		} catch (IOException e) {
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for request 1001 reopens the upgrade click, even a cancel. The upgrade is
		// applied only on RESULT_OK with purchase data whose JSON has a productId; malformed JSON
		// shows an error toast instead.
		if (requestCode == 1001) {
			mClosed = true;
			data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == RESULT_OK && purchaseData != null) {
				try {
					new JSONObject(purchaseData).getString("productId");
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_buy_success), 1500).show();

					Prefs.setUpgraded(getApplicationContext());
					AdvertisingManager.tryToHide();
					CalcApplication.single().updateSkins();

					Intent intent = getIntent();
					overridePendingTransition(0, 0);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();

					startActivity(intent);
				} catch (JSONException e) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.toast_buy_error), 1500).show();
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the visible page so onCreate can return to it after recreation.
		outState.putInt(EXTRA_CURRENT_SCREEN, mPager.getCurrentScreen());
		super.onSaveInstanceState(outState);
	}

	private HorizontalPager mPager;

	private LinearLayout mGroup;

	private long mLastClickBannerTime;

	private boolean mClosed = true;
	private ToggleButton toggleButtonSound;
	private ToggleButton toggleButtonHistory;

	private static final String EXTRA_CURRENT_SCREEN = "EXTRA_CURRENT_SCREEN";

	/**
	 * Attached to each pager page as its tag; skin is null on the upgrade page.
	 */
	private static class SkinTag {
		SkinInfo skin;
		ImageView image;
	}

	private void initiatePurchase(String sku) {
		// Without a connected network only an information dialog is shown and no purchase request
		// is made.
		if (haveNetworkConnection()) {
			Toast.makeText(this, getResources().getString(R.string.toast_try_to_buy), Toast.LENGTH_SHORT).show();
			// A new observer is registered on every purchase attempt, bound to this activity.
			PurchasingManager.registerObserver(new CalcPurchaseObserver(SettingsActivity.this));
			PurchasingManager.initiatePurchaseRequest(sku);
		} else {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(getResources().getString(R.string.dialog_inet_title)).setMessage(getResources().getString(R.string.dialog_inet_text)).setCancelable(false).setPositiveButton(getResources().getString(R.string.dialog_inet_positive), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}
	}

	private boolean haveNetworkConnection() {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		// Only networks of type WIFI or MOBILE count, so a connection of any other type returns
		// false.
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected())
					haveConnectedWifi = true;
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Unloads the Amazon advertising extension, stores the upgrade, hides ads, then restarts this
	 * activity without animation so the pages are rebuilt.
	 */
	public void purchaseSuccess() {
		ExtensionManager.unloadExtension(ExtensionManager.ModuleId.ADVERT_AMAZON);
		Prefs.setUpgraded(getApplicationContext());
		AdvertisingManager.tryToHide();

		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();

		startActivity(intent);
	}
}
