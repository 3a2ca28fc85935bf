/*
 * Runs one cloud sync against a local server and checks both of its results. The server answers
 * the query with a profile and serves a zipped thermal config. The test waits until
 * CloudControlManager reports the file key. It then checks that the plain key reached the misc
 * settings, that the zip was unpacked under the thermal data path, and that the file id was
 * recorded.
 */
package com.miui.powerkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.miui.powerkeeper.cloudcontrol.CloudControlManager;
import com.miui.powerkeeper.cloudcontrol.CloudUpdateHideMode;
import com.miui.powerkeeper.cloudcontrol.Constants;
import com.miui.powerkeeper.cloudcontrol.LocalUpdateUtils;
import com.miui.powerkeeper.provider.SimpleSettings;

import cloud.CloudConfigKeys;
import cloudserver.LocalCloudServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The thermal and collector models of the newer cloud, from the cloud sync to SimpleSettings and
 * the unpacked thermal config, through CloudObserver and CloudControlManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalCloudModelJobTest extends ManagerJobsBase {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void cloudModelsReachMiscAndTheThermalConfig() throws Exception {
        File thermal = mFolder.newFolder();
        // The trailing slash matters because the unpacked file is later looked for directly under
        // this folder.
        miui.os.SystemProperties.set("vendor.sys.thermal.data.path", thermal.getPath() + "/");
        LocalCloudServer server = new LocalCloudServer(mFolder.newFolder());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The zip holds a folder entry and one config file. Closing the stream writes the zip's
        // central directory, so toByteArray is read only after the try block.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("config/"));
            out.putNextEntry(new ZipEntry("config/thermal-normal.conf"));
            out.write("[normal]".getBytes());
        }
        server.put("dl/thermal.zip", zip.toByteArray());
        // The answer carries upid 3 and an escaped profile. Its entry 1 holds the plain key
        // thermal_misc_key, and its entry 3 names thermal.zip as the file to fetch.
        server.put("query/cloud_observer", "{\"msgCode\":200,\"upid\":\"3\",\"profile\":\"{\\\"1\\\":"
                + "{\\\"thermal_misc_key\\\":\\\"on\\\"},\\\"3\\\":{\\\"exloc\\\":\\\"thermal.zip\\\"}}\"}");
        // Points the query address and the download address at the local server, under the paths
        // where the two answers were put.
        CloudUpdateHideMode.setTestFunc(mApp, new Intent(Constants.TEST_INTENT_ACTION)
                .putExtra(Constants.TEST_UPDATE_MD5_ADDR, server.url() + "query?")
                .putExtra(Constants.TEST_UPDATE_CONTENT_ADDR, server.url() + "dl/"));
        SimpleSettings.Misc.putString(mApp, "cloud_current_enviroment", server.url());
        CountDownLatch fileModel = new CountDownLatch(1);
        // The sync runs off the test thread, so the latch, counted down by the listener for the
        // file key, is what the test waits on before checking.
        CloudControlManager.getInstance().registerListener(fileModel::countDown, CloudConfigKeys.FILE);

        LocalUpdateUtils.startCloudSyncData(mApp, false);
        assertTrue(fileModel.await(10, TimeUnit.SECONDS));
        assertEquals("on", SimpleSettings.Misc.getString(mApp, "thermal_misc_key"));
        assertTrue(new File(thermal, "config/thermal-normal.conf").isFile());
        // The recorded file id is the exloc value from entry 3 of the profile.
        assertEquals("thermal.zip", SimpleSettings.Misc.getString(mApp, "key_thermal_performance_last_update_fileid"));
        server.stop();
    }
}
