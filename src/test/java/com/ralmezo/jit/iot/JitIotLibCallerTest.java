/*
 * Robolectric tests of JitIotLibCaller. They cover building the device CSR, importing an issued
 * certificate chain, moving the device certificate from external to internal storage, a request
 * over TLS to a local server, and a round trip through the V2X whitebox bean calls. The openssl
 * command-line tool checks the CSR and makes a certificate and PKCS#7 chains from the CA files
 * under the TLS folder, so it must be on the PATH.
 */
package com.ralmezo.jit.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cn.com.talvevo.iot.v2x.V2XWhiteboxImpl;
import cn.com.talvevo.iot.v2x.V2XWhiteboxInterface;
import com.sun.jna.ptr.PointerByReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.JitIotTlsServer;

@RunWith(RobolectricTestRunner.class)
public class JitIotLibCallerTest {

    private static final String TLS = "stubs/servers/tls/";
    private JitIotLibCaller caller;

    @Before
    public void setUp() {
        // The TLS test sends this same serial as SN.
        ShadowBuild.setSerial("ABC-1234");
        caller = new JitIotLibCaller(RuntimeEnvironment.getApplication());
    }

    private static String openssl(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "openssl";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // stderr is merged into stdout so a failing assert shows openssl's own messages. All
        // output is read before waitFor, so a full pipe cannot block the process.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** The chain of the given PEM certificates as base64 PKCS#7. */
    private static String p7b(String... certs) throws Exception {
        File out = File.createTempFile("chain", ".p7b");
        String[] args = {"crl2pkcs7", "-nocrl", "-out", out.getPath()};
        for (String cert : certs) {
            // Each certificate adds a "-certfile <path>" pair, so two certificates give eight
            // arguments.
            args = java.util.Arrays.copyOf(args, args.length + 2);
            args[args.length - 2] = "-certfile";
            args[args.length - 1] = cert;
        }
        openssl(args);
        // Strips the BEGIN and END armor lines and keeps only the base64 body.
        return Files.readString(out.toPath()).replaceAll("-----[A-Z0-9 ]+-----", "").trim();
    }

    @Test
    public void csrIsMadeForTheDeviceSubjectAndReused() throws Exception {
        // true makes a new CSR; the file name carries the same jk_pdid id as the subject.
        String pemPath = caller.genP10Csr(true);
        assertTrue(pemPath, pemPath.endsWith("/Cert/jk_pdid_SKEV00040004000322051600011234.txt"));
        // -verify checks the request's own signature. openssl exits non-zero when that fails, and
        // openssl() asserts a zero exit.
        String out = openssl("req", "-in", pemPath, "-noout", "-verify", "-subject");
        assertTrue(out, out.contains("subject=CN = jk_pdid_SKEV00040004000322051600011234"));
        String p10 = Files.readString(Path.of(caller.getRootPath(), "P10"));

        // false reuses the existing request: same path, and contents equal to the stored P10.
        assertEquals(pemPath, caller.genP10Csr(false));
        assertEquals(p10, Files.readString(Path.of(pemPath)));
        String log = Files.readString(Path.of(caller.getRootPath(), "P10.log"));
        // Splitting on the marker counts the requests in the log; one means the reuse logged no
        // second request.
        assertEquals(1, log.split("BEGIN CERTIFICATE REQUEST").length - 1);
    }

    @Test
    public void issuedChainImportsAndCompletesKeyAndCert() throws Exception {
        String csr = caller.genP10Csr(true);
        File cert = File.createTempFile("device", ".crt");
        // Signs the CSR with the CA key under serial 7 for one day, producing the device
        // certificate the full chain needs.
        openssl("x509", "-req", "-in", csr, "-CA", TLS + "ca.crt", "-CAkey", TLS + "ca.key", "-set_serial", "7",
                "-days", "1", "-out", cert.getPath());
        assertFalse(caller.isKeyCertOK());
        // A chain of the CA alone is rejected with @Import3 and leaves key and certificate
        // incomplete.
        assertEquals("@Import3", caller.importP7bCert(p7b(TLS + "ca.crt")));
        assertFalse(caller.isKeyCertOK());

        // With the device certificate first and the CA after it, import returns null and the pair
        // becomes complete.
        assertNull(caller.importP7bCert(p7b(cert.getPath(), TLS + "ca.crt")));
        assertTrue(caller.isKeyCertOK());
    }

    @Test
    public void deviceCertIsMigratedOnceFromExternalStorage() throws Exception {
        // Both calls return @X404 while no certificate file exists.
        assertEquals("@X404", caller.getDeviceCert());
        assertEquals("@X404", caller.copyDeviceCert());
        File external = new File(Environment.getExternalStorageDirectory(), "Cert/device.p7b");
        external.getParentFile().mkdirs();
        Files.writeString(external.toPath(), "MIIB-p7b");
        assertEquals("MIIB-p7b", caller.getDeviceCert());

        // A successful copy returns null, deletes the external file and writes its text to the
        // internal file, where getDeviceCert then finds it. A later copy with no external file
        // also returns null.
        assertNull(caller.copyDeviceCert());
        assertFalse(external.exists());
        assertEquals("MIIB-p7b", Files.readString(caller.getInternalDeviceCertFile().toPath()));
        assertEquals("MIIB-p7b", caller.getDeviceCert());
        assertNull(caller.copyDeviceCert());
    }

    @Test
    public void tlsRequestGetsTheServiceReply() throws Exception {
        try (JitIotTlsServer server = new JitIotTlsServer(0, Path.of(TLS))) {
            assertEquals("REPLY:SN=ABC-1234", caller.doGetOnTLS("127.0.0.1", server.getPort(), "SN=ABC-1234"));
            String longInfo = "SN=ABC-1234;" + "M".repeat(300);
            // A request of over 300 characters comes back whole behind the REPLY: prefix.
            assertEquals("REPLY:" + longInfo, caller.doGetOnTLS("127.0.0.1", server.getPort(), longInfo));
            // An empty request gets no reply and returns null.
            assertNull(caller.doGetOnTLS("127.0.0.1", server.getPort(), ""));
        }
        // Binding port 0 and closing the socket yields a port with nothing listening, forcing a
        // connect failure.
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals("@TLSConnect(2)", caller.doGetOnTLS("127.0.0.1", closed, "SN=ABC-1234"));
    }

    @Test
    public void beanCarriesTheCurrentNumber() {
        V2XWhiteboxInterface whitebox = V2XWhiteboxImpl.getInstance();
        whitebox.set_current_bean_num("B-07");
        PointerByReference bean = new PointerByReference();
        whitebox.get_bean(bean);
        // get_bean fills the reference with a pointer to a C string holding the number set above.
        // That pointer is then handed to drop_bean.
        assertEquals("B-07", bean.getValue().getString(0));
        whitebox.drop_bean(bean.getValue());
    }
}
