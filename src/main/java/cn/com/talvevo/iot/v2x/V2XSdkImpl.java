/*
 * Wraps the native jitiot library, reached through JNA, behind the SDK interface, and turns its
 * C-style out-buffers and status codes into Java results. Most output calls follow the same path:
 * allocate a heap ByteBuffer, pass it to the native call with its capacity and a
 * NativeSizeByReference, then let out() or text() throw on a non-zero status or copy out the bytes
 * that were written. The key name and root certificate are shared state that getInstance sets and
 * that later key, certificate and TLS calls read, so getInstance must run before those calls.
 * Cipher and TLS calls open a native context, and once it exists a finally block frees it.
 */
package cn.com.talvevo.iot.v2x;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.ochafik.lang.jnaerator.runtime.NativeSizeByReference;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * The V2X SDK over libjitcarapi for one device: its key and certificate are stored under the key
 * name pinKey, keys in keyDir, certificates in certDir; TLS peers are checked against rootCert.
 */
public class V2XSdkImpl implements V2XSdkInterface {

    /**
     * Default output capacity, in bytes, for native calls whose output size is not derived from
     * their input.
     */
    private static final int BUF_SIZE = 8192;
    /**
     * The single shared SDK object; getInstance creates it on first use and reconfigures it on
     * every later call.
     */
    private static V2XSdkImpl instance;

    /**
     * The JNA binding. Every public method forwards to it, directly or through a helper.
     */
    private final JitcarapiLibrary lib = JitcarapiLibrary.INSTANCE;
    /**
     * Name of the stored key and certificate that key-bound calls pass to the native side. Methods
     * that take their own keyName parameter use that parameter, not this field.
     */
    private String keyName;
    /**
     * Root certificate passed to every TLS connect so the server can be checked against it.
     */
    private String rootCert;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private V2XSdkImpl() {
    }

    /** The one SDK instance, (re)configured with the device's key name, storage paths and root certificate. */
    public static synchronized V2XSdkInterface getInstance(String pinKey, String keyDir, String certDir, String rootCert) {
        // The check and the reassignments all run under the class lock, so two threads cannot
        // create two instances. A later call with other paths changes the configuration for every
        // holder of the instance.
        if (instance == null) {
            instance = new V2XSdkImpl();
        }
        instance.keyName = pinKey;
        instance.rootCert = rootCert;
        // Sets the native key and certificate directories each time, not only on first creation.
        JitcarapiLibrary.INSTANCE.jitiot_set_path(keyDir, certDir);
        return instance;
    }

    /**
     * Every native status other than 0 becomes an Exception that carries the code, for example
     * "jitiot error 5".
     */
    private static void check(int code) throws Exception {
        if (code != 0) {
            throw new Exception("jitiot error " + code);
        }
    }

    /**
     * Checks the status before reading len, so a failed call throws instead of returning garbage.
     * If the native side wrote 20 bytes and set len to 20, this returns the first 20 bytes of the
     * whole backing array.
     */
    private static byte[] out(int code, ByteBuffer buf, NativeSizeByReference len) throws Exception {
        check(code);
        return Arrays.copyOf(buf.array(), len.getValue().intValue());
    }

    /**
     * Decodes the copied output as UTF-8, for results that are text such as PEM, base64 or subject
     * names.
     */
    private static String text(int code, ByteBuffer buf, NativeSizeByReference len) throws Exception {
        return new String(out(code, buf, len), StandardCharsets.UTF_8);
    }

    /**
     * Maps the algorithm name constants SHA1, SHA256 and SM3 to the native digest type. Any other
     * value, null included, becomes T_MD_NONE.
     */
    private static int md(String algorithm) {
        return SHA1.equals(algorithm) ? JitcarapiLibrary.jitiot_md_type.T_MD_SHA1
                : SHA256.equals(algorithm) ? JitcarapiLibrary.jitiot_md_type.T_MD_SHA256
                : SM3.equals(algorithm) ? JitcarapiLibrary.jitiot_md_type.T_MD_SM3
                : JitcarapiLibrary.jitiot_md_type.T_MD_NONE;
    }

