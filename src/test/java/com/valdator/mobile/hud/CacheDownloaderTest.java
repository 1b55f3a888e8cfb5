/*
 * Runs CacheDownloader end to end against a JDK HttpServer on the loopback address. serve builds
 * the server and points the revc.cache.url property at it. download asks for a download through
 * the revc_hud channel and polls the calls sent to Dart until cacheDone arrives. After each test
 * the server is stopped and FlutterHud detached.
 */
package com.valdator.mobile.hud;

import static com.valdator.mobile.hud.AppHarness.NOT_IMPLEMENTED;
import static com.valdator.mobile.hud.AppHarness.fromDart;
import static com.valdator.mobile.hud.AppHarness.gameDir;
import static com.valdator.mobile.hud.AppHarness.map;
import static com.valdator.mobile.hud.AppHarness.start;
import static com.valdator.mobile.hud.AppHarness.toDart;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The cache download against a static server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CacheDownloaderTest {

    private HttpServer server;

    @After
    public void stop() {
        FlutterHud.detach();
        if (server != null) server.stop(0);
    }

    private void serve(byte[] zip) throws Exception {
        // Port 0 picks a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cache.zip", exchange -> {
            // The content length is the zip's size, so the downloader gets a known total.
            exchange.sendResponseHeaders(200, zip.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(zip); }
        });
        server.start();
        // The property is global to the JVM and read at each download, so each test sets it after
        // creating its server.
        System.setProperty("revc.cache.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/cache.zip");
    }

    /** Starts a download from Dart and gives its cacheDone. */
    private static Map<?, ?> download() throws Exception {
        assertEquals(true, fromDart("cacheDownload", null));
        // Polls up to 500 times at 20 ms, about 10 seconds, since cacheDone comes from the worker
        // thread.
        for (int i = 0; i < 500; i++) {
            List<Object> done = toDart("cacheDone");
            // The first cacheDone is taken; start cleared any earlier ones.
            if (!done.isEmpty()) return (Map<?, ?>) done.get(0);
            Thread.sleep(20);
        }
        throw new AssertionError("no cacheDone");
    }

    @Test
    public void downloadUnpacksTheCacheIntoTheGameDir() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A directory entry and then a file under it, so both unzip branches run.
            zip.putNextEntry(new ZipEntry("data/"));
            zip.putNextEntry(new ZipEntry("data/gta_vc.dat"));
            zip.write("IDE DATA\\MAPS\\GENERIC.IDE".getBytes());
        }
        serve(bytes.toByteArray());
        start();
        // installed is false before the download, and the test expects this single file to make it
        // true afterwards.
        assertEquals(false, ((Map<?, ?>) fromDart("cacheStatus", null)).get("installed"));

        assertEquals(map("ok", true, "error", ""), download());
        assertEquals("IDE DATA\\MAPS\\GENERIC.IDE",
                new String(Files.readAllBytes(new File(gameDir(), "data/gta_vc.dat").toPath())));
        Map<?, ?> status = (Map<?, ?>) fromDart("cacheStatus", null);
        assertEquals(true, status.get("installed"));
        assertEquals(false, status.get("downloading"));
        // cacheVerify is a cache call CacheDownloader does not handle, so it must answer
        // notImplemented.
        assertEquals(NOT_IMPLEMENTED, fromDart("cacheVerify", null));
    }

    @Test
    public void missingCacheEndsInFailure() throws Exception {
        serve(new byte[0]);
        // Only /cache.zip has a handler, so /none.zip gets the server's 404 and the download ends
        // with that status as its error.
        System.setProperty("revc.cache.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/none.zip");
        start();
        assertEquals(map("ok", false, "error", "HTTP 404"), download());
    }
}
