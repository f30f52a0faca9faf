/*
 * Checks three helpers in Tools: md5 against fixed lower-case hex digests of an ASCII string and a
 * Chinese string, a Serialize and Deserialize round trip of a QQAccountModel along with text that
 * was never serialized, and the labels calculateLastTime gives for ages in seconds, minutes, hours
 * and an older date.
 */
package net.valvato.framework.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import net.valvato.retie.model.QQAccountModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToolsTest {

    @Test
    public void md5IsLowerCaseHexOfTheUtf8Bytes() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Tools.md5("abc"));
        assertEquals("a7bac2239fcdcb3a067903d8077c4a07", Tools.md5("中文"));
    }

    @Test
    public void serializeRoundTripsAndBadTextReadsAsAbsent() {
        QQAccountModel account = (QQAccountModel) Tools.Deserialize(
                Tools.Serialize(new QQAccountModel("10001", "昵称", "key", "")));
        assertEquals("10001", account.Uin);
        assertEquals("昵称", account.Nick);
        // Text that cannot be deserialized gives null instead of throwing.
        assertNull(Tools.Deserialize("not serialized"));
    }

    @Test
    public void relativeTimeLabels() {
        // calculateLastTime takes Unix seconds, so the current time is divided by 1000.
        long now = System.currentTimeMillis() / 1000L;
        assertEquals("刚刚", Tools.calculateLastTime(now - 10));
        // The extra 10 s keeps each age clear of a unit boundary: 5·60 + 10 = 310 s reads as 5
        // minutes, and 3·3600 + 10 reads as 3 hours.
        assertEquals("5分钟前", Tools.calculateLastTime(now - 5 * 60 - 10));
        assertEquals("3小时前", Tools.calculateLastTime(now - 3 * 3600 - 10));
        // 2014-05-13 12:00 UTC
        assertEquals("2014-05-13", Tools.calculateLastTime(1399982400L));
    }
}
