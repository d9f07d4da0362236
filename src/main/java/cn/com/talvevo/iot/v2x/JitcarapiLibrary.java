package cn.com.talvevo.iot.v2x;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.ochafik.lang.jnaerator.runtime.NativeSizeByReference;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * JNA Wrapper for library <b>jitcarapi</b>
 */
public interface JitcarapiLibrary extends Library {

    public static final String JNA_LIBRARY_NAME = "jitcarapi";
    public static final String VERSION_STR = "JIT SDK v1.1.3";
    /**
     * Takes the same JNA_LIBRARY_NAME as INSTANCE, so both handles refer to the same library.
     */
    public static final NativeLibrary JNA_NATIVE_LIB = NativeLibrary.getInstance(JNA_LIBRARY_NAME);

    /**
     * Loaded during interface initialisation; if the library cannot be found, the first touch of
     * INSTANCE throws and the interface stays unusable.
     */
    public static final JitcarapiLibrary INSTANCE = Native.loadLibrary(JitcarapiLibrary.JNA_LIBRARY_NAME, JitcarapiLibrary.class);

    /**
     * Assign the default seal.
     */
    int jit_seal_assign_default(Pointer seal_bean);

    int jitiot_set_caname(String caname);

    /**
     * Request a certificate from the Authentication Server.
     */
    int jitiot_request_cert(String exec_time, String oid, String key_name, int keylen, String ca_ip);

    int jitiot_request_cert_ip(String exec_time, String ip, String oid, String key_name, int keylen, String ca_ip);

    /**
     * Create a symmetric encryption/decryption context
     */
    int jitiot_cipher_init(PointerByReference ctx, int type, int cipher, byte[] key, NativeSize key_len, byte[] iv, NativeSize iv_len);

    /**
     * Update the context
     */
    int jitiot_cipher_update(Pointer ctx, ByteBuffer out, NativeSizeByReference out_len, NativeSize olen, byte[] in, NativeSize ilen);

    /**
     * Finalise the context.
     */
    int jitiot_cipher_finish(Pointer ctx, ByteBuffer out, NativeSizeByReference out_len, NativeSize olen);

    /**
     * Finalise the context and free it.
     */
    void jitiot_cipher_free(Pointer ctx);

    /**
     * Create a terminal decryption context.
     */
    @Deprecated
    int jitiot_term_dec_init(PointerByReference ctx, Pointer key, NativeSize key_len, Pointer iv);

    /**
     * JNA binds every overload by method name, so all three jitiot_term_dec_init forms reach the
     * same native function and must match its single layout.
     */
    int jitiot_term_dec_init(_jitiot_dec_ctx[] ctx, Pointer key, NativeSize key_len, Pointer iv);

    /**
     * @param ctx The context.<br>
     * @param key The key information, should be encrypted by envelope.<br>
     * @param iv The IV information.
     */
    int jitiot_term_dec_init(PointerByReference ctx, byte[] key, NativeSize key_len, String iv);

    /**
     * Update the decryption context.
     */
    int jitiot_term_dec_update(ByteBuffer out, NativeSizeByReference out_len, NativeSize olen, byte[] in, NativeSize ilen, _jitiot_dec_ctx ctx);

    /**
     * Finalise the context.
     */
    int jitiot_term_dec_finish(ByteBuffer out, NativeSizeByReference out_len, NativeSize olen, _jitiot_dec_ctx ctx);

    /**
     * fd out-parameter widths differ between overloads: IntByReference and IntBuffer hold 4 bytes,
     * NativeSizeByReference holds a native size_t. Pick the overload whose width matches what the
     * library writes.
     */
    int jitiot_tls_connect(_jitiot_tls_ctx[] ctx, IntByReference fd, Pointer server, int port, Pointer ca_path);

    /**
     * Kept only for source compatibility; the ctx handle comes back through ctx.getValue().
     */
    @Deprecated
    int jitiot_tls_connect(PointerByReference ctx, IntByReference fd, Pointer server, int port, Pointer ca_path);

