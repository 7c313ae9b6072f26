/*
 * Shows one in-app promotion from intent extras, either as a text alert dialog or as a banner
 * image read from AppMessagesImageCache. onCreate reads the extras and finds its layout and views
 * by resource name at runtime. It finishes at once, without reporting anything, when a layout, a
 * view or the bitmap is missing. Tapping the banner or pressing the dialog's OK button opens mUrl
 * and reports AR_OK with a click message to AppMessagesSession; the close view or cancel button
 * reports AR_CANCEL; either way the screen then finishes. For banners, internalUpdateViews resizes
 * the image view, turns the image and moves the close view again on every configuration change,
 * keeping mFirstRotation across calls.
 */
package com.brivirel.appmessages;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

public class AppMessagesActivity extends AppMessagesBaseActivity {
	/**
	 * Intent extra key; when true the window is made full screen, otherwise the full-screen flag
	 * is cleared.
	 */
	static final String EXTRA_FULL_SCREEN = "is_full_screen";
	private int mCompainID;
	/**
	 * The instance ID, which defaults to 0, identifies this screen in every onActivityResult call.
	 */
	private int mInstanceID;
	private String mType;
	private String mAppSdkKey;
	private String mUrl;
	private String mHeader;
	private String mMessage;
	private String mMessageOk;
	private String mMessageCancel;
	/**
	 * Resource ids from getIdentifier; 0 means the name was not found in the app package.
	 */
	private int r_layout_activity;
	private int r_id_image;
	private int r_id_image_layout;
	private int r_id_image_close;
	private ImageView mBannerImg;
	private ImageView mCloseImg;
	/**
	 * The close view's own layout params, changed in place by the alignButton methods.
	 */
	private RelativeLayout.LayoutParams mCloseParams;
	private Display mDisplay;
	private String mLANDSCAPE_url;
	private String mPORTRAIT_url;

	/**
	 * Rotation the banner is laid out against; -1 until internalUpdateViews first runs.
	 */
	private int mFirstRotation = -1;

	private boolean isImageActive = false;
	private boolean isPortraitActive = false;
	/**
	 * True when the short screen side is at least 1200 px; the banner view and image are then
	 * drawn at twice the bitmap size.
	 */
	private boolean isDoubleSizeRequested = false;

	/**
	 * Bitmap size, already doubled in double-size mode; internalUpdateViews swaps the two values
	 * for rotated layouts.
	 */
	private int _originalBannerWidth;
	private int _originalBannerHeight;

	/**
	 * Reused for every layout pass; each setRotate call resets it before the optional scale is
	 * added.
	 */
	private Matrix mBannerMatrix = new Matrix();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent i = getIntent();

		// check for flags
		if (i.getBooleanExtra(EXTRA_FULL_SCREEN, false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		mDisplay = wm.getDefaultDisplay();
		
		Point screenRect = getScreenRect(mDisplay);
		Point mScreenRect;
		
		// Orders the size so x is the short side whatever the current rotation: 2560x1600 becomes
		// 1600x2560, so x is 1600 and double size is on; 1080x1920 leaves it off.
		if(screenRect.x < screenRect.y)
			mScreenRect = screenRect;
		else
			mScreenRect = new Point(screenRect.y,screenRect.x);
		
		isDoubleSizeRequested = (mScreenRect.x >= 1200);

		if (i.getExtras() != null) {
			// Read all information from intent
			mType = i.getStringExtra("type");
			mAppSdkKey = i.getStringExtra("promotion_app_sdk_key");

			mLANDSCAPE_url = i.getStringExtra("LANDSCAPE_url");
			mPORTRAIT_url = i.getStringExtra("PORTRAIT_url");

			// The portrait image is chosen whenever no landscape URL is given; if the portrait URL
			// is missing too, getImage returns null and the screen closes.
			if(mLANDSCAPE_url != null)
				isPortraitActive = false;
			else
				isPortraitActive = true;

			mCompainID = i.getIntExtra("compaignID", 0);
			mInstanceID = i.getIntExtra("instanceID", 0);
			mUrl = i.getStringExtra("url");
			mHeader = i.getStringExtra("header");
			mMessage = i.getStringExtra("message");
			mMessageOk = i.getStringExtra("message_ok");
			mMessageCancel = i.getStringExtra("message_cancel");

			String search_layout;

			String packName = getPackageName();
			Resources res = getResources();

			// Any type other than "text" is shown as an image banner.
			if (mType.equals("text")) {
				search_layout = "__appmessages_activity_text";
			} else {
				// Locks to the sensor variant of the starting orientation, so the device can turn
				// 180 degrees but not switch between portrait and landscape.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}

				search_layout = "__appmessages_activity_image";

				r_id_image = res.getIdentifier("appmessages_image", "id", packName);
				r_id_image_layout = res.getIdentifier("appmessages_image_layout", "id", packName);
				r_id_image_close = res.getIdentifier("appmessages_close", "id", packName);

				if ((r_id_image == 0) || (r_id_image_close == 0)) {
					finish();
					return;
				}
			}

			r_layout_activity = res.getIdentifier(search_layout, "layout", packName);

			if (r_layout_activity == 0) {
				finish();
				return;
			}

			setContentView(r_layout_activity);

			if (mType.equals("text")) {
				AlertDialog.Builder builder;

				if (Build.VERSION.SDK_INT >= 11) {
					builder = new AlertDialog.Builder(this);
				}

				else {
					builder = new AlertDialog.Builder(this);
				}

				builder.setTitle(mHeader);
				builder.setMessage(mMessage);

				// Touches outside the dialog do not dismiss it; only its buttons end it.
				builder.setCancelable(false);

				// An empty OK text leaves the dialog with only the cancel button.
				if(mMessageOk.length() != 0)
					builder.setPositiveButton(mMessageOk, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							positivButton();
						}
					});

				builder.setNegativeButton(mMessageCancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						negativeButton();
					}
				});

