package net.valvato.retie.fragment;

import static net.valvato.retie.fragment.ProfileJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivity;
import net.valvato.retie.model.submodel.CommentItem;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 23: profile → 提到我的 → MyTagFragment tab 0 → MyAtFragment, and a reply to one row. */
@RunWith(StandInRunner.class)
public class MentionsJobTest {

	@Before
	public void fresh() {
		freshInstall();
	}

	@Test
	public void repliesGoToEachRowsArticleAndTheSubjectOpensIt() throws Exception {
		int c1 = comment(ME, 101, 0, "早市"), c2 = comment(ME, 103, 0, "大叔");
		comment("20002", 101, c1, "同感");
		comment("20002", 103, c2, "加一");
		signIn(ME);
		MainActivity main = mainWithProfile();
		MyAtFragment at = mentions(tap(main, R.id.my_msg_layout, MyTagFragment.class), 2);
		ListView list = list(at.getView());

		reply(at, list, 0, "回一");
		waitFor(() -> StandIn.get().comments(103).get(0).endsWith(ME + ": 回一"));
		// jobs.md G5: the second row's reply goes to the second row's article.
		reply(at, list, 1, "回二");
		waitFor(() -> StandIn.get().comments(101).get(0).endsWith(ME + ": 回二"));

		touch(list.getChildAt(1).findViewById(R.id.article_title));
		assertEquals(101, shadowOf(main).getNextStartedActivity().getIntExtra("aId", 0));
	}

	@Test
	public void pagesOnAndRefreshesFromTheTop() throws Exception {
		int c = comment(ME, 101, 0, "早市");
		for (int i = 1; i <= 6; i++) {
			comment("20002", 101, c, "第" + i);
		}
		signIn(ME);
		MyAtFragment at = mentions(tap(mainWithProfile(), R.id.my_msg_layout, MyTagFragment.class), 5);
		ListView list = list(at.getView());
		PullToRefreshView pull = (PullToRefreshView) list.getParent();
		waitFor(pull::isMoreShown);
		pull.onScroll(list, 0, list.getCount(), list.getCount());
		waitFor(() -> rows(list) == 6);
		assertEquals("5", last("at").get("start"));
		assertTrue(row(list, 5).getCommentContent().startsWith("第1 "));

		comment("20002", 101, c, "第7");
		signIn(ME);
		pull.backToTopNRefresh();
		waitFor(() -> row(list, 0).getCommentContent().startsWith("第7 "));
	}

	@Test
	public void noMentionsShowTheEmptyPage() throws Exception {
		signIn(ME);
		MainActivity main = mainWithProfile();
		MyAtFragment at = mentions(tap(main, R.id.my_msg_layout, MyTagFragment.class), 0);
		waitFor(() -> at.getView().findViewById(R.id.my_comment_container).getVisibility() == View.GONE);
		assertEquals(main.getString(R.string.myat_empty_text), ((TextView) at.getView().findViewById(R.id.info_text)).getText().toString());
	}

	private static MyAtFragment mentions(MyTagFragment tag, int rows) throws InterruptedException {
		MyAtFragment[] at = new MyAtFragment[1];
		waitFor(() -> (at[0] = (MyAtFragment) find(tag.getChildFragmentManager(), MyAtFragment.class)) != null
				&& last("at") != null && rows(list(at[0].getView())) >= rows);
		return at[0];
	}

	static Map<String, String> last(String a) {
		Map<String, String> last = null;
		for (Map<String, String> r : StandIn.get().requests()) {
			last = "my".equals(r.get("c")) && a.equals(r.get("a")) ? r : last;
		}
		return last;
	}

	static CommentItem row(ListView list, int i) {
		return (CommentItem) list.getAdapter().getItem(i);
	}

	private static void reply(MyAtFragment at, ListView list, int row, String text) {
		list.performItemClick(list.getChildAt(row), row, row);
		idle();
		MyAtInputFragment in = (MyAtInputFragment) find(at.getChildFragmentManager(), MyAtInputFragment.class);
		((EditText) in.getView().findViewById(R.id.reply_input)).setText(text);
		in.getView().findViewById(R.id.reply_submit_btn).performClick();
		idle();
	}
}
