package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import androidx.media3.session.MediaSessionService;

import com.bradefen.media3.Media3;
import com.bradefen.media3.service.Media3PlaybackService;
import com.bradefen.tools.unity.PlayerPrefs;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

/**
 * Does Unity's part under Robolectric (the activity, the calls into Media3, the item JSON) and
 * Android's part that Robolectric leaves to its user (creating the started service and binding it).
 */
public final class UnityHost {
    public static final String LISTENER = "NativeMediaPlayer";

    public final Application app = RuntimeEnvironment.getApplication();
    public final Activity activity;
    public ServiceController<Media3PlaybackService> service;

    public UnityHost() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        UnityPlayer.messages.clear();
        // PlayerPrefs keeps the first SharedPreferences it sees; each test's app gets its own.
        try {
            Field prefs = PlayerPrefs.class.getDeclaredField("_playerPrefs");
            prefs.setAccessible(true);
            prefs.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** What Unity and Android do when the game closes: release the player, destroy the service. */
    public void close() {
        Media3.getInstance().release();
        if (service != null) service.destroy();
        idle(50);
    }

    /** Media3.init, then what Android does for it: create the started service and bind it. */
    public Media3 init(String deviceFilter) {
        Media3 media3 = Media3.getInstance();
        media3.init(LISTENER, deviceFilter);
        startService();
        waitFor(() -> sent("ON_INIT"));
        return media3;
    }

    public void startService() {
        Intent started = null;
        for (Intent intent : startedServices()) {
            if (intent.getAction() == null) started = intent;
        }
        if (started == null) throw new AssertionError("init started no service");
        // onCreate is called directly: ServiceController.create() would run the main looper, and
        // with it the controller's bind, before the binding below exists.
        service = Robolectric.buildService(Media3PlaybackService.class, started);
        service.get().onCreate();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Media3PlaybackService.class),
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
    }

    /** The services started since the last call, oldest first. */
    public List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(0, i);
        return started;
    }

    /** Runs the main looper until the condition holds; fails after about 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            idle(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Lets the main looper (and, in real time, the player's threads) run for about ms. */
    public static void idle(long ms) {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static boolean sent(String message) {
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.stream().anyMatch(m -> m.contains(message));
        }
    }

    public static long count(String message) {
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.stream().filter(m -> m.contains(message)).count();
        }
    }

    /** Serves body at path on 127.0.0.1 (other paths answer 404); returns the URL of path. */
    public static String serve(String path, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The item JSON that MediaItemInfo.fromJson reads, gzipped and base64-encoded as Unity does. */
    public static String itemJson(int index, int uriType, String fullPath, String url) {
        JsonObject json = new JsonObject();
        json.addProperty("mediaId", "item" + index);
        json.addProperty("index", index);
        json.addProperty("title", "Item " + index);
        json.addProperty("uriType", uriType);
        json.addProperty("fullPath", fullPath);
        json.addProperty("url", url);
        return gzipBase64(json.toString());
    }

    public static String gzipBase64(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /** The JSON of a local item: a WAV tone of the given length in dir. */
    public static String wavItem(File dir, int index, double seconds) throws IOException {
        File file = wav(new File(dir, "track" + index + ".wav"), seconds);
        return itemJson(index, 2, file.getPath(), "");
    }

    /** setPlaylist with one WAV item per length, as Unity sends them; returns once READY. */
    public static Media3 loadPlaylist(Media3 media3, File dir, boolean playWhenReady, double... seconds) throws IOException {
        media3.setPlaylist(seconds.length, 0, 0, playWhenReady);
        for (int i = 0; i < seconds.length; i++) {
            media3.receiveMediaItem(i, wavItem(dir, i, seconds[i]));
        }
        waitFor(() -> sent("ON_PLAYER_STATE_CHANGED_READY"));
        return media3;
    }

    /** Writes a mono 16-bit 8 kHz WAV tone of the given length. */
    public static File wav(File file, double seconds) throws IOException {
        int rate = 8000;
        int samples = (int) (rate * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
