package com.torvozo.salamat;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.torvozo.stubserver.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the device for the tests and the start command: the stub server with its data
 * folder, the device clock, positions, and the services and alarms that Robolectric does not run
 * by itself.
 */
public final class AppHarness {
    private static StubServer server;
    private static com.sun.net.httpserver.HttpServer fake;
    private static int port;
    private static File dataDir;
    private static long realAtLastPump;
    // The started services, kept as the device keeps a running service.
    private static final java.util.List<Service> services = new java.util.ArrayList<>();

    private AppHarness() {
    }

    /** Starts the stub server once, empties its data and points the app's server settings at it. */
    public static File serve() throws IOException {
        if (dataDir == null) {
            dataDir = Files.createTempDirectory("salamat-stub").toFile();
        }
        if (fake != null) {
            serverDown();
        }
        if (server == null) {
            server = new StubServer(dataDir, port).start();
            port = Integer.parseInt(server.url().replaceAll(".*:", ""));
        }
        System.setProperty("salamat.fmi.server", server.url());
        System.setProperty("salamat.aoe.server", server.url());
        System.setProperty("salamat.notice.server", server.url());
        write("strikes.txt", "");
        write("notice.txt", "");
        new File(dataDir, "radar").mkdirs();
        for (File f : new File(dataDir, "radar").listFiles()) {
            f.delete();
        }
        services.clear();
        setClock();
        return dataDir;
    }

    /** Stops whatever answers at the stub's address; the next serve() starts the stub there again. */
    public static void serverDown() {
        if (server != null) {
            server.stop();
            server = null;
        }
        if (fake != null) {
            fake.stop(0);
            fake = null;
        }
    }

    /** Puts a server that gives every request the same answer at the stub's address. */
    public static void answerAll(final int status, String body) throws IOException {
        serverDown();
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        fake = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        fake.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fake.start();
    }

    public static File write(String name, String text) throws IOException {
        File file = new File(dataDir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Writes strike lines "latitude longitude time" for the stub server. */
    public static void strikes(Object... latLngTime) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 2 < latLngTime.length; i += 3) {
            sb.append(latLngTime[i]).append(' ').append(latLngTime[i + 1]).append(' ').append(latLngTime[i + 2]).append('\n');
        }
        write("strikes.txt", sb.toString());
    }

    /** The real time in Unix seconds (java.util is not redirected to Robolectric's clock). */
    public static long now() {
        return new Date().getTime() / 1000;
    }

    /** Sets the device clock to the real time. */
    private static void setClock() {
        SystemClock.setCurrentTimeMillis(new Date().getTime());
        realAtLastPump = new Date().getTime();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs the unlocker package with the app's own signature: the unlocked app. */
    public static void unlock() throws Exception {
        android.content.pm.PackageManager pm = app().getPackageManager();
        android.content.pm.PackageInfo self = pm.getPackageInfo(app().getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES);
        if (self.signatures == null || self.signatures.length == 0) {
            self.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature("5a1a3a70")};
            shadowOf(pm).installPackage(self);
        }
        android.content.pm.PackageInfo unlocker = new android.content.pm.PackageInfo();
        unlocker.packageName = "com.torvozo.salamatunlocker";
        unlocker.signatures = self.signatures;
        shadowOf(pm).installPackage(unlocker);
    }

    public static ActivityController<MainActivity> startMain() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Feeds a device position through LocationManager, as the GPS would. */
    public static void position(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(new Date().getTime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the device until the condition holds or the time is out: each intent the app sent to
     * its services goes through Robolectric's service controller, due alarms fire, and the main
     * looper runs with the device clock kept at the real time.
     */
    public static boolean pump(Callable<Boolean> until, long timeoutMs) throws Exception {
        long end = new Date().getTime() + timeoutMs;
        while (true) {
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                runService(intent);
            }
            fireDueAlarms();
            long real = new Date().getTime();
            shadowOf(Looper.getMainLooper()).idleFor(Math.max(0, real - realAtLastPump), java.util.concurrent.TimeUnit.MILLISECONDS);
            realAtLastPump = real;
            if (until.call()) {
                return true;
            }
            if (real > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Lets the device clock run on by the given seconds at once. */
    public static void advance(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(seconds, java.util.concurrent.TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    public static void runService(Intent intent) throws ClassNotFoundException {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get());
    }

    private static void fireDueAlarms() throws ClassNotFoundException {
        ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm != null && alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
            alarms.fireAlarm(alarm);
        }
    }
}
