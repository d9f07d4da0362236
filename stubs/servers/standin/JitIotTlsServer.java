/*
 * Serves one connection at a time on a daemon thread that the constructor starts. A request also
 * ends when the client closes its side, and each socket is closed right after its single reply, so
 * a client gets one answer per connection.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in for the TLS service that JitIotLibCaller.doGetOnTLS talks to: on 127.0.0.1, with the
 * certificate stubs/servers/tls/server.crt issued by the stand-in CA (tls/ca.crt, the app's
 * JitIot/rootCA.cer). It reads a request up to "#@#" and answers "REPLY:" followed by what it read.
 * Start: java -cp target/test-classes standin.JitIotTlsServer [port] (from the project root).
 */
public final class JitIotTlsServer implements AutoCloseable {

    private static final String MARKER = "#@#";
    private final SSLServerSocket server;

    public JitIotTlsServer(int port, Path tlsDir) throws Exception {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate cert;
        try (InputStream in = Files.newInputStream(tlsDir.resolve("server.crt"))) {
            cert = cf.generateCertificate(in);
        }
        String pem = Files.readString(tlsDir.resolve("server.key")).replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", key, new char[0], new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "jitiot-tls");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                ByteArrayOutputStream req = new ByteArrayOutputStream();
                int c;
                while (!req.toString(StandardCharsets.UTF_8).endsWith(MARKER) && (c = in.read()) >= 0) {
                    req.write(c);
                }
                String text = req.toString(StandardCharsets.UTF_8);
                if (text.endsWith(MARKER)) {
                    text = text.substring(0, text.length() - MARKER.length());
                }
                s.getOutputStream().write(("REPLY:" + text).getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
            } catch (Exception e) {
                if (!server.isClosed()) {
                    System.err.println("jitiot-tls: " + e);
                }
            }
        }
    }

    @Override
    public void close() throws Exception {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        JitIotTlsServer s = new JitIotTlsServer(args.length > 0 ? Integer.parseInt(args[0]) : 50004,
                Path.of("stubs/servers/tls"));
        System.out.println("JitIot TLS stand-in on 127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }
}
