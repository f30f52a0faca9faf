/*
 * Checks the channel pager of MainActivityOld's hot tab through the OldUi helpers. With no stored
 * channels, the tabs come from the server and are saved with its channel version, and each tab's
 * page shows that channel's posts. Stored channels are used without a portal/channel request until
 * a later response brings a higher version, which refetches them on the next visit to the tab. A
 * failed fetch shows a retry page whose tap loads the tabs. Each test first clears
 * ChannelDBHelper, so saved channels never decide the outcome.
 */
package net.valvato.retie.fragment;

import static net.valvato.retie.OldUi.click;
import static net.valvato.retie.OldUi.request;
import static net.valvato.retie.OldUi.text;
import static net.valvato.retie.OldUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivityOld;
import net.valvato.retie.model.submodel.ChannelItemOld;
import net.valvato.retie.storage.ChannelDBHelper;
import net.valvato.retie.storage.GlobalDBHelper;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The channel pager of the old hot tab. */
@RunWith(StandInRunner.class)
public class HotTagFragmentTest {

	@Test
	public void channelTabsComeFromTheServerAndEachPageIsThatChannelsHotPosts() throws Exception {
		// With no stored channels the app must fetch them, which the saved names and version then
		// show.
		ChannelDBHelper.getInstance().deleteAll();
		MainActivityOld main = Robolectric.buildActivity(MainActivityOld.class).setup().get();
		View navbar = main.findViewById(R.id.sub_navbar), pager = main.findViewById(R.id.content_pager);
		waitFor("the channel tabs", () -> text(navbar, "数码") != null);
		assertEquals("[热帖, 新闻, 游戏, 电影, 数码]", names(ChannelDBHelper.getInstance().getAll()));
		// The version of the fetched channels is stored with them; the next test seeds it to test
		// reuse.
		assertEquals(1, GlobalDBHelper.getInstance().getChannelVersion());
		waitFor("the first channel's posts", () -> text(pager, "老城区的早市又热闹起来了") != null);

		click(navbar, "游戏");
		waitFor("the 游戏 page", () -> text(pager, "这个关卡卡了一晚上") != null);
		// The tabs run 热帖 0, 新闻 1, 游戏 2, so tapping 游戏 pages the pager to index 2.
		assertEquals(2, ((ViewPager) pager).getCurrentItem());
	}

	@Test
	public void storedChannelsServeUntilTheServersChannelVersionGrows() throws Exception {
		ChannelDBHelper.getInstance().deleteAll();
		ArrayList<ChannelItemOld> old = new ArrayList<ChannelItemOld>();
		old.add(new ChannelItemOld(9, "旧频道"));
		ChannelDBHelper.getInstance().saveAll(old);
		// Stored version 1 matches the server's, so the app must show 旧频道 without requesting
		// portal/channel.
		GlobalDBHelper.getInstance().saveChannelVersion(1);
		MainActivityOld main = Robolectric.buildActivity(MainActivityOld.class).setup().get();
		waitFor("the stored tab", () -> text(main.findViewById(R.id.sub_navbar), "旧频道") != null);
		assertNull(request("portal/channel"));

		// The app learns of version 2 only from a later response, so the test visits 订阅 and waits
		// for its subscription/my request before returning to 热点.
		StandIn.get().setChannelVersion(2);
		View tabs = main.findViewById(R.id.tab_bar);
		click(tabs, "订阅");
		waitFor("a request that brings the new version", () -> request("subscription/my") != null);
		click(tabs, "热点");
		waitFor("the refetched tabs", () -> text(main.findViewById(R.id.sub_navbar), "数码") != null);
		assertEquals("[热帖, 新闻, 游戏, 电影, 数码]", names(ChannelDBHelper.getInstance().getAll()));
		assertEquals(2, GlobalDBHelper.getInstance().getChannelVersion());
	}

	@Test
	public void aFailedChannelFetchShowsTheErrorPageWhoseTapRetries() throws Exception {
		ChannelDBHelper.getInstance().deleteAll();
		// Every request fails while down, so the first channel fetch ends on the error page.
		StandIn.get().setDown(true);
		MainActivityOld main = Robolectric.buildActivity(MainActivityOld.class).setup().get();
		View tab = main.findViewById(R.id.tag_container);
		waitFor("the error page", () -> text(tab, "加载失败，点击重试") != null);
		StandIn.get().setDown(false);
		click(tab, "加载失败，点击重试");
		waitFor("the channel tabs", () -> text(main.findViewById(R.id.sub_navbar), "数码") != null);
		// A successful retry removes the error text from the tab container.
		assertNull(text(tab, "加载失败，点击重试"));
	}

	/**
	 * Joins the channel names in list order through ArrayList.toString, for example "[热帖, 新闻]".
	 */
	private static String names(ArrayList<ChannelItemOld> channels) {
		ArrayList<String> names = new ArrayList<String>();
		for (ChannelItemOld c : channels) {
			names.add(c.getName());
		}
		return names.toString();
	}
}