    /**
     * Create a TLS connection with given server.<br>
     * The returned connection must be released by calling jitiot_tls_free.
     */
    int jitiot_tls_connect(PointerByReference ctx, NativeSizeByReference fd, String server, int port, String ca_path);

    /**
     * IntBuffer must have room for at least one int at its current position; the fd is written
     * there.
     */
    int jitiot_tls_connect(PointerByReference ctx, IntBuffer fd, String server, int port, String ca_path);

    /**
     * Create a TLS connection with given timeout, CA certificate and expected server subject.<br>
     * The returned connection must be released by calling jitiot_tls_free.
     */
    int jitiot_tls_connect_ex(PointerByReference ctx, NativeSizeByReference fd, String server, int port, String ca_path, int timeout, String server_subject);

    /**
     * Read data from the connection.<br>
     * The user still respects the top limit by providing the available buffer size.<br>
     * On successful operation, "len" is filled with the number of bytes actually written<br>
     * onto the buffer.
     */
    int jitiot_tls_read(_jitiot_tls_ctx ctx, Pointer buffer, NativeSizeByReference len, NativeSize bufsize);

    /**
     * Raw-Pointer overload for handles taken from PointerByReference.getValue() after
     * jitiot_tls_connect; bufsize is the capacity of buffer and len receives the bytes read.
     */
    int jitiot_tls_read(Pointer ctx, ByteBuffer buffer, NativeSizeByReference len, NativeSize bufsize);

    /**
     * Write data to the connection.
     */
    int jitiot_tls_write(_jitiot_tls_ctx ctx, NativeSizeByReference len, Pointer buffer, NativeSize bufsize);

    /**
     * bufsize is the number of bytes of buffer to send; len receives how many were actually
     * written, which may be fewer.
     */
    int jitiot_tls_write(Pointer ctx, NativeSizeByReference len, byte[] buffer, NativeSize bufsize);

    /**
     * Release the TLS connection.
     */
    int jitiot_tls_free(_jitiot_tls_ctx ctx);

    /**
     * Pointer form of jitiot_tls_free; call it once per handle from jitiot_tls_connect, and do not
     * use ctx afterwards.
     */
    int jitiot_tls_free(Pointer ctx);

    /**
     * Set the read timeout for given connection.
     */
    int jitiot_tls_read_set_timeout(Pointer ctx, int timeout_sec, int timeout_usec);

    /**
     * Set the write timeout for given connection.
     */
    int jitiot_tls_write_set_timeout(Pointer ctx, int timeout_sec, int timeout_usec);

    /**
     * Retrieve the read fd for given connection.
     */
    int jitiot_ssl_getfd_read(Pointer ctx, Pointer out);

    /**
     * Retrieve the write fd for given connection.
     */
    int jitiot_ssl_getfd_write(Pointer ctx, Pointer out);

    /**
     * Envelope the given input with the recipient's certificate.
     */
    int jitiot_envelope_encrypt_by_cert(ByteBuffer output, NativeSizeByReference outlen, NativeSize bufsize, byte[] input, NativeSize inlen, byte[] cert, NativeSize certlen);

    /**
     * Envelope the given input with the named key.
     */
    int jitiot_envelope_encrypt(ByteBuffer output, NativeSizeByReference outlen, NativeSize bufsize, byte[] input, NativeSize inlen, String key_name);

    /**
     * Same output convention as the other buffer calls: bufsize is the capacity of output, outlen
     * receives the bytes produced, and key_name selects the stored private key.
     */
    int jitiot_envelope_decrypt(ByteBuffer output, NativeSizeByReference outlen, NativeSize bufsize, byte[] input, NativeSize inlen, String key_name);

    /**
     * File-to-file form; the recipient certificate is passed in memory with its byte length.
     */
    int jitiot_envelope_encrypt_file(String input_file, String output_file, byte[] cert, NativeSize certlen);

    /**
     * Decrypts with the stored key named key_name rather than a certificate.
     */
    int jitiot_envelope_decrypt_file(String input_file, String output_file, String key_name);

