/*
 * Single-method callback that takes one value and returns nothing.
 */
package com.bradefen.media.common.utils;

public interface ConsumerCompat<T> {
    void accept(T t);
}
