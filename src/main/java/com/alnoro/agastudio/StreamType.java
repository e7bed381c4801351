/*
 * Stream types stored in preferences; STREAM is the only one and the default.
 */
package com.alnoro.agastudio;

public enum StreamType {
    STREAM
}