    /**
     * Generate random value.
     */
    int jitiot_gen_random(ByteBuffer output, NativeSize outlen, String key_name);

    /**
     * PKCS1 Signing functions.
     */
    int jitiot_pkcs1_sign(ByteBuffer output, NativeSizeByReference outlen, NativeSize bufsize, byte[] input, NativeSize inlen, int mdtype, String key_name);

    /**
     * PKCS1 Verification functions.
     */
    int jitiot_pkcs1_verify(byte[] signature, NativeSize sig_len, ByteBuffer pk, NativeSize plen, int mdtype, byte[] input, NativeSize inlen);

    /**
     * PKCS1 Encrypting functions. This method should be limited to encrypting small amount of data.
     */
    int jitiot_pkcs1_encrypt_by_cert(ByteBuffer output, NativeSizeByReference outlen, NativeSize bufsize, byte[] input, NativeSize inlen, byte[] cert, NativeSize certlen);

    /**
     * PKCS1 Encrypting functions. This method should be limited to encrypting small amount of data.
     */
    int jitiot_pkcs1_encrypt(ByteBuffer output, NativeSizeByReference outlen, NativeSize bufsize, byte[] input, NativeSize inlen, String key_name);

    /**
     * PKCS1 Decrypting functions.
     */
    int jitiot_pkcs1_decrypt(ByteBuffer output, NativeSizeByReference outlen, NativeSize bufsize, byte[] input, NativeSize inlen, String key_name);

    /**
     * signtype takes a jitiot_sign_type value and mdtype a jitiot_md_type value; output follows
     * the bufsize/outlen convention.
     */
    int jitiot_pkcs7_sign_data(ByteBuffer output, NativeSizeByReference outlen, NativeSize bufsize, byte[] input, NativeSize inlen, int signtype, int mdtype, String key_name);

    /**
     * Signs the file contents by name; no separate input length is passed.
     */
    int jitiot_pkcs7_sign_file(ByteBuffer output, NativeSizeByReference outlen, NativeSize bufsize, String filename, int mdtype, String key_name);

    /**
     * Takes no outlen, so the caller cannot learn the size of what was written to outputdata and
     * must size it from bufsize.
     */
    int jitiot_pkcs7_verify(byte[] signeddata, NativeSize signeddata_len, ByteBuffer outputdata, NativeSize bufsize);

    /**
     * Two outputs, each with its own length and capacity: output/outlen/bufsize and
     * outputdata/outputdata_len/outputdata_bufsize.
     */
    int jitiot_pkcs7_verify_ex(ByteBuffer output, NativeSizeByReference outlen, NativeSize bufsize, ByteBuffer outputdata, NativeSizeByReference outputdata_len, NativeSize outputdata_bufsize, byte[] signeddata, NativeSize signeddata_len, byte[] certificate, NativeSize certificate_len);

    /**
     * Verifies a signed file against an in-memory certificate given with its byte length.
     */
    int jitiot_pkcs7_verify_file(String signeddata, byte[] certificate, NativeSize certificate_len);

    /**
     * Digest of the given input.
     */
    int jitiot_md(ByteBuffer output, NativeSizeByReference outlen, NativeSize bufsize, int mdtype, byte[] input, NativeSize inlen);

    /**
     * Digest of the given file.
     */
    int jitiot_md_file(ByteBuffer output, NativeSizeByReference outlen, NativeSize bufsize, int mdtype, String filename, NativeSize filename_len);

    /**
     * Encoder.
     */
    int jitiot_base64_encode(ByteBuffer output, NativeSizeByReference outlen, NativeSize bufsize, byte[] input, NativeSize inlen);

    /**
     * Decoder.
     */
    int jitiot_base64_decode(ByteBuffer output, NativeSizeByReference outlen, NativeSize bufsize, String input, NativeSize inlen);

    /**
     * SDK version
     */
    String jitiot_getversion();

