/*
 * Runs a thread that reads bytes from a socket channel into one direct buffer and turns them into
 * messages posted to a Handler. run() loops on reads and hands each batch to consumeData(), which
 * picks by state: handshake parsing while connecting, or frame extraction once open or closing.
 * Frame extraction keeps its hex text and expected length across reads, so a frame may arrive
 * split over several reads. Each outcome (handshake result, frame, server error, close, lost
 * connection, error) reaches the master Handler through notify().
 */
package com.example.Study.webSocket;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.example.Study.BaseVolume;
import com.example.Study.NoCopyByteArrayOutputStream;
import com.example.Study.Utf8Validator;
import com.example.Study.interFace.MessageEntity;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

public class WebSocketReader extends Thread {
    private static final String TAG = WebSocketReader.class.getCanonicalName();
    private static final boolean DEBUG = true;

    private static final int STATE_CLOSED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CLOSING = 2;
    private static final int STATE_OPEN = 3;

    private final Handler mMaster;

    private final SocketChannel mSocket;

    private final WebSocketOptions mOptions;

    private final ByteBuffer mFrameBuffer;

    private NoCopyByteArrayOutputStream mMessagePayload;
    private int mState;
    private boolean mStopped = false;

    private Utf8Validator mUtf8Validator = new Utf8Validator();
    byte[] framePayload = null;
    int indexProcess = 0;

