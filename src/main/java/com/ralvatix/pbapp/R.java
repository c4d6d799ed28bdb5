package com.ralvatix.pbapp;

public final class R {
    private R() {}  // nur statische Nutzung

    public static final class mipmap        { private mipmap() {}
        public static int app_icon = 2131492864;
    }
    public static final class string        { private string() {}
        public static int app_name = 2131558435;
    }
}
