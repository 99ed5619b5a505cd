/*
 * Stand-in for the iFlytek speech SDK (MSC, package com.iflytek.cloud): see SpeechUtility.
 */
package com.iflytek.cloud;

/** Stand-in: one recognition result, as RecognizerListener.onResult gets it. */
public class RecognizerResult {
    private final String mResult;

    RecognizerResult(String result) {
        mResult = result;
    }

    /**
     * With result_type "json" (the default), the dictation JSON: {"sn":1,"ls":true,"ws":[{"cw":[{"w":"..."}]}]}
     * (the text is the "w" values of "ws" joined); with "plain", the text itself.
     */
    public String getResultString() {
        return mResult;
    }
}
