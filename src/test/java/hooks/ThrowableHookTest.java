package hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.unity3d.player.b.b;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class ThrowableHookTest {

    @Test
    public void onlyTheNoArgumentConstructorReachesTheHook() {
        // Of the two, only this no-argument instance may reach the log, and as the very same
        // object.
        b reported = new b();
        new b("not reported");

        List<LogItem> logs = ShadowLog.getLogsForTag("ThrowableHook");
        assertEquals(1, logs.size());
        assertSame(reported, logs.get(0).throwable);
    }
}
