/*
 * Runs NetPadCloudAuthService against a CloudServer started on a free local port. The server's
 * address goes into the channel-host system property, so the cloud URL the app derives points at
 * it. setUp needs a fixed order: set the context, start the server, set the property, reset
 * channel info, and only then build the service from the URI derived at that moment. Tests cover
 * login, a stopped server, backing a file up under an OSS path, refusal when the file is missing
 * or the DES key differs, and app-log reporting. tearDown stops the server and clears both
 * properties so later tests see defaults.
 */
package com.draronex.dcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.parameter.GetOSSAuthorizeParameter;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.AppConstant;
import com.draronex.standin.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class NetPadCloudAuthServiceTest {

    private CloudServer cloud;
    private String host;
    private NetPadCloudAuthService service;
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    @Before
    public void setUp() throws Exception {
        ContextHolder.setContext(RuntimeEnvironment.getApplication());
        cloud = new CloudServer(CloudServer.load("stubs/servers/cloud.properties"));
        // Port 0 lets the server bind any free port; start returns the bound port, which becomes
        // part of host.
        host = "http://127.0.0.1:" + cloud.start(0);
        System.setProperty(DeviceCompat.CHANNEL_HOST_PROPERTY, host);
        // Resets channel info before the service URI is read on the next line, so that URI is
        // built from the host just set.
        DeviceCompat.resetChannelInfo();
        service = new NetPadCloudAuthService(AppConstant.getCultureModelProfileUrl("en-US").getCloudPadServiceUri());
    }

    @After
    public void tearDown() {
        cloud.stop();
        System.clearProperty(DeviceCompat.CHANNEL_HOST_PROPERTY);
        // backupWithoutFileOrAuthorisationGivesNull sets this key to another value; leaving it set
        // would make backups in later tests fail too.
        System.clearProperty(RemoteServiceProxy.DES_KEY_PROPERTY);
    }

    @Test
    public void loginReturnsSessionId() {
        LoginServiceParameter parameter = new LoginServiceParameter();
        parameter.UserName = "demo";
        parameter.Password = "demo-pass";
        OperatingResult<LoginServiceResult> result = service.login(parameter);
        assertTrue(result.isSuccess());
        assertFalse(TextUtils.isEmpty(result.Result.SessionID));
    }

    @Test
    public void unreachableCloudGivesNetworkError() {
        cloud.stop();
        // With the server stopped the call cannot connect, and the service reports it through
        // ErrorCode 20001 rather than an exception.
        assertEquals(20001, service.login(new LoginServiceParameter()).ErrorCode);
    }

    private GetOSSAuthorizeParameter backup(File file) {
        GetOSSAuthorizeParameter parameter = new GetOSSAuthorizeParameter();
        parameter.OSSFilePath = "backup/PDX-1001/data.bin";
        parameter.LocalFilePath = file.getPath();
        return parameter;
    }

    @Test
    public void fileBacksUpWithTheSameBytes() throws Exception {
        byte[] bytes = new byte[2048];
        // A fixed seed gives the same 2048 bytes on every run, so a byte mismatch is reproducible.
        new Random(4).nextBytes(bytes);
        File file = new File(dir, "data.bin");
        Files.write(file.toPath(), bytes);
        assertEquals(host + "/oss/backup/PDX-1001/data.bin", service.backupFileEntry2OSS(backup(file)));
        assertArrayEquals(bytes, cloud.getFile("backup/PDX-1001/data.bin"));
    }

    @Test
    public void backupWithoutFileOrAuthorisationGivesNull() throws Exception {
        File file = new File(dir, "data.bin");
        // data.bin has not been written yet, so the first call must fail on the missing local
        // file.
        assertNull(service.backupFileEntry2OSS(backup(file)));
        Files.write(file.toPath(), new byte[16]);
        // Now the file exists but the DES key differs from the default; the call must still return
        // null.
        System.setProperty(RemoteServiceProxy.DES_KEY_PROPERTY, "OtherKey");
        assertNull(service.backupFileEntry2OSS(backup(file)));
        // Neither failed call may have left anything stored under the OSS path.
        assertNull(cloud.getFile("backup/PDX-1001/data.bin"));
    }

    @Test
    public void appLogReportIsStored() {
        CallServiceParameter parameter = new CallServiceParameter();
        parameter.Content = "{\"logLevel\":1}";
        OperatingResult<OperatingResult> result = service.reportAppLog(parameter);
        // The outer result is the call itself; the inner Result is the server's own reply, and
        // both must succeed.
        assertTrue(result.isSuccess() && result.Result.isSuccess());
        assertEquals(List.of("{\"logLevel\":1}"), cloud.getAppLogs());
    }
}