				// Consuming the search key keeps it from acting on the dialog; all other keys go
				// on to the default handling.
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// return true for block search key
						return (keyCode == KeyEvent.KEYCODE_SEARCH);
					}
				});

				AlertDialog dialog = builder.create();

				dialog.show();
			} else {
				isImageActive = true;

				// Make banner size
				mBannerImg = (ImageView)findViewById(r_id_image);

				mCloseImg = (ImageView)findViewById(r_id_image_close);

				mCloseParams = (RelativeLayout.LayoutParams)mCloseImg.getLayoutParams();

				// Without a URL the banner ignores touches and only the close view ends the
				// screen.
				if ((mUrl != null) && (mUrl.length() != 0)) {
					mBannerImg.setOnTouchListener(new View.OnTouchListener() {

						public boolean onTouch(View v, MotionEvent event) {

							// Returning true for every event keeps the gesture coming to this
							// view, so ACTION_UP arrives and triggers the click once.
							if (event.getAction() == MotionEvent.ACTION_UP) {
								positivButton();
							}

							return true;
						}
					});
				}

				mCloseImg.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						negativeButton();
					}
				});
				
				Bitmap mBanerBitmap;

				if (isPortraitActive) {
					mBanerBitmap = AppMessagesImageCache.get().getImage(mPORTRAIT_url);
				} else {
					mBanerBitmap = AppMessagesImageCache.get().getImage(mLANDSCAPE_url);
				}

				// A bitmap that is not cached closes the screen without a session report.
				if (mBanerBitmap == null) {
					finish();
				} else {
					// may be out of memory
					try {
						// The original is recycled only after the rounded copy exists, so if the
						// copy throws, the original is still valid and is shown.
						Bitmap bannerImage = roundImageCornres(mBanerBitmap);
						mBanerBitmap.recycle();
						mBanerBitmap = bannerImage;
					} catch (OutOfMemoryError e) {
						//If out of memory detected try to use original bitmap to avoid banner close
					} catch (Exception e) {
						//Just in case if something goes wrong
					}
					
					mBannerImg.setImageBitmap(mBanerBitmap);

					_originalBannerWidth = mBanerBitmap.getWidth();
					_originalBannerHeight = mBanerBitmap.getHeight();

					// A 400x300 bitmap becomes an 800x600 view here.
					if (isDoubleSizeRequested) {
						_originalBannerWidth *= 2;
						_originalBannerHeight *= 2;
					}

					internalUpdateViews();
				}
			}
		}
	}

	/**
	 * Counts as OK even when there is no mUrl or no activity can open it. The message carries
	 * MSG_SEND_CLICK plus the campaign, instance and SDK key.
	 */
	private void positivButton() {
		// Any failure to parse or launch the view intent is swallowed, so the click is still
		// reported.
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
			startActivity(intent);
		} catch (Exception e) {
			// Simply ignore exception
		}

		Message msg = new Message();
		msg.what = AppMessagesHandler.MSG_SEND_CLICK;
		msg.getData().putInt("compaignID", mCompainID);
		msg.getData().putInt("instanceID", mInstanceID);
		msg.getData().putString("promotion_app_sdk_key", mAppSdkKey);

		// The session is told before finish so the result goes out even though the activity closes
		// right after.
		AppMessagesSession.onActivityResult(mInstanceID, ActivityResult.AR_OK, msg);
		finish();
	}

	private void negativeButton() {
		AppMessagesSession.onActivityResult(mInstanceID, ActivityResult.AR_CANCEL, null);
		finish();
	}

	/**
	 * Back does nothing; the screen closes only through the OK or cancel paths.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only banners need re-layout; the text dialog handles rotation itself.
		if (isImageActive)
			internalUpdateViews();
	}

	/**
	 * Returns the full display size including system bars where possible: API 13 to 16 call the
	 * raw size getters through reflection, API 17 and up use getRealSize, and older releases use
	 * getWidth and getHeight. A reflection failure is rethrown and ends onCreate.
	 */
	@SuppressLint("NewApi")
	private Point getScreenRect(Display display) {
		Point size = new Point();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			{
				try {
					Method getRawWidth = Display.class.getMethod("getRawWidth");
					Method getRawHeight = Display.class.getMethod("getRawHeight");
					size.x = (Integer) getRawWidth.invoke(display);
					size.y = (Integer) getRawHeight.invoke(display);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
			display.getRealSize(size);
		} else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}

		return size;
	}

	/**
	 * Scales by the physical horizontal dpi over 160, not by the density bucket: at an xdpi of
	 * 320, 3 dp gives round(3 * 2) = 6 px.
	 */
	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	/**
	 * Paints the original through a clamped shader into a rounded rectangle of the same size on a
	 * new ARGB_8888 bitmap, so the corners stay transparent; the radius is 3 dp.
	 */
	private Bitmap roundImageCornres(Bitmap originalBitmap) {
		BitmapShader shader = new BitmapShader(originalBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);

		RectF rect = new RectF(0.0f, 0.0f, originalBitmap.getWidth(), originalBitmap.getHeight());

		Bitmap newBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(),
		    Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);

		final int roundSize = dpToPx(3);
		canvas.drawRoundRect(rect, roundSize, roundSize, paint);

		return newBitmap;
	}

	/**
	 * Picks view size, image rotation and close-view corner from the current rotation and the one
	 * first seen. Each pivot is chosen so the turned image lands at the view origin: -90 about
	 * (w/2, w/2) maps (x, y) to (y, w - x), filling an h-wide, w-tall view; +90 about (h/2, h/2)
	 * maps it to (h - y, x). Example: an 800x600 doubled banner at rotation 90 gets a 600x800
	 * view.
	 */
	private void internalUpdateViews() {
		final int currentRotation = mDisplay.getRotation();

		if (isPortraitActive) {
			// Upright rotations give the natural size and become the reference rotation.
			if ((currentRotation == Surface.ROTATION_0) || (currentRotation == Surface.ROTATION_180)) {
				mFirstRotation = currentRotation;
				mBannerImg.getLayoutParams().width = _originalBannerWidth;
				mBannerImg.getLayoutParams().height = _originalBannerHeight;
			} else {
				// Starting sideways with no upright rotation seen yet assumes rotation 0 as the
				// reference.
				if (mFirstRotation == -1)
					mFirstRotation = Surface.ROTATION_0;

				mBannerImg.getLayoutParams().width = _originalBannerHeight;
				mBannerImg.getLayoutParams().height = _originalBannerWidth;
			}

			// Which way to turn depends on the reference: from 0, rotation 90 needs -90 and
			// rotation 270 needs +90; from 180 the two are reversed.
			if (mFirstRotation == Surface.ROTATION_0) {
				if (currentRotation == Surface.ROTATION_90) {
					mBannerMatrix.setRotate(-90, _originalBannerWidth / 2, _originalBannerWidth / 2);
					alignButtonTopLeft();
				} else if (currentRotation == Surface.ROTATION_270) {
					mBannerMatrix.setRotate(90, _originalBannerHeight / 2, _originalBannerHeight / 2);
					alignButtonBottomRight();
				} else {
					mBannerMatrix.setRotate(0);
					alignButtonTopRight();
				}
			} else if (mFirstRotation == Surface.ROTATION_180) {
				if (currentRotation == Surface.ROTATION_90) {
					mBannerMatrix.setRotate(90, _originalBannerHeight / 2, _originalBannerHeight / 2);
					alignButtonBottomRight();
				} else if (currentRotation == Surface.ROTATION_270) {
					mBannerMatrix.setRotate(-90, _originalBannerWidth / 2, _originalBannerWidth / 2);
					alignButtonTopLeft();
				} else {
					mBannerMatrix.setRotate(0);
					alignButtonTopRight();
				}
			}
		} else {
			// For a landscape banner the rotations 90 and 270 set the reference and give the
			// swapped size; 0 and 180 keep the natural size.
			if ((currentRotation == Surface.ROTATION_90) || (currentRotation == Surface.ROTATION_270)) {
				mFirstRotation = currentRotation;
				mBannerImg.getLayoutParams().width = _originalBannerHeight;
				mBannerImg.getLayoutParams().height = _originalBannerWidth;
			} else {
				// With no sideways rotation seen yet, 90 is assumed as the reference.
				if (mFirstRotation == -1)
					mFirstRotation = Surface.ROTATION_90;

				mBannerImg.getLayoutParams().width = _originalBannerWidth;
				mBannerImg.getLayoutParams().height = _originalBannerHeight;
			}

			if (mFirstRotation == Surface.ROTATION_90) {
				if (currentRotation == Surface.ROTATION_0) {
					mBannerMatrix.setRotate(0);
					alignButtonBottomRight();
				} else if (currentRotation == Surface.ROTATION_180) {
					// Turning 180 about the centre maps (x, y) to (w - x, h - y), so the image
					// stays within the same w by h view.
					mBannerMatrix.setRotate(180, _originalBannerWidth / 2, _originalBannerHeight / 2);
					alignButtonTopLeft();
				} else {
					mBannerMatrix.setRotate(-90, _originalBannerWidth / 2, _originalBannerWidth / 2);
					alignButtonTopRight();
				}
			} else if (mFirstRotation == Surface.ROTATION_270) {
				if (currentRotation == Surface.ROTATION_0) {
					mBannerMatrix.setRotate(180, _originalBannerWidth / 2, _originalBannerHeight / 2);
					alignButtonTopLeft();
				} else if (currentRotation == Surface.ROTATION_180) {
					mBannerMatrix.setRotate(0);
					alignButtonBottomRight();
				} else {
					mBannerMatrix.setRotate(-90, _originalBannerWidth / 2, _originalBannerWidth / 2);
					alignButtonTopRight();
				}
			}
		}

		// preScale applies before the rotation, so bitmap pixels are doubled first and the pivots
		// above are already in doubled units.
		if (isDoubleSizeRequested) {
			mBannerMatrix.preScale(2.0f, 2.0f);
		}
		
		mBannerImg.setImageMatrix(mBannerMatrix);
		mBannerImg.invalidate();
	}

	/**
	 * Each align method sets two edge rules against the image layout and clears the other two by
	 * passing 0 as the anchor.
	 */
	private void alignButtonTopLeft() {
		mCloseParams.addRule(RelativeLayout.ALIGN_LEFT, r_id_image_layout);
		mCloseParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
		mCloseParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
		mCloseParams.addRule(RelativeLayout.ALIGN_TOP, r_id_image_layout);
	}

	private void alignButtonTopRight() {
		mCloseParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
		mCloseParams.addRule(RelativeLayout.ALIGN_RIGHT, r_id_image_layout);
		mCloseParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
		mCloseParams.addRule(RelativeLayout.ALIGN_TOP, r_id_image_layout);
	}

	private void alignButtonBottomRight() {
		mCloseParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
		mCloseParams.addRule(RelativeLayout.ALIGN_RIGHT, r_id_image_layout);
		mCloseParams.addRule(RelativeLayout.ALIGN_BOTTOM, r_id_image_layout);
		mCloseParams.addRule(RelativeLayout.ALIGN_TOP, 0);
	}
}
