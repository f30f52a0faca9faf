/*
 * Checks the buttons of article list rows, and how rows rebind, against the StandIn backend. The
 * first test taps praise twice on the first row of the main screen, checking that the count moves
 * both ways and that each change reaches StandIn, then opens the comment list and the tag page
 * from that row. Two tests bind a personal post row, reply through the at-input fragment and wait
 * for the comment to land; one of them recreates the activity first. The last test rebinds rows to
 * a second item to see that no earlier state carries over.
 */
package net.valvato.retie.view;

import static net.valvato.retie.ArticlePageSteps.*;
import static org.junit.Assert.*;


import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.retie.activity.MainActivity;
import net.valvato.retie.fragment.MoreCommentFragment;
import net.valvato.retie.fragment.MyAtInputFragment;
import net.valvato.retie.fragment.SearchTagViewFragment;
import net.valvato.retie.fragment.TopicPostTest;
import net.valvato.retie.model.submodel.ArticleItem;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A list row's praise, comment and tag buttons. */
@RunWith(StandInRunner.class)
public class ListRowTest {

	private static final StandIn S = StandIn.get();

	/**
	 * fragments are added after the tap, not during it, so this waits until the manager holds one
	 * of the given type and returns the first such fragment; getFragments can be null before any
	 * fragment is added.
	 */
	private static <T extends Fragment> T shown(FragmentManager fm, Class<T> type) throws InterruptedException {
		waitFor(() -> fm.getFragments() != null && fm.getFragments().stream().anyMatch(type::isInstance));
		return type.cast(fm.getFragments().stream().filter(type::isInstance).findFirst().get());
	}

