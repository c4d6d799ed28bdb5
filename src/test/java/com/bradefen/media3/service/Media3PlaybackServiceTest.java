/*
 * Drives Media3PlaybackService through UnityHost under Robolectric and checks what it sets up: the
 * notification channel, the foreground and media notifications, the custom button layout, the
 * dismiss-and-stop path, and the locks and battery-optimization request chosen by the
 * device-filter JSON. Each test gets a fresh UnityHost in setUp and writes any PlayerPrefs before
 * host.init, since the tests expect those prefs to shape the service that init creates and binds.
 * Results are read back through Robolectric shadows, and tearDown releases the player and destroys
 * the service.
 */
package com.bradefen.media3.service;

import static example.UnityHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.media3.session.CommandButton;

import com.bradefen.media3.Media3;
import com.bradefen.media3.R;
import com.bradefen.media3.consts.Media3Actions;
import com.bradefen.media3.notification.NotificationDismissedReceiver;
import com.bradefen.tools.unity.PlayerPrefs;

import example.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Media3PlaybackServiceTest {
    /**
     * Holds the WAV files that play() writes; JUnit deletes the folder after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private UnityHost host;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        host = new UnityHost();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so the player is released and the service
        // a test bound is destroyed before the next UnityHost is built.
        host.close();
    }

    /**
     * Loads two 2-second WAV items with playWhenReady true and waits until Unity has been sent
     * ON_IS_PLAYING_CHANGED_TRUE. It then runs 100 ms more of looper time so notification work
     * queued on the main looper gets done.
     */
    private void play(Media3 media3) throws Exception {
        media3.setRepeatMode(1);
        loadPlaylist(media3, tmp.getRoot(), true, 2);
        waitFor(() -> sent("ON_IS_PLAYING_CHANGED_TRUE"));
        idle(100);
    }

    /**
     * Collects the session's custom layout button names in order, so a whole layout can be
     * compared in one assertEquals; host.init must have run first so that host.service is set.
     */
    private List<String> customLayout() {
        List<String> names = new ArrayList<>();
        for (CommandButton button : host.service.get().mediaSession.getCustomLayout()) {
            names.add(button.displayName.toString());
        }
        return names;
    }

    @Test
    public void serviceGoesForegroundOnItsChannelAndPostsTheMediaNotification() throws Exception {
        // Setting this pref to 1 is what makes the media notification's delete intent target
        // NotificationDismissedReceiver; the next test leaves it unset and expects another
        // component.
        PlayerPrefs.SetInt(host.activity, "TERMINATE_ON_NOTIFICATION_DISMISSED", 1);
        Media3 media3 = host.init("{}");

        NotificationChannel channel = notifications.getNotificationChannel("media_playback_default_channel");
        assertEquals("Media playback", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        // With no NOTIFICATION_ID pref the foreground notification uses id 1000, while the media
        // notification in this same setup is posted under 1001.
        assertEquals(1000, shadowOf(host.service.get()).getLastForegroundNotificationId());
        // With no USE_* prefs written, all six buttons appear, in this order.
        assertEquals(Arrays.asList("Previous", "Rewind", "Play/Pause", "Fast Forward", "Next", "Stop"), customLayout());

        play(media3);
        Notification media = shadowOf(notifications).getNotification(1001);
        assertNotNull("media notification", media);
        assertEquals(R.mipmap.small_icon, media.getSmallIcon().getResId());
        assertEquals("media_playback_default_channel", media.getChannelId());
        // getSavedIntent returns the Intent wrapped by the PendingIntent, which shows which
        // component receives the dismissal.
        Intent dismissed = shadowOf(media.deleteIntent).getSavedIntent();
        assertEquals(NotificationDismissedReceiver.class.getName(), dismissed.getComponent().getClassName());
    }

    @Test
    public void playerPrefsChooseTheButtonsAndTheNotification() throws Exception {
        // Turning off rewind and stop removes exactly those two buttons, and the remaining four
        // keep their relative order, as the next assertion shows.
        PlayerPrefs.SetInt(host.activity, "USE_REWIND_ACTION", 0);
        PlayerPrefs.SetInt(host.activity, "USE_STOP_ACTION", 0);
        PlayerPrefs.SetString(host.activity, "NOTIFICATION_CHANNEL_ID", "music");
        // With NOTIFICATION_ID 77 the media notification is looked up under 77 instead of the
        // default 1001.
        PlayerPrefs.SetInt(host.activity, "NOTIFICATION_ID", 77);
        Media3 media3 = host.init("{}");
        assertEquals(Arrays.asList("Previous", "Play/Pause", "Fast Forward", "Next"), customLayout());

        play(media3);
        Notification media = shadowOf(notifications).getNotification(77);
        assertEquals("music", media.getChannelId());
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : media.actions) actions.add(action.title.toString());
        // The notification's action titles must match the session layout both in content and in
        // order.
        assertEquals("the notification shows the chosen buttons", customLayout(), actions);
        Intent delete = shadowOf(media.deleteIntent).getSavedIntent();
        assertNotEquals("not dismissed unless terminate-on-dismiss is set",
                NotificationDismissedReceiver.class.getName(), delete.getComponent().getClassName());
    }

    @Test
    public void backgroundControlsCanBeTurnedOff() throws Exception {
        Media3 media3 = host.init("{}");
        // Controls are switched off after init but before playback, and no media notification
        // appears under 1001 even once playing.
        media3.setBackgroundControlsEnabled(false);
        play(media3);
        assertNull(shadowOf(notifications).getNotification(1001));
    }

    @Test
    public void stopActionAndDismissalStopTheService() {
        host.init("{}");
        Media3PlaybackService service = host.service.get();
        // Drains the queue of started services, so the next call returns only what the dismissal
        // starts.
        host.startedServices();

        // Sends the same broadcast the notification's delete intent would send; the test expects
        // it to finish the activity and start the service with STOP_MEDIA_SERVICE.
        host.app.sendBroadcast(new Intent(host.app, NotificationDismissedReceiver.class)
                .setAction(Media3Actions.NOTIFICATION_DISMISSED));
        idle(50);
        assertTrue(host.activity.isFinishing());
        Intent stop = host.startedServices().get(0);
        assertEquals(Media3Actions.STOP_MEDIA_SERVICE, stop.getAction());

        // Robolectric does not deliver started intents by itself, so the stop intent is passed to
        // onStartCommand by hand, with flags 0 and start id 2.
        host.service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deviceFiltersTakeLocksAndAskToIgnoreBatteryOptimization() {
        // Both keys apply on every device. The test expects a held wake lock, one active Wi-Fi
        // lock and a settings request naming this package.
        host.init("{\"wifiLockModeForAllDevices\":3,\"applyIgnoreBatteryOptimizationsForAllDevices\":true}");

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent request = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:com.bradefen.media3", request.getDataString());
        WifiManager wifi = (WifiManager) host.app.getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        // Destroying the service must release the wake lock. host.service is then nulled so
        // tearDown does not destroy it a second time.
        host.service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        host.service = null;
    }

    @Test
    public void aMatchingDeviceRuleOverridesTheGlobalFilters() {
        ShadowBuild.setManufacturer("Acme");
        PowerManager power = (PowerManager) host.app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(host.app.getPackageName(), true);
        // The second rule's manufacturer differs from Build's value in case and has a trailing
        // space, yet it still matches. Its wakeLock false leaves no wake lock, and the first rule
        // names another manufacturer, so it does not apply.
        host.init("{\"applyIgnoreBatteryOptimizationsForAllDevices\":true,\"deviceFilters\":["
                + "{\"manufacturer\":\"other\",\"wakeLock\":true},"
                + "{\"manufacturer\":\"acme \",\"wakeLock\":false}]}");

        assertNull(ShadowPowerManager.getLatestWakeLock());
        // The global flag is set, but the package already ignores optimizations, so no request
        // activity is started.
        assertNull("already ignoring: no request", shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void samsungBatterySettingsOpenOnlyOnSamsung() {
        Media3 media3 = host.init("{}");
        // On any other manufacturer the call opens nothing.
        ShadowBuild.setManufacturer("Google");
        media3.openSamsungBatteryOptimizationSettings();
        assertNull(shadowOf(host.app).getNextStartedActivity());

        // As on a device, only an installed activity opens.
        shadowOf(host.app).checkActivities(true);
        ShadowBuild.setManufacturer("samsung");
        // With only the generic battery-optimization settings resolvable, the method opens that
        // screen. Once the vendor's battery activity is registered below, it opens that activity
        // instead.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), new ResolveInfo());
        media3.openSamsungBatteryOptimizationSettings();
        assertEquals("without Device Care", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(host.app).getNextStartedActivity().getAction());

        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"));
        media3.openSamsungBatteryOptimizationSettings();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals("com.samsung.android.lool", opened.getComponent().getPackageName());
    }
}
