package host;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.standin.CloudServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: a short Robolectric launcher that stands for the device. It starts the cloud
 * stand-in on 127.0.0.1 and points the channel host at it, creates the manifest's Application,
 * starts the launcher activity (or the activity named by -Dhost.activity), runs the main looper
 * for -Dhost.seconds (30 by default), creating and starting each service that the app starts, and
 * prints the app's log (logcat) to standard output. The .zip files of the folder -Dhost.diagnosis
 * are put in the device's Diagnosis folder first, as a person copies packages onto the device; at
 * the end the device's files are listed. The app's files are kept between starts, as a device keeps
 * them, in the folder -Dhost.files.
 */
public class AppHost {

    public static void main(String[] args) throws Exception {
        String logFile = System.getenv("APP_LOG_FILE");
        new File(logFile).delete();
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
        while (!new File(logFile).exists()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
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
            File data = RuntimeEnvironment.getApplication().getFilesDir();
            Path kept = Paths.get(System.getProperty("host.files", "target/device-files"));
            copy(kept, data.toPath());
            File diagnosis = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Diagnosis");
            File[] zips = new File(System.getProperty("host.diagnosis", "")).listFiles((dir, file) -> file.endsWith(".zip"));
            for (File zip : zips == null ? new File[0] : zips) {
                diagnosis.mkdirs();
                Files.copy(zip.toPath(), new File(diagnosis, zip.getName()).toPath());
            }
            String name = System.getProperty("host.activity", "com.peldatix.MainActivity");
            Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup();
            long end = System.currentTimeMillis() + Long.getLong("host.seconds", 30) * 1000;
            while (System.currentTimeMillis() < end) {
                Intent service;
                while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                    Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(type, service).create().startCommand(0, 1);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            Thread.sleep(300);
            try (Stream<Path> old = Files.exists(kept) ? Files.walk(kept) : Stream.empty()) {
                old.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
            copy(data.toPath(), kept);
            for (File dir : new File[] {diagnosis, data}) {
                if (!dir.isDirectory()) {
                    continue;
                }
                try (Stream<Path> files = Files.walk(dir.toPath())) {
                    files.filter(Files::isRegularFile).forEach(file -> System.out.println("device file: " + file));
                }
            }
        }

        private static void copy(Path from, Path to) throws IOException {
            if (!Files.isDirectory(from)) {
                return;
            }
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path target = to.resolve(from.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
