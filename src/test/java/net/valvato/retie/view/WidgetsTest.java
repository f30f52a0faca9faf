/*
 * Places each custom widget on the vertical column of a bare activity, built by screen, and checks
 * its layout, touch handling or image loading without the rest of the app. The line-break test
 * runs the same four children through two layout classes. The switch test feeds it raw touch
 * events, and the top-view test gives it an empty list. The image test puts one image on screen
 * and one far below it in a scroll view.
 */
package net.valvato.retie.view;

import static java.util.Arrays.asList;
import static net.valvato.retie.MainScreen.settle;
import static net.valvato.retie.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.model.submodel.ArticleItem;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The article views' and settings' own widgets, each on a bare screen. */
@RunWith(StandInRunner.class)
public class WidgetsTest {

	private static LinearLayout screen() {
		// Each call builds a new activity, so no state is shared between widgets or loop rounds.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout col = new LinearLayout(a);
		col.setOrientation(LinearLayout.VERTICAL);
		a.setContentView(col);
		return col;
	}

	@Test
	public void lineBreakRowsFitTheirWidthAndTheLayoutTakesTheirHeight() {
		for (int k = 0; k < 2; k++) {
			LinearLayout col = screen();
			// k 0 uses LineBreakLayout1 and k 1 uses LineBreakLayout; both must wrap four 60 by 40
			// children into the same height in a 320-wide slot.
			ViewGroup g = k == 0 ? new LineBreakLayout1(col.getContext()) : new LineBreakLayout(col.getContext());
			for (int i = 0; i < 4; i++) {
				View c = new View(col.getContext());
				c.setMinimumWidth(60);
				c.setMinimumHeight(40);
				g.addView(c);
			}
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(320, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Child positions are read relative to the layout, so the margins do not enter the
			// expected numbers.
			lp.setMargins(50, 100, 0, 0);
			col.addView(g, lp);
			settle(3);
			assertEquals(152, g.getHeight());
			if (k == 0) {
				View third = g.getChildAt(2), fourth = g.getChildAt(3);
				// Child positions are checked only for the first class.
				assertEquals("228 24 318 0 88", third.getLeft() + " " + third.getTop() + " " + third.getRight() + " "
						+ fourth.getLeft() + " " + fourth.getTop());
			}
		}
	}

	@Test
	public void switchFollowsTheGestureAndACancelChangesNothing() {
		SwitchView s = new SwitchView(screen().getContext());
		List<Boolean> told = new ArrayList<Boolean>();
		// Records each reported state in order, so the list shows both how many changes fired and
		// their values.
		s.setOnChangedListener((v, on) -> told.add(on));
		int down = MotionEvent.ACTION_DOWN, up = MotionEvent.ACTION_UP;
		// off: a drag towards the off end, a cancelled press, a tap
		for (int[] e : new int[][] { { down, 25 }, { MotionEvent.ACTION_MOVE, 3 }, { up, 3 }, { down, 3 },
				{ MotionEvent.ACTION_CANCEL, 3 }, { down, 3 }, { up, 3 } }) {
			// Each pair is an action and an x, with y fixed at 5; the expected list shows the drag
			// reporting off and the tap reporting on, with the cancel adding nothing between them.
			s.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], e[1], 5, 0));
		}
		assertEquals(asList(false, true), told);
	}

	@Test
	public void anEmptyTopListBuildsNoPages() {
		LinearLayout col = screen();
		col.addView(new ArticleTopView(col.getContext(), new ArrayList<ArticleItem>()));
		settle(3);
		// With no articles, the pager has no page views.
		assertEquals(0, ((ViewPager) col.findViewById(R.id.article_top_pager)).getChildCount());
	}

	@Test
	public void onlyImagesNearTheScreenLoad() {
		LinearLayout col = screen();
		ScrollView scroll = new ScrollView(col.getContext());
		LinearLayout content = new LinearLayout(col.getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(content);
		col.addView(scroll);
		String url = "http://img.retie.example/standin/p1.png";
		ArticleImageView near = new ArticleImageView(col.getContext(), url, 100, 100), far = new ArticleImageView(col.getContext(), url, 100, 100);
		content.addView(near, 100, 100);
		// A spacer twice the screen height pushes the second image well past the visible area.
		content.addView(new View(col.getContext()), 100, Config.SCREEN_HEIGHT * 2);
		content.addView(far, 100, 100);
		// The near image's inner ImageView switching to FIT_XY marks that it has loaded.
		waitFor(() -> ((ImageView) near.getChildAt(1)).getScaleType() == ImageView.ScaleType.FIT_XY, "the near image");
		// The extra settling gives the far image the time it would need to load too, before
		// checking that it did not.
		settle(5);
		assertEquals(ImageView.ScaleType.CENTER_INSIDE, ((ImageView) far.getChildAt(1)).getScaleType());
		// The far view's first child stays hidden as well.
		assertEquals(View.GONE, far.getChildAt(0).getVisibility());
	}
}
