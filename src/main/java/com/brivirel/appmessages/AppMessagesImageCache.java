/*
 * Downloads promotion images and keeps them as PNG entries in a DiskLruCache under the app cache
 * directory, keyed by a name built from the URL path. init must run before get, which otherwise
 * returns null; only the first init's context is kept. loadImage fills an entry from the network,
 * getImage reads an entry back and decodes it, and loadGetImage chains the two, with mSync
 * serialising cache access.
 */
package com.brivirel.appmessages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class AppMessagesImageCache {
	private static AppMessagesImageCache mInstance = null;
	private final Object mSync = new Object();
	private static Context mAppContext = null;
	private DiskLruCache mCache;

	private AppMessagesImageCache() {
		try {
			// One value per entry and a size limit of Integer.MAX_VALUE, so size alone never
			// evicts images; if opening fails, mCache stays null and every load or get returns
			// false or null.
			mCache = DiskLruCache.open(new File(mAppContext.getCacheDir(), "/DiskLruCache/AppMessagesSDK"), 1, 1, Integer.MAX_VALUE);
			
			mCache.flush();
		} catch (IOException e) {
			e.printStackTrace();
			mCache = null;
		}
	}

	/**
	 * Later calls are ignored, including their context.
	 */
	public static void init(Context app) {
		if (mInstance == null) {
			mAppContext = app;
			mInstance = new AppMessagesImageCache();
		}
	}

	public static AppMessagesImageCache get() {
		return mInstance;
	}

	public boolean loadImage(String url_str) {
		if (mCache == null)
			return false;

		try {
			URL url = new URL(url_str);

			// The key drops the host and keeps only the characters a-z, 0-9, _ and -, cut to 64:
			// "/img/Banner-1.PNG?x=2" becomes "image_imgbanner-1pngx2", so equal paths on
			// different hosts share one entry.
			String cacheName = "image_" + url.getFile().toLowerCase();
			cacheName = cacheName.replaceAll("[^a-z0-9_-]", "");
			cacheName = cacheName.substring(0, Math.min(64, cacheName.length()));

			// An existing entry counts as loaded; the snapshot is closed to release its streams.
			DiskLruCache.Snapshot cached = mCache.get(cacheName);
			if (cached != null) {
				cached.close();
				return true;
			}

			// The download runs outside the lock; only cache access is serialised.
			InputStream in = new BufferedInputStream(url.openConnection().getInputStream());
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();

			synchronized (mSync) {
				DiskLruCache.Editor editor;

				// edit returns null while another edit of the key is open; the exception that
				// follows is caught below and false is returned.
				editor = mCache.edit(cacheName);

				BufferedOutputStream out = new BufferedOutputStream(editor.newOutputStream(0));

				try {
					// Every image is stored re-encoded as PNG, whatever the source format.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					bitmap.recycle();

					// Closing before commit flushes the buffered bytes into the entry file first.
					out.close();
					editor.commit();

					return true;
				} finally {
					// Data that is no image, or a failed write, leaves the entry free for a later try.
					editor.abortUnlessCommitted();
					out.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public Bitmap loadGetImage(String url_str) {
		if (loadImage(url_str))
			return getImage(url_str);
		return null;
	}

	public Bitmap getImage(String url_str) {
		// Only strings starting with "http" are looked up, which also admits https.
		if ((mCache == null) || (url_str == null) || (url_str.length() <= 0)|| (!url_str.startsWith("http")))
			return null;

		try {
			URL url = new URL(url_str);
			String cacheName = "image_" + url.getFile().toLowerCase();
			cacheName = cacheName.replaceAll("[^a-z0-9_-]", "");
			cacheName = cacheName.substring(0, Math.min(64, cacheName.length()));

			byte[] result;
			int size = 256;
			byte[] readed = new byte[size];
			int r;
			int pos;

			synchronized (mSync) {
				DiskLruCache.Snapshot snapshot;
				snapshot = mCache.get(cacheName);
				if (snapshot == null)
					return null;
				BufferedInputStream bis = new BufferedInputStream(snapshot.getInputStream(0));

				// The buffer is sized from the stored entry length and filled in 256-byte chunks.
				result = new byte[(int) snapshot.getLength(0)];
				pos = 0;

				for (;;) {
					r = bis.read(readed, 0, size);

					if (r == -1)
						break;

					System.arraycopy(readed, 0, result, pos, r);
					pos += r;
				}
				
				bis.close();
			}
			
			// Decoding happens after the lock is released; bytes that are not an image decode to
			// null.
			return BitmapFactory.decodeByteArray(result, 0, result.length);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
