/*
 * Robolectric tests of UsedChannelChecker against a local CloudServer whose replies differ by
 * device serial. Each test sets a serial, runs one check, records what the listener heard and
 * reads back the channel stored in DeviceCompat. The cases are an accepted change, a refused
 * change, a stopped server, no network, and a channel fixed by the OS setting.
 */
package com.peldatix.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.channel.ChannelInfo;
import com.draronex.settings.AppConstant;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.standin.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsedChannelCheckerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener events in order of arrival. JUnit makes a new instance for each test, so every test
     * starts with it empty.
     */
    private final List<String> heard = new ArrayList<>();
    private CloudServer cloud;
    private String host;
    private ApplicationEnvironment environment;

    @Before
    public void setUp() throws Exception {
        ContextHolder.setContext(app);
        cloud = new CloudServer(CloudServer.load("stubs/servers/cloud.properties"));
        host = "http://127.0.0.1:" + cloud.start(0);
        System.setProperty(DeviceCompat.CHANNEL_HOST_PROPERTY, host);
        // Resets AppConstant's channel host so it follows the property just set for this test's
        // server.
        AppConstant.resetChannelHost();
        environment = new ApplicationEnvironment(app);
        AppConstant.getCultureModelProfileUrl(environment.getSettings().getModelProfile(), "en-US");
    }

    @After
    public void tearDown() {
        cloud.stop();
        System.clearProperty(DeviceCompat.CHANNEL_HOST_PROPERTY);
    }

    private ChannelInfo check(String serialNo) {
        ShadowBuild.setSerial(serialNo);
        // The assertions follow at once, so the check, listener calls included, must finish before
        // checkUsedChannel returns.
        new UsedChannelChecker(environment, new UsedChannelChecker.OnUsedChannelCheckListener() {
            @Override
            public void onCheckStart() {
            }

            @Override
            public void onCheckCompleted() {
                heard.add("completed");
            }

            @Override
            public void onCheckError(String errorCode) {
                // A null code is concatenated as "error null".
                heard.add("error " + errorCode);
            }
        }).checkUsedChannel();
        // Returns the channel DeviceCompat holds after the check, not anything passed to the
        // listener.
        return DeviceCompat.getChannelInfo();
    }

    @Test
    public void neededChangeIsMadeAcknowledgedAndStored() {
        ChannelInfo stored = check("PDX-1002");
        assertEquals(List.of("completed"), heard);
        assertEquals(2, stored.type);
        assertEquals("EU", stored.name);
        assertEquals(host, stored.host);
        // A fresh auth service asking again gets no change needed, so the checker's acceptance
        // reached the server.
        assertFalse(new NetPadCloudAuthService(host + "/ps90svc/AuthService.asmx/").checkUsedChannel().Result.isNeedChange());
    }

    @Test
    public void refusedChangeStoresTheCurrentChannel() {
        ChannelInfo stored = check("PDX-1003");
        assertEquals(List.of("completed"), heard);
        assertEquals(2, stored.type);
        // For PDX-1003 the change is refused, and the current channel, named Global, is stored
        // with type 2.
        assertEquals("Global", stored.name);
    }

    @Test
    public void stoppedCloudReportsTheErrorCode() {
        cloud.stop();
        // Type 0 shows no channel was stored; the listener receives the server's error code.
        assertEquals(0, check("PDX-1002").type);
        assertEquals(List.of("error CS20001"), heard);
    }

    @Test
    public void offlineReportsNoCode() {
        // A null active network makes the device count as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        check("PDX-1002");
        assertEquals(List.of("error null"), heard);
    }

    @Test
    public void channelOfTheOsIsNotChecked() {
        cloud.stop();
        Settings.Global.putString(app.getContentResolver(), DeviceCompat.OS_CHANNEL_KEY, "CN");
        // Drops the cached channel info so the new OS setting is read.
        DeviceCompat.resetChannelInfo();
        // Type 1 with the server stopped and a completed result shows the OS channel is taken
        // without asking the cloud.
        assertEquals(1, check("PDX-1002").type);
        assertEquals(List.of("completed"), heard);
    }
}
