/*
 * Checks AppConstant's device-dependent behaviour under Robolectric: data-stream support by model,
 * the OTA-status broadcast from showSystemUpgrade, and how the cloud service URI is derived. setUp
 * resets DeviceCompat's channel info so no test sees channel info left by another. tearDown clears
 * the channel-host property. The cloud URI is the host followed by /ps90svc/AuthService.asmx/,
 * whether the host comes from the system property, the shipped channel table or stored channel
 * info.
 */
package com.draronex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.channel.ChannelInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppConstantTest {

    @Before
    public void setUp() {
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
        DeviceCompat.resetChannelInfo();
    }

    @After
    public void tearDown() {
        System.clearProperty(DeviceCompat.CHANNEL_HOST_PROPERTY);
    }

    @Test
    public void cnDataStreamByModelAnyCase() {
        // The model is given in lower case, so the check must not depend on letter case.
        ShadowBuild.setModel("tds860");
        assertTrue(AppConstant.isSupportCNDataStreamReport());
    }

    private List<Intent> upgradeBroadcasts() throws Exception {
        // createNewFile leaves an existing file alone, so calling this helper twice in one test is
        // harmless.
        new File(Environment.getExternalStorageDirectory(), "update.txt").createNewFile();
        AppConstant.showSystemUpgrade();
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    @Test
    public void upgradeBroadcastOnNormalDeviceWithFile() throws Exception {
        ShadowBuild.setManufacturer("Draronex");
        List<Intent> sent = upgradeBroadcasts();
        assertEquals(1, sent.size());
        assertEquals("com.android.draronex.otastatus", sent.get(0).getAction());
    }

    @Test
    public void noUpgradeBroadcastOnWildDeviceOrWithoutFile() throws Exception {
        ShadowBuild.setManufacturer("Other");
        // With manufacturer Other nothing is sent, even though update.txt exists.
        assertTrue(upgradeBroadcasts().isEmpty());
        ShadowBuild.setManufacturer("Draronex");
        // The manufacturer is right again, but with update.txt gone no broadcast may be sent
        // either.
        new File(Environment.getExternalStorageDirectory(), "update.txt").delete();
        AppConstant.showSystemUpgrade();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void cloudAddressesFromChannelHostSetting() {
        System.setProperty(DeviceCompat.CHANNEL_HOST_PROPERTY, "http://127.0.0.1:8090");
        assertEquals("http://127.0.0.1:8090/ps90svc/AuthService.asmx/",
                AppConstant.getCultureModelProfileUrl("en-US").getCloudPadServiceUri());
    }

    @Test
    public void cloudAddressesFromShippedChannelTable() {
        ChannelInfo info = DeviceCompat.getChannelInfo();
        // With no host property, the shipped table yields channel type 0 and its own host.
        assertEquals(0, info.type);
        assertEquals("https://global.cloud.example/ps90svc/AuthService.asmx/",
                AppConstant.getCultureModelProfileUrl("en-US").getCloudPadServiceUri());
    }

    @Test
    public void channelHostReReadAfterStoredChannelChanges() {
        ChannelInfo info = new ChannelInfo();
        info.type = 2;
        info.name = "EU";
        info.host = "http://127.0.0.1:9001";
        DeviceCompat.updateChannelInfo(info);
        // Drops the host AppConstant holds, so the next URI is built from the stored channel info
        // just updated.
        AppConstant.resetChannelHost();
        ChannelInfo stored = DeviceCompat.getChannelInfo();
        // Stored info must be marked valid and still require a check of the used channel.
        assertTrue(stored.isValidStorage());
        assertFalse(stored.isNoNeedCheckUsedChannel());
        assertEquals("EU", stored.name);
        assertEquals("http://127.0.0.1:9001/ps90svc/AuthService.asmx/",
                AppConstant.getCultureModelProfileUrl("en-US").getCloudPadServiceUri());
    }
}
