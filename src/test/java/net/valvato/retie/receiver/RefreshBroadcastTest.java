/*
 * Starts the main screen against the StandIn backend, fires the channel refresh broadcast and then
 * the login broadcast, and waits for the side lists to pick up each change. interests reads the
 * ChannelItem names behind the profile list. drawnLeft opens the left menu so its rows are laid
 * out, then reads their drawn labels, which checks that the drawn rows match the model. The
 * after-hook deletes the saved login so later tests start signed out.
 */
package net.valvato.retie.receiver;

import static net.valvato.retie.MainScreen.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivity;
import net.valvato.retie.model.QQAccountModel;
import net.valvato.retie.model.submodel.ChannelItem;
import net.valvato.retie.storage.GlobalDBHelper;
import net.valvato.retie.view.ChannelDragListView;
import net.valvato.standin.StandInRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/** The refresh broadcasts reach the running main screen, drawn natively as in the start command's host. */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RefreshBroadcastTest {

	/**
	 * Reads names from the adapter rather than from drawn views, so rows off screen count too.
	 */
	private static List<String> interests(MainActivity main) {
		ArrayList<String> out = new ArrayList<String>();
		ListView list = (ListView) main.findViewById(R.id.listview);
		for (int i = 0; i < list.getCount(); i++) {
			out.add(((ChannelItem) list.getItemAtPosition(i)).getName());
		}
		return out;
	}

	/** The channel names drawn in the left menu, opened from the title bar and closed again. */
	private static List<String> drawnLeft(MainActivity main) {
		click(main.findViewById(R.id.title_bar), R.id.left_btn);
		ChannelDragListView list = leftList(main);
		ArrayList<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(((TextView) list.getChildAt(i).findViewById(R.id.channelname)).getText().toString());
		}
		// Closing the menu again lets the next check or click start from the same screen state.
		closeMenu(main);
		return out;
	}

	@After
	public void signOut() {
		// Runs even when the test fails, so a saved account never leaks into the next test.
		GlobalDBHelper.getInstance().del("qqlogin");
	}

	@Test
	public void broadcastsReloadTheSides() throws Exception {
		MainActivity main = start();
		// Before any follow, the interests list offers both of these channels.
		assertEquals("[电影, 数码]", interests(main).toString());
		// Following channel 6 should move 电影 out of the interests list and into the left menu once
		// the lists reload.
		follow(6);
		MyTagReceiver.sendBroadcast();
		// The reload after the broadcast does not finish at once, so waitFor polls until both
		// lists show the change.
		waitFor(() -> leftNames(main).contains("电影") && interests(main).toString().equals("[数码]"), "side lists reloaded");
		assertEquals(asList("热帖", "新闻", "游戏", "电影"), drawnLeft(main));

		// Saving an account and broadcasting the login switches the profile to that account and
		// reloads the channels under it, so the channel 6 follow made before the login drops out
		// of the left menu.
		GlobalDBHelper.getInstance().saveQQAccount(new QQAccountModel("10001", "小明", "skey", ""));
		ReplyLoginReceiver.sendBroadcast();
		waitFor(() -> "小明".equals(((TextView) main.findViewById(R.id.bind_qq_info)).getText().toString()), "profile shows the account");
		assertEquals(View.GONE, main.findViewById(R.id.bind_qq_tv).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bind_qq_info).getVisibility());
		waitFor(() -> !leftNames(main).contains("电影"), "the account's channels");
		// The drawn rows must also match the list model after this second reload.
		assertEquals(leftNames(main), drawnLeft(main));
	}
}
