/*
 * Turns the stored skin preference into one of five skins, styles calculator key TextViews for a
 * chosen skin, and builds the list of skins offered for the build market and upgrade state.
 * getCurrentAppliedSkin reads the preference on every call, and its result is what applySkin
 * expects for each key. An instance keeps its list in mSkins, which init rebuilds both from the
 * constructor and from reinitAndGetSkins. Two static helpers read a whole stream or file into a
 * String.
 */
package com.brivirel.calculator.skin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.brivirel.calculator.CalcApplication;
import com.brivirel.calculator.config.Const;
import com.brivirel.calculator.config.DeviceConfig;
import com.brivirel.calculator.gp.R;
import com.brivirel.calculator.ui.KeyboardLayout;
import com.brivirel.calculator.utils.FontManager;
import com.brivirel.calculator.utils.Prefs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;


public class SkinManager {
	public static enum Skin{
		DEFAULT,
		MODERN,
		DOODLE,
		GIRL,
		OLD
	}
	
	public static final String SKU="brivirel.skin.calculatorfree.skinpack0";
	public static final String SKIN_NAME_DEFAULT = "default";
	public static final String SKIN_NAME_MODERN = "modern";
	public static final String SKIN_NAME_DOODLE = "doodle";

	
	public static final String SKIN_NAME_GIRL = "girl";
	public static final String SKIN_NAME_OLD = "old";

	
	/**
	 * getSkins hands out this same list object, so a later init clears and refills the list that
	 * callers already hold.
	 */
	private ArrayList<SkinInfo> mSkins = new ArrayList<SkinInfo>();

	public static Skin getCurrentAppliedSkin()
	{
		String currentSkin = Prefs.getDefaultSkin(CalcApplication.single());
		// Checks run in order and match by substring, not equality: a name containing both
		// "modern" and "doodle" gives MODERN. MODERN and DOODLE count only when the market is
		// GOOGLE, and GIRL and OLD only when it is not. Any other name, including a skin from the
		// other market, falls back to DEFAULT.
		return Const.DEFAULT_MARKET == DeviceConfig.Market.GOOGLE && currentSkin.contains(SKIN_NAME_MODERN) ? Skin.MODERN :
			Const.DEFAULT_MARKET == DeviceConfig.Market.GOOGLE && currentSkin.contains(SKIN_NAME_DOODLE)? Skin.DOODLE :					
				Const.DEFAULT_MARKET != DeviceConfig.Market.GOOGLE && currentSkin.contains(SKIN_NAME_GIRL) ?  Skin.GIRL :
					Const.DEFAULT_MARKET != DeviceConfig.Market.GOOGLE && currentSkin.contains(SKIN_NAME_OLD) ?  Skin.OLD : Skin.DEFAULT;				
	}

	public SkinManager(Context ctx) {
		init(ctx);
	}

	/**
	 * Every key is centred and kept to one line before any skin-specific settings are applied.
	 */
	private static void applyStyleButton(TextView style) {
		style.setGravity(Gravity.CENTER);
		style.setSingleLine();		
	}
	
