/*
 * Wraps a Media3 MediaController connected to Media3PlaybackService and exposes it to Unity as a
 * singleton. init() creates the audio focus manager and asks for the notification permission.
 * Either answer leads to continueInit(), which starts the foreground service, connects the
 * controller asynchronously with backed-off retries, and registers the audio output receivers.
 * Every playback command goes through enqueueOrRun(), which moves to the main looper and either
 * runs the command on the controller or queues it until the connection succeeds and the queue is
 * flushed. State getters read only the static Media3StateCache, and release() or onDestroy() undo
 * init and drop the singleton.
 */
package com.bradefen.media3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.bradefen.media.common.models.MediaItemInfo;
import com.bradefen.media.common.models.PlaylistInfo;
import com.bradefen.media.common.models.UnityListener;
import com.bradefen.media.common.service.AudioFocusChangeManager;
import com.bradefen.media.common.service.AudioOutputChangeReceiver;
import com.bradefen.media.common.service.DeleteIntentBroadcastReceiver;
import com.bradefen.media.common.settings.NativeMediaPlayerStates;
import com.bradefen.media.common.utils.DebugLog;
import com.bradefen.media.common.utils.PlaylistInfoFactory;
import com.bradefen.media3.consts.Media3Actions;
import com.bradefen.media3.service.Media3AudioFocusChangeCallback;
import com.bradefen.media3.service.Media3PlaybackService;
import com.bradefen.media3.utils.DeviceFilterManager;
import com.bradefen.media3.utils.Media3AudioFader;
import com.bradefen.media3.utils.MediaItemFactory;
import com.bradefen.media3.utils.PermissionWatcher;
import com.bradefen.media3.utils.PlayerExecutor;
import com.bradefen.media3.utils.SamsungDeviceCareUtils;
import com.google.common.util.concurrent.ListenableFuture;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Core Media3 controller for the Unity native media player.
 */
public class Media3 {

    /**
     * Public so other code can attach the running service; setBackgroundControlsEnabled() only
     * logs while it is null.
     */
    public Media3PlaybackService service;
    /**
     * Lazily created by getInstance() and set back to null by release() and onDestroy(), so the
     * next getInstance() builds a fresh object.
     */
    private static Media3 instance;

    // ---------------- main thread helpers ----------------
    private static Handler sMainHandler;
    /**
     * Posts to the main looper through sMainHandler; both are static, so every Media3 instance
     * shares the same main-thread queue.
     */
    private static Executor sMainExecutor;

    /**
     * Creates the handler and executor once, on first use from any entry point; later calls return
     * at once because sMainHandler is already set.
     */
    private static void ensureMainExecutor(){
        if (sMainHandler != null) return;
        sMainHandler = new Handler(Looper.getMainLooper());
        sMainExecutor = sMainHandler::post;
    }

    // Local state cache
    private static final Media3StateCache sCache = new Media3StateCache();

    /**
     * The cache is static and outlives each Media3 instance, so its values persist across
     * instances until reset() runs in init(), release() or onDestroy().
     */
    public static Media3StateCache cache() { return sCache; }


    // ----------------------------------------------------------
    // Local playhead ticker: while playing, refreshes the cached
    // position so Unity's polling of getCurrentPosition() stays current.
    // ----------------------------------------------------------
    private static final long POSITION_TICK_MS = 250L;

    /**
     * Self-rescheduling tick on the main looper: it re-posts itself every 250 ms whether or not
     * playback is active, and it reads the controller only while the cached isPlaying flag is
     * true.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override public void run() {
            ensureMainExecutor();
            MediaController c = mediaController;
            if (c != null && sCache.isPlaying) {
                try {
                    // A failed read is only logged, so one exception does not end the chain of
                    // ticks.
                    sCache.positionMs = c.getCurrentPosition();
                } catch (Throwable t) {
                    DebugLog.w("Position ticker failed: " + t.getMessage());
                }
            }
            // Re-posting here is what keeps the ticker alive; only stopPositionTicker() ends the
            // chain.
            sMainHandler.postDelayed(this, POSITION_TICK_MS);
        }
    };

    /**
     * Removing pending ticks before posting leaves exactly one chain running, even when this is
     * called repeatedly.
     */
    public void startPositionTicker() {
        ensureMainExecutor();
        sMainHandler.removeCallbacks(positionTicker);
        sMainHandler.post(positionTicker);
    }

