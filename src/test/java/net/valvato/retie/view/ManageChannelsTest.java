/*
 * Edits the left menu's followed channels in manage mode against the StandIn backend: deleting,
 * dragging and confirming, dropping edits on cancel, close or focus loss, keeping public rows in
 * place, and a drag that leaves a scrolled list. openManage stores the menu and its drag list in
 * fields that drag and mid read, so it must run before them. drag and the raw touch test press
 * five pixels inside the list's right edge, where the row handles are.
 */
package net.valvato.retie.view;

import static java.util.Arrays.asList;
import static net.valvato.retie.MainScreen.*;
import static net.valvato.retie.fragment.HotThreadsTest.tap;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivity;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** Manage the followed channels in the left menu, drawn natively as in the start command's host. */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManageChannelsTest {

	private MainActivity main;
	private LeftSideView left;
	private ChannelDragListView list;

	/** Opens the left menu from the title bar, unless it is open, and taps 管理. */
	private void openManage() {
		left = first(main.getWindow().getDecorView(), LeftSideView.class);
		// The title-bar click is skipped when the menu is already showing, as on the later rounds
		// of a test.
		if (!left.isShown()) {
			click(main.findViewById(R.id.title_bar), R.id.left_btn);
		}
		click(left, R.id.manage_btn);
		list = leftList(main);
	}

	@Test
	public void deleteDragAndConfirmThenAgainAfterTheMenuReopens() throws Exception {
		follow(6);
		follow(7);
		main = start();
		String user = StandIn.get().lastUser();
		openManage();
		// Row 1 is a public row and has no delete button.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.item_left_img).getVisibility());
		// Rows 0 and 1 are the public rows 热帖 and 新闻, so row 2 is the first followed channel,
		// which the request below shows is channel 5.
		tap(list.getChildAt(2).findViewById(R.id.item_left_img));
		drag(3, 2);
		// After the delete, 电影 and 数码 are rows 2 and 3, and the drag swaps them.
		assertEquals(asList("热帖", "新闻", "数码", "电影"), leftNames(main));
		click(left, R.id.positive_btn);
		waitFor(() -> StandIn.get().follows(user).equals(asList(7, 6)), "follows sent");
		// The request lists the removed channel 5 and the remaining follows in their new order.
		assertEquals("{\"unfollowcnIds\":[5],\"followcnIds\":[7,6]}", requests("channel/updatefollow").get(0).get("data"));

		// Counting the myfollow requests made so far lets the wait below see the reload that
		// closing the menu starts.
		int sent = requests("channel/myfollow").size();
		closeMenu(main);
		waitFor(() -> requests("channel/myfollow").size() > sent, "side lists reloaded");
		settle(5);
		assertEquals(asList("热帖", "新闻", "数码", "电影"), leftNames(main));

		openManage();
		// Row 3 (电影) shows its delete button again, so manage mode after reopening works on the
		// reloaded rows.
		assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.item_left_img).getVisibility());
		tap(list.getChildAt(3).findViewById(R.id.item_left_img));
		click(left, R.id.positive_btn);
		waitFor(() -> StandIn.get().follows(user).equals(asList(7)), "second edit sent");
		assertEquals("{\"unfollowcnIds\":[6],\"followcnIds\":[7]}", requests("channel/updatefollow").get(1).get("data"));
	}

	@Test
	public void publicRowsStayAndDropsClampBelowThem() throws Exception {
		follow(6);
		main = start();
		openManage();
		// Dragging the public row 0 down leaves the order unchanged.
		drag(0, 3);
		assertEquals(asList("热帖", "新闻", "游戏", "电影"), leftNames(main));
		// Dropping row 3 onto row 0 places it just below the public rows, at index 2.
		drag(3, 0);
		assertEquals(asList("热帖", "新闻", "电影", "游戏"), leftNames(main));
	}

	@Test
	public void cancelCloseAndFocusLossDropEdits() throws Exception {
		main = start();
		// Three ways out of manage mode, each tried once on a fresh edit.
		Runnable[] leave = { () -> click(left, R.id.cancel_btn), () -> closeMenu(main),
				() -> main.getWindow().getDecorView().dispatchWindowFocusChanged(false) };
		for (Runnable r : leave) {
			openManage();
			tap(list.getChildAt(2).findViewById(R.id.item_left_img));
			assertEquals(asList("热帖", "新闻"), leftNames(main));
			r.run();
			settle(5);
			// Each way out brings back the unconfirmed deletion and returns to the normal toolbar.
			assertEquals(asList("热帖", "新闻", "游戏"), leftNames(main));
			assertEquals(View.VISIBLE, left.findViewById(R.id.normal_tool_bar).getVisibility());
			// Focus is given back so that each round starts from a focused window, including the
			// round after the focus-loss case.
			main.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		}
		// Not one of the three edits was sent.
		assertEquals(0, requests("channel/updatefollow").size());
	}

	@Test
	public void aQuickDragAboveAScrolledListStaysOnItsRows() throws Exception {
		follow(6);
		follow(7);
		main = start();
		openManage();
		// Shrinks the list to one and a half rows so that it has to scroll.
		list.getLayoutParams().height = list.getChildAt(0).getHeight() * 3 / 2;
		list.requestLayout();
		settle(5);
		// Scrolls to the last row; the press then lands on whichever child is now first.
		list.setSelection(3);
		settle(5);
		int[] at = new int[2];
		list.getLocationInWindow(at);
		float x = at[0] + list.getWidth() - 5, y = at[1] + mid(0);
		// Press on that row, move 20 pixels down, then move to 30 pixels above the list's top and
		// release there, outside the list.
		float[] ys = { y, y + 20, at[1] - 30, at[1] - 30 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			list.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 20 * i, actions[i], x, ys[i], 0));
		}
		settle(5);
		// The order comes out as it started, so the drag did not carry a row onto a row scrolled
		// out of sight.
		assertEquals(asList("热帖", "新闻", "游戏", "电影", "数码"), leftNames(main));
	}

	/** Drags row from by its handle onto row to, where they are drawn. */
	private void drag(int from, int to) {
		int[] at = new int[2];
		list.getLocationInWindow(at);
		float x = at[0] + list.getWidth() - 5;
		// Both ends share one x, so the gesture stays in the handle column and only the row
		// changes.
		swipe(list.getRootView(), x, at[1] + mid(from), x, at[1] + mid(to));
	}

	private float mid(int row) {
		View v = list.getChildAt(row);
		// The centre of a laid-out child relative to the list's top; a child at top 96 with height
		// 48 gives 120.
		return v.getTop() + v.getHeight() / 2f;
	}
}
