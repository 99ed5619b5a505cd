/*
 * Robolectric tests for the QR-code paths. The first test drives a scan from start to end by
 * feeding the camera's preview callback a built NV21 frame that holds an encoded code, then checks
 * the result intent, the list and the server's subscriptions. The second test hands results
 * straight to the list to check its two refusals. The third decodes the bitmap that the share
 * screen shows. tearDown stops the harness only when a test created one.
 */
package com.baozi.Zxing.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.Study.AppHarness;
import com.example.Study.DeviceListActivity;
import com.example.Study.data.DeviceInfoCache;
import com.example.gicisky.HLKStudy.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Adding a device by scanning its QR code, and the code the share screen shows. */
@RunWith(RobolectricTestRunner.class)
public class QrTest {
    private static final String MAC = "CAE494A7A21E";
    private AppHarness phone;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * The module is registered before start(); subscribed decides whether the user already owns
     * it, so the list opens either empty or with one row.
     */
    private DeviceListActivity openListWith(boolean subscribed) throws Exception {
        phone = new AppHarness();
        phone.cloud.addModule(MAC, true, true);
        if (subscribed) {
            phone.cloud.addUser(AppHarness.USER, "888888");
            phone.cloud.subscribe(AppHarness.USER, MAC);
        }
        phone.start();
        return phone.openList().get();
    }

    /**
     * The row view is built from the adapter with no convertView, so the check does not depend on
     * which rows the ListView has laid out.
     */
    private static String state(DeviceListActivity list, int row) {
        ListView lv = list.findViewById(R.id.lvDevice);
        TextView state = lv.getAdapter().getView(row, null, lv).findViewById(R.id.tvState);
        return state.getText().toString();
    }

    @Test
    public void scanningASharedCodeAddsTheDevice() throws Exception {
        DeviceListActivity list = openListWith(false);
        list.findViewById(R.id.tvDelete).performClick();
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());

        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        // The capture screen's camera is read by reflection so its Robolectric shadow can be fed
        // preview frames.
        java.lang.reflect.Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(capture);
        ShadowCamera shadowCamera = Shadow.extract(camera);
        assertTrue(shadowCamera.isPreviewing());

        // an NV21 frame of the camera's preview size showing the code, white around it
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code side is the shorter edge minus 40 pixels, which leaves a 20-pixel white margin
        // on that axis; for example, a 640x480 preview gives a 440-pixel code.
        int w = size.width, h = size.height, side = Math.min(w, h) - 40;
        // NV21 holds a full-size luma plane followed by interleaved chroma at quarter resolution,
        // so it needs w*h*3/2 bytes; for example, 640x480 needs 460800.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Luma 255 is white and chroma 128 is neutral, so the background has no colour before the
        // code's dark modules are written as luma 0.
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        BitMatrix code = new QRCodeWriter().encode(MAC + "&HiLink&设备&TYPE_DEFAULT", BarcodeFormat.QR_CODE, side, side,
                java.util.Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // Centres the code: row y is shifted by half the spare height and column x by
                    // half the spare width, and only luma bytes are written.
                    frame[(y + (h - side) / 2) * w + x + (w - side) / 2] = 0;
                }
            }
        }
        shadowCamera.invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        assertTrue(shadowCamera.isReleased());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals(MAC + "&HiLink&设备&TYPE_DEFAULT", result.getStringExtra("result"));

        // Passes the scan result back to the list as if CaptureActivity had returned it; the list
        // must then subscribe the user and show the device as online.
        shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, result);
        String online = list.getString(R.string.device_online);
        AppHarness.waitFor(() -> online.equals(state(list, 0)));
        assertEquals(Arrays.asList(MAC), phone.cloud.getSubscriptions(AppHarness.USER));
        assertEquals(1, ((ListView) list.findViewById(R.id.lvDevice)).getAdapter().getCount());
    }

    @Test
    public void aCodeWithoutHiLinkOrOfAListedDeviceIsRefused() throws Exception {
        DeviceListActivity list = openListWith(true);
        ListView lv = list.findViewById(R.id.lvDevice);
        AppHarness.waitFor(() -> lv.getAdapter().getCount() == 1);
        list.findViewById(R.id.tvDelete).performClick();
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("result", "AABBCCDDEEFF&x&y&TYPE_DEMO"));
        assertEquals("请扫描有效二维码", ShadowToast.getTextOfLatestToast());
        list.findViewById(R.id.tvDelete).performClick();
        // A lower-case MAC of a device already in the list is refused, which shows the MAC is
        // compared regardless of case; the row count stays at one.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("result", MAC.toLowerCase() + "&HiLink&设备&TYPE_DEMO"));
        assertEquals(list.getString(R.string.device_haved), ShadowToast.getTextOfLatestToast());
        assertEquals(1, lv.getAdapter().getCount());
    }

    @Test
    public void theShareScreenShowsTheDevicesCode() throws Exception {
        // The name contains an ampersand, yet fields[0] and fields[3] must still be the MAC and
        // the type, so the encoded text must not let the name split into extra fields.
        DeviceInfoCache device = new DeviceInfoCache("", "客厅&灯", "888888", MAC, "TYPE_DEMO");
        ShareDeviceActivity share = Robolectric.buildActivity(ShareDeviceActivity.class,
                new Intent().putExtra("DEVICE", device)).setup().get();
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.imgShare)).getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // RGBLuminanceSource and HybridBinarizer turn the ARGB pixels into black and white for
        // QRCodeReader; a failed decode throws, and the test fails.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
        String[] fields = text.split("&");
        assertEquals(MAC, fields[0]);
        assertTrue(text.contains("HiLink"));
        assertEquals("TYPE_DEMO", fields[3]);
    }
}
