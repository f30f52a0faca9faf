/*
 * Opens the article's pictures through its JsObject bridge, as the page would. It checks the
 * ImageDialog gallery's title and position, and saving the shown picture into MediaStore under the
 * save path. It then checks GifDialog's decoded frame size and saving the GIF with its bytes
 * unchanged. The second test covers an empty gallery call and saving while external storage is
 * removed. Dialogs are read back through ShadowDialog.getLatestDialog.
 */
package net.valvato.retie.dialog;

import static net.valvato.retie.ArticlePageSteps.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import net.valvato.framework.tools.Tools;
import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The article's pictures in ImageDialog and GifDialog, and saving them. */
@RunWith(StandInRunner.class)
public class PictureTest {

	private static final String IMG = "http://img.retie.example/standin/";

	private static ArticleActivity.JsObject js(ArticleActivity a) {
		return (ArticleActivity.JsObject) page(a);
	}

	/**
	 * Three pictures, so an index of 1 shows as "2 / 3".
	 */
	private static final String[] PICS = { IMG + "p1.png", IMG + "p2.png", IMG + "p3.png" };

	@Test
	public void viewAndSavePictures() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ArticleActivity a = openArticle(101);
		// The index is zero-based; the pager starts on item 1 and the title counts from 1.
		js(a).showGallery(PICS, 1);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ImageDialog && d.isShowing());
		assertEquals("2 / 3", text(d.findViewById(R.id.left_side_title_bar), R.id.title));
		assertEquals(1, ((ViewPager) d.findViewById(R.id.image_pager)).getCurrentItem());
		// The right button of the title bar saves the shown picture.
		d.findViewById(R.id.right_btn).performClick();
		waitFor(() -> "成功保存至相册".equals(toast()));
		// The saved picture is registered in MediaStore. Its "_data" path lies under the app's
		// save path and is not empty.
		Cursor saved = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_data" }, null, null, null);
		assertTrue(saved.moveToFirst());
		File jpg = new File(saved.getString(0));
		assertTrue(jpg.getPath().startsWith(Tools.getSavePath(a)) && jpg.length() > 0);

		js(a).showGif(IMG + "anim.gif");
		Dialog g = ShadowDialog.getLatestDialog();
		assertTrue(g instanceof GifDialog && g.isShowing());
		// The loading icon is hidden once the GIF has been decoded.
		waitFor(() -> g.findViewById(R.id.loading_icon).getVisibility() == View.GONE);
		// The decoded frame is read from the view's mBitmap field, because the dialog offers no
		// accessor.
		Bitmap frame = ReflectionHelpers.getField(((GifDialog) g).mGifView, "mBitmap");
		assertEquals("the GIF's own size", "96x64", frame.getWidth() + "x" + frame.getHeight());
		g.findViewById(R.id.right_btn).performClick();
		// Saving a GIF copies the original file; its bytes must match the bundled resource
		// exactly.
		File[] gifs = new File(Tools.getSavePath(a)).listFiles((dir, name) -> name.endsWith(".gif"));
		try (InputStream in = getClass().getResourceAsStream("/standin/anim.gif")) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(gifs[0].toPath()));
		}
	}

	@Test
	public void emptyGalleryLeavesItOpenAndSavingNeedsStorage() throws Exception {
		// With storage removed, saving must fail with a toast instead of writing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ArticleActivity a = openArticle(101);
		// An empty array is passed first. The next call with pictures still opens the gallery at
		// index 0.
		js(a).showGallery(new String[0], 0);
		js(a).showGallery(PICS, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("1 / 3", text(d.findViewById(R.id.left_side_title_bar), R.id.title));
		d.findViewById(R.id.right_btn).performClick();
		assertEquals("图像保存失败", toast());
	}
}
