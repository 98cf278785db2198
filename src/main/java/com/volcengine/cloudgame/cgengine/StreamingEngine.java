package com.volcengine.cloudgame.cgengine;

import android.content.Context;

import streaming.engine.internal.core.StreamingEngineImpl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

/**
 * {@link StreamingEngine} cloud game streaming engine; a single shared instance is managed through create/destroy
 *
 */
public abstract class StreamingEngine {

    public static final String TAG = "StreamingEngine";

    /**
     * Return value
     * @param RESULT_OK           : 正常
     * @param RESULT_ERROR_INVALID_PARAMS     : 无效的参数
     * @param RESULT_ERROR_NOT_EXIST  ： 没有执行过创建
     * @param RESULT_ERROR_TRANS_FAILED : 传输错误
     * @param RESULT_ERROR_TIME_OUT    : 时间超时
     */
    public static final int RESULT_OK = 0;

    /**
     * Error codes are negative and success is zero, so callers can test for failure with a sign
     * check.
     */
    public static final int RESULT_ERROR_INVALID_PARAMS = -1;

    public static final int RESULT_ERROR_NOT_EXIST = -2;

    public static final int RESULT_ERROR_TRANS_FAILED = -3;

    public static final int RESULT_ERROR_TIME_OUT = -4;

    /**
     * Public and non-final, so code outside create/destroy can replace or clear it without the
     * class lock; the singleton rule holds only if callers go through those methods.
     */
    public static StreamingEngineImpl s_instance = null;

    /**
     * StreamingEngine Create an instance
     *
     * @param context The Android Activity or service context. This parameter cannot be empty. It is recommended to use ApplicationContext
     * @param pod                 Pod information, cannot be empty
     * @param handle              Engine event handler
     * @param eMode               - {@link EngineModeType} Run mode
     * @param initialState        - {@link EngineStateType} Initial status
     * @return {@link StreamingEngine} instance, or null if context or pod is null
     */
    public static synchronized StreamingEngine create(Context context, PodInfo pod,
                                                      IEngineEventHandle handle, int eMode, int initialState) {
        // A null context or pod returns null even when an instance already exists, so callers must
        // null-check the result instead of assuming a shared instance.
        if((null == context) || (null == pod)) return null;

        if(null == s_instance) {
            // Only the first successful call constructs the engine; later calls return the same
            // instance and ignore their context, pod, handle, mode and state arguments, so changed
            // settings need destroy() first.
            s_instance = new StreamingEngineImpl(context, pod, handle, eMode, initialState);
        }

        return s_instance;
    }

    /**
     * StreamingEngine release
     */
    public static synchronized void destroy() {
        if(null != s_instance){
            // Release runs before the field is cleared, and both happen under the class lock, so a
            // concurrent create() cannot hand out an engine that is being released.
            s_instance.release();
            // Clearing the reference lets the next create() build a fresh engine rather than
            // return the released one.
            s_instance = null;
            // Only a hint to the runtime; collection of the released engine is not guaranteed
            // here.
            System.gc();
        }
    }

    /**
     * StreamingEngine version number
     * return : Version number
     */
    public static String version(){
        // Fixed string returned without touching the instance, so it works before create() and
        // after destroy().
        return "1.0.1.100";
    }

    /**
     * Set the resolution and frame rate of the capture stream
     *
     * @param iWidth 1080
     * @param iHeight 960
     * @param iFps 帧率
     *
     */
    public abstract boolean setFrameResolution(int iWidth, int iHeight, int iFps);

    /**
     * set videoEncoderparams
     * @param dataMap  encoder parameters keyed by name
     */
    public abstract void setVideoEncodeParams(Map<String, Object> dataMap);

    /**
     * Mute the local audio
     *
     * @param isMute    to mute audio
     */
    public abstract void muteLocalStream(boolean isMute);

    /**
     * Set audio parameters
     *
     * @param samplingRate   Audio sampling rate 48000
     * @param channel        Monophonic 1 Stereo 2
     * @param bitPerSample   The size of 1bit data
     */
    public abstract void setAudioParams(int samplingRate, int channel, int bitPerSample);

    /**
     * Set ICE connection parameters
     *
     * @param iceSessionLevel  直播流宿主级别
     * @param iceSessionType   推流引擎类型
     *
     */
    public abstract void setIceConnectPort(int iceSessionLevel, int iceSessionType);

    /**
     * Set application level game streaming connection strategy
     *
     * @param appChannel - e.g. "http://host.example/vcloud"
     * @param gsLevel - the connection level
     */
    public abstract void setP2SConnect(String appChannel, int gsLevel, int connectCacheRetentionms);

    /**
     * set entry data result callback
     *
     * @param handle    Set the data result processing class
     * @param listener  待设置listener
     *
     */
    public abstract void setUserDataResultHandler(IUserDataResultHandle handle, long listener);

    /**
     * set On-cloud files
     *
     * @param remote_file_path  Files on the cloud
     * @param local_file_path   Where the files are located
     * @param time_out_s        超时时间
     * @param retry_count       重试次数
     */
    public abstract int dataDownload(String remote_file_path, String local_file_path, int time_out_s, int retry_count);

    /**
     * stop remote download
     * @param taskID    Download task ID
     */
    public abstract void dataDownloadStop(int taskID);

    /**
     * Upload a user-generated file to the cloud
     *
     * @param remote_file_path  需上传的文件网络路径
     * @param local_file_path   Where the files are located
     */
    public abstract int dataUpload(String remote_file_path, String local_file_path);

    /**
     * Start streaming games
     *
     * @param streaming  Stream application ID
     * @param roomId     Room ID
     * @param cloudAppId The table ID of the game on the cloud
     * @param appId      Application ID
     * @return {@link IGameNotify} Refer back to the Pull Stream Result Callback
     */
    public abstract IGameNotify startGameStreaming(String streaming, String roomId, String cloudAppId, String appId);

    /**
     * Start streaming games
     *
     * @param streaming  Stream application ID
     * @param roomId     Room ID
     * @param cloudAppId The table ID of the game on the cloud
     * @param appId      Application ID
     * @param userId     UserID
     * @param token      Timed token
     * @return {@link IGameNotify} Refer back to the Pull Stream Result Callback
     */
    public abstract IGameNotify startGameStreaming(String streaming, String roomId, String cloudAppId, String appId, String userId, String token);

    // Engine running mode definition
    @Retention(RetentionPolicy.SOURCE)
    public @interface EngineModeType {
        /**
         * Constants in a source-retained annotation exist only as int values at run time; create()
         * passes eMode through unchecked.
         */
        int MODE_PRIMARY     = 0;
        int MODE_SECONDARY   = 1;
    }

    // Secondary state definition
    @Retention(RetentionPolicy.SOURCE)
    public @interface EngineStateType {
        /**
         * Same as the mode values: initialState is a plain int and create() does not reject values
         * outside this set.
         */
        int STATE_IDLE     = 0;
        int STATE_ACTIVE   = 1;
    }

}