    /**
     * Query the current UTC time.
     */
    int jitiot_gettime(NativeSizeByReference time, String ca_path, int timeout);

    /**
     * Query the current UTC time from the given address.
     */
    int jitiot_gettime_ip(NativeSizeByReference time, String ca_path, String ip, int timeout);

    /**
     * Set the algorithm implementation.
     */
    int jitiot_set_algorithm(int alg);

    /**
     * Import the given certificate. An empty filename imports the certificate to its default storage name.
     */
    int jitiot_cert_import(byte[] pem_cert, NativeSize cert_len, String filename);

    /**
     * Export the certificate.
     */
    int jitiot_cert_export(ByteBuffer out, NativeSizeByReference olen, NativeSize bufsize, String filename);

    /**
     * Imports PKCS#7 certificate-bundle bytes; filename names the storage target as in
     * jitiot_cert_import.
     */
    int jitiot_p7b_import(byte[] data, NativeSize dlen, String filename);

    /**
     * Export the private key.
     */
    int jitiot_export_pkey(ByteBuffer out, NativeSizeByReference olen, NativeSize bufsize, String filename);

    /**
     * Get the certificate serial.
     */
    int jitiot_get_cert_serial(ByteBuffer out, NativeSizeByReference olen, NativeSize bufsize, String cert);

    /**
     * Get the validity start time of the certificate.
     */
    long jitiot_get_cert_validity_notbefore(String cert);

    /**
     * Get the validity end time of the certificate.
     */
    long jitiot_get_cert_validity_notafter(String cert);

    /**
     * Set the certificate subject information.
     */
    int jitiot_cert_subject_set(String subject);

    /**
     * Reads the subject of the stored certificate into subject; ret_len receives its length.
     */
    int jitiot_get_cert_subjectname(ByteBuffer subject, NativeSizeByReference ret_len, NativeSize bufsize);

    int jitiot_get_cert_issuername(ByteBuffer issuer, NativeSizeByReference ret_len, NativeSize bufsize);

    /**
     * Set the storage paths.
     */
    int jitiot_set_path(String storage_path, String algorithm_path);

    /**
     * Generate a key pair.
     */
    int jitiot_gen_keypair(String key_name);

    /**
     * Counterpart of jitiot_gen_csr_der with the same arguments; csr_length receives the bytes
     * written.
     */
    int jitiot_gen_csr(ByteBuffer out, NativeSizeByReference csr_length, NativeSize bufsize, String subject, String alg);

    /**
     * Generate a DER encoded CSR for the given subject.
     */
    int jitiot_gen_csr_der(ByteBuffer out, NativeSizeByReference csr_length, NativeSize bufsize, String subject, String alg);

    /**
     * Generate a CSR file.
     */
    int jitiot_gen_csr_file(String filename, String subject, int pk_type, String alg);

    /**
     * Get the csr hash
     */
    int jitiot_get_csr_hash(ByteBuffer hash, NativeSizeByReference hashlen, NativeSize bufsize, String filename);

    /**
     * This method gets the csr according to the file saved by jitiot_gen_csr_file.
     */
    int jitiot_get_csr_file(ByteBuffer csr, NativeSizeByReference csr_length, NativeSize bufsize, String filename);

    /**
     * Set the log output path.
     */
    int jitiot_log_set_path(String outputpath);

    /**
     * LOG exporting
     */
    int jitiot_log_export(ByteBuffer filepath, NativeSizeByReference outlen, NativeSize bufsize, String script);

    /**
     * Clears the log output set by jitiot_log_set_path.
     */
    int jitiot_log_clear();

    /**
     * Removes the key and certificate stored under key_name; afterwards jitiot_get_key_cert_status
     * reports no key and no cert.
     */
    int jitiot_clean_key_cert(String key_name);

    /**
     * 0 : no key, no cert 1 : with key, no cert 2 : no key, with cert 3 : with key with cert
     */
    int jitiot_get_key_cert_status(IntBuffer out, String name);

    int jitiot_set_rootca_hash(byte[] hash, NativeSize hashlen, int mdtype);

