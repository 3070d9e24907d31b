package com.adventnet.wms.common.zvp;

/**
 * A target media format: container and, where given, audio codec, video codec and resolution.
 */
public class ZVPMediaFormat {

    private final String container;
    private final String audioCodec;
    private final String videoCodec;
    private final String resolution;

    public ZVPMediaFormat(String container, String audioCodec, String videoCodec, String resolution) {
        this.container = container;
        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
        this.resolution = resolution;
    }

    public String getContainer() {
        return container;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public String getResolution() {
        return resolution;
    }
}
