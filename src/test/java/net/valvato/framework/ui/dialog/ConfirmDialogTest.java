/*
 * Shows a ConfirmDialog with a message and a positive button in a FragmentActivity, recreates the
 * activity as a rotation would, and checks that the restored dialog still shows the same message
 * and a visible button. Each idle lets the pending fragment work run.
 */
package net.valvato.framework.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import net.valvato.retie.R;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(StandInRunner.class)
public class ConfirmDialogTest {

	@Test
	public void aRotatedDialogKeepsItsMessageAndButton() {
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		ConfirmDialog d = ConfirmDialog.newInstance();
		d.setMessage("有新版本");
		d.setPositiveBtn("升级", v -> {
		});
		d.show(c.get().getSupportFragmentManager(), "confirm_dialog");
		shadowOf(Looper.getMainLooper()).idle();
		// recreate destroys and rebuilds the activity, and the fragment manager restores the
		// dialog under its tag, so the message and the button must come back from saved state.
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is looked up again by tag because recreation replaced the activity and its
		// fragment instances.
		View shown = ((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("confirm_dialog")).getDialog().getWindow()
				.getDecorView();
		assertEquals("有新版本", ((TextView) shown.findViewById(R.id.message)).getText().toString());
		assertEquals(View.VISIBLE, shown.findViewById(R.id.positive_btn).getVisibility());
	}
}
