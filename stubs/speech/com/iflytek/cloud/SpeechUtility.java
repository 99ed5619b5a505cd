/*
 * Stand-in for the iFlytek speech SDK (MSC, package com.iflytek.cloud), which no package registry
 * serves. Plain Java, built with the app from stubs/speech. It has no cloud recognizer and no
 * microphone: see SpeechRecognizer.speak for how a phrase is "said" to it.
 */
package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in: the SDK's entry point. As with the real SDK, recognizers can only be created once
 * createUtility has been called (the app does so in its Application).
 */
public class SpeechUtility {
    private static SpeechUtility sUtility = null;

    private SpeechUtility() {
    }

    /**
     * @param params "appid=..." as the real SDK takes it; not checked, there is no cloud account
     */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (sUtility == null) {
            sUtility = new SpeechUtility();
        }
        return sUtility;
    }

    static synchronized SpeechUtility getUtility() {
        return sUtility;
    }
}