    /**
     * Each skin sets the font, the text colour and sometimes a shadow and background. A key type
     * missing from a skin's switch keeps the value assigned just before that switch, and
     * shadowWidth stays 0 unless the skin reads the shadow dimension.
     */
    public static void applySkin(TextView textView, Skin currentSkin, KeyboardLayout.KeyType ktype) {
    	applyStyleButton(textView);    	
    	float shadowWidth = 0;
    	
    	final Resources rs = textView.getResources();
    	
    	if (currentSkin == Skin.DEFAULT) {
    		textView.setIncludeFontPadding(true);    		    	
    		textView.setTypeface(FontManager.single().CALCNATIVE2);
    		textView.setTextColor(rs.getColor(R.color.btn_text_color_default2));
    		shadowWidth = textView.getContext().getResources().getDimension(R.dimen.shadow);
    		
    		// btn_red2 is the fallback for key types not listed below, so FUNC_LEFT_TOP keys get
    		// the red background in this skin.
    		int resId = R.drawable.btn_red2; 
    		switch (ktype) {
					case DIGIT:
						resId = R.drawable.btn_black2;
						break;
					case MEMORY:
						resId = R.drawable.btn_red2;
						break;
					case DOT:
						resId = R.drawable.btn_black2;
						break;
					case EQUAL: 
						resId = R.drawable.btn_orange2;
						break;
					case FUNC_BASE: 
						resId = R.drawable.btn_red2;
						break;
				}    			
    		textView.setBackgroundResource(resId);
    	} 
    	else if (currentSkin == Skin.MODERN) {
    		textView.setIncludeFontPadding(true);    		    	
    		textView.setTypeface(FontManager.single().CALCMODERN);
    		textView.setTextColor(Color.BLACK);
    		textView.setBackgroundResource(R.drawable.sl_btn_modern);
    	} 
    	else if (currentSkin == Skin.DOODLE) {
    		// Only the typeface and text colour change here; the background and font padding are
    		// left as they were. FUNC_BASE and EQUAL get red text rgb(203, 0, 56), and every other
    		// type gets black.
    		textView.setTypeface(FontManager.single().CALCDOODLE);    		
    		switch (ktype) {
				case FUNC_BASE: 
				case EQUAL: 
					textView.setTextColor(Color.rgb(203, 0, 56));
					break;
				default:
					textView.setTextColor(Color.BLACK);
					break;
			}
    	}
    	else if (currentSkin == Skin.GIRL) {
    		textView.setIncludeFontPadding(true);
    		textView.setTypeface(FontManager.single().CALCNATIVE);
    		textView.setTextColor(rs.getColor(R.color.btn_girl_text_color));
    		shadowWidth = textView.getContext().getResources().getDimension(R.dimen.shadow);
			// The vertical offset is the negated radius, so the shadow sits above the text. For
			// example, a shadow dimension of 2px gives radius 2 and offset (0, -2).
			textView.setShadowLayer(shadowWidth, 0, -1 * shadowWidth, rs.getColor(R.color.btn_girl_text_shadow_color));
		
    		// Pink covers DIGIT, DOT and any unlisted type; EQUAL, FUNC_BASE, MEMORY and
    		// FUNC_LEFT_TOP switch to purple.
    		int resId = R.drawable.sl_btn_girl_pink;
    		switch (ktype) {
				case DIGIT:
				case DOT:
					resId = R.drawable.sl_btn_girl_pink;
					break;
				case EQUAL: 
				case FUNC_BASE: 
				case MEMORY:
				case FUNC_LEFT_TOP: 
					resId = R.drawable.sl_btn_girl_purple;
					break;
			}
    		textView.setBackgroundResource(resId);
    	} 
    	else if (currentSkin == Skin.OLD) {
    		textView.setIncludeFontPadding(true);        	
    		textView.setTypeface(FontManager.single().CALCNATIVE);
    		shadowWidth = textView.getContext().getResources().getDimension(R.dimen.shadow);
    		
    		// The grey drawable and colours are the defaults, and only MEMORY and FUNC_LEFT_TOP
    		// switch to the black set, so EQUAL and FUNC_BASE keys stay grey.
    		int resId = R.drawable.sl_btn_old_grey;
    		int colorId = R.color.btn_old_grey_text_color;
    		int colorIdShadow = R.color.btn_old_grey_text_shadow_color;
    		switch (ktype) {
				case DIGIT:
				case DOT:
					resId = R.drawable.sl_btn_old_grey;
					colorId = R.color.btn_old_grey_text_color;
					colorIdShadow = R.color.btn_old_grey_text_shadow_color;
					break;
				case MEMORY:
				case FUNC_LEFT_TOP: 
					resId = R.drawable.sl_btn_old_black;
					colorId = R.color.btn_old_black_text_color;
					colorIdShadow = R.color.btn_old_black_text_shadow_color;
					break;
			}
    		// Colours are applied after the switch, so one set of calls serves every key type.
    		textView.setTextColor(rs.getColor(colorId));
    		textView.setShadowLayer(shadowWidth, 0, -1 * shadowWidth, rs.getColor(colorIdShadow));
    		textView.setBackgroundResource(resId);
    	} 
	}
    
	/**
	 * The list always starts with the default skin and holds one or three entries. On GOOGLE,
	 * doodle and modern are added only when Prefs.isUpgraded is true; every other market always
	 * adds girl and old. For example, a GOOGLE build that is not upgraded gets only [default].
	 * Every entry has a null SKU.
	 */
	public void init(Context ctx) {
		mSkins.clear();
		
		mSkins.add(new SkinInfo(SKIN_NAME_DEFAULT, null));
		
		if (Const.DEFAULT_MARKET == DeviceConfig.Market.GOOGLE && Prefs.isUpgraded(ctx)) {
			mSkins.add(new SkinInfo(SKIN_NAME_DOODLE, null));
			mSkins.add(new SkinInfo(SKIN_NAME_MODERN, null));
		}
		
		if (Const.DEFAULT_MARKET != DeviceConfig.Market.GOOGLE) {
			mSkins.add(new SkinInfo(SKIN_NAME_GIRL, null));
			mSkins.add(new SkinInfo(SKIN_NAME_OLD, null));			
		}
	}

	public ArrayList<SkinInfo> getSkins() {
		return mSkins;
	}
	
	/**
	 * Runs init again, so a change in Prefs.isUpgraded since construction shows up in the returned
	 * list.
	 */
	public ArrayList<SkinInfo> reinitAndGetSkins(Context ctx) {
		init(ctx);
		return mSkins;
	}

	/**
	 * Copies chunks until read returns -1. The finally block closes both streams, including the
	 * caller's, even when reading throws. toString decodes the bytes with the platform default
	 * charset.
	 */
	public static String loadTextFileContent(InputStream file) throws IOException {
		final BufferedInputStream ifs = new BufferedInputStream(file);
		final ByteArrayOutputStream sb = new ByteArrayOutputStream();

		try {
			byte buf[] = new byte[8096];
			int readed;
			while ((readed = ifs.read(buf)) != -1) {
				sb.write(buf, 0, readed);
			}
		}
		finally {
			sb.close();
			ifs.close();
		}

		return sb.toString();
	}

	public static String loadTextFileContent(String fileName) throws IOException {
		// If opening the file fails, the exception is thrown before the try block, so there is
		// nothing yet to close.
		final BufferedInputStream ifs = new BufferedInputStream(new FileInputStream(fileName));
		final ByteArrayOutputStream sb = new ByteArrayOutputStream();

		try {
			byte buf[] = new byte[8096];
			int readed;
			while ((readed = ifs.read(buf)) != -1) {
				sb.write(buf, 0, readed);
			}
		}
		finally {
			sb.close();
			ifs.close();
		}

		return sb.toString();
	}
}
