package com.volcengine.cloudgame.cgengine;

/**
 * Engine event handler
 */
public interface IEngineEventHandle {

    /**
     * @param state - {@link StreamingEngine.EngineStateType}
     */
    void onStateChanged(int state);
}
