package net.valvato.framework.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.valvato.framework.asynctask.AsyncRunnable;
import net.valvato.framework.http.HttpClient;
import net.valvato.retie.Config;
import net.valvato.retie.app.ValvatoApp;

/**
 * Loads pictures by URL through a memory cache and a disk cache, both holding the raw downloaded
 * bytes. The disk file of a URL is its md5 in the cache folder and is written before the listener
 * hears of it, so callers may reread it there. A new download is reported once, by HttpClient,
 * through onDownloadFinish. The listener gets the URL exactly as passed and the target view on
 * the main thread; the loader never puts the bitmap into the view, and a null bitmap means
 * failure.
 */
public class ImageLoader {

	public interface ImageLoaderListener {
		void onLoadingComplete(String imageUri, View targetView, Bitmap loadedImage);
	}

	private static final String CACHE_FOLDER = "images";
	private static final String SPLASH_FOLDER = "splash";

	/** Raw bytes by file path, up to 4 MB; an entry is used only while its file exists. */
	private static final LruCache<String, byte[]> mMemoryCache = new LruCache<String, byte[]>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, byte[] value) {
			return value.length;
		}
	};

	/**
	 * Honours the no-picture mode: while pictures are off only a picture already on disk is
	 * shown, otherwise the listener gets null.
	 */
	public static void loadImage(Context ctx, String url, View target, ImageLoaderListener l) {
		loadImage(ctx, url, target, 0, 0, l);
	}

	/**
	 * As loadImage, decoded down to about maxW x maxH (0 = no limit).
	 */
	public static void loadImage(Context ctx, String url, View target, int maxW, int maxH, ImageLoaderListener l) {
		if (!Config.IS_SHOW_PIC && !Tools.stringIsNullOrEmpty(url)
				&& !new File(parseImageUrl(getContext(ctx, target), url)).exists()) {
			deliver(url, target, null, l);
			return;
		}
		loadImageForce(ctx, url, target, maxW, maxH, l, true);
	}

	/**
	 * Loads whatever the picture mode, for avatars, logos and "tap to load".
	 */
	public static void loadImageForce(Context ctx, String url, View target, ImageLoaderListener l) {
		loadImageForce(ctx, url, target, 0, 0, l, true);
	}

	/**
	 * useCache false skips both caches and downloads again.
	 */
	public static void loadImageForce(Context ctx, String url, View target, int maxW, int maxH, ImageLoaderListener l, boolean useCache) {
		if (Tools.stringIsNullOrEmpty(url)) {
			deliver(url, target, null, l);
			return;
		}
		new AsyncImageTask(url, parseImageUrl(getContext(ctx, target), url), target, maxW, maxH, l, useCache).execute();
	}

	/**
	 * Decodes a local file down to about maxW x maxH (0 = no limit). Null when the file is missing
	 * or not a picture.
	 */
	public static Bitmap loadImageFromFile(String path, int maxW, int maxH) {
		return decode(loadImageBytes(path), maxW, maxH);
	}

	/**
	 * Folder of the splash pictures, ending with a separator. cleanImageCache leaves it alone.
	 */
	public static String getSplashPath(Context ctx) {
		File dir = new File(ctx.getFilesDir(), SPLASH_FOLDER);
		dir.mkdirs();
		return dir.getAbsolutePath() + File.separator;
	}

	/**
	 * Full path of the disk-cache file of url.
	 */
	public static String parseImageUrl(Context ctx, String url) {
		return new File(getCacheFolder(ctx), Tools.md5(url)).getAbsolutePath();
	}

	public static File loadImageFile(String cachePath) {
		return new File(cachePath);
	}

	/**
	 * The bytes of the file at path, or null when it cannot be read.
	 */
	public static byte[] loadImageBytes(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				return out.toByteArray();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			DEBUG.e("Read " + path + " failed.", e);
			return null;
		}
	}

	/**
	 * Deletes every cached picture, on disk and in memory.
	 */
	public static void cleanImageCache(Context ctx) {
		File[] files = getCacheFolder(ctx).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		mMemoryCache.evictAll();
	}

	/**
	 * A null Context falls back to the target's, then to the application.
	 */
	private static Context getContext(Context ctx, View target) {
		if (ctx != null) {
			return ctx;
		}
		return target != null ? target.getContext() : ValvatoApp.getInstance();
	}

	private static File getCacheFolder(Context ctx) {
		File dir = new File(getContext(ctx, null).getCacheDir(), CACHE_FOLDER);
		dir.mkdirs();
		return dir;
	}

	private static void deliver(final String url, final View target, final Bitmap bmp, final ImageLoaderListener l) {
		if (l == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				l.onLoadingComplete(url, target, bmp);
			}
		});
	}

	/**
	 * Decodes with the largest power-of-two sample that keeps the picture at least maxW x maxH.
	 */
	private static Bitmap decode(byte[] data, int maxW, int maxH) {
		if (data == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (maxW > 0 || maxH > 0) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			int sample = 1;
			while ((maxW <= 0 || opts.outWidth / (sample * 2) >= maxW)
					&& (maxH <= 0 || opts.outHeight / (sample * 2) >= maxH)) {
				sample *= 2;
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;
		}
		try {
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		} catch (OutOfMemoryError e) {
			DEBUG.e("Decode failed.", e);
			return null;
		}
	}

	/**
	 * Loads url into the file savePath (downloading it unless useCache finds it in memory or on
	 * disk), then hands the decoded bitmap to the listener. View and listener may be null.
	 * execute() may be called from any thread.
	 */
	public static class AsyncImageTask extends AsyncRunnable<Void, Bitmap> {

		private final String mUrl;
		private final String mSavePath;
		private final View mTarget;
		private final int mMaxW;
		private final int mMaxH;
		private final ImageLoaderListener mListener;
		private final boolean mUseCache;

		public AsyncImageTask(String url, String savePath, View target, int maxW, int maxH, ImageLoaderListener l, boolean useCache) {
			mUrl = url;
			mSavePath = savePath;
			mTarget = target;
			mMaxW = maxW;
			mMaxH = maxH;
			mListener = l;
			mUseCache = useCache;
		}

		@Override
		protected Bitmap doInBackground() {
			byte[] data = null;
			File file = new File(mSavePath);
			// One load per file at a time, so two views asking for one picture download it once.
			synchronized (mSavePath.intern()) {
				if (mUseCache && file.isFile()) {
					data = mMemoryCache.get(mSavePath);
					if (data == null) {
						data = loadImageBytes(mSavePath);
					}
				}
				if (data == null) {
					if (HttpClient.getInstance().download(mUrl, file).exception != null) {
						DEBUG.i("image download failed: " + mUrl);
						return null;
					}
					data = loadImageBytes(mSavePath);
				}
			}
			if (data == null) {
				return null;
			}
			mMemoryCache.put(mSavePath, data);
			return decode(data, mMaxW, mMaxH);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (mListener != null) {
				mListener.onLoadingComplete(mUrl, mTarget, result);
			}
		}
	}
}