	@Test
	public void rowPraiseCommentsAndTag() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> !find(main.getWindow().getDecorView(), ArticleBaseItemView.class).isEmpty());
		ArticleBaseItemView row = find(main.getWindow().getDecorView(), ArticleBaseItemView.class).get(0);
		ArticleItem item = row.getArticleModel();
		assertFalse("a quoting last comment shows as text, not markup", text(row, R.id.comment1_content).contains("<font"));
		// The starting state comes from StandIn, so the expectations hold either way: 4 praises
		// unpraised becomes 5, and 4 praises already praised becomes 3.
		boolean was = item.isPraised();
		int praises = item.getPraises();
		tap(view(row, R.id.praises_btn));
		// The count is redrawn at once, before the request goes out.
		assertEquals(String.valueOf(was ? praises - 1 : praises + 1), text(row, R.id.praises_btn));
		// Waits until the matching praise or unpraise request has been recorded.
		waitFor(() -> sent("article", was ? "unpraise" : "praise") != null);
		assertEquals(!was, S.praises(S.lastUser()).contains(item.getAId()));
		tap(view(row, R.id.praises_btn));
		// A second tap must return to the starting count and send the opposite action.
		assertEquals(String.valueOf(praises), text(row, R.id.praises_btn));
		waitFor(() -> sent("article", was ? "praise" : "unpraise") != null);
		assertEquals(was, S.praises(S.lastUser()).contains(item.getAId()));

		tap(view(row, R.id.comment_num));
		MoreCommentFragment comments = shown(main.getSupportFragmentManager(), MoreCommentFragment.class);
		// The comment page's title carries the row's comment count.
		assertEquals("全部评论(" + item.getCommentNum() + ")", text(comments.getView(), R.id.title));
		view(row, R.id.article_tag).performClick();
		SearchTagViewFragment tag = shown(main.getSupportFragmentManager(), SearchTagViewFragment.class);
		assertEquals(item.getCnName(), text(tag.getView(), R.id.title));
	}

	@Test
	public void personalPostRowRepliesInPlace() throws Exception {
		ArticleActivity host = openArticle(104);
		// Built by hand with one last comment, so the row has a comment to reply under.
		ArticleItem item = ArticleItem.parseJson("{\"aId\":104,\"subject\":\"s\",\"cnName\":\"\",\"author\":\"厨房新手\","
				+ "\"lastComments\":[{\"commentId\":13,\"commentUser\":\"amy\",\"commentContent\":\"好吃\"}]}", "standin");
		// Sort 2 makes this a personal post row, whose comment button opens the in-place reply box
		// instead of the comment list.
		item.setSort(2);
		ArticleBaseItemView row = new ArticleBaseItemView(host);
		row.setArticleItem(item);
		tap(view(row, R.id.comment_num));
		MyAtInputFragment input = shown(host.getSupportFragmentManager(), MyAtInputFragment.class);
		((TextView) view(input.getView(), R.id.reply_input)).setText("看着不错");
		view(input.getView(), R.id.reply_submit_btn).performClick();
		// StandIn keeps the newest comment first, and that comment ends with the reply text after
		// a colon.
		waitFor(() -> S.comments(104).get(0).endsWith(": 看着不错"));
		assertEquals("104", sent("comment", "add").get("aId"));
		// The row shows the reply in its top comment slot without a reload.
		assertEquals("看着不错", text(row, R.id.comment0_content));
	}

	@Test
	public void theReplyBoxKeepsItsArticleWhenTheScreenTurns() throws Exception {
		ActivityController<TopicPostTest.Host> c = Robolectric.buildActivity(TopicPostTest.Host.class).setup();
		ArticleItem item = ArticleItem.parseJson("{\"aId\":104,\"subject\":\"s\",\"cnName\":\"\",\"author\":\"厨房新手\","
				+ "\"lastComments\":[{\"commentId\":13,\"commentUser\":\"amy\",\"commentContent\":\"好吃\"}]}", "standin");
		item.setSort(2);
		ArticleBaseItemView row = new ArticleBaseItemView(c.get());
		row.setArticleItem(item);
		tap(view(row, R.id.comment_num));
		shown(c.get().getSupportFragmentManager(), MyAtInputFragment.class);
		// Recreating the activity rebuilds the fragment, which must still know article 104 for its
		// submit to land there.
		c.recreate();
		MyAtInputFragment input = shown(c.get().getSupportFragmentManager(), MyAtInputFragment.class);
		((TextView) view(input.getView(), R.id.reply_input)).setText("转过来了");
		view(input.getView(), R.id.reply_submit_btn).performClick();
		// The isEmpty check keeps get(0) from throwing while no comment has arrived.
		waitFor(() -> !S.comments(104).isEmpty() && S.comments(104).get(0).endsWith(": 转过来了"));
	}

	@Test
	public void recycledRowsShowWhatTheNewItemHas() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// A shared tail that gives each item one last comment and closes the JSON object.
		String c = ",\"lastComments\":[{\"commentUser\":\"amy\",\"commentContent\":\"好\"}]}";
		ArticleItem personal = ArticleItem.parseJson("{\"aId\":1" + c, "");
		personal.setSort(2);
		ArticleBaseItemView row = new ArticleBaseItemView(host);
		row.setArticleItem(personal);
		// The second item is a channel post with a channel name, so the personal layout's avatar
		// must go and the comment arrow and tag must come back.
		row.setArticleItem(ArticleItem.parseJson("{\"aId\":2,\"cnId\":3,\"cnName\":\"电影\"" + c, ""));
		assertEquals(View.GONE, view(row, R.id.author_avatar).getVisibility());
		assertEquals(View.VISIBLE, view(row, R.id.comment_line_arrow).getVisibility());
		assertEquals(View.VISIBLE, view(row, R.id.article_tag).getVisibility());

		ArticleSmallImageItemView small = new ArticleSmallImageItemView(host);
		// A type 2 item with no images is bound and loaded first, leaving the view in its
		// imageless state.
		small.setArticleItem(ArticleItem.parseJson("{\"aId\":3,\"aType\":2}", ""));
		small.loadImage();
		// Rebinding to an item that has an image must show the title laid out with the image, not
		// keep the earlier state.
		small.setArticleItem(ArticleItem.parseJson("{\"aId\":4,\"aType\":2,\"images\":[{\"imageURL\":\"http://img.retie.example/standin/p1.png\"}]}", ""));
		assertEquals(View.VISIBLE, view(small, R.id.title_with_image).getVisibility());
	}
}
