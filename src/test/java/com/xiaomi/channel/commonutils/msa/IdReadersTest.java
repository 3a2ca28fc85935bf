/*
 * Tests two device-ID readers against fake sources. OppoIdManager counts as supported once the
 * open-ID package is installed as a system app; it then binds to that package's identify service,
 * played here by a Binder that answers the raw transaction. The ID arrives asynchronously, so the
 * test polls for it. VivoIdManager depends on a system property and queries IdProvider, which
 * answers according to the last path segment of the URI.
 */
package com.xiaomi.channel.commonutils.msa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;

import com.xiaomi.push.PushHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class IdReadersTest {

    @Test
    public void oppoIdIsAskedFromTheOpenIdService() {
        Application app = RuntimeEnvironment.getApplication();
        assertFalse(OppoIdManager.isOppoPhone(app));
        PackageInfo openId = new PackageInfo();
        openId.packageName = "com.heytap.openid";
        openId.setLongVersionCode(1);
        openId.applicationInfo = new ApplicationInfo();
        openId.applicationInfo.packageName = openId.packageName;
        // Installed with FLAG_SYSTEM set; the check below changes from false to true after this
        // install.
        openId.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(openId);
        assertTrue(OppoIdManager.isOppoPhone(app));

        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The stub reads the request in the order the reader writes it: interface token,
                // package name, one further string it skips, then the ID type. It replies with an
                // ID only for code 1 with type OUID, so a request for any other type gets null,
                // which getVAID shows.
                data.enforceInterface("com.heytap.openid.IOpenID");
                String pkg = data.readString();
                data.readString();
                String type = data.readString();
                reply.writeNoException();
                reply.writeString(code == 1 && "OUID".equals(type) ? "oaid-of-" + pkg : null);
                return true;
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.heytap.openid", "com.heytap.openid.IdentifyService"), service);
        OppoIdManager ids = new OppoIdManager(app);
        assertTrue(ids.isSupported());
        // The ID comes back from a bound service, so the test waits within PushHost.await's limit
        // instead of reading it at once.
        PushHost.await("the OAID", () -> ids.getOAID() != null);
        assertEquals("oaid-of-" + app.getPackageName(), ids.getOAID());
        assertNull(ids.getVAID());
    }

    public static class IdProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            // The last path segment names the value asked for: OAID yields the fixed ID,
            // OAIDSTATUS yields 1, and any other segment gets an empty cursor that has only the
            // value column.
            String id = uri.getLastPathSegment();
            if ("OAID".equals(id)) {
                cursor.addRow(new Object[]{"vivo-oaid"});
            } else if ("OAIDSTATUS".equals(id)) {
                cursor.addRow(new Object[]{"1"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void vivoIdIsReadFromTheIdProvider() {
        Application app = RuntimeEnvironment.getApplication();
        VivoIdManager ids = new VivoIdManager(app);
        assertFalse(ids.isSupported());
        assertNull(ids.getOAID());
        ShadowSystemProperties.override("persist.sys.identifierid.supported", "1");
        // With the property overridden and the provider registered, the reader reports support,
        // allows the OAID and returns the provider's OAID row.
        Robolectric.setupContentProvider(IdProvider.class, "com.vivo.vms.IdProvider");
        assertTrue(ids.isSupported());
        assertTrue(ids.isAllowOAID());
        assertEquals("vivo-oaid", ids.getOAID());
    }
}
