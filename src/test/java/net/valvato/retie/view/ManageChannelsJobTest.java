package net.valvato.retie.view;

import static java.util.Arrays.asList;
import static net.valvato.retie.MainScreen.*;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivity;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 6: manage the followed channels in the left menu. */
@RunWith(StandInRunner.class)
public class ManageChannelsJobTest {

	private MainActivity main;
	private LeftSideView left;
	private ChannelDragListView list;

	private void openManage() {
		click(main.findViewById(R.id.title_bar), R.id.left_btn);
		left = first(main.getWindow().getDecorView(), LeftSideView.class);
		click(left, R.id.manage_btn);
		list = leftList(main);
	}

	@Test
	public void deleteDragAndConfirm() throws Exception {
		follow(6);
		follow(7);
		main = start();
		String user = StandIn.get().lastUser();
		openManage();
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.item_left_img).getVisibility());
		list.getChildAt(2).findViewById(R.id.item_left_img).performClick();
		drag(3, 2);
		assertEquals(asList("热帖", "新闻", "数码", "电影"), leftNames(main));
		click(left, R.id.positive_btn);
		waitFor(() -> StandIn.get().follows(user).equals(asList(7, 6)), "follows sent");
		assertEquals("{\"unfollowcnIds\":[5],\"followcnIds\":[7,6]}", requests("channel/updatefollow").get(0).get("data"));

		int sent = requests("channel/myfollow").size();
		first(main.getWindow().getDecorView(), SlidingMenu.class).showContent();
		waitFor(() -> requests("channel/myfollow").size() > sent, "side lists reloaded");
		settle(5);
		assertEquals(asList("热帖", "新闻", "数码", "电影"), leftNames(main));
	}

	@Test
	public void publicRowsStayAndDropsClampBelowThem() throws Exception {
		follow(6);
		main = start();
		openManage();
		drag(0, 3);
		assertEquals(asList("热帖", "新闻", "游戏", "电影"), leftNames(main));
		drag(3, 0);
		assertEquals(asList("热帖", "新闻", "电影", "游戏"), leftNames(main));
	}

	@Test
	public void cancelCloseAndFocusLossDropEdits() throws Exception {
		main = start();
		Runnable[] leave = { () -> click(left, R.id.cancel_btn),
				() -> first(main.getWindow().getDecorView(), SlidingMenu.class).showContent(),
				() -> main.getWindow().getDecorView().dispatchWindowFocusChanged(false) };
		for (Runnable r : leave) {
			openManage();
			list.getChildAt(2).findViewById(R.id.item_left_img).performClick();
			assertEquals(asList("热帖", "新闻"), leftNames(main));
			r.run();
			settle(5);
			assertEquals(asList("热帖", "新闻", "游戏"), leftNames(main));
			assertEquals(View.VISIBLE, left.findViewById(R.id.normal_tool_bar).getVisibility());
			main.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		}
		assertEquals(0, requests("channel/updatefollow").size());
	}

	/** Drags row from by its handle onto row to. */
	private void drag(int from, int to) {
		float x = list.getWidth() - 5, y0 = mid(from), y1 = mid(to);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y1, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y1, 0));
		settle(2);
	}

	private float mid(int row) {
		View v = list.getChildAt(row);
		return v.getTop() + v.getHeight() / 2f;
	}
}
