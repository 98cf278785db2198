package com.volcengine.cloudgame.cgengine;

/**
 * {@link PodInfo} the pod that the engine streams for
 */
public class PodInfo {

    /**
     * Sent as podId with every stream start request.
     */
    public final String podId;

    public PodInfo(String podId) {
        this.podId = podId;
    }
}
