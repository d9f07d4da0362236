/*
 * Each service POST is answered by its method name. Licence and pay methods get fixed answers. The
 * channel move takes two calls in order: ChangeUsedCountry records the asked channel in the
 * device's third slot, and AckChangeUsedCountry then makes it the used channel. Other methods fall
 * back to answer.<key> entries of the data file. GetUploadPresignedUrl decrypts its parameters
 * with the DES key and keeps a random token for the path; an /oss/ PUT carrying that token stores
 * the body and drops the token, so a second PUT needs a new presign.
 */
package com.draronex.standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.dcloud.RemoteServiceProxy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Stand-in for the vendor's cloud service (every channel's host), on 127.0.0.1: serves
 * /ps90svc/AuthService.asmx/&lt;Method&gt; (form field "parameters", JSON answer in an XML string) and
 * the storage addresses it hands out for uploads (/oss/&lt;path&gt;). Its data (accounts, channels,
 * devices, fixed answers) come from a properties file, see stubs/servers/cloud.properties. Licence
 * methods always refuse; pay methods answer unpaid. The DES key is the app's: the system property
 * draronex.des.key, else the app's resource com/draronex/dcloud/remote_service.properties.
 */
public class CloudServer {
    public static final String SERVICE = "/ps90svc/AuthService.asmx/";
    public static final int BAD_PARAMETER = 400, NOT_FOUND = 404, LOGIN_FAILED = 1001, REFUSED = 8003;
    private static final Set<String> LICENCE = Set.of("ActivateAccount", "ActivateCard", "ThirdActivateAccount");
    private static final Set<String> PAY = Set.of("QueryPinPrice", "GetPinQrcode", "GetTradeStateByQrcode", "BeginTrade", "EndTrade");

    private final Properties data;
    private final String desKey;
    /** serial number: {channel used, channel to move to, change asked for} */
    private final Map<String, String[]> devices = new ConcurrentHashMap<>();
    private final Map<String, String> uploadTokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> appLogs = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public CloudServer(Properties data) throws IOException {
        this.data = data;
        for (String name : data.stringPropertyNames()) {
            if (name.startsWith("device.")) {
                String[] channels = data.getProperty(name).split(",");
                devices.put(name.substring(7), new String[]{channels[0].trim(), channels.length > 1 ? channels[1].trim() : null, null});
            }
        }
        String key = System.getProperty(RemoteServiceProxy.DES_KEY_PROPERTY);
        if (key == null || key.isEmpty()) {
            Properties p = new Properties();
            try (InputStream in = CloudServer.class.getResourceAsStream(RemoteServiceProxy.DES_KEY_RESOURCE)) {
                p.load(in);
            }
            key = p.getProperty("des.key");
        }
        desKey = key;
    }

    public static Properties load(String file) throws IOException {
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(file))) {
            data.load(in);
        }
        return data;
    }

    /** Usage: CloudServer [port, default 8090] [data file, default stubs/servers/cloud.properties] */
    public static void main(String[] args) throws IOException {
        CloudServer cloud = new CloudServer(load(args.length > 1 ? args[1] : "stubs/servers/cloud.properties"));
        int port = cloud.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Stand-in cloud on http://127.0.0.1:" + port);
    }

    /** Starts on the port (0: any free one) and returns it. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(SERVICE, this::service);
        server.createContext("/oss/", this::oss);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public byte[] getFile(String path) {
        return files.get(path);
    }

    public List<String> getAppLogs() {
        return appLogs;
    }

    private void service(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String method = ex.getRequestURI().getPath().substring(SERVICE.length());
        String json = answer(method, form.get("parameters")).toJSONString();
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<string xmlns=\"http://tempuri.org/\">"
                + json.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string>";
        reply(ex, 200, xml.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject answer(String method, String parameters) {
        if (LICENCE.contains(method)) {
            return error(REFUSED);
        }
        if (PAY.contains(method)) {
            return ok(new JSONObject().fluentPut("IsPaid", false).fluentPut("IsOK", false).fluentPut("TradeState", "NOTPAY"));
        }
        if (method.equals("GetUploadPresignedUrl")) {
            return presign(parameters);
        }
        JSONObject p;
        try {
            p = JSON.parseObject(parameters);
        } catch (Exception e) {
            p = null;
        }
        p = p != null ? p : new JSONObject();
        String[] device = devices.get(String.valueOf(p.getString("SerialNo")));
        String channel = p.getString("ChannelName");
        switch (method) {
            case "Login":
                String password = data.getProperty("account." + p.getString("UserName"));
                return password != null && password.equals(p.getString("Password"))
                        ? ok(new JSONObject().fluentPut("SessionID", UUID.randomUUID().toString())) : error(LOGIN_FAILED);
            case "CheckUsedCountry":
                boolean need = device != null && device[1] != null && !device[1].equals(device[0]);
                return ok(new JSONObject().fluentPut("NeedChange", need)
                        .fluentPut("TargetChannelName", device == null ? null : need ? device[1] : device[0]));
            case "ChangeUsedCountry":
                boolean served = Arrays.asList(data.getProperty("channels", "").split(",")).contains(channel);
                boolean change = device != null && served && channel.equals(device[1]);
                if (change) {
                    device[2] = channel;
                }
                return ok(new JSONObject().fluentPut("IsOK", change));
            case "AckChangeUsedCountry":
                boolean ack = device != null && channel != null && channel.equals(device[2]);
                if (ack) {
                    device[0] = channel;
                    device[2] = null;
                }
                return ok(new JSONObject().fluentPut("IsOK", ack));
            case "CallService":
                if ("draronex.net.diagnosis_data".equals(p.getString("ServiceName")) && "/applog/upload".equals(p.getString("Invoke"))) {
                    appLogs.add(p.getString("Content"));
                    return ok(ok(true));
                }
                return fromData(p.getString("ServiceName") + p.getString("Invoke"));
            default:
                return fromData(method);
        }
    }

    private JSONObject presign(String parameters) {
        String path;
        try {
            byte[] key = desKey.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(key, 0, 8));
            String json = new String(cipher.doFinal(Base64.getDecoder().decode(parameters)), StandardCharsets.UTF_8);
            path = JSON.parseObject(json).getString("OSSFilePath").replaceFirst("^/+", "");
        } catch (Exception e) {
            return error(REFUSED);
        }
        String token = UUID.randomUUID().toString();
        uploadTokens.put(path, token);
        return ok(new JSONObject()
                .fluentPut("Url", "http://127.0.0.1:" + server.getAddress().getPort() + "/oss/" + path + "?Signature=" + token)
                .fluentPut("Headers", Map.of("Content-Type", "application/octet-stream", "x-oss-security-token", token)));
    }

    /** PUT of a file to an address handed out: stored when it carries the address's token. */
    private void oss(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/oss/".length());
        String token = uploadTokens.get(path);
        if (!"PUT".equals(ex.getRequestMethod()) || token == null || !token.equals(ex.getRequestHeaders().getFirst("x-oss-security-token"))) {
            reply(ex, 403, new byte[0]);
            return;
        }
        files.put(path, ex.getRequestBody().readAllBytes());
        uploadTokens.remove(path);
        reply(ex, 200, new byte[0]);
    }

    private JSONObject fromData(String key) {
        String result = data.getProperty("answer." + key);
        return result == null ? error(NOT_FOUND) : ok(JSON.parse(result));
    }

    private static JSONObject ok(Object result) {
        return new JSONObject().fluentPut("ErrorCode", 0).fluentPut("Result", result);
    }

    private static JSONObject error(int code) {
        return new JSONObject().fluentPut("ErrorCode", code);
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
