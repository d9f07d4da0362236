/*
 * Declares the SDK operations of the V2X client: key and certificate handling, signing and
 * verification, envelope and symmetric encryption, digests, base64, TLS connections, time sync and
 * logging. Most methods take Java arrays and strings and return results directly. The TLS read,
 * write and free methods and the deprecated overloads take JNA pointers and size holders with the
 * same parameters as the matching JitcarapiLibrary calls. Several methods drop native arguments,
 * such as the key name of jitiot_gen_keypair.
 */
package cn.com.talvevo.iot.v2x;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.ochafik.lang.jnaerator.runtime.NativeSizeByReference;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.util.Date;

public interface V2XSdkInterface {

    /**
     * The name strings differ in case: SM3 is upper case while the rest are lower case.
     */
    static final String SM3 = "SM3";
    static final String RSA = "rsa";
    static final String SHA1 = "sha1";
    static final String SHA256 = "sha256";

    static final String ED25519 = "ed25519";

    void testFun();


    /**
     * 设置默认密钥安全域
     */
    int seal_assign_default(Pointer seal_bean);

    /**
     * 获取当前版本的SDK
     */
    String getLibVersion();

    /**
     * 设置密码运算实现方案
     */
    int setAlgorithm(String code);

    /**
     * 生成随机数
     */
    byte[] genRandomData(int length, String keyName) throws Exception;

    /**
     * 生成签名密钥，返回CSR
     */
    String genCsr(String subject) throws Exception;

    /**
     * 申请证书
     */
    int request_cert(String exec_time, String oid, String key_name, int keylen) throws Exception;

    /**
     * 向指定地址申请证书
     */
    int request_cert_ip(String exec_time, String ip, String oid, String key_name, int keylen) throws Exception;

    /**
     * 设置证书 subject 信息
     */
    int cert_subject_set(String subject);

    /**
     * 获取证书 subject 信息
     */
    String getCertSubject() throws Exception;

    /**
     * 将返回的证书（base64 字符串）导入设备
     */
    int certImport(String certBase64) throws Exception;

    /**
     * 将返回的证书字节数组直接导入加密机
     */
    int certImport(byte[] clientCert) throws Exception;

    /**
     * 获取指定设备密钥对信息对应的证书
     */
    String certExport() throws Exception;

    /**
     * 将返回的 p7b 字符串写入指定文件
     */
    int certP7bImport(String p7bbase64) throws Exception;

    /**
     * 获取设备对应证书的序列号(16进制字符串)
     */
    String getCertSerial() throws Exception;

    /**
     * 获取证书生效日期
     */
    Date getCertValidityNotBefore() throws Exception;

    /**
     * 获取证书失效日期
     */
    Date getCertValidityNotAfter() throws Exception;

    /**
     * 数据签名
     */
    byte[] pkcs1Sign(byte[] data, String algorithm) throws Exception;

    /**
     * 验证数字签名
     */
    int pkcs1Verify(byte[] certificate, byte[] data, String algorithm, byte[] signature) throws Exception;

    /**
     * 数字信封加密
     */
    String envelopeEncrypt(byte[] data) throws Exception;

    /**
     * Takes the same certificate and content arrays and returns a String, like the two-argument
     * envelopeEncrypt further down.
     */
    String encrypt(byte[] cert, byte[] content) throws Exception;
    /**
     * 数字信封解密
     */
    byte[] envelopeDecrypt(String data) throws Exception;

    byte[] decrypt(String content) throws Exception;

    /**
     * 对称加密
     */
    byte[] sycEncrypt(byte[] data, String alg, byte[] key, byte[] iv) throws Exception;

    String encrypt(byte[] data) throws Exception;

    /**
     * 对称解密
     */
    byte[] sycDecrypt(byte[] data, String alg, byte[] key, byte[] iv) throws Exception;

    /**
     * 数字摘要
     */
    byte[] digest(byte[] data, String algorithm) throws Exception;

    /**
     * 对外提供base64解码服务
     */
    byte[] base64Decode(String base64_data) throws Exception;

    /**
     * 对外提供base64编码服务
     */
    String base64Encode(byte[] data) throws Exception;

    /**
     * https get 服务
     */
    String doGetOnTLS(String url, int timeout, String param) throws Exception;

