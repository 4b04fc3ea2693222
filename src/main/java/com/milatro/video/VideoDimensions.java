package com.milatro.video;

/**
 * The capture size a local track asks for, in pixels (MilatroVideoTrack.Options).
 */
public class VideoDimensions {
    public int width;
    public int height;
}
