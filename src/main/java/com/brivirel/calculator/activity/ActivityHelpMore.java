/*
 * Shows a calculator's help and "more" pages in a WebView owned by the help base class, while
 * other link types leave the view. onCreateLayout builds header, body and bottom bar through an
 * anonymous HelpDecorator and registers the same label-updating handler for eleven language codes.
 * openHelp picks a help page for the device language, trying a local file, then a localized asset,
 * then the English asset. openMore loads an English "more" page on Amazon devices and otherwise
 * falls back to openHelp. Link taps in the page go through mWebViewClient, which sends phone,
 * store, web and mailto links to other apps.
 */
package com.brivirel.calculator.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.brivirel.calculator.CalcApplication;
import com.brivirel.calculator.config.Const;
import com.brivirel.calculator.config.DeviceConfig;
import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.support.AppMessagesHelper;
import com.brivirel.calculator.support.FlurryHelper;
import com.brivirel.calculator.utils.ALog;
import com.brivirel.help.BaseActivityHelp;
import com.brivirel.help.HelpDecorator;
import com.brivirel.help.HelpManager;
import com.brivirel.help.LocalizationHandler;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class ActivityHelpMore extends BaseActivityHelp {
	
	/**
	 * Tag for the ALog entries written when the package lookup fails and when openMore fails.
	 */
	private static String TAG = ActivityHelpMore.class.getSimpleName();
	private String mLastLocaleUsed = "port";
	
	/**
	 * Installed on the page WebView in stylizeMiddleLayout, so every link tap in a help or more
	 * page passes through here.
	 */
	private WebViewClient mWebViewClient = new WebViewClient() {
		
		@Override
		@SuppressLint("NewApi")
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			// Phone, store and web links are handed to an external app
			boolean result = false;
			
			if(url.startsWith("tel:") ||
					url.startsWith("amzn:") ||
					url.startsWith("market:") ||
					url.startsWith("samsungapps::") ||
					url.startsWith("http://")||
					url.startsWith("https://")) {
			
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					result = true;
					
			} else if(url.startsWith("mailto:") && isEmailAppAvailable()){
				
				// mailto links are taken over only when isEmailAppAvailable finds a sender; with
				// no mail app they fall to the last branch and return false.
				result = true;
				
				String title = getResources().getString(R.string.email_chooser_title);
				// Stays empty if the package lookup throws, so the mail body is still built, just
				// without a version line.
				String versionName = "";
				try {
					PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					versionName = pInfo.versionName;
				} catch (PackageManager.NameNotFoundException e) {
					ALog.e(TAG, e.toString());
				}
				
				// Splits the mailto URL into recipient, subject and cc for the send intent.
				MailTo mt = MailTo.parse(url);
				
				Intent i = new Intent(Intent.ACTION_SEND);
				// Same MIME type that isEmailAppAvailable queries, so the chooser offers the apps
				// that check counted.
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL  , new String[]{mt.getTo()});
		        i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
		        // The cc extra is an array only when the URL carries a cc; otherwise the extra is
		        // null.
		        i.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{mt.getCc()});
		        // Three blank lines leave room for the user's text, then a dashed separator, the
		        // versionName and the device info string, e.g. "\n\n\n--------\n" + versionName +
		        // "\n" + deviceInfo.
		        i.putExtra(Intent.EXTRA_TEXT   , 
		        		"\n\n\n--------\n" + 
		        		versionName +
		        		"\n" + CalcApplication.single().getDeviceConfig().getDeviceInfo() );	        
		        // Wrapping in a chooser with the localized title asks the user to pick the mail
		        // app.
		        startActivity(Intent.createChooser(i, title));

			} else {
				result = false;
			}
			
			return result;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// An alpha of 00 makes the page background fully transparent, so the middle layout's
			// own background shows; it is reapplied after every finished page load.
			view.setBackgroundColor(Color.parseColor("#00F2F2F2"));
		}
		
	};
	
	/**
	 * Set only in stylizeBottom's Amazon branch and null otherwise; onConfigurationChanged checks
	 * btnHelp for null before reading it.
	 */
	private Button btnHelp, btnMore;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mWebView is read right after super.onCreate, so it has to exist by then; LOAD_NO_CACHE
		// makes each page load come from its file or asset rather than the WebView cache.
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics sessions are paired: started here and stopped in onStop.
		EasyTracker.getInstance(this).activityStart(this);
		FlurryHelper.onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
		FlurryHelper.onStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppMessagesHelper.onActivityResume(this);
		mWebView.onResume();
	}

	@Override
	protected void onPause() {
		// The messages helper is told before super.onPause, and the WebView is paused after it,
		// mirroring onResume.
		AppMessagesHelper.onActivityPause(this);
		super.onPause();
		mWebView.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		try {
			mWebView.destroy();
		} catch(Exception e) {
			
		}
	}
	
	@Override
	protected String getManufacturer() {
		// Returns the token "hide" on Amazon devices and "show" on every other manufacturer.
		String kindleShow = "show";
		if(DeviceConfig.getConfig().getManufacturer() == DeviceConfig.Manufacturer.AMAZON) {
				kindleShow = "hide";
		}
		return kindleShow;
	}

	@Override
	public void onCreateLayout() {		
		
		Resources rs = getResources();
		// fullHeight is used only for the quarter-height side margins; bottomHeight sizes the bar,
		// both buttons and their text.
		int fullHeight =  rs.getDimensionPixelSize(R.dimen.action_bar_full_height);
		int bottomHeight = rs.getDimensionPixelSize(R.dimen.action_bar_bottom_height);
		
		mHelpDecorator   = new HelpDecorator(this) {
			
			@Override
			public void stylizeHeaderLayout(View header) {
				// The header view is cast to RelativeLayout, so the base class must supply one for
				// this inflate to work.
				ActivityHelpMore.this.getLayoutInflater().inflate(
						R.layout.help_header_layout, (RelativeLayout) header);
				header.findViewById(R.id.imagebutton_back).setOnClickListener(
						new View.OnClickListener() {	
							@Override
							public void onClick(View v) {
								// The header's back button behaves like the system back key.
								onBackPressed();
							}
						}
				);
			}
									
			@Override
			public void stylizeMiddleLayout(View middleLayout) {
				super.stylizeMiddleLayout(middleLayout);						
				// The page WebView is found by id 50 inside the middle layout and cast, so that
				// view must be a WebView.
				WebView wv = (WebView) middleLayout.findViewById(50);
				
				middleLayout.setBackgroundColor(Color.parseColor("#F2F2F2"));

				// setLayerType exists only from API 11, hence the version check before switching
				// the WebView to a software layer.
				if (Build.VERSION.SDK_INT >= 11) {
					wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				
				wv.setWebViewClient(mWebViewClient);
			}
			
			@Override
			public void stylizeBottom(View bottomLayout) {
				super.stylizeBottom(bottomLayout);
				
				// The styled bar needs both an Amazon device and a default market other than
				// Google; every other combination takes the else branch and collapses the bar.
				if ((DeviceConfig.getConfig().getManufacturer() == DeviceConfig.Manufacturer.AMAZON) &&
						(Const.DEFAULT_MARKET != DeviceConfig.Market.GOOGLE)) {
										
					RelativeLayout.LayoutParams
							lpBottom = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
					
					lpBottom.height = bottomHeight;
					bottomLayout.setBackgroundColor(0xFF515151);
					
					// Stored in fields so onConfigurationChanged can later test btnHelp; ids 10
					// and 30 must match the buttons the base layout creates.
					btnHelp = (Button) bottomLayout.findViewById(10);
					btnMore = (Button) bottomLayout.findViewById(30);
					btnHelp.setBackgroundColor(0x00000000);
					btnMore.setBackgroundColor(0x00000000);
					btnMore.setGravity(Gravity.CENTER_VERTICAL);
					
					RelativeLayout.LayoutParams 
						lpHelp = (RelativeLayout.LayoutParams) btnHelp.getLayoutParams();
					lpHelp.height = bottomHeight;
					lpHelp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
					// Side margins are a quarter of the full action bar height, e.g. 96 px gives
					// 24 px on each side.
					lpHelp.leftMargin = fullHeight / 4;
					RelativeLayout.LayoutParams 
						lpMore = (RelativeLayout.LayoutParams) btnMore.getLayoutParams();
					lpMore.height = bottomHeight;
					lpMore.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
					lpMore.rightMargin = fullHeight / 4;
					
					// The first state row that matches wins: pressed, selected and enabled buttons
					// all get white, and only a disabled button uses setting_action_bar_over; a
					// pressed enabled button matches the first row.
					ColorStateList colorStateList = new ColorStateList(
			                new int[][] { 
									new int[] { android.R.attr.state_pressed},	
									new int[] { android.R.attr.state_selected}, 
			                        new int[] { android.R.attr.state_enabled}, 
			                        new int[] {-android.R.attr.state_enabled},
			                    },
							new int[] { 
									0xFFFFFFFF,		
									0xFFFFFFFF,		
									0xFFFFFFFF,
									rs.getColor(R.color.setting_action_bar_over)
							}
							
					);
					
					btnHelp.setTypeface(null, Typeface.BOLD);
					btnHelp.setText(getResources().getString(R.string.help_button));
					btnMore.setTypeface(null, Typeface.BOLD);
					btnHelp.setTextColor(colorStateList);
					btnMore.setTextColor(colorStateList);
					btnMore.setText(getResources().getString(R.string.more_button));
					// Text size is a third of the bar height in pixels with integer division, e.g.
					// a 50 px bar gives 16 px text.
					btnHelp.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomHeight / 3); 
					btnMore.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomHeight / 3); 
					
				} else {
					RelativeLayout.LayoutParams 
						lpBottom = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
					// A height of zero hides the bar; here setLayoutParams is called so the layout
					// picks up the new height.
					lpBottom.height= 0;
					bottomLayout.setLayoutParams(lpBottom);
				}	
			}
		};
		
		// Each of the eleven handlers is identical: it sets the base class's mBtnHelp and mBtnMore
		// labels, not btnHelp and btnMore, from HelpDecorator's text for the given language.
		addLocalization("en", new LocalizationHandler() {			
			@Override
			public void onLocaleChanged(String lang, View mainLayout) {
				mBtnHelp.setText(HelpDecorator.getHelpLabel(lang));
				mBtnMore.setText(HelpDecorator.getMoreLabel(lang));
			}
		});
		addLocalization("ru", new LocalizationHandler() {			
			@Override
			public void onLocaleChanged(String lang, View mainLayout) {
				mBtnHelp.setText(HelpDecorator.getHelpLabel(lang));
				mBtnMore.setText(HelpDecorator.getMoreLabel(lang));
			}
		});
		addLocalization("fr", new LocalizationHandler() {			
			@Override
			public void onLocaleChanged(String lang, View mainLayout) {
				mBtnHelp.setText(HelpDecorator.getHelpLabel(lang));
				mBtnMore.setText(HelpDecorator.getMoreLabel(lang));
			}
		});
		addLocalization("ar", new LocalizationHandler() {			
			@Override
			public void onLocaleChanged(String lang, View mainLayout) {
				mBtnHelp.setText(HelpDecorator.getHelpLabel(lang));
				mBtnMore.setText(HelpDecorator.getMoreLabel(lang));
			}
		});
		addLocalization("de", new LocalizationHandler() {			
			@Override
			public void onLocaleChanged(String lang, View mainLayout) {
				mBtnHelp.setText(HelpDecorator.getHelpLabel(lang));
				mBtnMore.setText(HelpDecorator.getMoreLabel(lang));
			}
		});
		addLocalization("it", new LocalizationHandler() {			
			@Override
			public void onLocaleChanged(String lang, View mainLayout) {
				mBtnHelp.setText(HelpDecorator.getHelpLabel(lang));
				mBtnMore.setText(HelpDecorator.getMoreLabel(lang));
			}
		});
		addLocalization("es", new LocalizationHandler() {			
			@Override
			public void onLocaleChanged(String lang, View mainLayout) {
				mBtnHelp.setText(HelpDecorator.getHelpLabel(lang));
				mBtnMore.setText(HelpDecorator.getMoreLabel(lang));
			}
		});
		addLocalization("tr", new LocalizationHandler() {			
			@Override
			public void onLocaleChanged(String lang, View mainLayout) {
				mBtnHelp.setText(HelpDecorator.getHelpLabel(lang));
				mBtnMore.setText(HelpDecorator.getMoreLabel(lang));
			}
		});
		addLocalization("th", new LocalizationHandler() {			
			@Override
			public void onLocaleChanged(String lang, View mainLayout) {
				mBtnHelp.setText(HelpDecorator.getHelpLabel(lang));
				mBtnMore.setText(HelpDecorator.getMoreLabel(lang));
			}
		});	
		addLocalization("zh", new LocalizationHandler() {			
			@Override
			public void onLocaleChanged(String lang, View mainLayout) {
				mBtnHelp.setText(HelpDecorator.getHelpLabel(lang));
				mBtnMore.setText(HelpDecorator.getMoreLabel(lang));
			}
		});
		addLocalization("nl", new LocalizationHandler() {			
			@Override
			public void onLocaleChanged(String lang, View mainLayout) {
				mBtnHelp.setText(HelpDecorator.getHelpLabel(lang));
				mBtnMore.setText(HelpDecorator.getMoreLabel(lang));
			}
		});		
		setAutoHandleLocaleChange(false);
	}
	
	@Override
	@JavascriptInterface
	protected String getOrientation() {
		String res = "";
		
		// Any orientation other than landscape, including undefined or square, reports "port".
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){
			res = "land";
		} else {
			res = "port";
		}

		return res;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		// On Amazon devices with the styled bar, when btnHelp exists and is enabled, a
		// configuration change such as rotation reloads the more page through openMore.
		if((DeviceConfig.getConfig().getManufacturer() 
				== DeviceConfig.Manufacturer.AMAZON) &&
				btnHelp != null &&
				(btnHelp.isEnabled())){
			openMore();
		}
	}
	
	@Override
	@JavascriptInterface
	protected String getMoreSize() {
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		String size = "def";

		// Both checks run in order so the narrower bucket wins: a width of 720 px gives "def", 480
		// gives "res2", and 320 gives "res1".
		if(display.getWidth() <= 600) {
			size = "res2";
		}
		
		if(display.getWidth() <= 320) {
			size = "res1";
		}
		return size;
	}
	
	@SuppressLint("JavascriptInterface")
	@Override
	protected void openMore() {
		// Non-Amazon devices get the help page instead of the more page.
		if(DeviceConfig.getConfig().getManufacturer() == DeviceConfig.Manufacturer.AMAZON) {
			try {
				
				// The "more" page is always shown in English
				String lang = Locale.ENGLISH.toString();
				
					// A file at the local more path is preferred; when none exists, the bundled
					// English asset is loaded, with the same "AndroidFunction" interface in both
					// cases.
					File aboutFile = new File(HelpManager.getMoreLocalPath(lang));
					if (aboutFile.exists()) {
						mWebView.addJavascriptInterface(mJSHandlerMore, "AndroidFunction");
						mWebView.loadUrl("file:///" + HelpManager.getMoreLocalPath(lang));
					} else {
						mWebView.addJavascriptInterface(mJSHandlerMore, "AndroidFunction");
						mWebView.loadUrl("file:///android_asset/" + HelpManager.getMoreAssetPath(lang));
					}
					
			} catch (Exception ex) {
				// A failure is only logged, so the WebView keeps whatever page it showed before.
				ALog.e(TAG, ex.getMessage(), ex);
			}
			
		} else {
			openHelp();
		}
	}

	@Override
	protected void openHelp() {
		
		// Any language code containing "zh" is folded to "zh" so it matches the single Chinese
		// page name.
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		
		boolean isChina = lang.contains("zh");
		
		try {
			if (isChina) {
				lang = "zh";
			}
			
			String helpLocalPath = HelpManager.getHelpLocalPath(lang);
			
			File aboutFile = new File(helpLocalPath);			
		  	// The interface is added before loadUrl because a newly added JavaScript interface
		  	// becomes visible only to pages loaded after the call.
		  	mWebView.addJavascriptInterface(mJSHandlerHelp, "AndroidFunction");
			
			if (aboutFile.exists()) {
				mWebView.loadUrl("file:///" + helpLocalPath);
			} else {
				
				String localizedHelpAssetPath = HelpManager.getHelpAssetPath(lang);
				
				// Second and third fallbacks: the localized asset if it opens, else the English
				// asset, e.g. "pt" with no local file and no "pt" asset shows English help.
				if (isAssetExists(this, localizedHelpAssetPath)) {	
					mWebView.loadUrl("file:///android_asset/" + localizedHelpAssetPath);
				} else {
					mWebView.loadUrl("file:///android_asset/" + HelpManager.getHelpAssetPath("en"));
				}
			}
			
		} catch (Exception ex) {}
	}

	/**
	 * Tests existence by opening the asset and closing it at once; any exception, including a
	 * missing file, yields false.
	 */
	public static boolean isAssetExists(Context context, String path) {
		boolean bAssetOk = false;
		
	    try {
	        InputStream stream = context.getAssets().open(path);
	        stream.close();
	        bAssetOk = true;
	    } catch (Exception e) {
	        bAssetOk = false;
	    }
	    return bAssetOk;
	}
	
	/**
	 * True when at least one activity accepts ACTION_SEND with message/rfc822 under
	 * MATCH_DEFAULT_ONLY, the same intent type the mailto branch sends.
	 */
	private boolean isEmailAppAvailable() {
	    final PackageManager packageManager = getPackageManager();
	    final Intent testIntent = new Intent(Intent.ACTION_SEND);
	    testIntent.setType("message/rfc822");
	    List<?> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
	    
	    return (list.size() > 0);
	}
}
