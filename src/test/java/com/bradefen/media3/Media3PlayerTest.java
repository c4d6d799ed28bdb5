package com.bradefen.media3;

import static example.UnityHost.*;
import static org.junit.Assert.*;

import example.UnityHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Media3PlayerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private UnityHost host;

    @After
    public void tearDown() {
        Media3.getInstance().release();
    }

    @Test
    public void playlistPlaysThroughToTheEnd() throws Exception {
        host = new UnityHost();
        Media3 media3 = host.init("{}");
        File a = wav(new File(tmp.getRoot(), "a.wav"), 0.5);
        File b = wav(new File(tmp.getRoot(), "b.wav"), 0.5);
        media3.setPlaylist(2, 0, 0, true);
        media3.receiveMediaItem(0, itemJson(0, 2, a.getPath(), ""));
        media3.receiveMediaItem(1, itemJson(1, 2, b.getPath(), ""));
        waitFor(() -> sent("ON_IS_PLAYING_CHANGED_TRUE"));
        waitFor(() -> sent("ON_PLAYER_STATE_CHANGED_ENDED"));
        System.out.println(com.unity3d.player.UnityPlayer.messages);
    }
}
