/*
 * Wraps a native IoT SDK to handle device certificates and to run one TLS request and response.
 * The constructor fixes a root directory, and everything else builds its paths from it. init then
 * creates the key and cert directories, copies the root CA from the assets if it is missing,
 * derives the PIN and subject name from the device serial, gets the SDK instance, and sets its
 * algorithm and log path. The other methods check key and certificate status, generate or reuse a
 * CSR, import a p7b, and move the device certificate from the external Cert directory into the
 * root directory. Failures come back as strings that start with "@".
 */
package com.ralmezo.jit.iot;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import cn.com.talvevo.iot.v2x.JitcarapiLibrary;
import cn.com.talvevo.iot.v2x.V2XSdkImpl;
import cn.com.talvevo.iot.v2x.V2XSdkInterface;

import com.ochafik.lang.jnaerator.runtime.NativeSize;
import com.ochafik.lang.jnaerator.runtime.NativeSizeByReference;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;
import com.draronex.diagnostic.fs.Utils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JitIotLibCaller {

    private static final String TAG = "***JitIot***";

    private static final String JIT_IOT_DIR = "JitIot";
    private static final String HIDDEN_JIT_IOT_DIR = ".JitIot";

    private static final String TLS_HOST_DEFAULT = "203.0.113.10";
    private static final int TLS_PORT_DEFAULT = 50004;

    private static final String TLS_HOST_BK = "203.0.113.10";
    private static final int TLS_PORT_BK = 50005;

    /**
     * Set once in the constructor; getActivity-style lookups of files dir and assets happen
     * through it.
     */
    private Context context;
    /**
     * Both this and pinKey are filled in init from the device serial, and both stay null until
     * then.
     */
    private String subjectName = null;
    private String pinKey = null;
    private String rootPath;
    /**
     * Stays null until init obtains the instance, which is why setLogPath and setAlgorithm guard
     * against null.
     */
    private V2XSdkInterface jitSdk = null;

    /**
     * rootPath must be set before init runs, because init derives every directory and file path
     * from it.
     */
    public JitIotLibCaller(Context context)
    {
        this.context = context;
        rootPath = getJitIotDir(context);
        init();
    }

    public String getRootPath() { return rootPath; }

    /**
     * Returns null for empty input, "@..." codes on SDK failure or exception, and otherwise the
     * response text. The steps must run in order: connect, write, read, free; a connection is
     * freed on every return.
     */
    public String doGetOnTLS(String host, int port, String deviceInfo) {
        if (TextUtils.isEmpty(deviceInfo)) {
            return null;
        }

        // 请求数据以 #@# 结尾
        if (!deviceInfo.endsWith("#@#")) {
            deviceInfo += "#@#";
        }

        // The holder starts at Pointer.NULL so the finally block can tell whether a native handle
        // still needs freeing.
        PointerByReference mTLS = new PointerByReference(Pointer.NULL);
        try {
            NativeSizeByReference rbytes = new NativeSizeByReference();
            // rbytes is created once and reused: it is passed to write and read, and after the
            // read it holds the count of bytes actually received.
            int code = jitSdk.tls_connect_ex(mTLS, rbytes,
                    host, port, null, 10);

            if(code != 0){
                return String.format("@TLSConnect(%d)", code);
            }

            // The length sent is the UTF-8 byte count, not the character count; for example "é#@#"
            // is 5 bytes.
            byte[] bytes = deviceInfo.getBytes(StandardCharsets.UTF_8);
            NativeSize wbytes = new NativeSize(bytes.length);
            code = jitSdk.tls_write(mTLS.getValue(), rbytes, bytes, wbytes);
            if(code != 0) {
                Log.i(TAG, "tls write error, code: " + code);
                return String.format("@TLSWrite(%d)", code);
            }

            // Only one read of at most 4096 bytes is made, so the result holds only what that
            // single read returned.
            NativeSize size_to_be_read = new NativeSize(4096);
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            code = jitSdk.tls_read(mTLS.getValue(), buffer, rbytes, size_to_be_read);
            if(code != 0) {
                Log.i(TAG, "tls read error, code: " + code);
                return String.format("@TLSRead(%d)", code);
            }
            int actual_read_size = rbytes.getValue().intValue();

            // The bytes are decoded with the platform default charset, while the request was
            // encoded as UTF-8.
            String data = new String(buffer.array(),0,actual_read_size);

            code = jitSdk.tls_free(mTLS.getValue());
            // The handle is cleared right after freeing, even when tls_free reports an error, so
            // the finally block never frees it a second time.
            mTLS.setValue(Pointer.NULL);
            if(code != 0){
                Log.i(TAG, "tls free error, code: " + code);
                return String.format("@TLSFree(%d)", code);
            }

            return data;
        }catch (Exception e){
            e.printStackTrace();
            // A message-less exception gives "@null".
            return "@" + e.getMessage();
        } finally {
            // A connection that a write or read error or an exception left open is freed here.
            if (mTLS.getValue() != null) {
                try {
                    jitSdk.tls_free(mTLS.getValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when the SDK reports both a key and a certificate; any other status or any
     * exception gives false.
     */
    public boolean isKeyCertOK() {
        try {
            int status = jitSdk.getKeyCertStatus();
            return status == JitcarapiLibrary.jitiot_cert_status.CSTATUS_WITHKEY_WITHCERT;
        } catch (Exception e) {
            Log.e(TAG,">>>isKeyCertOK: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    public String getDeviceCert() {
        try {
            String certPath = rootPath + "/device.p7b";
            File certFile = new File(certPath);
            if (!certFile.exists()) {
                // 迁移 外部存储文件目录
                String externalPath = getExternalDeviceP7bPath();
                certFile = new File(externalPath);
                if (!certFile.exists()) {
                    return "@X404";
                }

            }
            // The whole file is read in one buffer sized from its length, then decoded with the
            // default charset.
            byte[] buffer = new byte[(int) certFile.length()];
            DataInputStream dis = new DataInputStream(new FileInputStream(certFile));
            dis.readFully(buffer);
            dis.close();
            return new String(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            return "@X501";
        }

    }

    public String copyDeviceCert() {
        try {
            File internalCertFile =
                    new File(getInternalDeviceCertPath());
            if (internalCertFile.exists()) {
                return null;
            }
            // 迁移 拷贝至 内部存储文件目录
            File externalCertFile =
                    new File(getExternalDeviceP7bPath());
            if (externalCertFile.exists()) {
                FileUtils.copyFile(externalCertFile.getAbsolutePath(),
                        internalCertFile.getAbsolutePath());
                // The external file is deleted only after the copy call, so later lookups find the
                // certificate in rootPath.
                FileUtils.deleteFile(externalCertFile.getAbsolutePath());
            } else {
                return "@X404";
            }

        } catch (Exception e) {
            e.printStackTrace();
            return "@X502";
        }
        return null;
    }

    /**
     * Returns null rather than a missing File when rootPath/device.p7b does not exist.
     */
    public File getInternalDeviceCertFile() {
        File internalCertFile =
                new File(getInternalDeviceCertPath());
        return internalCertFile.exists() ? internalCertFile : null;
    }

    // 导入成功,返回null
    public String importP7bCert(String p7bPath) {
        try {
            // A non-zero SDK code comes back as "@Import" plus the code, with no parentheses,
            // unlike the TLS error strings.
            int code = jitSdk.certP7bImport(p7bPath);
            if(code != 0) {
                return "@Import" + code;
            }
        }catch (Exception e) {
            e.printStackTrace();
            return "@" + e.getMessage();
        }
        return null;
    }

    // 生成成功,返回pem保存路径
    public String genP10Csr(boolean reGenerate) {
        String p10Path = rootPath + "/P10";

        File p10File = new File(p10Path);

        String p10 = null;
        // The cached CSR in rootPath/P10 is reused unless reGenerate is true or the file is
        // absent. A new CSR uses the subject "/CN=" plus subjectName, is saved to P10, and is
        // appended to the history log.
        if (p10File.exists() && reGenerate == false) {
            p10 = FileUtils.readAllText(p10File, "UTF-8");
        } else {
            try {
                p10 = jitSdk.genCsr(String.format("/CN=%s", this.subjectName));

                FileUtils.writeFile(p10Path, p10, false, "UTF-8");

                saveP10GenHistory(p10);
            } catch (Exception e) {
                e.printStackTrace();
                return "@" + e.getMessage();
            }
        }

        // Both branches copy the CSR text to the output path; "@X503" means only that final write
        // failed.
        String pemPath = getP10OutputSavePath();
        boolean b = FileUtils.writeFile(pemPath, p10, false, "UTF-8");
        return b ? pemPath : "@X503";
    }

    // 输出pem保存路径
    // 未挂载且可移除 -> getFilesDir()/Cert
    // 否则 -> sdcard/Cert
    private String getP10OutputSavePath() {
        String path = null;
        String storageState = Environment.getExternalStorageState();
        if( !Environment.MEDIA_MOUNTED.equals(storageState)
                && Environment.isExternalStorageRemovable()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                path = context.getFilesDir().getPath();
            } else {
                path = context.getFilesDir().getAbsoluteFile().getPath();
            }
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        path += "/" + "Cert";
        // The file is named after the subject, for example <external
        // storage>/Cert/<subjectName>.txt.
        return path + "/" + subjectName + ".txt";
    }

    // p10 history
    private void saveP10GenHistory(String p10) {
        // Empty CSR text is not logged. Each entry is a timestamp line, the CSR and a blank line,
        // appended to rootPath/P10.log.
        if (TextUtils.isEmpty(p10)) {
            return;
        }
        // 年-月-日 时:分:秒
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowStr = sdf.format(new Date());
        FileUtils.writeFile(rootPath + "/P10.log", nowStr + "\n" + p10 + "\n\n", true, "UTF-8");
    }

    // external device cert save path
    // 未挂载且可移除 -> getFilesDir()/Cert/device.p7b
    // 否则 -> sdcard/Cert/device.p7b
    private String getExternalDeviceP7bPath() {
        String path = null;
        String storageState = Environment.getExternalStorageState();
        if( !Environment.MEDIA_MOUNTED.equals(storageState)
                && Environment.isExternalStorageRemovable()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                path = context.getFilesDir().getPath();
            } else {
                path = context.getFilesDir().getAbsoluteFile().getPath();
            }
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        path += "/" +  "Cert";
        return path + "/" + "device.p7b";
    }

    // internal device cert save path
    private String getInternalDeviceCertPath() {
        return rootPath + "/device.p7b";
    }

    /**
     * Does nothing before the SDK instance exists; otherwise the SDK writes its log to
     * rootPath/iot.log.
     */
    private void setLogPath() {
        if(jitSdk == null)
            return;

        String path = rootPath + "/iot.log";
        jitSdk.log_set_path(path);
    }

    private void setAlgorithm() {
        if(jitSdk == null)
            return;
        jitSdk.setAlgorithm(V2XSdkInterface.ED25519);
    }

    /**
     * The directories are created before getInstance because their paths are passed to the SDK.
     * The root certificate is copied only when absent, so an existing file is kept.
     */
    private void init() {
        // key dir
        String key_dir = rootPath + "/key";
        FileUtils.createDir(key_dir);   //create dir if not exist
        // cert dir
        String cert_dir = rootPath + "/cert";
        FileUtils.createDir(cert_dir);

        // root cer
        String rootCert = rootPath + "/rootCA.cer";
        File rootCerFile = new File(rootCert);
        if(!rootCerFile.exists()) {
            //拷贝根证书
            FileUtils.copyAssetsFile(context.getAssets(), "JitIot/rootCA.cer", rootPath, "/rootCA.cer");
        }

        // generate pinKey & subjectName from serial no.
        String serialNo = DeviceCompat.getSerialNo(context);
        pinKey = String.format("PIN_PLACEHOLDER_%s", serialNo);
        // Uses the second dash-separated part of the serial; a serial without "-" makes split
        // return one element, this line throws, and construction fails.
        subjectName = String.format("jk_pdid_SKEV0004000400032205160001%s", serialNo.split("-")[1]);
        Log.e(TAG, "SubjectName: " + this.subjectName);

        // init jitSdk
        jitSdk = V2XSdkImpl.getInstance(pinKey, key_dir, cert_dir, rootCert);
        // set algorithm
        setAlgorithm();
        setLogPath();
    }

    /**
     * On a valid secure partition the result is "/diagnose/Draronex/JitIot". Otherwise it is the app
     * files dir plus the hidden ".JitIot".
     */
    private String getJitIotDir(Context context) {
        if(Utils.isSecurePartitionValid()) {
            return getJitIotDir("/diagnose/Draronex", false);
        } else {
            String  path = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                path = context.getFilesDir().getPath();
            } else {
                path = context.getFilesDir().getAbsoluteFile().getPath();
            }
            return getJitIotDir(path, true);
        }
    }

    // hiddenDir 为 true 时使用隐藏目录 .JitIot
    private String getJitIotDir(String baseDir, boolean hiddenDir) {
        // A slash is added only when the base lacks one; for example "/data/files/" with hiddenDir
        // true gives "/data/files/.JitIot".
        return new StringBuilder()
                .append(baseDir)
                .append(baseDir.endsWith("/") ? "" : "/")
                .append(hiddenDir ? HIDDEN_JIT_IOT_DIR : JIT_IOT_DIR )
                .toString();
    }
}
