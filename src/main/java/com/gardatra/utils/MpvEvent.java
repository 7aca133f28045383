/*
 * Listener for playback events: time progress, end of play, audio and subtitle track changes,
 * command info and errors.
 */
package com.gardatra.utils;

public interface MpvEvent {
    void onTimeChanged(long curTime,long totalTime);
    void onPlayEnd(boolean isEnd);
    void onAudioTrackChanged(String songName);
    void onSubtitleTrackChanged(String subTitleName);

    void onCmdInfoChanged(String cmdInfo);

    void onError(String errorInfo);
}
