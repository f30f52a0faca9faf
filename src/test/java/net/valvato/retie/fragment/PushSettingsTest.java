/*
 * Drives the push-settings screen reached from the profile's settings page. Each of five switches
 * is turned off in turn and checked against both the value stored in GlobalDBHelper and the
 * matching Config flag. Once all are off, the three tip views must be hidden and a service whose
 * class name equals CORE must have been stopped. The screen is then left and reopened, so the
 * hidden tips must come from the stored setting. Turning the master switch back on shows a tip
 * again and starts that service.
 */
package net.valvato.retie.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.storage.GlobalDBHelper;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Profile → 设置 → 消息推送 → MsgSendSetFragment. */
@RunWith(StandInRunner.class)
public class PushSettingsTest extends ProfileSteps {

	@Test
	public void switchesStoreAndSetConfigAndTheTipsFollowTheMasterSwitch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The settings fragment is kept so the push screen can be opened from it a second time
		// after it is closed.
		MoreTagFragment more = tap(mainWithProfile(), R.id.setting, MoreTagFragment.class);
		View v = open(more);
		assertEquals(View.VISIBLE, v.findViewById(R.id.msg_tip1).getVisibility());
		// Each row pairs a switch view id, the GlobalDBHelper key it writes, and a supplier that
		// reads the Config flag when called. A supplier is needed because the flags are static
		// fields that must be read after the touch, not captured before it. The master switch is
		// listed last, so the checks after the loop see the state with all five off.
		Object[][] switches = { { R.id.message_reply_me, "MESSAGE_REPLY_ME", (BooleanSupplier) () -> Config.IS_PUSHING_REPLY },
				{ R.id.message_support_me, "MESSAGE_DIG_ME", (BooleanSupplier) () -> Config.IS_PUSHING_DIG },
				{ R.id.message_sound_top, "sound_enable", (BooleanSupplier) () -> Config.IS_SOUND_ENABLE },
				{ R.id.message_shock_top, "vibrate_enable", (BooleanSupplier) () -> Config.IS_VIBRATE_ENABLE },
				{ R.id.message_push, "MESSAGE_PUSH", (BooleanSupplier) () -> Config.IS_PUSHING_MESSAGE } };
		// Empties the application's record of started services, so the start checked at the end of
		// the test comes from this test's touches.
		shadowOf(app).clearStartedServices();
		for (Object[] s : switches) {
			touch(v.findViewById((Integer) s[0]));
			// Settings are stored as the text "false", not as a boolean. The key doubles as the
			// assertion message, which names the failing switch.
			assertEquals(s[1].toString(), "false", GlobalDBHelper.getInstance().get((String) s[1]));
			assertEquals(s[1].toString(), false, ((BooleanSupplier) s[2]).getAsBoolean());
		}
		for (int tip : new int[] { R.id.msg_tip1, R.id.msg_tip2, R.id.msg_tip3 }) {
			assertEquals(View.GONE, v.findViewById(tip).getVisibility());
		}
		assertEquals(CORE, shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// Leaving and reopening rebuilds the screen's views, so the tip state checked next must
		// come from the stored setting rather than from the old view.
		v.findViewById(R.id.left_btn).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // past the entry's one-second click lock
		v = open(more);
		assertEquals("the stored master switch hides the tips", View.GONE, v.findViewById(R.id.msg_tip2).getVisibility());
		touch(v.findViewById(R.id.message_push));
		assertEquals(true, Config.IS_PUSHING_MESSAGE);
		assertEquals(View.VISIBLE, v.findViewById(R.id.msg_tip2).getVisibility());
		assertEquals(CORE, shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Clicks the push-settings entry on the settings fragment and runs pending work. It then
	 * returns the view of the MsgSendSetFragment found in that fragment's child fragment manager.
	 */
	private static View open(MoreTagFragment more) {
		more.getView().findViewById(R.id.msg_send_set_group).performClick();
		idle();
		return find(more.getChildFragmentManager(), MsgSendSetFragment.class).getView();
	}
}