    /**
     * Acts as two flags: 1 means key present, 2 means cert present, so 3 = 1 + 2 means both.
     * Values match the native status codes; do not renumber.
     */
    public static interface jitiot_cert_status {
        public static final int CSTATUS_NOKEY_NOCERT = 0;
        public static final int CSTATUS_WITHKEY_NOCERT = 1;
        public static final int CSTATUS_NOKEY_WITHCERT = 2;
        public static final int CSTATUS_WITHKEY_WITHCERT = 3;
    }

    /**
     * Values for every mdtype parameter; they are passed as raw ints and must match the native
     * enum.
     */
    public static interface jitiot_md_type {
        public static final int T_MD_NONE = 0;
        public static final int T_MD_SHA1 = 1;
        public static final int T_MD_SHA256 = 2;
        public static final int T_MD_SM3 = 3;
    }

    /**
     * Values for the pk_type parameter of jitiot_gen_csr_file.
     */
    public static interface jitiot_pk_type {
        public static final int T_IOT_NONE = 0x00;
        public static final int T_IOT_PK_RSA = 0x01;
        public static final int T_IOT_PK_ED25519 = 0x02;
    }

    /**
     * Values for the type parameter of jitiot_cipher_init.
     */
    public static interface jitiot_cipher_op {
        public static final int T_CIPHER_DEC = 0x00;
        public static final int T_CIPHER_ENC = 0x01;
    }

    /**
     * Values for the cipher parameter of jitiot_cipher_init; they are positions in the native
     * enum, so new entries go at the end and existing ones keep their numbers.
     */
    public static interface jitiot_cipher_type {
        public static final int T_AES_128_CBC = 0x00;
        public static final int T_AES_128_ECB = 0x01;
        public static final int T_AES_128_CFB128 = 0x02;
        public static final int T_AES_128_CTR = 0x03;
        public static final int T_AES_128_GCM = 0x04;
        public static final int T_DES_EDE3_ECB = 0x05;
        public static final int T_DES_EDE3_CBC = 0x06;
        public static final int T_AES_128_CCM = 0x07;
        public static final int T_AES_128_OFB = 0x08;
        public static final int T_AES_128_XTS = 0x09;
        public static final int T_SM4_128_ECB = 0x0A;
        public static final int T_SM4_128_CBC = 0x0B;
        public static final int T_AES_256_CBC = 0x0C;
    }

    /**
     * Opaque handle: only the address is carried and no fields are read from Java.
     */
    public static class time_t extends PointerType {
        public time_t(Pointer address) {
            super(address);
        }

        public time_t() {
            super();
        }
    }

    /**
     * Opaque handle like time_t; the struct contents are never mapped.
     */
    public static class tm extends PointerType {
        public tm(Pointer address) {
            super(address);
        }

        public tm() {
            super();
        }
    }

    /**
     * Values for signtype in jitiot_pkcs7_sign_data. 0x2 has no name here, so the numbers are not
     * a simple sequence; keep them as listed.
     */
    public static interface jitiot_sign_type {
        public static final int PKCS7_ATTACH = 0x0;
        public static final int PKCS7_NOCERTS = 0x1;
        public static final int PKCS7_DETACHED = 0x3;
        public static final int PKCS7_NOCERTS_DETACHED = 0x4;
    }

    /**
     * Typed opaque handle for a TLS connection; it carries only the native address and must be
     * released with jitiot_tls_free.
     */
    public static class _jitiot_tls_ctx extends PointerType {
        public _jitiot_tls_ctx(Pointer address) {
            super(address);
        }

        public _jitiot_tls_ctx() {
            super();
        }
    }

    /**
     * Typed opaque handle for a terminal decryption context, used by the _jitiot_dec_ctx overloads
     * of jitiot_term_dec_*.
     */
    public static class _jitiot_dec_ctx extends PointerType {
        public _jitiot_dec_ctx(Pointer address) {
            super(address);
        }

        public _jitiot_dec_ctx() {
            super();
        }
    }

}
