/*
 * Checks the mentions page opened from the profile's 提到我的 entry. Comments, replies and digs are
 * made through the app's APIs as different users before ME signs in again. The first test checks a
 * row's type, that a reply typed in the nested MyAtInputFragment goes to that row's article, and
 * that the subject opens it. The second test pages past five mentions and refreshes from the top.
 * The third test checks that no mentions leave the empty page.
 */
package net.valvato.retie.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.retie.MainScreen;
import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivity;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Profile → 提到我的 → MyTagFragment tab 0 → MyAtFragment, and a reply to one row. */
@RunWith(StandInRunner.class)
public class MentionsTest extends ProfileSteps {

	@Test
	public void repliesGoToEachRowsArticleAndTheSubjectOpensIt() throws Exception {
		// 20002 replies on 101, then on 103, then digs c1, so newest first the rows are the dig
		// (101), 加一 (103) and 同感 (101).
		int c1 = comment(ME, 101, 0, "早市"), c2 = comment(ME, 103, 0, "大叔");
		comment("20002", 101, c1, "同感");
		comment("20002", 103, c2, "加一");
		dig("20002", 101, c1);
		// comment and dig sign in as their sender, so ME must sign in again before the activity
		// starts.
		signIn(ME);
		MainActivity main = mainWithProfile();
		MyTagFragment tag = tap(main, R.id.my_msg_layout, MyTagFragment.class);
		ListView list = page(tag, MyAtFragment.class, 3);
		assertEquals("顶了我的评论", ((TextView) list.getChildAt(0).findViewById(R.id.type)).getText().toString());

		reply(tag, list, 1, "回一");
		// A server's comment list is newest first, so the new reply is its first entry.
		waitFor(() -> StandIn.get().comments(103).get(0).endsWith(ME + ": 回一"));
		// The next row's reply goes to the next row's article.
		reply(tag, list, 2, "回二");
		waitFor(() -> StandIn.get().comments(101).get(0).endsWith(ME + ": 回二"));

		// The subject acts on touches rather than clicks, hence touch instead of performClick.
		touch(list.getChildAt(1).findViewById(R.id.article_title));
		assertEquals(103, shadowOf(main).getNextStartedActivity().getIntExtra("aId", 0));
	}

	@Test
	public void pagesOnAndRefreshesFromTheTop() throws Exception {
		int c = comment(ME, 101, 0, "早市");
		// Six replies make six mentions, one more than the first page of five.
		for (int i = 1; i <= 6; i++) {
			comment("20002", 101, c, "第" + i);
		}
		signIn(ME);
		ListView list = page(tap(mainWithProfile(), R.id.my_msg_layout, MyTagFragment.class), MyAtFragment.class, 5);
		PullToRefreshView pull = scrollToEnd(list);
		waitFor(() -> rows(list) == 6);
		assertEquals("5", last("at").get("start"));
		// Row 5 is the oldest mention, 第1.
		assertTrue(row(list, 5).getCommentContent().startsWith("第1 "));

		comment("20002", 101, c, "第7");
		// The comment call signed in 20002, so ME signs in again before the refresh's request.
		signIn(ME);
		pull.backToTopNRefresh();
		waitFor(() -> row(list, 0).getCommentContent().startsWith("第7 "));
	}

	@Test
	public void noMentionsShowTheEmptyPage() throws Exception {
		signIn(ME);
		MainActivity main = mainWithProfile();
		MyTagFragment tag = tap(main, R.id.my_msg_layout, MyTagFragment.class);
		waitFor(() -> last("at") != null);
		// The request only starts the load, so the UI is given time to settle before the empty
		// state is checked.
		MainScreen.settle(10);
		View at = find(tag.getChildFragmentManager(), MyAtFragment.class).getView();
		assertEquals(View.GONE, at.findViewById(R.id.my_comment_container).getVisibility());
		assertEquals(main.getString(R.string.myat_empty_text), ((TextView) at.findViewById(R.id.info_text)).getText().toString());
	}

	private static void reply(MyTagFragment tag, ListView list, int row, String text) {
		list.performItemClick(list.getChildAt(row), row, row);
		idle();
		// The reply input is a child fragment of MyAtFragment, which is itself a child of the tag
		// fragment.
		Fragment at = find(tag.getChildFragmentManager(), MyAtFragment.class);
		Fragment in = find(at.getChildFragmentManager(), MyAtInputFragment.class);
		((EditText) in.getView().findViewById(R.id.reply_input)).setText(text);
		in.getView().findViewById(R.id.reply_submit_btn).performClick();
		idle();
	}
}
