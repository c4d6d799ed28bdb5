package com.ralvatix.downloader;

public final class R {
    private R() {}  // nur statische Nutzung
}
