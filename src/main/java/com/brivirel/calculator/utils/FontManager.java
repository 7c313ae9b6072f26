/*
 * Loads a fixed set of typefaces from the app's assets once, when single() is first called, using
 * the application object as the context, and keeps them in final fields. getFont maps a bare font
 * file name to one of those typefaces.
 */
package com.brivirel.calculator.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.brivirel.calculator.CalcApplication;

public class FontManager {
	private static FontManager sInstance;

	public final Typeface DEFAULT;

	public final Typeface CALCDOODLE;
	public final Typeface CALCMODERN;
	public final Typeface CALCNATIVE;
    public final Typeface CALCNATIVE2;
	public final Typeface HELVETICALTSTDCOND;
	public final Typeface HELVETICALTSTDROMAN;
	public final Typeface HELVETICANEUE;

	private FontManager(Context ctx) {
		final AssetManager assets = ctx.getAssets();

		DEFAULT = Typeface.defaultFromStyle(Typeface.NORMAL);

		// Typeface.createFromAsset throws when an asset is missing, so each of these files must
		// exist under assets/fonts for construction to succeed.
		CALCDOODLE = Typeface.createFromAsset(assets, "fonts/calcdoodle.otf");
		CALCMODERN = Typeface.createFromAsset(assets, "fonts/calcmodern.otf");
		// CALCNATIVE2 holds calcnative_4.ttf, and getFont returns it for that file name.
		CALCNATIVE2 = Typeface.createFromAsset(assets, "fonts/calcnative_4.ttf");
		CALCNATIVE = Typeface.createFromAsset(assets, "fonts/calcnative.otf");
		HELVETICALTSTDCOND = Typeface.createFromAsset(assets, "fonts/helveticaltstdcond.otf");
		HELVETICALTSTDROMAN = Typeface.createFromAsset(assets, "fonts/helveticaltstdroman.ttf");
		HELVETICANEUE = Typeface.createFromAsset(assets, "fonts/helveticaneue.ttf");
	}

	public static FontManager single() {
		if (sInstance == null) {
			sInstance = new FontManager(CalcApplication.single());
		}

		return sInstance;
	}

	/**
	 * 
	 * @param name
	 *            - a Font file name, eg. "helveticaltstdcond.otf"
	 * @return the matching typeface, or DEFAULT for an unknown name
	 */
	public Typeface getFont(String name) {
		// Names are compared exactly and case-sensitively, without the "fonts/" prefix; a null
		// name throws NullPointerException.
		if (name.equals("calcdoodle.otf")) {
			return CALCDOODLE;
		} else if (name.equals("calcmodern.otf")) {
			return CALCMODERN;
		} else if (name.equals("calcnative.otf")) {
			return CALCNATIVE;
        } else if (name.equals("calcnative_4.ttf")) {
            return CALCNATIVE2;
		} else if (name.equals("helveticaltstdcond.otf")) {
			return HELVETICALTSTDCOND;
		} else if (name.equals("helveticaltstdroman.ttf")) {
			return HELVETICALTSTDROMAN;
		} else if (name.equals("helveticaneue.ttf")) {
			return HELVETICANEUE;
		}

		return DEFAULT;
	}

}
