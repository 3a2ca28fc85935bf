package com.xiaomi.channelcollection;

/**
 * A JSON value that knows how many bytes it takes when written.
 */
public interface CountBytes {
    int getBytesCount();
}
