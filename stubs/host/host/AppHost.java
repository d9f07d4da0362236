package host;

import android.app.Activity;
import android.os.Looper;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.standin.CloudServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.io.RandomAccessFile;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: a short Robolectric launcher that stands for the device. It starts the cloud
 * stand-in on 127.0.0.1 and points the channel host at it, creates the manifest's Application,
 * starts the launcher activity (or the activity named by -Dhost.activity), runs the main looper
 * for -Dhost.seconds (30 by default) and prints the app's log (logcat) to standard output.
 */
public class AppHost {

    public static void main(String[] args) throws Exception {
        String logFile = System.getenv("APP_LOG_FILE");
        new java.io.File(logFile).delete();
        System.setProperty("robolectric.logging", logFile);
        int port = new CloudServer(CloudServer.load("stubs/servers/cloud.properties")).start(0);
        System.setProperty(DeviceCompat.CHANNEL_HOST_PROPERTY, "http://127.0.0.1:" + port);
        Thread printer = new Thread(() -> printLog(logFile));
        printer.setDaemon(true);
        printer.start();
        Result result = new JUnitCore().run(Device.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        Thread.sleep(500);
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void printLog(String logFile) {
        try (RandomAccessFile log = new RandomAccessFile(logFile, "r")) {
            while (true) {
                String line = log.readLine();
                if (line == null) {
                    Thread.sleep(100);
                } else {
                    System.out.println(line);
                }
            }
        } catch (Exception e) {
            System.out.println("log: " + e.getMessage());
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    public static class Device {

        @Test
        public void run() throws Exception {
            ShadowBuild.setSerial(System.getProperty("host.serial", "X100-20240001"));
            String name = System.getProperty("host.activity", "com.peldatix.MainActivity");
            Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup();
            long end = System.currentTimeMillis() + Long.getLong("host.seconds", 30) * 1000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
        }
    }
}
