/*
 * Tests TopicsFragment, which lists a topic's posts in an ExpandableListView, and
 * PostThreadActivity, which writes a post with pictures. Views are located by the recursive find,
 * and screens are built either from MainActivity by tapping a special row or on the bare Host
 * activity through topicsOn with topic 301. pick drives the picture grid's add cell and popup,
 * writes a small JPEG where the app expects it, and delivers the result. Other tests cover the
 * loading and error pages with the cache, keeping a draft, recreation during a camera shot, and
 * header view reuse in TopicsAdapter.
 */
package net.valvato.retie.fragment;

import static net.valvato.retie.ArticlePageSteps.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import java.io.*;
import java.time.Duration;
import java.util.Map;
import java.util.function.*;

import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.retie.R;
import net.valvato.retie.activity.*;
import net.valvato.retie.adapter.TopicsAdapter;
import net.valvato.retie.model.submodel.ArticleItem;
import net.valvato.retie.storage.Database;
import net.valvato.retie.view.ArticleSingleImageItemView;
import net.valvato.standin.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import net.valvato.retie.model.ArticleTopicModel;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** A topic row opens TopicsFragment, whose 发帖 opens PostThreadActivity. */
@RunWith(StandInRunner.class)
public class TopicPostTest {

	/** A bare screen to show a TopicsFragment on. */
	public static class Host extends BaseActivity {
		/**
		 * Left empty because the host has no data of its own to load.
		 */
		protected void onLoadData() {}
		protected void onLoadCancelled() {}
	}

	/**
	 * A depth-first, pre-order search that returns the first view of type c passing p, or null.
	 * The loop stops as soon as a child subtree yields a match, and only ViewGroups are descended
	 * into.
	 */
	static <T extends View> T find(View v, Class<T> c, Predicate<T> p) {
		if (c.isInstance(v) && p.test(c.cast(v))) {
			return c.cast(v);
		}
		T t = null;
		for (int i = 0; t == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			t = find(((ViewGroup) v).getChildAt(i), c, p);
		}
		return t;
	}

	/**
	 * Unlike added, a match here must also be isShown, so a view that is present but hidden, or
	 * inside a hidden parent, does not count.
	 */
	static boolean shown(View root, int id) {
		return find(root, View.class, v -> v.getId() == id && v.isShown()) != null;
	}

	/**
	 * True while any view with the id is in the hierarchy, whether shown or not.
	 */
	static boolean added(View root, int id) {
		return root.findViewById(id) != null;
	}

	/**
	 * Expects the root to hold an ExpandableListView and returns its adapter cast to
	 * TopicsAdapter.
	 */
	static TopicsAdapter topics(View root) {
		return (TopicsAdapter) find(root, ExpandableListView.class, v -> true).getExpandableListAdapter();
	}

	/**
	 * Executing pending transactions makes the fragment's view exist before it is returned.
	 */
	static View topicsOn(Host host) {
		TopicsFragment f = TopicsFragment.newInstance(301);
		f.show(host.getSupportFragmentManager(), null);
		host.getSupportFragmentManager().executePendingTransactions();
		return f.getView();
	}

	/**
	 * Accepts an Activity, using its decor view, or a View. Either way it returns the title bar's
	 * right_view.
	 */
	static View titleRight(Object screen) {
		View v = screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView() : (View) screen;
		return v.findViewById(R.id.title_bar).findViewById(R.id.right_view);
	}

