package net.valvato.retie.dialog;

import static net.valvato.retie.ArticlePageSteps.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Movie;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import net.valvato.framework.tools.Tools;
import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 18: the article's pictures in ImageDialog and GifDialog, and saving them. */
@RunWith(StandInRunner.class)
@Config(shadows = PictureJobTest.GifDecoder.class)
public class PictureJobTest {

	private static final String IMG = "http://img.retie.example/standin/";

	/** Robolectric decodes no GIF into a Movie; this stands in for the platform's decoder. */
	@Implements(Movie.class)
	public static class GifDecoder {
		@Implementation
		protected static Movie decodeByteArray(byte[] data, int offset, int length) {
			return ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
		}

		@Implementation
		protected int width() { return 80; }

		@Implementation
		protected int height() { return 80; }
	}

	/** The gallery as the app's target SDK knows it: it takes a file path in _data (Robolectric's refuses one). */
	public static class Gallery extends ContentProvider {
		final ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { rows.add(v); return u; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static ArticleActivity.JsObject js(ArticleActivity a) {
		return (ArticleActivity.JsObject) page(a);
	}

	private static final String[] PICS = { IMG + "p1.png", IMG + "p2.png", IMG + "p3.png" };

	@Test
	public void job18ViewAndSavePictures() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Gallery gallery = new Gallery();
		ShadowContentResolver.registerProviderInternal("media", gallery);
		ArticleActivity a = openArticle(101);
		js(a).showGallery(PICS, 1);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ImageDialog && d.isShowing());
		assertEquals("2 / 3", text(d.findViewById(R.id.left_side_title_bar), R.id.title));
		assertEquals(1, ((ViewPager) d.findViewById(R.id.image_pager)).getCurrentItem());
		d.findViewById(R.id.right_btn).performClick();
		waitFor(() -> "成功保存至相册".equals(toast()));
		File jpg = new File(gallery.rows.get(0).getAsString("_data"));
		assertTrue(jpg.getPath().startsWith(Tools.getSavePath(a)) && jpg.length() > 0);

		js(a).showGif(IMG + "anim.gif");
		Dialog g = ShadowDialog.getLatestDialog();
		assertTrue(g instanceof GifDialog && g.isShowing());
		waitFor(() -> g.findViewById(R.id.loading_icon).getVisibility() == View.GONE);
		g.findViewById(R.id.right_btn).performClick();
		File[] gifs = new File(Tools.getSavePath(a)).listFiles((dir, name) -> name.endsWith(".gif"));
		try (InputStream in = getClass().getResourceAsStream("/standin/anim.gif")) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(gifs[0].toPath()));
		}
	}

	@Test
	public void emptyGalleryLeavesItOpenAndSavingNeedsStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ArticleActivity a = openArticle(101);
		js(a).showGallery(new String[0], 0);
		js(a).showGallery(PICS, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("1 / 3", text(d.findViewById(R.id.left_side_title_bar), R.id.title));
		d.findViewById(R.id.right_btn).performClick();
		assertEquals("图像保存失败", toast());
	}
}