    /**
     * Wraps a Java length as the native size_t that the binding expects.
     */
    private static NativeSize size(long n) {
        return new NativeSize(n);
    }

    @Override
    public void testFun() {
    }

    @Override
    public int seal_assign_default(Pointer seal_bean) {
        return lib.jit_seal_assign_default(seal_bean);
    }

    @Override
    public String getLibVersion() {
        return lib.jitiot_getversion();
    }

    @Override
    public int setAlgorithm(String code) {
        // ED25519 and RSA select the matching key type. Any other code, null included, selects
        // T_IOT_NONE.
        return lib.jitiot_set_algorithm(ED25519.equals(code) ? JitcarapiLibrary.jitiot_pk_type.T_IOT_PK_ED25519
                : RSA.equals(code) ? JitcarapiLibrary.jitiot_pk_type.T_IOT_PK_RSA : JitcarapiLibrary.jitiot_pk_type.T_IOT_NONE);
    }

    @Override
    public byte[] genRandomData(int length, String keyName) throws Exception {
        // The buffer is exactly the requested length, and the whole array is returned without any
        // length from the native side. The keyName parameter is used here, not the field.
        ByteBuffer buf = ByteBuffer.allocate(length);
        check(lib.jitiot_gen_random(buf, size(length), keyName));
        return buf.array();
    }

