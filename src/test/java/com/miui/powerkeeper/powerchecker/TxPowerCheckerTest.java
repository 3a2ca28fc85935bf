/*
 * Checks that TxPowerChecker samples mobile data activity only when the shared-preference switch
 * "txpower" is set, reading every result from the text its dump method writes. A checker built
 * before the switch is set reports itself disabled. One built after it registers its phone-state
 * listener, which the test drives with connection and activity callbacks, idling the main looper
 * so posted work runs before each dump.
 */
package com.miui.powerkeeper.powerchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.miui.powerkeeper.utils.SharedPrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintWriter;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class TxPowerCheckerTest {

    /**
     * Passes a null descriptor and no arguments; every assertion searches this text, so changing
     * the dump format breaks them.
     */
    private static String dump(TxPowerChecker checker) {
        StringWriter out = new StringWriter();
        checker.dump(null, new PrintWriter(out), new String[0]);
        return out.toString();
    }

    @Test
    public void samplesDataActivityWhileTheCloudSwitchIsOn() {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        TxPowerChecker off = new TxPowerChecker(context);
        assertTrue(dump(off).contains("mEnabled=false"));

        SharedPrefUtil.getInstance(context).setBooleanValue("txpower", true);
        TxPowerChecker checker = new TxPowerChecker(context);
        PhoneStateListener listener = shadowOf(tm).getListener();
        // Proves the enabled constructor registered its own listener field with the telephony
        // service, so the callbacks below reach the checker.
        assertSame(checker.mPhoneStateListener, listener);

        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        listener.onDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
        shadowOf(Looper.getMainLooper()).idle();
        String first = dump(checker);
        assertTrue(first, first.contains("mEnabled=true"));
        assertTrue(first, first.contains("\"type\":1"));
        // A last query time still at zero would mean the INOUT burst started no query.
        assertTrue(first, !first.contains("mLastQueryTxTime=0"));

        // a second burst inside ten minutes starts no new query
        listener.onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the dump's second line is compared, so this index must follow any change in the
        // dump's line order.
        assertEquals(first.split("\n")[1], dump(checker).split("\n")[1]);

        checker.destroy();
        assertTrue(dump(checker).contains("mEnabled=false"));
    }
}
