package com.volcengine.cloudgame.cgengine;

/**
 * Pull stream result: the RESULT_* code of the cloud's answer
 */
public interface IGameNotify {

    /**
     * Read-only. The value is fixed by the time startGameStreaming returns.
     */
    int getResult();
}
