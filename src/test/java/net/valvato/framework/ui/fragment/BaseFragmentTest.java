/*
 * Checks the error page shared by BaseFragment and BaseFullScreenDialogFragment. Minimal
 * subclasses inflate an empty layout and answer every reload with showError, so a tap on the error
 * page must leave it shown. The fragments are added to WidgetTest's Host, a bare BaseActivity. A
 * second test adds a Page to a plain FragmentActivity and calls showLoading with null, and it
 * passes if nothing throws.
 */
package net.valvato.framework.ui.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.valvato.framework.ui.widget.WidgetTest;
import net.valvato.retie.R;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The loading and info-page helpers of BaseFragment and BaseFullScreenDialogFragment. */
@RunWith(StandInRunner.class)
public class BaseFragmentTest {

	/** Its reload fails again at once. */
	public static class Page extends BaseFragment {
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
			return inflater.inflate(R.layout.base_empty_fragment, container, false);
		}

		protected void onLoadData() {
			showError();
		}

		protected void onLoadCancelled() {
		}
	}

	/**
	 * The same minimal page for the full-screen dialog base: every reload fails again.
	 */
	public static class FullScreen extends BaseFullScreenDialogFragment {
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
			return inflater.inflate(R.layout.base_empty_fragment, container, false);
		}

		protected void onLoadData() {
			showError();
		}

		protected void onLoadCancelled() {
		}
	}

	private static <T extends Fragment> T add(FragmentActivity a, T f) {
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		// Runs the commit at once, so the fragment's view exists when add returns.
		a.getSupportFragmentManager().executePendingTransactions();
		return f;
	}

	private static void aTapShowsTheErrorAgain(View root) {
		// The first idle lets the error page finish appearing; the tap then goes to the view that
		// holds info_text, and the second idle runs the reload it starts.
		shadowOf(Looper.getMainLooper()).idle();
		((View) root.findViewById(R.id.info_text).getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// isShown is true only if info_text and all of its ancestors are visible.
		assertTrue(root.findViewById(R.id.info_text).isShown());
	}

	@Test
	public void aReloadThatFailsAgainKeepsItsErrorPageShown() {
		WidgetTest.Host host = Robolectric.buildActivity(WidgetTest.Host.class).setup().get();
		Page page = add(host, new Page());
		page.showError();
		aTapShowsTheErrorAgain(page.getView());
		FullScreen full = add(host, new FullScreen());
		full.showError();
		aTapShowsTheErrorAgain(full.getView());
	}

	@Test
	public void showLoadingOutsideABaseActivityDoesNothing() {
		// There is no assertion: the test passes if showLoading returns without throwing.
		add(Robolectric.buildActivity(FragmentActivity.class).setup().get(), new Page()).showLoading(null);
	}
}