    public void stopPositionTicker() {
        // If the handler was never created, no tick can be pending, so there is nothing to remove.
        if (sMainHandler != null) sMainHandler.removeCallbacks(positionTicker);
    }


    /**
     * Not synchronized; callers reach it from Unity's side and get the same object until release()
     * or onDestroy() clears it.
     */
    public static Media3 getInstance() {
        if (instance == null) {
            DebugLog.d("Creating new NativeMediaPlayer instance");
            instance = new Media3();
        }
        return instance;
    }

    /** App context stored at init(). */
    private Context m_AppContext;


    /** Returns the stored app context, or the current activity's application context. */
    private Context appContext() {
        // The stored context set by init() wins; before init(), or if it was never stored, the
        // current activity's application context is used instead, and null is returned when no
        // activity exists.
        if (m_AppContext != null) return m_AppContext;
        Activity a = UnityPlayer.currentActivity;
        return a != null ? a.getApplicationContext() : null;
    }


    // most Media3 commands must run on a MediaController main looper thread.
    private volatile Executor mediaControllerExecutor;
    /**
     * Written on the main looper when the connection succeeds and cleared by release() or
     * onDestroy() from the caller's thread, so it is volatile.
     */
    private volatile MediaController mediaController = null;
    /**
     * Counts consecutive failed connection attempts for the backoff in retryInitMediaController();
     * it is reset to 0 on success.
     */
    private int controllerRetry = 0;
    /**
     * Set while a buildAsync() attempt is outstanding, so overlapping calls to
     * initMediaController() do not start a second connection.
     */
    private boolean controllerInitInFlight = false;
    /** True from init() until release() or onDestroy(), also while the controller is connecting. */
    private boolean initStarted = false;

    /**
     * Guards pendingCommands, which is filled and drained inside posted main-looper tasks and
     * cleared from release() or onDestroy() on the caller's thread.
     */
    private final Object commandLock = new Object();
    /**
     * Upper bound on queued commands while the controller is missing; when it is reached, the
     * oldest command is dropped first.
     */
    private static final int MAX_PENDING_COMMANDS = 128;
    private final ArrayDeque<Runnable> pendingCommands = new ArrayDeque<>();

    /** Returns the Media3 player instance (alias of MediaController). */
    public Player getPlayer() { return mediaController; }

    /** Returns the MediaController instance. */
    public MediaController getMediaController() { return mediaController; }

    /** The executor used by Media3's MediaController methods (main looper). */
    public Executor getMediaControllerExecutor() { return mediaControllerExecutor; }