    @SuppressLint("DefaultLocale")
    public static String Bytes2HexString(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    public WebSocketReader(Handler master, SocketChannel socket, WebSocketOptions options, String threadName) {

        super(threadName);

        mMaster = master;

        mSocket = socket;

        mOptions = options;

        // The frame buffer is shared by every processing step and is cleared after each batch in
        // open state.
        mFrameBuffer = ByteBuffer
                .allocateDirect(options.getMaxFramePayloadSize() + 14);

        mMessagePayload = new NoCopyByteArrayOutputStream(
                options.getMaxMessagePayloadSize());
        framePayload = new byte[1024];

        // The reader starts in the open state, so consumeData() goes straight to frame extraction
        // and never to processHandshake() unless mState is set to connecting.
        mState = STATE_OPEN;

        Log.d(TAG, "created");
    }

    public void quit() {

        // run() only acts on this when a read returns no bytes; a batch of data is still processed
        // as usual.
        mState = STATE_CLOSED;

        Log.d(TAG, "quit");
    }

    protected void notify(Object message) {

        // The message is delivered on the Handler's own thread, not on this reader thread.
        Message msg = mMaster.obtainMessage();

        msg.obj = message;

        mMaster.sendMessage(msg);
    }

    /**
     * Hex text of the frame being assembled; it survives between reads until a frame completes or
     * is dropped.
     */
    private String oldData = "";
    /**
     * -2 means no length has been read yet for the current frame.
     */
    private int expectedLength = -2;

    @SuppressLint("DefaultLocale")
    private boolean processData() throws Exception {
        int dataLength = 0;

        // After a read the buffer position equals the number of bytes waiting, since the buffer is
        // cleared after each batch.
        dataLength = mFrameBuffer.position();

        if (dataLength > 0) {
            byte[] datas = new byte[dataLength];
            for (int i = 0; i < dataLength; i++) {
                datas[i] = mFrameBuffer.get(i);
            }
            String stringHex = BaseVolume.bytesToHexString(datas);
            mMessagePayload.write(datas);
            Log.e("socket测试","接收数据："+stringHex);
            // accumulate hex pairs until a complete frame with the expected header and length is buffered
            for (int i = 0; i < stringHex.length() / 2; i++) {
                oldData += stringHex.substring(i * 2, (i + 1) * 2);
                // Drops leading byte pairs until the text starts with the marker or is still a
                // prefix of it, so stray bytes before a frame are skipped.
                while (oldData.length() > 0 && !oldData.startsWith("67696369736b79")
                        && !"67696369736b79".startsWith(oldData)) {
                    oldData = oldData.substring(2);
                }
                // More than 18 hex characters means at least 10 bytes, enough to reach the length
                // field in bytes 8 and 9.
                if (oldData.indexOf("67696369736b79") == 0 && oldData.length() > 18) {
                    if (expectedLength == -2) {
                        // Reads bytes 8 and 9 as a big-endian total frame length in bytes, marker
                        // included; hex "0019" gives 25, so 50 hex characters are awaited.
                        expectedLength = Integer.parseInt(oldData.substring(16, 20), 16);
                    }
                    if (oldData.length() < expectedLength * 2) {
                        continue;
                    }
                    // Pairs are added one at a time, so this only fires when the declared length
                    // is below the 10 bytes already held, such as a length of 5 against 20
                    // characters; the frame is discarded.
                    if (oldData.length() > expectedLength * 2) {
                        expectedLength = -2;
                        oldData = "";
                        continue;
                    }
                    String resultData = oldData.substring(oldData.indexOf("67696369736b79"));
                    Log.e("接收数据", "有效数据："+resultData);
                    byte[] finallData=BaseVolume.hexStringToBytes(resultData);
                    // Byte 7 selects the layout; for 0x04 bytes 12 to 17 are an identifier and
                    // data starts at byte 18, any other value passes the whole frame on with the
                    // tag "MQW".
                    if(finallData[7]==(byte)0x04){
                        // A length under 19 would leave no room for the identifier and the data
                        // start.
                        if (expectedLength < 19 || finallData.length < expectedLength) {
                            expectedLength = -2;
                            oldData = "";
                            continue;
                        }
                        // 处理模块发来的数据
                        Log.e("接收数据", "模块发来的数据："+resultData);
                        byte[] bids = new byte[]{finallData[12], finallData[13],finallData[14],finallData[15],finallData[16],finallData[17]};
                        String bid = BaseVolume.bytesToHexString(bids).toUpperCase();
                        // With a length of 25 this calls subBytes with 18 and 6.
                        byte[] trueData = BaseVolume.subBytes(finallData, 18, expectedLength - 18 - 1);
                        onHexTextMessage(trueData, bid);
                    }else {
                        onHexTextMessage(finallData, "MQW");
                    }
                    // Resetting both values starts the search for the next marker with the
                    // remaining pairs of this batch.
                    expectedLength = -2;
                    oldData = "";
                }
            }

            mMessagePayload.reset();
            mFrameBuffer.clear();
        }
        // Always false, so run() calls this once per read.
        return false;
    }

    private boolean processDataN() throws Exception {
        int dataLength = 0;

        dataLength = mFrameBuffer.position();

        if (dataLength > 0) {
            byte[] datas = new byte[dataLength];
            for (int i = 0; i < dataLength; i++) {
                datas[i] = mFrameBuffer.get(i);
            }
            // Appends each batch to framePayload at indexProcess, which only grows here.
            System.arraycopy(datas, 0, this.framePayload, indexProcess, datas.length);
            indexProcess += datas.length;
            Log.e("socket测试", "接收数据："+BaseVolume.bytesToHexString(datas) + " ,剩余容量："+mFrameBuffer.limit());
            mMessagePayload.write(framePayload);
            mMessagePayload.reset();
            mFrameBuffer.clear();
        }
        return false;
    }

    protected void onHandshake(boolean success) {

        notify(new WebSocketMessage.ServerHandshake(success));
    }

    protected void onClose(int code, String reason) {

        notify(new WebSocketMessage.Close(code, reason));
    }

    protected void onPing(byte[] payload) {

        notify(new WebSocketMessage.Ping(payload));
    }

    protected void onPong(byte[] payload) {

        notify(new WebSocketMessage.Pong(payload));
    }

    protected void onTextMessage(String payload, String macAddress) {
        notify(new WebSocketMessage.TextMessage(new MessageEntity(payload, "", macAddress), null));
    }

    //处理数据
    protected void onHexTextMessage(byte[] payload, String macAddress) {
        notify(new WebSocketMessage.HexTextMessage(new MessageEntity(payload, "", macAddress), null));
    }

    protected void onBinaryMessage(byte[] payload) {
        notify(new WebSocketMessage.BinaryMessage(payload));
    }

    private boolean processHandshake() throws UnsupportedEncodingException {

        int pos = 0;
        int eoh = 0;

        // Scans backwards for CR LF CR LF, so eoh ends up just past the last blank line in the
        // buffer.
        for (int i = mFrameBuffer.position() - 4; i >= 0; --i) {

            if (mFrameBuffer.get(i + 0) == 0x0d
                    && mFrameBuffer.get(i + 1) == 0x0a
                    && mFrameBuffer.get(i + 2) == 0x0d
                    && mFrameBuffer.get(i + 3) == 0x0a) {

                eoh = i + 4;
                break;
            }

        }

        boolean res = false;
        boolean serverError = false;

        if (eoh > 0) {

            // Saved before parseHttpStatus(), which moves the buffer position while reading the
            // reason phrase.
            pos = mFrameBuffer.position();

            if (mFrameBuffer.get(0) == 'H' && mFrameBuffer.get(1) == 'T'
                    && mFrameBuffer.get(2) == 'T'
                    && mFrameBuffer.get(3) == 'P') {

                Pair<Integer, String> status = parseHttpStatus();
                if (status.first >= 300) {
                    serverError = true;
                    notify(new WebSocketMessage.ServerError(status.first,
                            status.second));
                }
            }

            // Setting position to eoh and limit to the old position, then compacting, moves any
            // bytes after the headers to the front; 120 bytes with eoh 100 leaves 20 bytes at
            // position 20.
            mFrameBuffer.position(eoh);
            mFrameBuffer.limit(pos);

            mFrameBuffer.compact();

            if (!serverError) {
                // True when bytes follow the headers, so consumeData() runs again and treats them
                // as frame data now that the state is open.
                res = mFrameBuffer.position() > 0;
                mState = STATE_OPEN;
            } else {
                mState = STATE_CLOSED;
                mStopped = true;
                // Returning true makes run() call consumeData() again, which returns false in the
                // closed state, so the inner loop ends.
                res = true;
            }

            onHandshake(!serverError);
        }

        return res;
    }

    private Map<String, String> parseHttpHeaders(byte[] buffer)
            throws UnsupportedEncodingException {

        String hdr = new String(buffer, "UTF-8");

        String[] lines = hdr.split("\r\n");
        Map<String, String> headers = new HashMap<String, String>();

        for (String line : lines) {
            if (line.length() > 0) {
                // Lines with no ": " or with more than one are skipped; a repeated name keeps its
                // last value.
                String[] pair = line.split(": ");
                if (pair.length == 2) {
                    headers.put(pair[0], pair[1]);
                    Log.w(TAG, String.format("'%s'='%s'", pair[0], pair[1]));
                }
            }
        }

        return headers;
    }

    private Pair<Integer, String> parseHttpStatus()
            throws UnsupportedEncodingException {

        // Starts after "HTTP" and skips the version up to the first space.
        int i = 4;

        while (i < mFrameBuffer.position() && mFrameBuffer.get(i) != ' ') {
            ++i;
        }
        ++i;
        int j = i;
        while (j < mFrameBuffer.position() && mFrameBuffer.get(j) != ' ') {
            ++j;
        }
        int status = 0, order = 0;
        // Builds the number digit by digit from the right; for "101" this gives 1 + 0·10 + 1·100 =
        // 101.
        while (j - 1 - order >= i) {
            status += (mFrameBuffer.get(j - 1 - order) - 0x30) * Math.pow(10, order);
            ++order;
        }

        // The reason phrase runs from after the second space up to the carriage return.
        int k = ++j;
        while (k < mFrameBuffer.position() && mFrameBuffer.get(k) != 0x0d) {
            ++k;
        }

        byte[] buffer = new byte[k - j];
        mFrameBuffer.position(j);
        mFrameBuffer.get(buffer, 0, k - j);
        String msg = new String(buffer, "UTF-8");

        Log.w(TAG, String.format("Status: %d (%s)", status, msg));

        return new Pair<Integer, String>(status, msg);
    }

    private boolean consumeData() throws Exception {

        // Open and closing states both go to frame extraction.
        if (mState == STATE_OPEN || mState == STATE_CLOSING) {
            return processData();
        } else if (mState == STATE_CONNECTING) {
            return processHandshake();
        } else if (mState == STATE_CLOSED) {
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void run() {

        Log.d(TAG, "running");

        try {

            // Clearing first makes position 0, so position always counts the bytes read and not
            // yet processed.
            mFrameBuffer.clear();

            do {
                // Data is appended after any bytes that processing left in the buffer.
                int len = mSocket.read(mFrameBuffer);
                if (len > 0) {
                    do {

                    } while (consumeData());
                } else if (mState == STATE_CLOSED) {
                    // A read returning no bytes after quit() ends the loop with a normal close
                    // code of 1000; this is checked before end of stream, so a closed reader
                    // reports a close rather than a lost connection.
                    notify(new WebSocketMessage.Close(1000));
                    mStopped = true;
                } else if (len < 0) {
                    // the peer closed the connection
                    notify(new WebSocketMessage.ConnectionLost());
                    mStopped = true;
                }
            } while (!mStopped);

        } catch (WebSocketException e) {

            Log.d(TAG, "run() : WebSocketException (" + e.toString() + ")");
            notify(new WebSocketMessage.ProtocolViolation(e));

        } catch (SocketException e) {

            Log.d(TAG, "run() : SocketException (" + e.toString() + ")");
            notify(new WebSocketMessage.ConnectionLost());

        } catch (Exception e) {

            Log.d(TAG, "run() : Exception (" + e.toString() + ")");
            notify(new WebSocketMessage.Error(e));

        } finally {

            // Set on every exit path, including exceptions, so mStopped is true once run()
            // returns.
            mStopped = true;
        }

        Log.d(TAG, "ended");
    }

    private static class FrameHeader {
        public int mReserved;

    }

}
