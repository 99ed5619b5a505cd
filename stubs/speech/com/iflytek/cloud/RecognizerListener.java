/*
 * Stand-in for the iFlytek speech SDK (MSC, package com.iflytek.cloud): see SpeechUtility.
 */
package com.iflytek.cloud;

import android.os.Bundle;

/**
 * Stand-in: the recognizer's callbacks, on the main thread. This stand-in has no audio, so it never
 * calls onVolumeChanged, and it raises no onEvent; both are here so that listeners are written as
 * for the real SDK.
 */
public interface RecognizerListener {
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    /** isLast is true on the session's last result */
    void onResult(RecognizerResult results, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
