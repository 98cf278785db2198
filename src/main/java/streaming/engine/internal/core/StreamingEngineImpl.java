/*
 * Keeps one pod's streaming settings and runs file transfers and stream starts as HTTP requests
 * against the app channel URL. The setters only record name/value pairs in an insertion-ordered
 * map. startGameStreaming later PUTs those pairs, together with the session fields, as name=value
 * lines to stream/<roomId>; on success it moves the state to STATE_ACTIVE and reports that to the
 * event handler. Each upload or download gets the next task ID and runs on its own thread,
 * retrying while that ID stays in the running set, then reports its outcome through the data
 * result handler. setP2SConnect must set the channel before any request, since every URL is built
 * from it.
 */
package streaming.engine.internal.core;

import android.content.Context;
import android.text.TextUtils;

import com.volcengine.cloudgame.cgengine.*;

import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link StreamingEngineImpl} engine core
 */
public class StreamingEngineImpl extends StreamingEngine {

    private final PodInfo mPod;
    private final IEngineEventHandle mHandle;
    private final int mMode;
    private int mState;
    private String mAppChannel;
    private IUserDataResultHandle mDataHandle;
    private long mListener;
    // sent with each stream start
    private final Map<String, Object> mSettings = new LinkedHashMap<>();
    // running transfers
    private final Set<Integer> mTasks = ConcurrentHashMap.newKeySet();
    private int mLastTaskID;

    /**
     * The context is not kept, and the initial state is stored without being reported, so the
     * handler first hears of a state through setState.
     */
    public StreamingEngineImpl(Context context, PodInfo pod, IEngineEventHandle handle, int eMode, int initialState) {
        mPod = pod;
        mHandle = handle;
        mMode = eMode;
        mState = initialState;
    }

    /**
     * Clearing the task set stops running transfers from retrying and drops their final callback,
     * because a transfer thread reports only if it removes its own ID.
     */
    public void release() {
        mTasks.clear();
        setState(EngineStateType.STATE_IDLE);
    }

    private void setState(int state) {
        mState = state;
        if(null != mHandle) mHandle.onStateChanged(state);
    }

    public boolean setFrameResolution(int iWidth, int iHeight, int iFps) {
        // Any non-positive value rejects the whole call and leaves earlier values untouched.
        if((iWidth <= 0) || (iHeight <= 0) || (iFps <= 0)) return false;
        mSettings.put("width", iWidth);
        mSettings.put("height", iHeight);
        mSettings.put("fps", iFps);
        return true;
    }

    public void setVideoEncodeParams(Map<String, Object> dataMap) {
        // Keys already present keep their first position in the map and take the new value, so the
        // lines sent keep the order in which each key was first set.
        mSettings.putAll(dataMap);
    }

    public void muteLocalStream(boolean isMute) {
        mSettings.put("mute", isMute);
    }

    public void setAudioParams(int samplingRate, int channel, int bitPerSample) {
        mSettings.put("samplingRate", samplingRate);
        mSettings.put("channel", channel);
        mSettings.put("bitPerSample", bitPerSample);
    }

    public void setIceConnectPort(int iceSessionLevel, int iceSessionType) {
        mSettings.put("iceSessionLevel", iceSessionLevel);
        mSettings.put("iceSessionType", iceSessionType);
    }

    public void setP2SConnect(String appChannel, int gsLevel, int connectCacheRetentionms) {
        // The channel is the base URL of every request and is not a settings entry, so it never
        // appears in the stream start text.
        mAppChannel = appChannel;
        mSettings.put("gsLevel", gsLevel);
        mSettings.put("connectCacheRetentionms", connectCacheRetentionms);
    }

    public void setUserDataResultHandler(IUserDataResultHandle handle, long listener) {
        mDataHandle = handle;
        mListener = listener;
    }

    public int dataDownload(String remote_file_path, String local_file_path, int time_out_s, int retry_count) {
        if((time_out_s <= 0) || (retry_count < 0)) return RESULT_ERROR_INVALID_PARAMS;
        // Seconds become the millisecond timeout for both connect and read, so 5 s gives 5000 ms;
        // retry_count 1 allows two attempts.
        return startTask(remote_file_path, local_file_path, false, time_out_s * 1000, retry_count);
    }