    /** Makes the device's key pair (of the set algorithm) and returns its PEM CSR for the subject. */
    @Override
    public String genCsr(String subject) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(BUF_SIZE);
        NativeSizeByReference len = new NativeSizeByReference();
        return text(lib.jitiot_gen_csr(buf, len, size(BUF_SIZE), subject, keyName), buf, len);
    }

    @Override
    public int request_cert(String exec_time, String oid, String key_name, int keylen) {
        return lib.jitiot_request_cert(exec_time, oid, key_name, keylen, null);
    }

    @Override
    public int request_cert_ip(String exec_time, String ip, String oid, String key_name, int keylen) {
        return lib.jitiot_request_cert_ip(exec_time, ip, oid, key_name, keylen, null);
    }

    @Override
    public int cert_subject_set(String subject) {
        return lib.jitiot_cert_subject_set(subject);
    }

    @Override
    public String getCertSubject() throws Exception {
        // The native call reports the subject's length in len, and text() cuts the 8192-byte
        // buffer to that length.
        ByteBuffer buf = ByteBuffer.allocate(BUF_SIZE);
        NativeSizeByReference len = new NativeSizeByReference();
        return text(lib.jitiot_get_cert_subjectname(buf, len, size(BUF_SIZE)), buf, len);
    }

    @Override
    public int certImport(String certBase64) {
        // The UTF-8 bytes of the base64 text are imported as they are; the text is not decoded
        // here.
        return certImport(certBase64.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public int certImport(byte[] clientCert) {
        // Stores the certificate under the configured key name, not under a name given by the
        // caller.
        return lib.jitiot_cert_import(clientCert, size(clientCert.length), keyName);
    }

    @Override
    public String certExport() throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(BUF_SIZE);
        NativeSizeByReference len = new NativeSizeByReference();
        return text(lib.jitiot_cert_export(buf, len, size(BUF_SIZE), keyName), buf, len);
    }

    /** Imports the base64 PKCS#7 chain as the device key's certificate. */
    @Override
    public int certP7bImport(String p7bbase64) {
        // As in certImport, the native call receives the base64 text as bytes, not decoded binary.
        byte[] data = p7bbase64.getBytes(StandardCharsets.UTF_8);
        return lib.jitiot_p7b_import(data, size(data.length), keyName);
    }

    @Override
    public String getCertSerial() throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(BUF_SIZE);
        NativeSizeByReference len = new NativeSizeByReference();
        return text(lib.jitiot_get_cert_serial(buf, len, size(BUF_SIZE), keyName), buf, len);
    }

    @Override
    public Date getCertValidityNotBefore() {
        // The native value is in seconds; multiplying by 1000L gives Date milliseconds, so 60
        // becomes 60000 ms after the epoch.
        return new Date(lib.jitiot_get_cert_validity_notbefore(keyName) * 1000L);
    }

    @Override
    public Date getCertValidityNotAfter() {
        return new Date(lib.jitiot_get_cert_validity_notafter(keyName) * 1000L);
    }

    @Override
    public byte[] pkcs1Sign(byte[] data, String algorithm) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(BUF_SIZE);
        NativeSizeByReference len = new NativeSizeByReference();
        // Signs with the device key named by keyName, using the digest chosen by md(). An unknown
        // algorithm name passes T_MD_NONE.
        return out(lib.jitiot_pkcs1_sign(buf, len, size(BUF_SIZE), data, size(data.length), md(algorithm), keyName), buf, len);
    }

    @Override
    public int pkcs1Verify(byte[] certificate, byte[] data, String algorithm, byte[] signature) {
        // Verifies against the certificate the caller supplies, not the stored one, and returns
        // the raw native status instead of throwing.
        return lib.jitiot_pkcs1_verify(signature, size(signature.length), ByteBuffer.wrap(certificate),
                size(certificate.length), md(algorithm), data, size(data.length));
    }

    @Override
    public String envelopeEncrypt(byte[] data) throws Exception {
        // Output room grows with the input: 1000 bytes of data get a 9192-byte buffer.
        ByteBuffer buf = ByteBuffer.allocate(data.length + BUF_SIZE);
        NativeSizeByReference len = new NativeSizeByReference();
        return text(lib.jitiot_envelope_encrypt(buf, len, size(buf.capacity()), data, size(data.length), keyName), buf, len);
    }

    @Override
    public String encrypt(byte[] cert, byte[] content) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(content.length + BUF_SIZE);
        NativeSizeByReference len = new NativeSizeByReference();
        // Encrypts to the certificate the caller supplies instead of the device's own key.
        return text(lib.jitiot_envelope_encrypt_by_cert(buf, len, size(buf.capacity()), content, size(content.length),
                cert, size(cert.length)), buf, len);
    }

    @Override
    public byte[] envelopeDecrypt(String data) throws Exception {
        // The envelope text is passed as UTF-8 bytes, and the output buffer is sized as in
        // envelopeEncrypt.
        byte[] in = data.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buf = ByteBuffer.allocate(in.length + BUF_SIZE);
        NativeSizeByReference len = new NativeSizeByReference();
        return out(lib.jitiot_envelope_decrypt(buf, len, size(buf.capacity()), in, size(in.length), keyName), buf, len);
    }

    @Override
    public byte[] decrypt(String content) throws Exception {
        // Same operation as envelopeDecrypt, under the interface's other name.
        return envelopeDecrypt(content);
    }

    private byte[] cipher(int op, byte[] data, String alg, byte[] key, byte[] iv) throws Exception {
        // Finds the cipher constant by reflection: alg "abc" looks up the field T_ABC. A name with
        // no such field throws NoSuchFieldException before any native context is made.
        int type = JitcarapiLibrary.jitiot_cipher_type.class.getField("T_" + alg.toUpperCase()).getInt(null);
        PointerByReference ctx = new PointerByReference();
        // A null IV is passed with length 0. If init fails, check throws before the try block, so
        // the free in finally never runs on a context that was not made.
        check(lib.jitiot_cipher_init(ctx, op, type, key, size(key.length), iv, size(iv == null ? 0 : iv.length)));
        try {
            // The output may be up to 64 bytes larger than the input, and the same buffer serves
            // both the update and finish steps.
            ByteBuffer buf = ByteBuffer.allocate(data.length + 64);
            NativeSizeByReference len = new NativeSizeByReference();
            // out() copies the update output before finish writes into the same buffer, so the
            // head is not overwritten.
            byte[] head = out(lib.jitiot_cipher_update(ctx.getValue(), buf, len, size(buf.capacity()), data, size(data.length)), buf, len);
            byte[] tail = out(lib.jitiot_cipher_finish(ctx.getValue(), buf, len, size(buf.capacity())), buf, len);
            // Joins update and finish output; for example, a 16-byte head and a 16-byte tail give
            // 32 bytes.
            byte[] all = Arrays.copyOf(head, head.length + tail.length);
            System.arraycopy(tail, 0, all, head.length, tail.length);
            return all;
        } finally {
            lib.jitiot_cipher_free(ctx.getValue());
        }
    }

    @Override
    public byte[] sycEncrypt(byte[] data, String alg, byte[] key, byte[] iv) throws Exception {
        return cipher(JitcarapiLibrary.jitiot_cipher_op.T_CIPHER_ENC, data, alg, key, iv);
    }

    @Override
    public String encrypt(byte[] data) throws Exception {
        // Envelope-encrypts with the configured key, the same as envelopeEncrypt(byte[]).
        return envelopeEncrypt(data);
    }

    @Override
    public byte[] sycDecrypt(byte[] data, String alg, byte[] key, byte[] iv) throws Exception {
        return cipher(JitcarapiLibrary.jitiot_cipher_op.T_CIPHER_DEC, data, alg, key, iv);
    }

    @Override
    public byte[] digest(byte[] data, String algorithm) throws Exception {
        // 128 bytes hold any of the offered digests: SHA-1 needs 20 bytes, SHA-256 and SM3 32
        // each.
        ByteBuffer buf = ByteBuffer.allocate(128);
        NativeSizeByReference len = new NativeSizeByReference();
        return out(lib.jitiot_md(buf, len, size(128), md(algorithm), data, size(data.length)), buf, len);
    }

    @Override
    public byte[] base64Decode(String base64_data) throws Exception {
        // Decoded data is about three quarters of the text length, so 8 characters give at most 6
        // bytes into a 12-byte buffer.
        ByteBuffer buf = ByteBuffer.allocate(base64_data.length() + 4);
        NativeSizeByReference len = new NativeSizeByReference();
        return out(lib.jitiot_base64_decode(buf, len, size(buf.capacity()), base64_data, size(base64_data.length())), buf, len);
    }

    @Override
    public String base64Encode(byte[] data) throws Exception {
        // Encoding grows data by a third: 3 bytes become 4 characters, well inside the 14-byte
        // buffer.
        ByteBuffer buf = ByteBuffer.allocate(data.length * 2 + 8);
        NativeSizeByReference len = new NativeSizeByReference();
        return text(lib.jitiot_base64_encode(buf, len, size(buf.capacity()), data, size(data.length)), buf, len);
    }

    @Override
    public String doGetOnTLS(String url, int timeout, String param) throws Exception {
        // Connects with args 0 and a null subject.
        return doGetOnTLS_ex(url, timeout, param, 0, null);
    }

    /** url is "host:port"; sends param and returns the reply. */
    @Override
    public String doGetOnTLS_ex(String url, int timeout, String param, int args, String subject) throws Exception {
        int colon = url.lastIndexOf(':');
        PointerByReference ctx = new PointerByReference();
        NativeSizeByReference len = new NativeSizeByReference();
        check(lib.jitiot_tls_connect_ex(ctx, len, url.substring(0, colon), Integer.parseInt(url.substring(colon + 1)),
                rootCert, timeout, subject));
        try {
            byte[] data = param.getBytes(StandardCharsets.UTF_8);
            check(lib.jitiot_tls_write(ctx.getValue(), len, data, size(data.length)));
            ByteBuffer buf = ByteBuffer.allocate(BUF_SIZE);
            // Makes a single read of at most 8192 bytes and returns it as UTF-8 text.
            return text(lib.jitiot_tls_read(ctx.getValue(), buf, len, size(BUF_SIZE)), buf, len);
        } finally {
            // Runs only after a successful connect, and frees the context whether the write or
            // read succeeded or threw.
            lib.jitiot_tls_free(ctx.getValue());
        }
    }

    @Override
    public String envelopeEncrypt(byte[] cert, byte[] content) throws Exception {
        // Delegates to encrypt(cert, content), which encrypts to the given certificate.
        return encrypt(cert, content);
    }

    @Override
    public String pkcs7Sign(byte[] content, boolean attached, String algorithm) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(content.length + BUF_SIZE);
        NativeSizeByReference len = new NativeSizeByReference();
        // Attached signatures carry the content inside, and detached ones do not. The buffer grows
        // with the content length for the attached case.
        int type = attached ? JitcarapiLibrary.jitiot_sign_type.PKCS7_ATTACH : JitcarapiLibrary.jitiot_sign_type.PKCS7_DETACHED;
        return text(lib.jitiot_pkcs7_sign_data(buf, len, size(buf.capacity()), content, size(content.length), type,
                md(algorithm), keyName), buf, len);
    }

    @Override
    public int pkcs7Verify(byte[] p7b, String keyName) {
        ByteBuffer buf = ByteBuffer.allocate(p7b.length);
        // The content output buffer is as large as the p7b, and only the native status is
        // returned.
        return lib.jitiot_pkcs7_verify(p7b, size(p7b.length), buf, size(p7b.length));
    }

    /** Connects to server:port, checked against the root certificate; the timeout is in seconds. */
    @Override
    public int tls_connect_ex(PointerByReference ctx, NativeSizeByReference fd, String server, int port, String serverSubject, int timeout) {
        return lib.jitiot_tls_connect_ex(ctx, fd, server, port, rootCert, timeout, serverSubject);
    }

    @Override
    public int tls_read(Pointer ctx, ByteBuffer buffer, NativeSizeByReference len, NativeSize bufsize) {
        return lib.jitiot_tls_read(ctx, buffer, len, bufsize);
    }

    /** Sends buffer, at most bufsize bytes of it. */
    @Override
    public int tls_write(Pointer ctx, NativeSizeByReference len, byte[] buffer, NativeSize bufsize) {
        // Clamping stops the native side from being told to read past the end of the Java array
        // when bufsize is larger than it.
        return lib.jitiot_tls_write(ctx, len, buffer, size(Math.min(bufsize.longValue(), buffer.length)));
    }

    @Override
    public int tls_free(Pointer ctx) {
        return lib.jitiot_tls_free(ctx);
    }

    @Override
    public int gettime(NativeSizeByReference time, String ca_path, int timeout) {
        return lib.jitiot_gettime(time, ca_path, timeout);
    }

    @Override
    public int gettime_ip(NativeSizeByReference time, String ip, String ca_path, int timeout) {
        return lib.jitiot_gettime_ip(time, ca_path, ip, timeout);
    }

    @Override
    public int log_set_path(String logPath) {
        return lib.jitiot_log_set_path(logPath);
    }

    @Override
    public byte[] log_export() throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(BUF_SIZE);
        NativeSizeByReference len = new NativeSizeByReference();
        // Goes through the buffer-taking overload below, which passes null as the native call's
        // last argument.
        return out(log_export(buf, len, size(BUF_SIZE)), buf, len);
    }

    @Override
    public int gen_keypair() {
        return lib.jitiot_gen_keypair(keyName);
    }

    @Override
    public int cleanKeyCert() {
        return lib.jitiot_clean_key_cert(keyName);
    }

    @Override
    public int gen_csr_file(String filename, String subject, int mdtype) {
        return lib.jitiot_gen_csr_file(filename, subject, mdtype, keyName);
    }

    @Override
    public int tls_read_set_timeout(Pointer ctx, int timeout_sec, int timeout_usec) {
        return lib.jitiot_tls_read_set_timeout(ctx, timeout_sec, timeout_usec);
    }

    @Override
    public int tls_write_set_timeout(Pointer ctx, int timeout_sec, int timeout_usec) {
        return lib.jitiot_tls_write_set_timeout(ctx, timeout_sec, timeout_usec);
    }

    @Override
    public int pkcs7VerifyFile(String signeddata, String keyName) throws Exception {
        // Verifies against this device's exported certificate, so this throws if certExport fails.
        byte[] cert = certExport().getBytes(StandardCharsets.UTF_8);
        return lib.jitiot_pkcs7_verify_file(signeddata, cert, size(cert.length));
    }

    @Override
    public String pkcs7SignFile(String filename, String keyName) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(BUF_SIZE);
        NativeSizeByReference len = new NativeSizeByReference();
        // Always uses SHA-256 and signs with the key named by the parameter, not the field.
        return text(lib.jitiot_pkcs7_sign_file(buf, len, size(BUF_SIZE), filename, JitcarapiLibrary.jitiot_md_type.T_MD_SHA256,
                keyName), buf, len);
    }

    @Override
    public int set_rootca_hash(byte[] hash, NativeSize hashlen, int mdtype) {
        return lib.jitiot_set_rootca_hash(hash, hashlen, mdtype);
    }

    @Override
    public byte[] digestFile(String filename, String algorithm) throws Exception {
        // Uses the same 128-byte digest buffer as digest().
        ByteBuffer buf = ByteBuffer.allocate(128);
        NativeSizeByReference len = new NativeSizeByReference();
        return out(lib.jitiot_md_file(buf, len, size(128), md(algorithm), filename, size(filename.length())), buf, len);
    }

    @Override
    public int get_csr_hash(ByteBuffer hash, NativeSizeByReference hashlen, NativeSize bufsize, String filename) {
        return lib.jitiot_get_csr_hash(hash, hashlen, bufsize, filename);
    }

    @Override
    public byte[] get_csr_hash(String filename) throws Exception {
        // The hash fits the same 128-byte room as the digests.
        ByteBuffer buf = ByteBuffer.allocate(128);
        NativeSizeByReference len = new NativeSizeByReference();
        return out(get_csr_hash(buf, len, size(128), filename), buf, len);
    }

    @Override
    public int get_csr_file(ByteBuffer csr, NativeSizeByReference csr_length, NativeSize bufsize, String filename) {
        return lib.jitiot_get_csr_file(csr, csr_length, bufsize, filename);
    }

    @Override
    public byte[] get_csr_file(String filename) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(BUF_SIZE);
        NativeSizeByReference len = new NativeSizeByReference();
        // The CSR read from the file must fit in BUF_SIZE bytes.
        return out(get_csr_file(buf, len, size(BUF_SIZE), filename), buf, len);
    }

    @Override
    public int log_export(ByteBuffer filepath, NativeSizeByReference out_len, NativeSize buf_size) {
        return lib.jitiot_log_export(filepath, out_len, buf_size, null);
    }

    @Override
    public int log_clear() {
        return lib.jitiot_log_clear();
    }

    /** 0: no key, no cert; 1: key only; 2: cert only; 3: key and cert. */
    @Override
    public int getKeyCertStatus() throws Exception {
        // A one-element buffer the native call writes into; check runs first, so a failed call
        // throws instead of returning the unset 0.
        IntBuffer status = IntBuffer.allocate(1);
        check(lib.jitiot_get_key_cert_status(status, keyName));
        return status.get(0);
    }

    @Override
    public int envelopeDecryptFile(String inputFile, String outputFile) {
        return lib.jitiot_envelope_decrypt_file(inputFile, outputFile, keyName);
    }

    @Override
    public int envelopeEncryptFile(String inputFile, byte[] cert, String outputFile) {
        // Note the order: the native call takes the output file before the certificate.
        return lib.jitiot_envelope_encrypt_file(inputFile, outputFile, cert, size(cert.length));
    }
}
