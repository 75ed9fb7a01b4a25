package com.jalvomex.nadadering.doraemon;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Hosts the app under Robolectric as Android would: delivers each started service intent to the
 * running instance of its service (or a new one), serves HTTP on 127.0.0.1 and records the local
 * broadcasts with the given actions.
 */
class TestHost extends BroadcastReceiver {
    static final String APP = "com.jalvomex.nadadering.doraemon.";
    static final byte[] AUDIO = new byte[3000];

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /** Holds /slow.mp3 half sent until counted down. */
    final CountDownLatch release = new CountDownLatch(1);
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final HttpServer server;
    private int startId;

    TestHost(String... actions) throws IOException {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(APP + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".m3u") ? ("#EXTM3U\n" + url("/a.mp3") + "\n").getBytes(StandardCharsets.UTF_8)
                    : path.startsWith("/empty") ? new byte[0] : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/missing")) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.sendResponseHeaders(200, body.length);
                if (path.startsWith("/slow")) {
                    out.write(body, 0, 100);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, 100, body.length - 100);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The first broadcast recorded with the action (without the package prefix), or null. */
    Intent received(String action) {
        for (Intent intent : broadcasts) {
            if ((APP + action).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Delivers the started service intents and runs the main looper until the condition holds. */
    void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                // Robolectric lists a bindService intent among the started ones; Android starts nothing for it.
                if (intent.getAction() == null && name.equals(AudioCacheService.class.getName())) {
                    continue;
                }
                ServiceController<? extends Service> service = running.get(name);
                // One that stopped itself is gone: the intent starts a new instance.
                if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                    try {
                        service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    running.put(name, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out; broadcasts: " + broadcasts);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs until a broadcast with the action is recorded, and returns it. */
    Intent await(String action) {
        until(() -> received(action) != null);
        return received(action);
    }

    void close() {
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
    }
}