    /**
     * Adds an int and a server subject to the doGetOnTLS arguments; the native
     * jitiot_tls_connect_ex also takes an expected server subject.
     */
    String doGetOnTLS_ex(String url, int timeout, String param, int args, String subject) throws Exception;
    /**
     * 数字信封加密
     */
    String envelopeEncrypt(byte[] cert, byte[] content) throws Exception;

    /**
     * PKCS7 签名
     */
    String pkcs7Sign(byte[] content, boolean attached, String algorithm) throws Exception;

    /**
     * pkcs7 验签
     */
    int pkcs7Verify(byte[] p7b, String keyName) throws Exception;

    /**
     * 建立https 连接相关接口
     * 1.创建句柄
     * 2.读取缓存区     输入参数有缓存区大小和句柄
     * 3.写入缓存区     输入参数有缓存区大小和 写入数据字节数组 和句柄
     * 4.释放句柄
     */
    int tls_connect_ex(PointerByReference ctx, NativeSizeByReference fd, String server, int port, String serverSubject, int timeout) throws Exception;

    /**
     * Step 2 of the order listed above: ctx is the handle from tls_connect_ex (the
     * PointerByReference value), buffer must hold bufsize bytes, and len receives how many bytes
     * were actually read.
     */
    int tls_read(Pointer ctx, ByteBuffer buffer, NativeSizeByReference len, NativeSize bufsize) throws Exception;

    /**
     * Here len comes before the data buffer, the reverse of tls_read; len receives the number of
     * bytes written out of bufsize.
     */
    int tls_write(Pointer ctx, NativeSizeByReference len, byte[] buffer, NativeSize bufsize) throws Exception;

    /**
     * The native library requires every connection from tls_connect_ex to be released this way; do
     * not pass ctx to the read, write or timeout calls afterwards.
     */
    int tls_free(Pointer ctx) throws Exception;

    /**
     * 时间同步功能，已预设服务端server
     */
    public int gettime(NativeSizeByReference time, String ca_path, int timeout);

    /**
     * 时间同步功能
     */
    public int gettime_ip(NativeSizeByReference time, String ip, String ca_path, int timeout);


    //设置和获取日志
    public int log_set_path(String logPath);

    public byte[] log_export() throws Exception;


    //生成密钥对
    public int gen_keypair();

    //取消注册和清除设备存储的证书
    public int cleanKeyCert();


    //生成密钥和CSR并写入文件
    public int gen_csr_file(String filename, String subject, int mdtype);


    int tls_read_set_timeout(Pointer ctx, int timeout_sec, int timeout_usec) throws Exception;


    int tls_write_set_timeout(Pointer ctx, int timeout_sec, int timeout_usec) throws Exception;


    int pkcs7VerifyFile(String signeddata, String keyName) throws Exception;

    String pkcs7SignFile(String filename, String keyName) throws Exception;


    /**
     * hashlen is passed apart from the array, so it must not exceed hash.length; mdtype is an int
     * code, unlike the String algorithm names taken by digest.
     */
    int set_rootca_hash(byte[] hash, NativeSize hashlen, int mdtype);

    byte[] digestFile(String filename, String algorithm) throws Exception;

    /**
     * Keeps the caller-sized buffer and length holder of native jitiot_get_csr_hash; the overload
     * below takes only the filename.
     */
    @Deprecated
    int get_csr_hash(ByteBuffer hash, NativeSizeByReference hashlen, NativeSize bufsize, String filename) throws Exception;
    byte[] get_csr_hash(String filename)throws Exception;

    @Deprecated
    int get_csr_file(ByteBuffer csr, NativeSizeByReference csr_length, NativeSize bufsize, String filename) throws Exception;
    byte[] get_csr_file(String filename)throws Exception;

    /**
     * Unlike native jitiot_log_export, this form takes no script argument.
     */
    @Deprecated
    int log_export(ByteBuffer filepath, NativeSizeByReference out_len, NativeSize buf_size) throws Exception;

    int log_clear();

    /**
     * Takes no name and returns an int, whereas native jitiot_get_key_cert_status writes its
     * result into an IntBuffer for a given name.
     */
    int getKeyCertStatus() throws Exception;

    int envelopeDecryptFile(String inputFile, String outputFile) throws Exception;

    /**
     * Argument order is input, cert, output, while native jitiot_envelope_encrypt_file takes the
     * output file before the certificate.
     */
    int envelopeEncryptFile(String inputFile, byte[] cert, String outputFile) throws Exception;
}
