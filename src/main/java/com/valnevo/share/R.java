package com.valnevo.share;

public final class R {
    private R() {}  // nur statische Nutzung

    public static final class xml           { private xml() {}
        public static int file_paths = 2131755008;
    }
}
