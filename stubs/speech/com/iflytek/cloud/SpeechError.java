/*
 * Stand-in for the iFlytek speech SDK (MSC, package com.iflytek.cloud): see SpeechUtility.
 */
package com.iflytek.cloud;

/** Stand-in: an error reported to RecognizerListener.onError. */
public class SpeechError extends Exception {
    private final int mErrorCode;
    private final String mDescription;

    SpeechError(int errorCode, String description) {
        super(description);
        mErrorCode = errorCode;
        mDescription = description;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /** The description, followed by the code when includeCode is true. */
    public String getPlainDescription(boolean includeCode) {
        if (includeCode) {
            return mDescription + ".(错误码:" + mErrorCode + ")";
        }
        return mDescription;
    }
}
