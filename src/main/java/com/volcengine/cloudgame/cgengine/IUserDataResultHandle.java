package com.volcengine.cloudgame.cgengine;

/**
 * Data transfer result handler
 */
public interface IUserDataResultHandle {

    /**
     * Called once a transfer ends, with the listener that was set and a RESULT_* code
     */
    void onDataResult(long listener, int taskID, int result);
}
