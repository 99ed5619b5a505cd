/*
 * Stand-in for the iFlytek speech SDK (MSC, package com.iflytek.cloud): see SpeechUtility.
 */
package com.iflytek.cloud;

/** Stand-in: told once the recognizer is ready; code is ErrorCode.SUCCESS. */
public interface InitListener {
    void onInit(int code);
}