    public void dataDownloadStop(int taskID) {
        // Only removes the ID: a request already in flight is not interrupted, but no further
        // attempt starts and the task ends without a callback.
        mTasks.remove(taskID);
    }

    public int dataUpload(String remote_file_path, String local_file_path) {
        // A zero timeout makes HttpURLConnection wait without limit, and zero retries gives a
        // single attempt.
        return startTask(remote_file_path, local_file_path, true, 0, 0);
    }

    /**
     * synchronized keeps each ID unique across callers; the first task gets 1 and the next gets 2.
     */
    private synchronized int startTask(String remote, String local, boolean upload, int timeoutMs, int retries) {
        if(TextUtils.isEmpty(remote) || TextUtils.isEmpty(local)) return RESULT_ERROR_INVALID_PARAMS;
        int taskID = ++mLastTaskID;
        mTasks.add(taskID);
        new Thread(() -> {
            Path file = Paths.get(local);
            int result = RESULT_ERROR_TRANS_FAILED;
            try {
                // An upload reads the whole local file before the first attempt; if that read
                // fails, the result stays RESULT_ERROR_TRANS_FAILED and no request is made.
                byte[] body = upload ? Files.readAllBytes(file) : null;
                // The loop stops at the first RESULT_OK, after retries + 1 attempts, or once the
                // task has been stopped.
                for(int i = 0; (i <= retries) && (RESULT_OK != result) && mTasks.contains(taskID); i++) {
                    result = request(remote, body, upload ? null : file, timeoutMs);
                }
            } catch(IOException e) {
            }
            // remove returns false if the task was stopped or released, so those tasks get no
            // result call.
            if(mTasks.remove(taskID) && (null != mDataHandle)) mDataHandle.onDataResult(mListener, taskID, result);
        }).start();
        return taskID;
    }

    // PUT body, or GET into a file, at appChannel/path
    private int request(String path, byte[] body, Path into, int timeoutMs) {
        try {
            // The path goes after a slash, so a channel ending in /vcloud and the path saves/a
            // give .../vcloud/saves/a.
            HttpURLConnection conn = (HttpURLConnection) new URL(mAppChannel + "/" + path).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            if(null != body) {
                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);
                conn.getOutputStream().write(body);
            }
            // Only a 2xx answer counts: 404 / 100 is 4 and fails, while 200 or 204 give 2.
            if(2 != conn.getResponseCode() / 100) return RESULT_ERROR_TRANS_FAILED;
            // A download overwrites any existing local file, and only after a 2xx answer.
            if(null != into) Files.copy(conn.getInputStream(), into, StandardCopyOption.REPLACE_EXISTING);
            return RESULT_OK;
        } catch(SocketTimeoutException e) {
            return RESULT_ERROR_TIME_OUT;
        } catch(IOException e) {
            return RESULT_ERROR_TRANS_FAILED;
        }
    }

    public IGameNotify startGameStreaming(String streaming, String roomId, String cloudAppId, String appId) {
        // The empty userId and token are still sent, as lines with no value.
        return startGameStreaming(streaming, roomId, cloudAppId, appId, "", "");
    }

    public IGameNotify startGameStreaming(String streaming, String roomId, String cloudAppId, String appId, String userId, String token) {
        // An empty required field yields null instead of a notify, with no request and no state
        // change.
        if(TextUtils.isEmpty(streaming) || TextUtils.isEmpty(roomId) || TextUtils.isEmpty(cloudAppId) || TextUtils.isEmpty(appId)) return null;
        StringBuilder text = new StringBuilder("streaming=" + streaming + "\nroomId=" + roomId + "\ncloudAppId=" + cloudAppId
                + "\nappId=" + appId + "\nuserId=" + userId + "\ntoken=" + token + "\npodId=" + mPod.podId
                + "\nmode=" + mMode + "\nstate=" + mState + "\n");
        // Settings follow the fixed fields in first-set order, one name=value line each.
        mSettings.forEach((name, value) -> text.append(name).append('=').append(value).append('\n'));
        // Timeout 0 lets this call block until the cloud answers.
        int result = request("stream/" + roomId, text.toString().getBytes(), null, 0);
        if(RESULT_OK == result) setState(EngineStateType.STATE_ACTIVE);
        // The notify only carries the code computed here; a failed start leaves the state
        // unchanged.
        return () -> result;
    }
}
