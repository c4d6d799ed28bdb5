/*
 * Robolectric tests of the Media3 singleton as Unity drives it: each test gets a fresh UnityHost,
 * makes the calls Unity makes, and checks both the player's state and the text messages collected
 * in UnityPlayer.messages. The static waitFor and idle helpers let the main looper run until a
 * condition holds or for a set time, so commands posted to the player take effect before each
 * check. Several tests put the player in repeat-one mode so that a fast-running item stays current
 * while it is inspected.
 */
package com.bradefen.media3;

import static example.UnityHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;

import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.session.MediaController;

import com.bradefen.media.common.service.AudioOutputChangeReceiver;
import com.bradefen.media.common.service.DeleteIntentBroadcastReceiver;
import com.bradefen.media.common.settings.NativeMediaPlayerStates;
import com.bradefen.media.common.utils.FileDownloader;
import com.bradefen.media3.consts.Media3Actions;
import com.bradefen.tools.unity.PlayerPrefs;
import com.unity3d.player.UnityPlayer;

import example.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Media3PlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private UnityHost host;

    @Before
    public void setUp() {
        host = new UnityHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Initializes a fresh player and loads one item per given duration in seconds;
     * controlsMoveThePlayhead's check of a 30 s duration relies on this.
     */
    private Media3 playlist(boolean playWhenReady, double... seconds) throws Exception {
        return loadPlaylist(host.init("{}"), tmp.getRoot(), playWhenReady, seconds);
    }

    /**
     * Finds the first message containing the text, or -1; comparing two results checks send order,
     * and a message never sent compares as the earliest.
     */
    private static int indexOf(String message) {
        for (int i = 0; i < UnityPlayer.messages.size(); i++) {
            if (UnityPlayer.messages.get(i).contains(message)) return i;
        }
        return -1;
    }

    /** Unity calls from its own thread, which has no Looper. */
    private static void onUnityThread(Runnable call) throws InterruptedException {
        // Joining makes the call finish before the test goes on; any work it posts to the main
        // looper runs later under idle or waitFor.
        Thread unity = new Thread(call);
        unity.start();
        unity.join();
    }

    @Test
    public void commandsIssuedBeforeTheControllerRunAfterOnInit() {
        // With the notification permission denied, init waits, so play, stop and setRepeatMode all
        // arrive before any controller exists.
        shadowOf(host.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Media3 media3 = Media3.getInstance();
        media3.init(LISTENER, "{}");
        // Called while the notification permission is still being answered.
        media3.play();
        media3.stop();
        media3.setRepeatMode(Player.REPEAT_MODE_ALL);
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(Looper.getMainLooper()).runOneTask(); // the permission poll: init goes on
        host.startService();
        waitFor(() -> sent("ON_REPEAT_MODE_CHANGED_2"));
        assertTrue(NativeMediaPlayerStates.isInit);
        // ON_INIT before ON_REPEAT_MODE_CHANGED_2 shows the queued setRepeatMode was replayed once
        // the controller existed; 2 is REPEAT_MODE_ALL.
        assertTrue(indexOf("ON_INIT") < indexOf("ON_REPEAT_MODE_CHANGED_2"));
        assertEquals(Player.REPEAT_MODE_ALL, media3.getRepeatMode());
    }

    @Test
    public void secondInitIsRefusedUntilReleaseStopsTheService() throws Exception {
        Media3 media3 = host.init("{}");
        // Each startedServices call empties the record, so the check below sees only what the
        // second init started.
        host.startedServices();
        media3.init(LISTENER, "{}");
        idle(50);
        assertTrue("a second init starts nothing", host.startedServices().isEmpty());

        // Robolectric's audio output runs faster than real time: stay on the item while playing.
        media3.setRepeatMode(Player.REPEAT_MODE_ONE);
        loadPlaylist(media3, tmp.getRoot(), true, 30);
        waitFor(media3::isPlaying);
        host.startedServices();
        MediaController controller = media3.getMediaController();
        // release runs on a thread without a Looper, as Unity's calls do, and must still reach the
        // controller and the service.
        onUnityThread(media3::release);
        idle(50);
        assertFalse("the controller is released", controller.isConnected());
        assertFalse("the state is reset", media3.isPlaying());
        // release must ask the service to stop with STOP_MEDIA_SERVICE and unregister both
        // receivers, as the loop below checks.
        List<Intent> stop = host.startedServices();
        assertEquals(1, stop.size());
        assertEquals(Media3Actions.STOP_MEDIA_SERVICE, stop.get(0).getAction());
        assertFalse(NativeMediaPlayerStates.isInit);
        for (ShadowApplication.Wrapper registered : shadowOf(host.app).getRegisteredReceivers()) {
            assertFalse(registered.broadcastReceiver instanceof AudioOutputChangeReceiver);
            assertFalse(registered.broadcastReceiver instanceof DeleteIntentBroadcastReceiver);
        }
        // Destroying the service finishes the shutdown so that the second half can init from
        // scratch.
        host.service.destroy();

        // Clearing the messages keeps the second half's checks from matching the first half's
        // messages.
        UnityPlayer.messages.clear();
        media3 = host.init("{}");
        media3.setRepeatMode(Player.REPEAT_MODE_ONE);
        loadPlaylist(media3, tmp.getRoot(), true, 30);
        waitFor(media3::isPlaying);
        controller = media3.getMediaController();
        // onDestroy must tear down the same way release does.
        onUnityThread(media3::onDestroy);
        idle(50);
        assertFalse(controller.isConnected());
        assertFalse(media3.isPlaying());
        assertFalse(NativeMediaPlayerStates.isInit);
        assertEquals(Media3Actions.STOP_MEDIA_SERVICE, host.startedServices().get(0).getAction());
    }

    @Test
    public void playlistPlaysEveryItemAndReportsItsState() throws Exception {
        // With invalid image data disallowed, decodeByteArray returns null for bytes that are not
        // a real image, so the artwork checks below are meaningful.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Media3 media3 = host.init("{}");
        // Three items are announced here and then arrive one by one; playback runs to ENDED only
        // after all three are in.
        media3.setPlaylist(3, 0, 0, true);
        // The same string serves as inline artwork for item 0 and, decoded into a file, as item
        // 2's artwork.
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";
        File pngFile = tmp.newFile("art.png");
        Files.write(pngFile.toPath(), android.util.Base64.decode(png, 0));
        // All three items share one short WAV file; only the id, index and artwork source differ.
        String item = "{\"uriType\":2,\"fullPath\":\"" + wav(new File(tmp.getRoot(), "art.wav"), 0.5).getPath();
        // artworkImageType 0 reads the artwork inline from base64, 1 from a StreamingAssets path
        // inside the APK and 2 from a persistent-data file.
        media3.receiveMediaItem(0, gzipBase64(item + "\",\"mediaId\":\"item0\",\"index\":0,\"artworkImageType\":0,\"artworkBase64\":\"" + png + "\"}"));
        // Unity's StreamingAssets path of an asset (here one that the Android framework ships) and a file.
        media3.receiveMediaItem(1, gzipBase64(item + "\",\"mediaId\":\"item1\",\"index\":1,\"title\":\"Item 1\",\"artworkImageType\":1,"
                + "\"artworkStreamingAssetsPath\":\"jar:file:///data/app/game/base.apk!/assets/images/clock_font.png\"}"));
        media3.receiveMediaItem(2, gzipBase64(item + "\",\"mediaId\":\"item2\",\"index\":2,\"artworkImageType\":2,"
                + "\"artworkPersistentDataPath\":\"" + pngFile.getPath() + "\"}"));
        waitFor(() -> sent("ON_PLAYER_STATE_CHANGED_ENDED"));

        // Inline artwork must come through byte for byte; the other two only need to decode as
        // images.
        assertArrayEquals(android.util.Base64.decode(png, 0), media3.getPlayer().getMediaItemAt(0).mediaMetadata.artworkData);
        for (int i = 1; i < 3; i++) {
            byte[] artwork = media3.getPlayer().getMediaItemAt(i).mediaMetadata.artworkData;
            assertNotNull("artwork " + i + " decodes", BitmapFactory.decodeByteArray(artwork, 0, artwork.length));
        }

        assertTrue(sent("UnityReceiveMessage(ON_PLAYLIST_LOADED)"));
        // TRUE before FALSE means playback started and then stopped when the last item ended.
        assertTrue(indexOf("ON_IS_PLAYING_CHANGED_TRUE") < indexOf("ON_IS_PLAYING_CHANGED_FALSE"));
        assertTrue(sent("UnityReceiveMediaItemTransition(item0)"));
        assertTrue(sent("UnityReceiveMediaItemTransition(item1)"));
        assertTrue(sent("UnityReceiveMetadataChanged({\"title\":\"Item 1\""));
        assertFalse(media3.isPlaying());
        assertEquals(2, media3.getCurrentMediaItemIndex());
        assertTrue(media3.hasPreviousMediaItem());
        assertFalse(media3.hasNextMediaItem());
    }

    @Test
    public void controlsMoveThePlayhead() throws Exception {
        // Three 30 s items, loaded without playing.
        Media3 media3 = playlist(false, 30, 30, 30);
        assertFalse(media3.isPlaying());
        // Robolectric's audio output runs faster than real time: stay on the item while playing.
        media3.setRepeatMode(Player.REPEAT_MODE_ONE);

        media3.playWithIndexAndPosition(1, 0);
        waitFor(() -> media3.isPlaying() && media3.getCurrentMediaItemIndex() == 1);
        media3.pause();
        waitFor(() -> !media3.isPlaying());

        // seekTo takes seconds as a float and the position reads back in whole seconds, so 2.5
        // shows as 2.
        media3.seekTo(2.5f);
        waitFor(() -> media3.getCurrentPosition() == 2);
        // From 2 s a rewind reaches 0, so its step is at least 2 s; from 0 a fast forward reaches
        // 3 s or more.
        media3.rewind();
        waitFor(() -> media3.getCurrentPosition() == 0);
        media3.fastForward();
        waitFor(() -> media3.getCurrentPosition() >= 3);

        media3.next();
        waitFor(() -> media3.getCurrentMediaItemIndex() == 2);
        media3.previous();
        waitFor(() -> media3.getCurrentMediaItemIndex() == 1);
        assertEquals(30, media3.getDuration(), 0);

        media3.play();
        waitFor(() -> media3.isPlaying() && media3.getCurrentPosition() > 0);
        // stop returns the position to 0 but keeps the current item, index 1.
        media3.stop();
        waitFor(() -> !media3.isPlaying() && media3.getCurrentPosition() == 0);
        assertEquals(1, media3.getCurrentMediaItemIndex());
    }

    @Test
    public void volumeIsSetReportedAndFaded() throws Exception {
        // One 4 s item, playing, with the volume starting at full.
        Media3 media3 = playlist(true, 4);
        assertEquals(1.0f, media3.getVolume(), 0);

        media3.setVolume(0.5f);
        waitFor(() -> media3.getVolume() == 0.5f);
        assertTrue(sent("UnityReceiveVolumeChanged(0.5)"));

        // A 0.2 s fade-out reaches silence and then leaves the player idle.
        onUnityThread(() -> media3.fadeOutCurrentMediaItem(0.2f));
        waitFor(() -> media3.getVolume() == 0f);
        waitFor(() -> sent("ON_PLAYER_STATE_CHANGED_IDLE"));

        onUnityThread(() -> media3.fadeInCurrentMediaItem(0.2f));
        waitFor(() -> media3.getVolume() == 1.0f);
        // From full volume, a fade-in starts from silence (its first step comes after 1 s).
        media3.fadeInCurrentMediaItem(20f);
        // With a 20 s fade, reading 0 now shows the fade started from silence rather than from the
        // volume it was at.
        waitFor(() -> media3.getVolume() == 0f);
    }

    @Test
    public void shuffleOrderFollowsThePlayer() throws Exception {
        // Four 1 s items, loaded without playing.
        Media3 media3 = playlist(false, 1, 1, 1, 1);
        media3.setRepeatMode(Player.REPEAT_MODE_ONE);
        waitFor(() -> media3.getRepeatMode() == Player.REPEAT_MODE_ONE);
        assertTrue(sent("ON_REPEAT_MODE_CHANGED_1"));
        media3.setRepeatMode(Player.REPEAT_MODE_ALL);
        media3.setShuffleModeEnabled(true);
        waitFor(media3::getShuffleModeEnabled);
        assertTrue(sent("ON_SHUFFLE_MODE_CHANGED_TRUE"));
        waitFor(() -> media3.getShuffleOrder() != null && media3.getShuffleOrder().length == 4);

        // The expected order is rebuilt from the timeline: start at the current item and follow
        // getNextWindowIndex with repeat all and shuffle on, four times; getShuffleOrder must
        // match it entry for entry.
        Player player = media3.getPlayer();
        Timeline timeline = player.getCurrentTimeline();
        List<Integer> expected = new ArrayList<>();
        int index = player.getCurrentMediaItemIndex();
        for (int i = 0; i < 4; i++) {
            expected.add(index);
            index = timeline.getNextWindowIndex(index, Player.REPEAT_MODE_ALL, true);
        }
        List<Integer> actual = new ArrayList<>();
        for (int i : media3.getShuffleOrder()) actual.add(i);
        assertEquals(expected, actual);

        // On the last item in play order, the repeat mode decides what follows.
        int last = timeline.getLastWindowIndex(true);
        media3.setRepeatMode(Player.REPEAT_MODE_OFF);
        media3.playWithIndexAndPosition(last, 0);
        media3.pause();
        waitFor(() -> media3.getCurrentMediaItemIndex() == last && media3.getShuffleOrder().length == 1);
        assertFalse(media3.hasNextMediaItem());
        media3.setRepeatMode(Player.REPEAT_MODE_ALL);
        waitFor(() -> media3.getShuffleOrder().length == 4);
        assertTrue(media3.hasNextMediaItem());

        media3.setShuffleModeEnabled(false);
        // With shuffle off the order reads as null, not as an empty array.
        waitFor(() -> media3.getShuffleOrder() == null);
        assertTrue(sent("ON_SHUFFLE_MODE_CHANGED_FALSE"));
    }

    @Test
    public void itemsAreAddedAndRemoved() throws Exception {
        Media3 media3 = playlist(false, 1, 1);
        // With true, the added item2 starts playing at once, as the transition and play messages
        // show.
        media3.addMediaItem(2, wavItem(tmp.getRoot(), 2, 30), true);
        waitFor(() -> sent("UnityReceiveMediaItemTransition(item2)") && sent("ON_IS_PLAYING_CHANGED_TRUE"));
        assertEquals(3, media3.getPlayer().getMediaItemCount());

        // Removing index 0 shifts the rest down, so item2 stays current but moves from index 2 to
        // 1.
        media3.removeMediaItem(0, false);
        waitFor(() -> media3.getPlayer().getMediaItemCount() == 2);
        assertEquals("item1", media3.getPlayer().getMediaItemAt(0).mediaId);
        assertEquals("item2", media3.getPlayer().getCurrentMediaItem().mediaId);
        waitFor(() -> media3.getCurrentMediaItemIndex() == 1);

        // Removing the current item with playNext plays the item that followed it.
        media3.pause();
        waitFor(() -> !media3.isPlaying());
        // While paused, item3 and item4 go after item2, giving item1, item2, item3 and item4.
        media3.addMediaItem(2, wavItem(tmp.getRoot(), 3, 30), false);
        media3.addMediaItem(3, wavItem(tmp.getRoot(), 4, 30), false);
        UnityPlayer.messages.clear();
        // Removes the current item2 at index 1, with true so that playback continues with the item
        // after it.
        media3.removeMediaItem(1, true);
        waitFor(() -> sent("ON_IS_PLAYING_CHANGED_TRUE"));
        // Items end fast under Robolectric, so the order of the messages tells what played.
        int item4 = indexOf("UnityReceiveMediaItemTransition(item4)");
        // item4 is accepted only after playback started or not at all, meaning item3 was the one
        // that played first.
        assertTrue("item3 plays first", item4 < 0 || item4 > indexOf("ON_IS_PLAYING_CHANGED_TRUE"));
        media3.clearPlaylist();
        waitFor(() -> media3.getPlayer().getMediaItemCount() == 0);
    }

    @Test
    public void receivedItemsAreCheckedAndQueuedEventsWaitForTheForeground() throws Exception {
        // Without init, receiveMediaItem must throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> Media3.getInstance().receiveMediaItem(0, wavItem(tmp.getRoot(), 0, 1)));

        // Items arrive in any order, and one that can't be read is left out of the playlist.
        Media3 media3 = host.init("{}");
        media3.setPlaylist(3, 0, 0, false);
        media3.receiveMediaItem(2, wavItem(tmp.getRoot(), 2, 1));
        // The unreadable item 0 is dropped, so once index 1 arrives the playlist holds item1 and
        // item2 in index order.
        media3.receiveMediaItem(0, "not base64 gzip");
        idle(100);
        // No load is reported while index 1 is still missing.
        assertEquals(0, count("ON_PLAYLIST_LOADED"));

        // The app goes to the background: events are held back, then sent.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(background));
        assertTrue(NativeMediaPlayerStates.getInBackground());

        media3.receiveMediaItem(1, wavItem(tmp.getRoot(), 1, 1));
        waitFor(() -> media3.getPlayer().getMediaItemCount() == 2);
        assertEquals("item1", media3.getPlayer().getMediaItemAt(0).mediaId);
        assertEquals("item2", media3.getPlayer().getMediaItemAt(1).mediaId);
        // Half a second with a loaded playlist must still send nothing while the app is in the
        // background.
        idle(500);
        assertEquals(0, count("ON_PLAYLIST_LOADED"));

        // The shadow keeps this very object, so raising its importance brings the app back to the
        // foreground without another setProcesses call.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        waitFor(() -> count("ON_PLAYLIST_LOADED") == 1);
        idle(500);
        assertEquals("the two queued loads are sent once", 1, count("ON_PLAYLIST_LOADED"));
    }

    @Test
    public void itemsComeFromTheirUrlAndTagsAreStored() throws Exception {
        // serve returns a URL for the given bytes; the retriever shadow then reports a title tag
        // for that URL.
        String url = serve("/songs/song.wav", Files.readAllBytes(wav(tmp.newFile("served.wav"), 1).toPath()));
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        File target = new File(tmp.getRoot(), "downloads/song.wav");

        Media3 media3 = host.init("{}");
        media3.setPlaylist(2, 0, 0, true);
        // Item 0 has a local fullPath and a url with retrieveMetadata set: the file is expected to
        // be downloaded to that path and its tags read from the URL.
        String json = "{\"mediaId\":\"song\",\"index\":0,\"uriType\":2,\"retrieveMetadata\":true,"
                + "\"fullPath\":\"" + target.getPath() + "\",\"url\":\"" + url + "\"}";
        media3.receiveMediaItem(0, gzipBase64(json));
        // Item 1 has an empty path, so it plays straight from the URL, as the URI check below
        // shows.
        media3.receiveMediaItem(1, itemJson(1, 1, "", url));

        // Tags are stored under metadata_ plus the URL-encoded URL, and are already there when
        // receiveMediaItem returns, before any waiting.
        String stored = PlayerPrefs.GetString(host.app, "metadata_" + URLEncoder.encode(url, "UTF-8"), null);
        assertTrue(stored, stored.contains("\"Title\":\"Tagged title\""));

        waitFor(() -> sent("ON_IS_PLAYING_CHANGED_TRUE"));
        assertTrue(target.isFile());
        // Progress is reported as the file name, an underscore and the percentage; 100 marks a
        // finished download.
        assertTrue(sent("UnityReceiveDownloadProgress(song.wav_100)"));
        assertEquals(url, media3.getPlayer().getMediaItemAt(1).localConfiguration.uri.toString());
        waitFor(() -> sent("UnityReceiveMediaItemTransition(item1)") && sent("ON_PLAYER_STATE_CHANGED_ENDED"));
        assertFalse(sent("UnityReceiveError"));
    }

    @Test
    public void fileDownloaderReportsProgressAndCallsBack() throws Exception {
        // Serves 20000 zero bytes.
        String url = serve("/files/data.bin", new byte[20000]);
        File target = new File(tmp.getRoot(), "files/data.bin");
        host.init("{}");
        CountDownLatch failed = new CountDownLatch(1);
        // The missing file makes this download fail, so its latch must stay at 1.
        FileDownloader.downloadAsync("test", url.replace("data.bin", "missing.bin"), target.getPath(), failed::countDown);
        // The downloader holds a wake lock; its release shows the failed download has finished.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        waitFor(() -> !lock.isHeld());
        assertEquals("a failed download does not call back", 1, failed.getCount());

        // This download outlasts the lock's ten minutes: the expired lock is not released again,
        // which would throw on the download's thread.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        // A default handler collects anything the download's thread throws, which would otherwise
        // never reach the test thread; the old handler is restored before the check.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        CountDownLatch done = new CountDownLatch(1);
        FileDownloader.downloadAsync("test", url, target.getPath(), () -> {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
            done.countDown();
        });

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(20000, target.length());
        assertTrue(sent("UnityReceiveDownloadProgress(data.bin_100)"));
        // The idle leaves the downloader time to finish after its callback, where a second release
        // of the expired lock would throw.
        idle(200);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals(Collections.emptyList(), crashes);
    }
}
