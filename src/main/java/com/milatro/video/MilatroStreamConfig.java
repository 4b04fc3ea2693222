package com.milatro.video;

/**
 * Settings for a new MilatroStream: whether it carries audio.
 */
public class MilatroStreamConfig {
    public boolean audio;
}
