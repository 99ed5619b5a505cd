/*
 * Stand-in for the iFlytek speech SDK (MSC, package com.iflytek.cloud): see SpeechUtility.
 */
package com.iflytek.cloud;

/** Stand-in: the parameter names and values the app sets. */
public class SpeechConstant {
    public static final String ENGINE_TYPE = "engine_type";
    public static final String TYPE_CLOUD = "cloud";
    /** "json" (the default) or "plain" */
    public static final String RESULT_TYPE = "result_type";
}
