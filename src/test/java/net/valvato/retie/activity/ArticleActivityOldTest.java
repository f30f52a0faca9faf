package net.valvato.retie.activity;

import static net.valvato.retie.OldUi.request;
import static net.valvato.retie.OldUi.row;
import static net.valvato.retie.OldUi.text;
import static net.valvato.retie.OldUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;

import net.valvato.retie.R;
import net.valvato.retie.dialog.GifDialog;
import net.valvato.retie.view.ArticleContentView;
import net.valvato.retie.view.ArticleImageView;
import net.valvato.retie.view.CommentItemView;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import android.net.Uri;

/** The native article page, started with an aId. */
@RunWith(StandInRunner.class)
public class ArticleActivityOldTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void articlePageShowsSiteContentAndCommentsAndActsOnThem() throws Exception {
		// setup() runs create, start and resume, so the article request goes out at once, but its
		// text only shows after the wait below.
		ArticleActivityOld page = Robolectric.buildActivity(ArticleActivityOld.class, new Intent().putExtra("aId", 801)).setup().get();
		View root = page.findViewById(R.id.main_container);
		waitFor("the article", () -> text(root, "老电视修好了") != null);
		// request splits "article/view" into command and action and reads the parameters StandIn
		// last recorded; the int extra 801 arrives as the string "801".
		assertEquals("801", request("article/view").get("aId"));
		assertNotNull(text(root, "山城论坛"));
		assertNotNull(text(root, "120人订阅"));
		assertNotNull(text(root, "一台老电视机，修好以后画面比新的还清楚。"));
		ArticleContentView content = (ArticleContentView) page.findViewById(R.id.article_content);
		ViewGroup blocks = (ViewGroup) content.getChildAt(0);
		// The content view's first child holds one view per block: index 2 is the image, and the
		// last two are the gif and video checked below.
		assertEquals(6, blocks.getChildCount());
		assertTrue(blocks.getChildAt(2) instanceof ArticleImageView);

		// Filling a ContextMenuBuilder from the content view lets the test fire item id 1
		// directly, which the assertion shows copies the article's opening text.
		ContextMenuBuilder menu = new ContextMenuBuilder(page);
		content.createContextMenu(menu);
		menu.performIdentifierAction(1, 0);
		assertEquals("一台老电视机，修好以后画面比新的还清楚。顺手录了一段开机视频：",
				((ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		View video = blocks.getChildAt(blocks.getChildCount() - 1);
		// Child 1 of the video block gets its click listener only once its picture has loaded, so
		// clicking earlier would do nothing.
		waitFor("the video picture", () -> ((ViewGroup) video).getChildAt(1).hasOnClickListeners());
		((ViewGroup) video).getChildAt(1).performClick();
		// getNextStartedActivity pops the intent the tap started, a VIEW on the picture's URL.
		Intent play = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://img.retie.example/standin/p2.png", play.getDataString());
		View gif = blocks.getChildAt(blocks.getChildCount() - 2);
		waitFor("the gif picture", () -> ((ViewGroup) gif).getChildAt(1).hasOnClickListeners());
		((ViewGroup) gif).getChildAt(1).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof GifDialog);

		// row climbs from the "cat:" text to its CommentItemView, so the dig button found is the
		// one inside that comment.
		View dig = row(root, "cat:", CommentItemView.class).findViewById(R.id.digg_btn);
		// The button reacts to a DOWN then UP touch pair; its count shows 3 at once, before the
		// server has been told.
		dig.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		dig.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals("3", ((TextView) dig).getText().toString());
		page.findViewById(R.id.follow_btn).performClick();
		// lastUser is the user of the last request, used to read what StandIn stored: dig 14 and
		// followed site 7.
		String user = StandIn.get().lastUser();
		waitFor("the dig and the follow", () -> StandIn.get().digs(user).equals(Arrays.asList(14))
				&& StandIn.get().sites(user).equals(Arrays.asList(7)));
		// After the follow, the site header is hidden on a later looper turn, so it must be waited
		// for.
		waitFor("the site header folded", () -> !page.findViewById(R.id.article_site_layout).isShown());

		page.findViewById(R.id.share_btn).performClick();
		assertTrue(shadowOf(page.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void aLinkWithAPathOpensItsArticle() throws Exception {
		// The link has no aId extra: the host "801" becomes the article id, and the path and query
		// don't change it.
		Robolectric.buildActivity(ArticleActivityOld.class, new Intent(Intent.ACTION_VIEW, Uri.parse("retie://801/view?from=push"))).setup();
		waitFor("the article request", () -> request("article/view") != null);
		assertEquals("801", request("article/view").get("aId"));
	}
}
