package net.valvato.framework.tools;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * Picks a picture for upload from the camera (request code 0) or the gallery (request code 1);
 * the activity gets the result in onActivityResult.
 */
public class ImageSelector {

	/** Longest side a compressed picture keeps at least, in pixels. */
	private static final int COMPRESS_SIZE = 1024;

	private Activity mActivity;

	public ImageSelector(Activity activity) {
		mActivity = activity;
	}

	/**
	 * A new JPEG file name on every call.
	 */
	public String getCameraTmpFilename() {
		return Tools.getAutoSaveFileName("jpg");
	}

	/**
	 * The camera writes its photo to fileName in Tools.getCameraPath.
	 */
	public void useCamera(String fileName) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Tools.getCameraPath(mActivity), fileName)));
		mActivity.startActivityForResult(intent, 0);
	}

	public void useAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		mActivity.startActivityForResult(intent, 1);
	}

	/**
	 * File path of the picture the gallery returned, or null.
	 */
	public String getImagePath(Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = mActivity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Scales the picture down and writes it to dstPath as JPEG; srcPath may equal dstPath.
	 */
	public void compress(String srcPath, String dstPath) {
		Bitmap bmp = ImageLoader.loadImageFromFile(srcPath, COMPRESS_SIZE, COMPRESS_SIZE);
		if (bmp == null) {
			DEBUG.i("compress: no picture at " + srcPath);
			return;
		}
		try {
			Tools.saveBmpFile(bmp, dstPath);
		} catch (IOException e) {
			DEBUG.e("compress to " + dstPath + " failed.", e);
		} finally {
			bmp.recycle();
		}
	}
}
