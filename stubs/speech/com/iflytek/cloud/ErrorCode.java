/*
 * Stand-in for the iFlytek speech SDK (MSC, package com.iflytek.cloud): see SpeechUtility.
 */
package com.iflytek.cloud;

/** Stand-in: the error codes this stand-in gives. */
public class ErrorCode {
    public static final int SUCCESS = 0;
    /** the session ended with no speech heard */
    public static final int MSP_ERROR_NO_DATA = 10118;
}