    /**
     * Starts the asynchronous setup. The controller connects only after the permission callback
     * fires, so isInit stays false, and commands are queued, until then.
     */
    public void init(String listenerName, String deviceFilter) {
        DebugLog.e("Start initializing Media3 Android plugin for Native Media Player for Unity 6");

        // A second init() is ignored until release() or onDestroy() resets isInit and initStarted.
        if (NativeMediaPlayerStates.isInit || initStarted) {
            DebugLog.e("NativeMediaPlayer has already been isInit. Please make sure you have called [NativeMediaPlayer.release()] before calling this method.");
            return;
        }

        if (UnityPlayer.currentActivity == null) {
            DebugLog.e("init(): UnityPlayer.currentActivity is null");
            return;
        }
        // Keep the *application* context so we don't accidentally hold on to Activity instances.
        m_AppContext = UnityPlayer.currentActivity.getApplicationContext();
        // Set before the permission request, so a second init() during the permission wait is
        // rejected by the guard above.
        initStarted = true;

        NativeMediaPlayerStates.listenerName = listenerName;
        sCache.reset();
        DeviceFilterManager.applyDeviceFilters(m_AppContext, deviceFilter);

        // Audio focus is managed by this custom manager; it exists before the permission is
        // answered, so playback calls made in between can use it.
        audioFocusChangeManager = new AudioFocusChangeManager(UnityPlayer.currentActivity, new Media3AudioFocusChangeCallback());

        // Request POST_NOTIFICATIONS permission; initialization continues either way
        PermissionWatcher.requestNotificationPermissionAndWatch(new PermissionWatcher.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                DebugLog.e("POST_NOTIFICATIONS permission granted");
                // Both branches continue, so a denied notification permission does not block
                // playback setup.
                continueInit();
            }

            @Override
            public void onPermissionDenied() {
                DebugLog.e("POST_NOTIFICATIONS permission denied");
                continueInit();
            }
        });
    }

    private void continueInit() {
        Context ctx = appContext();
        if (ctx == null) {
            DebugLog.e("Failed to start Media3PlaybackService: app context is null");
            return;
        }

        // Start the playback service immediately.
        ctx.startForegroundService(new Intent(ctx, Media3PlaybackService.class));

        if (UnityPlayer.currentActivity == null) {
            DebugLog.e("continueInit(): UnityPlayer.currentActivity is null");
            return;
        }

        // The controller connects asynchronously, while the receivers are registered right away.
        initMediaController();
        registerReceivers();
    }

    private void initMediaController() {

        // Guard against multiple async listener registrations
        if (controllerInitInFlight) return;
        // The flag is set before the posted task, so a second call arriving in between returns
        // early.
        controllerInitInFlight = true;

        // Ensure our main-thread executor exists
        ensureMainExecutor();

        // Use the main-thread executor (never null), mainly for callbacks.
        mediaControllerExecutor = sMainExecutor;

        // Posted rather than run inline, so the token, the builder and the listener are all
        // created on the main looper.
        mediaControllerExecutor.execute(() -> {

            Context ctx = appContext();
            if (ctx == null) {
                DebugLog.e("initMediaController(): appContext is null");
                controllerInitInFlight = false;
                // The flag is cleared before the retry is scheduled, so the delayed
                // initMediaController() call is not blocked.
                retryInitMediaController();
                return;
            }

            SessionToken sessionToken = new SessionToken(ctx, new ComponentName(ctx, Media3PlaybackService.class));
            ListenableFuture<MediaController> controllerFuture =
                    new MediaController.Builder(ctx, sessionToken).buildAsync();

            // The listener runs on the main looper; get() throws if the connection failed, and
            // that leads to the catch and a retry.
            controllerFuture.addListener(() -> {
                try {
                    mediaController = controllerFuture.get();
                    controllerRetry = 0;
                    // A controller that connects after release() or onDestroy() is released at once.
                    if (!initStarted) {
                        // initStarted is false here only if release() or onDestroy() ran while the
                        // connection was pending.
                        mediaController.release();
                        mediaController = null;
                        return;
                    }

                    // Flip initialized ONLY after mediaController is non-null.
                    NativeMediaPlayerStates.isInit = true;

                    UnityListener.getInstance().onInit();
                    // Runs the commands queued while mediaController was null, in the order they
                    // were queued.
                    flushPendingCommands();
                    DebugLog.e("MediaController created successfully");
                } catch (Exception e) {
                    DebugLog.e("Controller create failed: " + e.getMessage());
                    retryInitMediaController();
                } finally {
                    controllerInitInFlight = false;
                }
            }, mediaControllerExecutor);
        });
    }

    /**
     * Post-increment gives the delays 300, 600, 1200, 2400, 4800 and 9600 ms, because the first
     * call makes controllerRetry 1 and the delay is 150·2^1. The seventh call sees 6 >= 6 and
     * stops, so there are at most six retries.
     */
    private void retryInitMediaController() {
        ensureMainExecutor();
        // Exponential backoff, at most 6 retries
        if (controllerRetry++ >= 6) return;
        long delay = (long)(150 * Math.pow(2, controllerRetry));
        DebugLog.w("retryInitMediaController: retry=" + controllerRetry + " delayMs=" + delay);
        sMainHandler.postDelayed(this::initMediaController, delay);
    }


    // --------------------- RECEIVERS ---------------------
    private AudioFocusChangeManager audioFocusChangeManager;
    /**
     * Created and registered in registerReceivers() and unregistered in unregisterReceivers(); the
     * fields are null when nothing is registered.
     */
    private DeleteIntentBroadcastReceiver deleteIntentBroadcastReceiver;
    private AudioOutputChangeReceiver audioOutputChangeReceiver;

    /**
     * Must run after init() has created audioFocusChangeManager, because the output receiver is
     * built around it. Headset plug and becoming-noisy broadcasts reach that receiver through the
     * filter built below.
     */
    private void registerReceivers() {

        if(UnityPlayer.currentActivity == null) {
            DebugLog.e("registerReceiver(): UnityPlayer.currentActivity is null");
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        this.deleteIntentBroadcastReceiver = new DeleteIntentBroadcastReceiver();
        this.audioOutputChangeReceiver = new AudioOutputChangeReceiver(audioFocusChangeManager);

        // Registered with a new empty filter, separate from the headset and noisy filter used for
        // the output receiver.
        UnityPlayer.currentActivity.registerReceiver(this.deleteIntentBroadcastReceiver, new IntentFilter());
        UnityPlayer.currentActivity.registerReceiver(this.audioOutputChangeReceiver, intentFilter);
    }

    private void unregisterReceivers() {

        if(UnityPlayer.currentActivity == null) {
            DebugLog.e("unregisterReceivers(): UnityPlayer.currentActivity is null");
            return;
        }

        // Each field is nulled only after its own unregister succeeds, so a repeated call skips
        // receivers that are already removed. One try covers both, so an exception on the first
        // unregister skips the second.
        try {
            if (this.deleteIntentBroadcastReceiver != null) {
                UnityPlayer.currentActivity.unregisterReceiver(this.deleteIntentBroadcastReceiver);
                this.deleteIntentBroadcastReceiver = null;
            }
            if (this.audioOutputChangeReceiver != null) {
                UnityPlayer.currentActivity.unregisterReceiver(this.audioOutputChangeReceiver);
                this.audioOutputChangeReceiver = null;
            }
        } catch (Exception e) {
            DebugLog.e("Failed to unregister audio output change receiver: " + e.getMessage());
        }
    }

    // --------------- PLAYLIST HANDLING ---------------
    private PlaylistInfo playlistInfo;      // We keep the raw data structure.
    /**
     * Replaced on each setPlaylist(); receiveMediaItem() feeds it until it reports a completed
     * PlaylistInfo through the callback.
     */
    private PlaylistInfoFactory playlistInfoFactory;

    /**
     * Expects totalMediaItems follow-up calls to receiveMediaItem() to supply the items. The
     * factory callback then converts them asynchronously, and the result is applied to the
     * controller through the command queue.
     */
    public void setPlaylist(int totalMediaItems, int startMediaItemIndex, float startingPosition, boolean playWhenReady) {
        DebugLog.w("setPlaylist() called with totalMediaItems: " + totalMediaItems +
                ", startMediaItemIndex: " + startMediaItemIndex +
                ", startingPosition: " + startingPosition +
                ", playWhenReady: " + playWhenReady);

        // Recorded before any item arrives, so the global state shows the requested start even
        // before the controller has the items.
        NativeMediaPlayerStates.setCurrentMediaItemIndex(startMediaItemIndex);
        NativeMediaPlayerStates.setStartingPosition(startingPosition);

        playlistInfoFactory = new PlaylistInfoFactory(totalMediaItems, createdPlaylistInfo -> {
            DebugLog.w("PlaylistFactory callback: Playlist created.");
            this.playlistInfo = createdPlaylistInfo;

            MediaItemFactory.buildPlaylistAsync(createdPlaylistInfo, mediaItems -> {
                // An empty or failed conversion ends the chain here, so nothing is queued and
                // onPlaylistLoaded() is not sent.
                if (mediaItems == null || mediaItems.isEmpty()) {
                    DebugLog.e("Failed to convert the playlist: The media items are null or empty.");
                    return;
                }

                DebugLog.w("Successfully converted media items: " + mediaItems.size() + " items.");
                enqueueOrRun("setPlaylist", controller -> {
                    // Runs inside the queued command on the main looper, so focus is requested
                    // just before the items are applied.
                    audioFocusChangeManager.ensureAudioFocus();

                    controller.setMediaItems(mediaItems);
                    controller.setPlayWhenReady(playWhenReady);
                    // Skips the seek when both are 0, since the new items already start at their
                    // beginning. Example: index 2 and 12.5 s seek to item 2 at 12500 ms.
                    if (startMediaItemIndex > 0 || startingPosition > 0) {
                        controller.seekTo(startMediaItemIndex, (long)(startingPosition * 1000));
                    }

                    controller.prepare();

                    UnityListener.getInstance().onPlaylistLoaded();
                });
            });
        });
    }

    /**
     * Throws IllegalStateException when called before setPlaylist(); the index and JSON are passed
     * to the current factory unchanged.
     */
    public void receiveMediaItem(int index, String mediaItemJson) {
        if (playlistInfoFactory == null) {
            throw new IllegalStateException("PlaylistInfoFactory is not initialized. Call setPlaylist() before receiving media items.");
        }
        playlistInfoFactory.receiveMediaItemInfoJson(index, mediaItemJson);
    }

    // -------------------- PLAYBACK CONTROLS --------------------



    public void playWithIndexAndPosition(int index, float position) {
        // Focus is requested at once on the caller's thread, before the queued seek and play run.
        audioFocusChangeManager.ensureAudioFocus();
        // Negative positions clamp to 0, the start of the item at index.
        final float seekSec = (position < 0f) ? 0f : position;
        // Example: position 1.5 seeks to 1500 ms, while -3.0 becomes 0 ms.
        enqueueOrRun("playWithIndexAndPosition", controller -> {
            controller.seekTo(index, (long)(seekSec * 1000));
            controller.play();
        });
    }

    public void play() {
        // The focus request runs right away, while play() itself is queued.
        audioFocusChangeManager.ensureAudioFocus();   // Explicitly request focus again
        enqueueOrRun("play", Player::play);
    }

    public void pause() {
        enqueueOrRun("pause", Player::pause);
    }

    public void stop() {
        enqueueOrRun("stop", controller -> {
            // seekTo(0) keeps the current item and moves to its start, and pause() leaves the
            // player there, so the media items stay loaded.
            controller.seekTo(0);
            controller.pause();
        });

        // Abandon audio focus explicitly on stop.
        audioFocusChangeManager.abandonAudioFocus();
    }

    /**
     * Drops commands queued while the controller was missing; release() and onDestroy() call it so
     * old commands cannot run on a later controller.
     */
    private void clearPendingCommands() {
        synchronized (commandLock) {
            pendingCommands.clear();
        }
    }

    public void fastForward() {
        enqueueOrRun("fastForward", Player::seekForward);
    }

    public void rewind() {
        enqueueOrRun("rewind", Player::seekBack);
    }

    public void next() {
        enqueueOrRun("next", Player::seekToNextMediaItem);
    }

    public void previous() {
        enqueueOrRun("previous", Player::seekToPreviousMediaItem);
    }

    public void seekTo(float seconds) {
        // The cast truncates: 2.9999 s becomes 2999 ms.
        enqueueOrRun("seekTo", controller -> controller.seekTo((long)(seconds * 1000)));
    }

    public void fadeInCurrentMediaItem(float duration) {
        // Queued like every other command, so the fade runs on the main looper with the controller.
        enqueueOrRun("fadeInCurrentMediaItem", controller -> Media3AudioFader.startFadeIn(controller, (long)(duration * 1000)));
    }

    public void fadeOutCurrentMediaItem(float duration) {
        // Duration is in seconds; 0.75 becomes a 750 ms fade.
        enqueueOrRun("fadeOutCurrentMediaItem", controller -> Media3AudioFader.startFadeOut(controller, (long)(duration * 1000)));
    }

    public void setVolume(float volume) {
        enqueueOrRun("setVolume", controller -> controller.setVolume(volume));
    }



    // -------------------- MEDIA PLAY MODE CONTROL --------------------

    /**
     * @param repeatMode ExoPlayer repeat modes: OFF=0, ONE=1, ALL=2
     */
    public void setRepeatMode(int repeatMode) {
        // The int is passed to the controller unchanged; values outside 0 to 2 are not filtered
        // here.
        enqueueOrRun("setRepeatMode", controller -> controller.setRepeatMode(repeatMode));
    }

    public void setShuffleModeEnabled(boolean shuffle) {
        enqueueOrRun("setShuffleModeEnabled", controller -> controller.setShuffleModeEnabled(shuffle));
    }

    public void setBackgroundControlsEnabled(boolean enabled) {
        // Runs directly on the caller's thread rather than through the command queue.
        if (service != null) {
            service.setBackgroundControlsEnabled(enabled);
        } else {
            DebugLog.e("Media3PlaybackService is not bound. Cannot set background controls.");
        }
    }

    // -------------------- STATE GETTERS --------------------
    public boolean isPlaying()            { return sCache.isPlaying; }
    /**
     * Every getter reads only the volatile cache, never the controller, so Unity can poll from its
     * own thread.
     */
    public boolean isLoading()            { return sCache.isLoading; }
    /**
     * Long division truncates to whole seconds before the float conversion, so 2750 ms gives 2.0;
     * zero or negative values give 0.
     */
    public float   getDuration()          { long v = sCache.durationMs/1000;  return v>0 ? v : 0; }
    /**
     * The same truncation applies: 999 ms reads as 0.0 and 1500 ms as 1.0.
     */
    public float   getCurrentPosition()   { long v = sCache.positionMs/1000;  return v>0 ? v : 0; }
    public float   getVolume()            { return sCache.volume; }
    public boolean hasNextMediaItem()     { return sCache.hasNextMediaItem; }
    public boolean hasPreviousMediaItem() { return sCache.hasPreviousMediaItem; }
    public boolean getShuffleModeEnabled(){ return sCache.shuffleModeEnabled; }
    public int     getRepeatMode()        { return sCache.repeatMode; }
    public int     getCurrentMediaItemIndex() { return sCache.currentMediaItemIndex; }
    /**
     * Returns the cache's own array reference, which is null after reset().
     */
    public int[]   getShuffleOrder()      { return sCache.shuffledIndices; }


    // --------------- MEDIA ITEM HANDLING ---------------

    /**
     * Add a media item from JSON.
     */
    public void addMediaItem(int index, String mediaItemJson, boolean playImmediately) {
        // 1) Build info → Media3 item
        MediaItemInfo newInfo = MediaItemInfo.fromJson(index, mediaItemJson);

        // Store it in the local playlistInfo data, if any
        if (playlistInfo != null) {
            // The local copy is updated before the item is built, so it changes even if the build
            // below fails.
            playlistInfo.insertMediaItem(index, newInfo);
        }

        // Built synchronously on the caller's thread, unlike the asynchronous batch build in
        // setPlaylist().
        MediaItem item = MediaItemFactory.buildMediaItem(newInfo);
        if (item == null) {
            DebugLog.e("Failed to build media item synchronously at index: " + index);
            return; // Don't proceed if conversion failed
        }

        DebugLog.w("Successfully converted media item at index: " + index);

        // 2) Apply to Media3
        enqueueOrRun("addMediaItem", controller -> {
            // The controller changes run on the main looper after any commands that were queued
            // earlier.
            controller.addMediaItem(index, item);
            controller.prepare();
            if (playImmediately) {
                controller.seekTo(index, 0);
                controller.play();
            }
        });
    }

    /**
     * Remove a media item from the player's timeline.
     */
    public void removeMediaItem(int index, boolean playNext) {
        // Read from the cache before the removal is queued, so it reflects the index as last
        // cached, not the index after removal.
        boolean isCurrent = getCurrentMediaItemIndex() == index;

        // Remove from local 'playlistInfo', if any
        if (playlistInfo != null) {
            playlistInfo.removeMediaItem(index);
        }

        enqueueOrRun("removeMediaItem", controller -> {
            // prepare() follows each removal, so the player is prepared for whichever item is
            // current afterwards.
            controller.removeMediaItem(index);
            controller.prepare();
        });

        // Removing the current item already moves the player to the one that follows, so that
        // item is played once the queued removal has run.
        if (isCurrent && playNext) {
            // play() is queued after the removal on the same main-looper queue, so it runs after
            // removeMediaItem and also requests audio focus.
            play();
        }
    }

    public void clearPlaylist() {
        // The local playlist data and the controller's items are both cleared.
        if (playlistInfo != null) {
            playlistInfo.clear();
        }
        enqueueOrRun("clearPlaylist", Player::clearMediaItems);
    }

    // ------------------------- RELEASE / DESTROY BEHAVIOR --------------------------
    public void release() {
        // The flags are cleared first, so a controller still connecting is released by its
        // listener instead of being stored.
        NativeMediaPlayerStates.isInit = false;
        initStarted = false;
        sCache.reset();

        stopPositionTicker();
        clearPendingCommands();
        unregisterReceivers();

        requestStopService();

        // A non-null controller means initMediaController() already created sMainExecutor. The
        // method reference captures the current controller, so nulling the field next does not
        // affect the posted release.
        if (mediaController != null) {
            // Released on the main looper, the controller's thread, since Unity calls from its own.
            sMainExecutor.execute(mediaController::release);
            mediaController = null;
        }

        // Unlike onDestroy(), this drops the local playlist data and keeps the audio focus manager
        // after abandoning focus.
        playlistInfo = null;
        playlistInfoFactory = null;

        if (audioFocusChangeManager != null) {
            audioFocusChangeManager.abandonAudioFocus();
        }

        // Only the instance is dropped; the static cache and main handler stay for the next
        // instance.
        instance = null;
    }


    /**
     * Same teardown as release(), except that playlistInfo is kept and audioFocusChangeManager is
     * set to null.
     */
    public void onDestroy() {
        DebugLog.e("Media3 onDestroy called");
        NativeMediaPlayerStates.isInit = false;
        initStarted = false;
        sCache.reset();

        stopPositionTicker();
        clearPendingCommands();
        unregisterReceivers();

        requestStopService();

        playlistInfoFactory = null;
        if (audioFocusChangeManager != null) {
            audioFocusChangeManager.abandonAudioFocus();
            audioFocusChangeManager = null;
        }

        if (mediaController != null) {
            // Released on the main looper, the controller's thread, since Unity calls from its own.
            sMainExecutor.execute(mediaController::release);
            mediaController = null;
        }

        instance = null;
    }

    /**
     * Asks the service to stop through its STOP_MEDIA_SERVICE action; only if that call throws is
     * stopService() used.
     */
    private void requestStopService() {
        Context ctx = appContext();
        if (ctx == null) return;

        Intent i = new Intent(ctx, Media3PlaybackService.class);
        i.setAction(Media3Actions.STOP_MEDIA_SERVICE);

        try {
            // Ask the service to stop itself via the stop action.
            ctx.startService(i);

        } catch (Throwable t) {
            DebugLog.e("Failed to request stop service: " + t.getMessage());

            // Fallback (best-effort)
            try {
                ctx.stopService(new Intent(ctx, Media3PlaybackService.class));
            } catch (Throwable ignored) {}
        }
    }

    // -------------------- SAMSUNG-SPECIFIC WORKAROUNDS --------------------

    public void openSamsungBatteryOptimizationSettings() {
        Context ctx = appContext();
        if (ctx == null) return;

        // Case-insensitive match on the manufacturer; a null value counts as not Samsung.
        if (Build.MANUFACTURER == null || !Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
            DebugLog.e("Not a Samsung device. Skipping Samsung Device Care background usage limits request.");
        } else {
            DebugLog.e("Requesting Samsung Device Care background usage limits.");
            SamsungDeviceCareUtils.requestBackgroundUsageLimits(ctx);
        }
    }


    // ---------------- Queue helpers ---------------
    private void enqueueOrRun(String tag, PlayerExecutor.PlayerAction action) {
        // Every command is posted to the main looper, so commands run there in call order. The
        // null check happens when the task runs, not when it is queued.
        ensureMainExecutor();
        sMainExecutor.execute(() -> {
            if (mediaController == null) {
                DebugLog.w("Queued command (controller not ready): " + tag);
                synchronized (commandLock) {
                    // With 128 commands waiting, the oldest is removed before the new one is
                    // added, so the latest commands survive.
                    if (pendingCommands.size() >= MAX_PENDING_COMMANDS) {
                        DebugLog.w("Pending command queue full. Dropping oldest.");
                        pendingCommands.poll();
                    }
                    pendingCommands.add(() -> PlayerExecutor.run(this, tag, action));
                }
            } else {
                PlayerExecutor.run(this, tag, action);
            }
        });
    }

    /**
     * Posted again to the main looper, so it runs after any task already in the queue; it returns
     * at once if the controller was released in the meantime.
     */
    private void flushPendingCommands() {
        ensureMainExecutor();
        sMainExecutor.execute(() -> {
            if (mediaController == null) return;

            final int pending;
            synchronized (commandLock) {
                pending = pendingCommands.size();
            }
            DebugLog.w("Flushing pending commands: " + pending);

            // Each command is taken under the lock but run outside it, so a command that queues
            // more work can do so without blocking.
            while (true) {
                Runnable cmd;
                synchronized (commandLock) {
                    cmd = pendingCommands.poll();
                }
                if (cmd == null) break;
                // A failing command is logged and skipped, so the rest of the queue still runs.
                try { cmd.run(); } catch (Throwable t) {
                    DebugLog.e("Pending command failed: " + t.getMessage());
                }
            }
        });
    }
}
