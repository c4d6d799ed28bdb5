package com.melnevex.uistatusnavigationbar;

public final class R {
    private R() {}  // nur statische Nutzung
}