	/** Picks a picture through the grid's add cell and the camera or album button. */
	static void pick(PostThreadActivity post, int button) throws Exception {
		GridView grid = (GridView) post.findViewById(R.id.pic_grid_view);
		shadowOf(Looper.getMainLooper()).idle();
		// The add cell is the grid's last item, so its position is the adapter count minus one;
		// with no pictures yet it is position 0.
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getChildAt(add), add, add);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(button).performClick();
		IntentForResult sent = shadowOf(post).getNextStartedActivityForResult();
		// For the album, the result intent carries the file's Uri as data. For the camera, the
		// photo is written to the EXTRA_OUTPUT path the app sent, and the result intent is null.
		File photo = new File(post.getCacheDir(), "album.jpg");
		Intent back = new Intent().setData(Uri.fromFile(photo));
		if (button == R.id.camera_mode_btn) {
			photo = new File(((Uri) sent.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
			back = null;
		}
		try (FileOutputStream o = new FileOutputStream(photo)) {
			// A 40 × 30 ARGB bitmap compressed to JPEG at quality 90 gives a valid image file to
			// attach.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		shadowOf(post).receiveResult(sent.intent, Activity.RESULT_OK, back);
		Thread.sleep(2); // the next picture gets a temp name of its own
	}

	@Test
	public void aTopicRowOpensTheTopicAndAPostWithPicturesShowsFirst() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView[] rows = new ListView[1];
		waitFor(() -> (rows[0] = find(main.getWindow().getDecorView(), ListView.class,
				v -> v.getCount() > 2 && v.getItemAtPosition(1) instanceof ArticleItem)) != null);
		// Scans from position 1 until it reaches an ArticleItem marked special.
		int special = 1;
		while (!((ArticleItem) rows[0].getItemAtPosition(special)).isSpecial()) {
			special++;
		}
		// The child index subtracts the first visible position, because getChildAt counts only the
		// rows currently laid out.
		rows[0].performItemClick(rows[0].getChildAt(special - rows[0].getFirstVisiblePosition()), special, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Index 1 in the fragment list is taken to be the TopicsFragment opened by the tap.
		View root = ((TopicsFragment) main.getSupportFragmentManager().getFragments().get(1)).getView();
		waitFor(() -> topics(root).getGroupCount() == 2);
		TopicsAdapter topic = topics(root);
		// Group 0's text is the topic title, and child 0 of group 1 is the first post.
		assertEquals("晒晒你的周末 周末去钓鱼了", topic.getGroup(0) + " " + topic.getChild(1, 0).getSubject());

		assertEquals("发帖", ((TextView) titleRight(root)).getText().toString());
		titleRight(root).performClick();
		// 发帖 starts PostThreadActivity for result. The test builds that activity itself from the
		// captured intent.
		Intent toPost = shadowOf(main).getNextStartedActivityForResult().intent;
		PostThreadActivity post = Robolectric.buildActivity(PostThreadActivity.class, toPost).setup().get();
		((EditText) post.findViewById(R.id.content_input)).setText("山顶的云\n周六去爬山了");
		pick(post, R.id.camera_mode_btn);
		pick(post, R.id.album_mode_btn);
		titleRight(post).performClick();
		waitFor(post::isFinishing);
		Map<String, String> sent = StandIn.get().requests().get(StandIn.get().requests().size() - 1);
		// The last request must carry 301 as tId and the full text as message. It must also carry
		// two attachments, one from each pick.
		assertEquals("301 山顶的云\n周六去爬山了", sent.get("tId") + " " + sent.get("message"));
		assertTrue(sent.containsKey("attach[0]") && sent.containsKey("attach[1]"));

		// Hands the post screen's result back to the main activity. Group 1 then gains the new
		// post at its top, with the uploaded image URL.
		shadowOf(main).receiveResult(toPost, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		waitFor(() -> topic.getChildrenCount(1) == 2);
		assertEquals("山顶的云", topic.getChild(1, 0).getSubject());
		assertTrue(topic.getChild(1, 0).getImageUrl().endsWith("/standin/up/1.jpg"));
		// Waits until some single-image row's thumbnail uses CENTER_CROP.
		waitFor(() -> find(root, ArticleSingleImageItemView.class, v -> ((ImageView) v.findViewById(R.id.thumbnail))
				.getScaleType() == ImageView.ScaleType.CENTER_CROP) != null);
	}

	@Test
	public void theBackButtonBesideTheTextButtonClosesTheTopic() throws Exception {
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		View root = topicsOn(host);
		waitFor(() -> topics(root).getGroupCount() == 2);
		// left_btn closes the topic, and the same tap must not start the post screen.
		HotThreadsTest.tap(root.findViewById(R.id.left_btn));
		assertNull("发帖 opens nothing", shadowOf(host).getNextStartedActivityForResult());
		assertFalse("the topic is closed", root.isAttachedToWindow());
	}

	@Test
	public void firstLoadShowsLoadingThenAnErrorPageThatRetriesAndFillsTheCache() throws Exception {
		// Deleting the cache table makes the first load depend on the server alone.
		Database.createDB(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("cache", null, null);
		StandIn.get().setDown(true);
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		View root = topicsOn(host);
		// The loading view is added right after show and is later replaced by the info_text error
		// page.
		assertTrue("loading view", added(root, R.id.loading_text));
		waitFor(() -> shown(root, R.id.info_text) && !added(root, R.id.loading_text));

		StandIn.get().setDown(false);
		// The retry target is the view that contains info_text and has a click listener.
		find(root, View.class, v -> v.findViewById(R.id.info_text) != null && v.hasOnClickListeners()).performClick();
		waitFor(() -> topics(root).getGroupCount() == 2);

		StandIn.get().setDown(true);
		// A second fragment, with the server down, still gets both groups from the cache filled by
		// the earlier load. Two seconds later it still shows no error page.
		View again = topicsOn(host);
		waitFor(() -> topics(again).getGroupCount() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse("the cached topic stays, no error page", shown(again, R.id.info_text));
	}

	@Test
	public void aTitleRefreshAfterAFailedFirstLoadFillsTheList() throws Exception {
		Database.createDB(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("cache", null, null);
		StandIn.get().setDown(true);
		View root = topicsOn(Robolectric.buildActivity(Host.class).setup().get());
		waitFor(() -> shown(root, R.id.info_text));
		StandIn.get().setDown(false);
		// After the failed first load, tapping the title text reloads the list.
		root.findViewById(R.id.title_bar).findViewById(R.id.title).performClick();
		waitFor(() -> topics(root).getGroupCount() == 2);
	}

	@Test
	public void emptyTextIsRefusedAndUnsentTextStaysAsADraft() throws Exception {
		Intent toPost = new Intent(RuntimeEnvironment.getApplication(), PostThreadActivity.class).putExtra("tid", 301);
		ActivityController<PostThreadActivity> c = Robolectric.buildActivity(PostThreadActivity.class, toPost).setup();
		EditText text = (EditText) c.get().findViewById(R.id.content_input);
		text.setText("  ");
		titleRight(c.get()).performClick();
		assertEquals("内容不能为空", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
		// Text made only of spaces gets the 内容不能为空 toast, and no request with "a" equal to "add"
		// is sent.
		assertFalse(StandIn.get().requests().stream().anyMatch(r -> "add".equals(r.get("a"))));

		text.setText("还没写完");
		StandIn.get().setDown(true);
		titleRight(c.get()).performClick();
		View screen = c.get().getWindow().getDecorView();
		// Sending with the server down shows a loading view that later goes away, and the screen
		// stays open.
		assertTrue(added(screen, R.id.loading_text));
		waitFor(() -> !added(screen, R.id.loading_text));
		assertFalse("a failed post stays on screen", c.get().isFinishing());
		// left_view leaves the screen. After the activity is destroyed, a new one built from the
		// same intent shows the unsent text again.
		c.get().findViewById(R.id.title_bar).findViewById(R.id.left_view).performClick();
		c.pause().stop().destroy();
		PostThreadActivity again = Robolectric.buildActivity(PostThreadActivity.class, toPost).setup().get();
		assertEquals("还没写完", ((EditText) again.findViewById(R.id.content_input)).getText().toString());
	}

	@Test
	public void aPhotoTakenWhileThePostScreenWasRecreatedIsAttached() throws Exception {
		ActivityController<PostThreadActivity> c = Robolectric.buildActivity(PostThreadActivity.class, new Intent().putExtra("tid", 301)).setup();
		GridView grid = (GridView) c.get().findViewById(R.id.pic_grid_view);
		shadowOf(Looper.getMainLooper()).idle();
		// With no pictures yet, the add cell is at position 0.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.camera_mode_btn).performClick();
		Uri photo = shadowOf(c.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream o = new FileOutputStream(photo.getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
		c.recreate();
		// The result goes to the recreated instance through a reflective onActivityResult call,
		// with request code 0 and a null intent. The grid then holds the photo plus the add cell,
		// a count of 2.
		ReflectionHelpers.callInstanceMethod(c.get(), "onActivityResult", ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, null));
		assertEquals(2, ((GridView) c.get().findViewById(R.id.pic_grid_view)).getAdapter().getCount());
	}

	@Test
	public void aRecycledTopicHeaderShowsTheNewTopic() throws Exception {
		// Builds the adapter directly on a Host activity, with no fragment.
		TopicsAdapter adapter = new TopicsAdapter(Robolectric.buildActivity(Host.class).setup().get());
		adapter.setArticleTopicModel(ArticleTopicModel.parseJson("{\"code\":0,\"msg\":\"\",\"res\":{\"subject\":\"旧话题\",\"topicTypes\":[]}}"));
		View header = adapter.getGroupView(0, true, null, null);
		adapter.setArticleTopicModel(ArticleTopicModel.parseJson("{\"code\":0,\"msg\":\"\",\"res\":{\"subject\":\"新话题\",\"topicTypes\":[]}}"));
		// Passing the first header as convertView checks that a reused header is filled with the
		// new subject.
		adapter.getGroupView(0, true, header, null);
		assertEquals("新话题", ((TextView) header.findViewById(R.id.topic_subject)).getText().toString());
	}
}
