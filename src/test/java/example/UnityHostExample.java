/*
 * Runs Media3 end to end as a game would, under Robolectric. UnityHost performs init, the playlist
 * is sent as setPlaylist plus one receiveMediaItem per entry, and then a fixed sequence of player
 * calls follows. The player's state is printed after each call instead of being asserted. The
 * deviceFilter property is passed to init unchanged.
 */
package example;

import static example.UnityHost.*;

import com.bradefen.media3.Media3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The plug-in's start: does what a Unity game does with it, under Robolectric.
 * mvn -q test -Dtest=UnityHostExample [-Dmedia=a.wav,https://host/b.mp3] [-DdeviceFilter='{...}']
 * Without -Dmedia it plays three WAV tones that it writes itself.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // An empty or absent media property falls back to the generated tones. Otherwise the value
        // is split on commas without trimming, so spaces stay part of each entry.
        String[] media = System.getProperty("media", "").isEmpty() ? tones() : System.getProperty("media").split(",");
        UnityHost host = new UnityHost();
        Media3 media3 = host.init(System.getProperty("deviceFilter", "{}"));
        print(media3, "init");

        // The item count is announced first, and the items then arrive one by one by index, the
        // same order loadPlaylist uses.
        media3.setPlaylist(media.length, 0, 0, true);
        for (int i = 0; i < media.length; i++) {
            media3.receiveMediaItem(i, item(i, media[i]));
        }
        // Blocks until the player reports playing, within waitFor's limit of about 20 s, so the
        // first print shows a started player.
        waitFor(media3::isPlaying);
        print(media3, "setPlaylist + receiveMediaItem");

        media3.play();
        step(media3, "play");
        media3.next();
        step(media3, "next");
        media3.seekTo(0.5f);
        step(media3, "seekTo(0.5)");
        media3.pause();
        step(media3, "pause");
        media3.setVolume(0.5f);
        step(media3, "setVolume(0.5)");
        media3.setRepeatMode(2);
        step(media3, "setRepeatMode(2)");
        media3.setShuffleModeEnabled(true);
        step(media3, "setShuffleModeEnabled(true)");
        // Appends a copy of the first entry at index media.length, the next free index, so the
        // playlist grows by one.
        media3.addMediaItem(media.length, item(media.length, media[0]), true);
        step(media3, "addMediaItem(" + media.length + ", ..., true)");
        media3.removeMediaItem(0, false);
        step(media3, "removeMediaItem(0, false)");
        media3.stop();
        step(media3, "stop");
        media3.release();
        print(media3, "release");
        // This class has no @After, so the service that init bound is destroyed here.
        if (host.service != null) host.service.destroy();
    }

    /** A URL streams (uriType 1); anything else is a local file (uriType 2). */
    private static String item(int index, String entry) {
        // Any entry containing "://" is treated as a URL and passed unchanged. Other entries
        // become absolute file paths, so relative paths resolve against the working directory.
        boolean url = entry.contains("://");
        return itemJson(index, url ? 1 : 2, url ? "" : new File(entry).getAbsolutePath(), url ? entry : "");
    }

    private static void step(Media3 media3, String call) {
        // Gives the player 500 ms of looper time, plus some real time for its threads, before
        // printing.
        idle(500);
        print(media3, call);
    }

    private static void print(Media3 media3, String call) {
        System.out.println("after " + call + ": isPlaying=" + media3.isPlaying()
                + " index=" + media3.getCurrentMediaItemIndex()
                + " position=" + media3.getCurrentPosition()
                + " duration=" + media3.getDuration()
                + " volume=" + media3.getVolume()
                + " repeatMode=" + media3.getRepeatMode()
                + " shuffle=" + media3.getShuffleModeEnabled()
                + " shuffleOrder=" + Arrays.toString(media3.getShuffleOrder()));
    }

    /** Three tones (30, 40 and 50 s) in a temporary folder. */
    private static String[] tones() throws Exception {
        File dir = Files.createTempDirectory("tones").toFile();
        String[] paths = new String[3];
        for (int i = 0; i < 3; i++) {
            paths[i] = wav(new File(dir, "tone" + i + ".wav"), 30 + 10 * i).getPath();
        }
        return paths;
    }
}
