/*
 * Holds process-wide static state for locating the help and more pages: a name generator and a
 * context set by init, and a flag choosing the storage root. Local path getters join the home dir,
 * the normalized language folder and the page file name, while remote and asset names come
 * straight from the generator. updateHelpAssets creates the temp and language folders and hands
 * both remote pages to an HtmlSyncManager that writes into the language folder. init must run
 * first, or the generator-based methods throw IllegalStateException.
 */
package com.brivirel.help;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.brivirel.help.htmlsync.AsyncResultHandler;
import com.brivirel.help.htmlsync.HtmlSyncManager;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class HelpManager {
	private static HelpNameGenerator sHelpNameGenerator;

	/**
	 * One lock shared by every sync manager this class creates.
	 */
	private static AtomicBoolean sFetchLock = new AtomicBoolean(false);
	private static Context sContext;
	/**
	 * False keeps files in internal storage; true prefers the external files dir and falls back to
	 * the cache dir.
	 */
	private static boolean sIsUseSd = false;
	
	/**
	 * The context is kept for the life of the process; getHomeDir needs it but has no init check
	 * of its own.
	 */
	public static void init(Context context, HelpNameGenerator helpNameGenerator) {
		sContext = context;
		sHelpNameGenerator = helpNameGenerator;
	}
	
	public static void setUseSd(boolean isUseSd){
		sIsUseSd = isUseSd;
	}
	
	public static String getHelpRemoteUrl(String language) {
		if (sHelpNameGenerator == null) {
			throw new IllegalStateException("Module not initialized, use init()");
		}
		return sHelpNameGenerator.getHelpRemoteUrl(language);
	}
	
	public static String getHelpAssetPath(String language) {
		if (sHelpNameGenerator == null) {
			throw new IllegalStateException("Module not initialized, use init()");
		}
		return sHelpNameGenerator.getHelpAssetUrl(language);
	}
	
	public static String getHelpLocalPath(String language) {
		if (sHelpNameGenerator == null) {
			throw new IllegalStateException("Module not initialized, use init()");
		}
		// Home dir, then the normalized language folder, then the page name; language "fr"
		// resolves to en/help_en.html under the home dir.
		return getHomeDir() + "/" + sHelpNameGenerator.normalizeLanguage(language) + "/" + sHelpNameGenerator.getHelpShortName(language);
	}

	public static String getMoreRemoteUrl(String language) {
		if (sHelpNameGenerator == null) {
			throw new IllegalStateException("Module not initialized, use init()");
		}
		return sHelpNameGenerator.getMoreRemoteUrl(language);
	}
	
	public static String getMoreAssetPath(String language) {
		if (sHelpNameGenerator == null) {
			throw new IllegalStateException("Module not initialized, use init()");
		}
		return sHelpNameGenerator.getMoreAssetUrl(language);
	}
	
	public static String getMoreLocalPath(String language) {
		if (sHelpNameGenerator == null) {
			throw new IllegalStateException("Module not initialized, use init()");
		}
		return getHomeDir() + "/" + sHelpNameGenerator.normalizeLanguage(language) + "/" + sHelpNameGenerator.getMoreShortName(language);
	}
	
	public static void updateHelpAssets() {
		Locale locale = Locale.getDefault();
	    String lang = locale.getLanguage();

	    updateHelpAssets(lang);
	}

	/**
	 * Any exception from folder creation or sync setup is dropped without reaching the caller.
	 */
	public static void updateHelpAssets(String language) {
		if (sHelpNameGenerator == null) {
			throw new IllegalStateException("Module not initialized, use init()");
		}
		try {
			
			AtomicBoolean fl = sFetchLock;
			File f = new File(getHomeDir() + "/temp/");
			// mkdir creates only the last folder level; an existing folder is left as is and the
			// result is not checked.
			f.mkdir();
			File d = new File(getHomeDir() + "/" + sHelpNameGenerator.normalizeLanguage(language) + "/");
			d.mkdir();
			String dstPath = d.getAbsolutePath();
			HtmlSyncManager syncManager = new HtmlSyncManager(fl, f.getAbsolutePath(), true);

			// A page is queued only when the generator names it, with its remote URL, file name
			// and destination folder passed together.
			if (sHelpNameGenerator.getHelpShortName(language) != null) {
				syncManager.addUrl(sHelpNameGenerator.getHelpRemoteUrl(language), sHelpNameGenerator.getHelpShortName(language), dstPath);
			}

			if (sHelpNameGenerator.getMoreShortName(language) != null) {
				syncManager.addUrl(sHelpNameGenerator.getMoreRemoteUrl(language), sHelpNameGenerator.getMoreShortName(language), dstPath);
			}
			syncManager.update(new AsynHelpResultHandler());
		} catch (Exception e) {
		}
	}
	
	/**
	 * With sIsUseSd, the external files dir is used when external storage is mounted and the API
	 * level is above ECLAIR_MR1, otherwise the cache dir; any exception, such as a null external
	 * dir, also falls back to cache. Every branch ends the path with a separator.
	 */
	public static String getHomeDir() {
		String homeDir = "";
		if (sIsUseSd) {
			try {
				if (isSdCardUsed() && Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.ECLAIR_MR1) {
					homeDir = sContext.getExternalFilesDir(null).getAbsolutePath() + File.separator;
				} else {
					homeDir = sContext.getCacheDir().getAbsolutePath() + File.separator;
				}
			} catch (Exception ex) {
				homeDir = sContext.getCacheDir().getAbsolutePath() + File.separator;
			}
		} else {
			homeDir = sContext.getFilesDir().getAbsolutePath() + "/";
		}
		return homeDir;
	}
	
	/**
	 * True only when the external storage state is MEDIA_MOUNTED.
	 */
	public static boolean isSdCardUsed() {
		return !(android.os.Environment.getExternalStorageState() == null || !android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED));
	}
	
	/**
	 * Only prints the outcome of each sync to standard output.
	 */
	private static class AsynHelpResultHandler implements AsyncResultHandler {

		@Override
		public void onError(HtmlSyncManager.UpdateTarget target, Exception e) {
			System.out.println("!!! Error " + e);
		}

		@Override
		public void onSuccess(Object obj) {
			System.out.println("!!! Success");
		}
	}
}
