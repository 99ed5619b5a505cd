/*
 * Stand-in for the iFlytek speech SDK (MSC, package com.iflytek.cloud): see SpeechUtility.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Stand-in for the cloud dictation recognizer and the phone's microphone.
 *
 * It turns into text only what is said to it through {@link #speak(String)}, the call a test makes
 * where a phone's user would speak. A session runs from startListening:
 * <ul>
 * <li>a phrase spoken while listening ends the session: onEndOfSpeech, then onResult(result, true);</li>
 * <li>stopListening with nothing heard: onEndOfSpeech, then onError(ErrorCode.MSP_ERROR_NO_DATA);</li>
 * <li>cancel ends the session silently, also dropping callbacks not yet delivered.</li>
 * </ul>
 * Callbacks are posted to the main thread, as the real SDK delivers them.
 */
public class SpeechRecognizer {
    /** the last recognizer created, the one the "microphone" feeds */
    private static SpeechRecognizer sRecognizer = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final HashMap<String, String> mParams = new HashMap<String, String>();
    private RecognizerListener mListener = null;
    private boolean mListening = false;
    /** counts sessions; callbacks of an older (cancelled or restarted) session are dropped */
    private int mSession = 0;

    private SpeechRecognizer() {
    }

    /**
     * As the real SDK: null if SpeechUtility.createUtility was not called first.
     */
    public static synchronized SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        if (SpeechUtility.getUtility() == null) {
            return null;
        }
        sRecognizer = new SpeechRecognizer();
        if (listener != null) {
            sRecognizer.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInit(ErrorCode.SUCCESS);
                }
            });
        }
        return sRecognizer;
    }

    public synchronized boolean setParameter(String key, String value) {
        if (value == null) {
            mParams.remove(key);
        } else {
            mParams.put(key, value);
        }
        return true;
    }

    /**
     * Opens the "microphone". A session still running is dropped as by cancel.
     */
    public synchronized int startListening(RecognizerListener listener) {
        mSession++;
        mListener = listener;
        mListening = true;
        final int session = mSession;
        final RecognizerListener l = listener;
        post(session, new Runnable() {
            @Override
            public void run() {
                l.onBeginOfSpeech();
            }
        });
        // Always SUCCESS in this stub, unlike the real SDK, which returns an error code when a
        // session cannot start.
        return ErrorCode.SUCCESS;
    }

    /** Ends the session; with nothing heard the listener gets onError. */
    public synchronized void stopListening() {
        if (!mListening) {
            return;
        }
        mListening = false;
        final RecognizerListener l = mListener;
        mListener = null;
        post(mSession, new Runnable() {
            @Override
            public void run() {
                l.onEndOfSpeech();
                l.onError(new SpeechError(ErrorCode.MSP_ERROR_NO_DATA, "您好像没有说话哦"));
            }
        });
    }

    /** Ends the session with no callback. */
    public synchronized void cancel() {
        mSession++;
        mListening = false;
        mListener = null;
    }

    public synchronized boolean isListening() {
        return mListening;
    }

    /**
     * Stand-in call: the phone's user says phrase. The recognizer listening at that moment hears it
     * and reports it as its session's result.
     *
     * @return true if a recognizer was listening and heard it
     */
    public static boolean speak(String phrase) {
        SpeechRecognizer recognizer;
        synchronized (SpeechRecognizer.class) {
            recognizer = sRecognizer;
        }
        return recognizer != null && recognizer.hear(phrase);
    }

    private synchronized boolean hear(String phrase) {
        if (!mListening || phrase == null) {
            return false;
        }
        mListening = false;
        final RecognizerListener l = mListener;
        mListener = null;
        final RecognizerResult result = new RecognizerResult(format(phrase));
        post(mSession, new Runnable() {
            @Override
            public void run() {
                l.onEndOfSpeech();
                l.onResult(result, true);
            }
        });
        return true;
    }

    /** The result as result_type asks: the text itself for "plain", else the dictation JSON. */
    private String format(String phrase) {
        if ("plain".equals(mParams.get(SpeechConstant.RESULT_TYPE))) {
            return phrase;
        }
        try {
            JSONObject word = new JSONObject().put("w", phrase);
            JSONObject ws = new JSONObject().put("cw", new JSONArray().put(word));
            return new JSONObject().put("sn", 1).put("ls", true).put("ws", new JSONArray().put(ws)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void post(final int session, final Runnable callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (SpeechRecognizer.this) {
                    if (session != mSession) {
                        return;
                    }
                }
                callback.run();
            }
        });
    }
}
