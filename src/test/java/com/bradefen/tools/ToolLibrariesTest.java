/*
 * Tests the tool classes directly under Robolectric. PlayerPrefs and PlayerPrefsUtils share the
 * SharedPreferences file that Unity writes. DownloadTask reports success, an HTTP failure and a
 * cancellation through its listener, against the local server from UnityHost.serve. The file also
 * covers Converter and TimeFormatter on boundary inputs, LogLong chunking, Debug messages to
 * Unity, and DoNotDisturb against notification-policy access. Building a UnityHost per test
 * instance resets PlayerPrefs' cached preferences and clears UnityPlayer.messages, so one test's
 * writes do not leak into the next.
 */
package com.bradefen.tools;

import static example.UnityHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.bradefen.tools.tasks.DownloadTask;
import com.bradefen.tools.time.TimeFormatter;
import com.bradefen.tools.unity.Debug;
import com.bradefen.tools.unity.PlayerPrefs;
import com.bradefen.tools.unity.PlayerPrefsUtils;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import example.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolLibrariesTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own UnityHost, and
     * app is that host's application.
     */
    private final UnityHost host = new UnityHost();
    private final Application app = host.app;

    @Test
    public void playerPrefsAreSharedWithUnity() {
        // Unity writes its strings URL-encoded into this file.
        SharedPreferences unity = app.getSharedPreferences("com.bradefen.media3.v2.playerprefs", Context.MODE_PRIVATE);
        // "My%20Song+One" decodes with both %20 and + as spaces. "100%" ends in an incomplete
        // escape, so GetString returns the default instead of failing.
        unity.edit().putString("name", "My%20Song+One").putString("bad", "100%").commit();
        assertEquals("My Song One", PlayerPrefs.GetString(app, "name", "none"));
        assertEquals("none", PlayerPrefs.GetString(app, "missing", "none"));
        assertEquals("none", PlayerPrefs.GetString(app, "bad", "none"));
        // SetString encodes on write, so a value containing % and + reads back unchanged.
        PlayerPrefs.SetString(app, "offer", "50% off + free");
        assertEquals("50% off + free", PlayerPrefs.GetString(app, "offer", "none"));
        // Ints are stored as plain ints under the same key, so Unity-side getInt sees them
        // directly.
        PlayerPrefs.SetInt(app, "n", 3);
        assertEquals(3, unity.getInt("n", 0));

        // All three calls write one map stored under "map". Adding "a" again replaces its value,
        // so the map ends as a→third and b→second.
        PlayerPrefsUtils.addItemToPrefsMap(app, "a", "first", "map");
        PlayerPrefsUtils.addItemToPrefsMap(app, "b", "second", "map");
        PlayerPrefsUtils.addItemToPrefsMap(app, "a", "third", "map");
        HashMap<String, String> map = PlayerPrefsUtils.getItemsFromPrefs(app, "map", new TypeToken<HashMap<String, String>>() {});
        HashMap<String, String> expected = new HashMap<>();
        expected.put("a", "third");
        expected.put("b", "second");
        assertEquals(expected, map);
        // Integer keys survive the round trip when read with an Integer-keyed TypeToken, and the
        // second put for key 7 replaces the first.
        PlayerPrefsUtils.addItemToPrefsMap(app, 7, "first", "ids");
        PlayerPrefsUtils.addItemToPrefsMap(app, 7, "second", "ids");
        assertEquals(Collections.singletonMap(7, "second"),
                PlayerPrefsUtils.getItemsFromPrefs(app, "ids", new TypeToken<HashMap<Integer, String>>() {}));
    }

    @Test
    public void downloadTaskReportsProgressCompletionAndErrors() throws Exception {
        String url = serve("/dl/file.bin", new byte[50000]);
        List<String> events = new ArrayList<>();
        DownloadTask.DownloadListener listener = new DownloadTask.DownloadListener() {
            @Override public void onDownloadComplete(String filePath) { events.add("complete " + filePath); }
            @Override public void onDownloadError(String errorMessage) { events.add("error " + errorMessage); }
            @Override public void onDownloadProgress(int progress) { events.add("progress " + progress); }
        };

        new DownloadTask(app, listener).cancelDownload(); // before download(): no lock to release
        DownloadTask task = new DownloadTask(app, listener);
        task.download(url, null);
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("complete")));
        task.cancelDownload(); // the lock is already released
        // With null as the second argument, the file lands in the external files dir, named after
        // the URL's last path segment.
        File file = new File(app.getExternalFilesDir(null), "file.bin");
        assertEquals("complete " + file.getPath(), events.get(events.size() - 1));
        assertEquals(50000, file.length());
        assertTrue(events.contains("progress 100"));

        events.clear();
        // The local server answers 404 on any path other than the one served. The download
        // therefore reports "Error: Download failed…" and must release the wake lock it took.
        new DownloadTask(app, listener).download(url.replace("file.bin", "missing.bin"), null);
        waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).startsWith("error Error: Download failed"));
        assertFalse("the wake lock is released", ShadowPowerManager.getLatestWakeLock().isHeld());

        events.clear();
        DownloadTask cancelled = new DownloadTask(app, listener);
        // 8,000,000 bytes keep the transfer running after download returns, so cancelDownload
        // stops it partway. The cancellation is reported through onDownloadError as "Error:
        // Download cancelled".
        cancelled.download(serve("/big/large.bin", new byte[8_000_000]), null);
        cancelled.cancelDownload();
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("error")));
        assertTrue(events.contains("error Error: Download cancelled"));
    }

    @Test
    public void converterAndTimeFormatterOnTheirEdges() {
        // DecodeURL returns the fallback both for null and for a malformed escape such as a lone
        // trailing %.
        assertEquals("fail", Converter.DecodeURL(null, "fail"));
        assertEquals("a b c", Converter.DecodeURL("a%20b+c", "fail"));
        assertEquals("fail", Converter.DecodeURL("100%", "fail"));
        // GetIntegerArray(n) yields 0 to n−1, and an empty array for 0.
        assertArrayEquals(new int[]{0, 1, 2, 3}, Converter.GetIntegerArray(4));
        assertEquals(0, Converter.GetIntegerArray(0).length);
        // Sorting the shuffled result and comparing it with 0 to 9 checks that it is a
        // permutation, without depending on the random order.
        int[] shuffled = Converter.ShuffleIntegerArray(Converter.GetIntegerArray(10));
        Arrays.sort(shuffled);
        assertArrayEquals(Converter.GetIntegerArray(10), shuffled);

        // A 12-hour clock: hour 0 is "12 AM", zero minutes are dropped, other minutes have two
        // digits, and hour 12 is PM.
        assertEquals("12 AM", TimeFormatter.toTimeString(0, 0));
        assertEquals("8:05 AM", TimeFormatter.toTimeString(8, 5));
        assertEquals("12:30 PM", TimeFormatter.toTimeString(12, 30));
        // Truncates to whole seconds, so 999 ms gives 00:00, and pads minutes and seconds to two
        // digits. An unpadded hour field appears only from one hour up: 3,723,000 ms is 1 h 2 min
        // 3 s, giving "1:02:03".
        assertEquals("00:00", TimeFormatter.MsToHourMinSec(0));
        assertEquals("00:00", TimeFormatter.MsToHourMinSec(999));
        assertEquals("01:05", TimeFormatter.MsToHourMinSec(65_000));
        assertEquals("12:34", TimeFormatter.MsToHourMinSec(754_000));
        assertEquals("1:02:03", TimeFormatter.MsToHourMinSec(3_723_000));
        // getTimeInMillis(8, 5) must land exactly on 08:05:00.000 in the default time zone, with
        // seconds and milliseconds zeroed.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(TimeFormatter.getTimeInMillis(8, 5));
        assertEquals(Arrays.asList(8, 5, 0, 0), Arrays.asList(at.get(Calendar.HOUR_OF_DAY),
                at.get(Calendar.MINUTE), at.get(Calendar.SECOND), at.get(Calendar.MILLISECOND)));
    }

    @Test
    public void logsReachLogcatInChunksAndUnityAsMessages() {
        StringBuilder msg = new StringBuilder();
        // 9000 characters come back as three log entries that join into the original, with the
        // last one 1000 long, so the chunks are 4000 + 4000 + 1000.
        for (int i = 0; i < 9000; i++) msg.append((char) ('a' + i % 26));
        LogLong.logLong("long", msg.toString());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("long");
        assertEquals(3, logs.size());
        assertEquals(msg.toString(), logs.get(0).msg + logs.get(1).msg + logs.get(2).msg);
        assertEquals(1000, logs.get(2).msg.length());

        // UnityPlayer.messages records what reaches Unity. The expected strings show that Log and
        // LogError go to NativeLogger with the text as the argument.
        Debug.Log("hello");
        Debug.LogError("oops");
        assertEquals(Arrays.asList("NativeLogger.Log(hello)", "NativeLogger.LogError(oops)"), UnityPlayer.messages);
    }

    @Test
    public void doNotDisturbNeedsPolicyAccess() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting from INTERRUPTION_FILTER_ALL makes any change made by the call visible.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        // Without policy access, enabling Do Not Disturb leaves the filter as it was and does not
        // throw.
        shadowOf(nm).setNotificationPolicyAccessGranted(false);
        new DoNotDisturb().setDoNotDisturbMode(app, true);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());

        // With access granted, true sets INTERRUPTION_FILTER_NONE and false restores
        // INTERRUPTION_FILTER_ALL.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        new DoNotDisturb().setDoNotDisturbMode(app, true);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
        new DoNotDisturb().setDoNotDisturbMode(app, false);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
    }
}
