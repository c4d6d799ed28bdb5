package com.bradefen.media.common;

public final class R {
    private R() {
    }
}
