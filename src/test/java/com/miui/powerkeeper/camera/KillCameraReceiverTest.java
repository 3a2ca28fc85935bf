/*
 * Drives the camera kill receiver against a fake mcd binder. The fake records each transaction as
 * its code followed by the strings it carried. The receiver is registered on a main-looper
 * handler, with its sender permission granted. Three variants of one broadcast check which process
 * names reach the daemon, that a backtrace request uses a different code, and that a request
 * already past its deadline is dropped.
 */
package com.miui.powerkeeper.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class KillCameraReceiverTest {

    /** The device's mcd daemon: keeps each sudebug command it is sent. */
    static class McdDaemon extends Binder {
        /**
         * Each entry has the form "code: arg arg", e.g. "8: cameraserver" for a transaction with
         * code 8 and one string.
         */
        final List<String> commands = new ArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Throws unless the caller wrote the miui.whetstone.mcd interface token first, so a
            // wrongly framed call fails instead of being recorded.
            data.enforceInterface("miui.whetstone.mcd");
            StringBuilder sb = new StringBuilder(code + ":");
            // The parcel holds a count followed by that many strings; a count of zero or less
            // records only "code:".
            for (int i = data.readInt(); i > 0; i--) {
                sb.append(' ').append(data.readString());
            }
            commands.add(sb.toString());
            // The reply is an exception-free header followed by an int result of 0, so a caller
            // reading the reply sees success.
            reply.writeNoException();
            reply.writeInt(0);
            return true;
        }
    }

    /** Registers a binder that the code reaches with raw transactions. */
    static void addRawService(String name, Binder binder) throws Exception {
        // IInterface has the single abstract method asBinder, so a lambda returning the given
        // binder is enough.
        IInterface face = () -> binder;
        ShadowServiceManager.addBinderService(name, IInterface.class, face);
        // The shadow's private registry entry is reached by reflection and its cachedBinder
        // overwritten. Lookups of this name then yield this exact Binder, so calls land in its
        // onTransact.
        Field services = ShadowServiceManager.class.getDeclaredField("binderServices");
        services.setAccessible(true);
        Object service = ((Map<?, ?>) services.get(null)).get(name);
        Field cached = service.getClass().getDeclaredField("cachedBinder");
        cached.setAccessible(true);
        cached.set(service, binder);
    }

    @Test
    public void killsOnlyTheAllowedCameraProcessesBeforeTheDeadline() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        McdDaemon mcd = new McdDaemon();
        addRawService("miui.whetstone.mcd", mcd);
        // The camera app holds the permission that the receiver asks of its senders.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "com.miui.powerkeeper.permission.KILL_CAMERA");
        KillCameraReceiver.register(context, new Handler(Looper.getMainLooper()));

        Intent intent = new Intent("com.android.camera.action.KILL_CAMERA_SERVICE");
        intent.putExtra("time", SystemClock.elapsedRealtime() + 5000);
        // com.example.evil is listed beside cameraserver, but only cameraserver is expected to
        // reach the daemon.
        intent.putExtra("process_name", new String[] {"cameraserver", "com.example.evil"});
        // A copy is sent each time because the same intent is changed between sends.
        context.sendBroadcast(new Intent(intent));
        // The second copy asks for a backtrace, and its command is expected to carry code 11
        // instead of 8.
        intent.putExtra("dump_backtrace", true);
        context.sendBroadcast(new Intent(intent));
        intent.putExtra("time", 0L);   // past its deadline: ignored
        context.sendBroadcast(new Intent(intent));
        shadowOf(Looper.getMainLooper()).idle();

        // Two commands, not three: a deadline of elapsedRealtime()+5000 is still ahead, while a
        // deadline of 0 has already passed.
        assertEquals(2, mcd.commands.size());
        assertEquals(8, Integer.parseInt(mcd.commands.get(0).split(":")[0]));
        assertEquals(true, mcd.commands.get(0).endsWith(" cameraserver"));
        assertEquals(11, Integer.parseInt(mcd.commands.get(1).split(":")[0]));
        KillCameraReceiver.unregister(context);
    }
}
