package com.bradefen.tools;

public final class R {
    private R() {}
}
