/*
 * Stand-in for com.zxing.activity.CaptureActivity, the QR scanner screen apps copy from a zxing
 * demo (camera preview + decoding). The phone camera is a device that cannot be had here, so what
 * "the camera sees" is a picture file: the Intent extra "capture_picture" names it, or else the
 * system property "capture.picture". Like a camera that keeps looking, the screen reads that file
 * every SCAN_INTERVAL ms and decodes it with zxing core; the first QR code found is returned as
 * result 201 with its text in "cameraid". Extras: "isLocalUID" (scanning a sharing UID) and
 * "isActiveCode" (scanning a cloud activation code) choose the title and the hint; without either
 * it scans a device ID. It asks for the CAMERA permission itself and closes when refused.
 */
package com.zxing.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.vallavo.p2pclient.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {
    private static final String TAG = "CaptureActivity";
    private static final int SCAN_INTERVAL = 500;
    private static final int REQUEST_CAMERA = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader mReader = new MultiFormatReader();
    private ImageView mPreview;
    private TextView mHint;
    private String mLastSeen = null;
    private boolean mScanning = false;

    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mScanning)
                return;
            String text = scanOnce();
            if (text != null) {
                mScanning = false;
                Intent data = new Intent();
                data.putExtra("cameraid", text);
                setResult(201, data);
                finish();
                return;
            }
            mHandler.postDelayed(this, SCAN_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.zxing_capture);

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        mReader.setHints(hints);

        Intent intent = getIntent();
        TextView title = (TextView) findViewById(R.id.tv_camera_setting);
        mHint = (TextView) findViewById(R.id.capture_hint_tv);
        mPreview = (ImageView) findViewById(R.id.capture_preview_iv);
        if (intent.getBooleanExtra("isActiveCode", false)) {
            title.setText(R.string.capture_title_active_code);
            mHint.setText(R.string.capture_hint_active_code);
        } else if (intent.getBooleanExtra("isLocalUID", false)) {
            title.setText(R.string.capture_title_local_uid);
            mHint.setText(R.string.capture_hint_local_uid);
        } else {
            title.setText(R.string.capture_title_device);
            mHint.setText(R.string.capture_hint_device);
        }
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < 23
                || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            startScan();
    }

    @Override
    protected void onPause() {
        mScanning = false;
        mHandler.removeCallbacks(mScanRunnable);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA)
            return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void startScan() {
        if (mScanning)
            return;
        mScanning = true;
        mHandler.post(mScanRunnable);
    }

    /** The file the camera "sees": the extra first, then the system property. */
    private File pictureFile() {
        String path = getIntent().getStringExtra("capture_picture");
        if (path == null || path.length() == 0)
            path = System.getProperty("capture.picture");
        return path == null || path.length() == 0 ? null : new File(path);
    }

    /** Reads the picture when it is new or changed and returns the QR text in it, else null. */
    private String scanOnce() {
        File file = pictureFile();
        if (file == null || !file.isFile())
            return null;
        String seen = file.lastModified() + "/" + file.length();
        if (seen.equals(mLastSeen))
            return null;
        mLastSeen = seen;
        Bitmap bitmap = null;
        try (InputStream in = new FileInputStream(file)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + file + ": " + e);
        }
        if (bitmap == null) {
            Log.e(TAG, "not a picture: " + file);
            return null;
        }
        mPreview.setImageBitmap(bitmap);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
            Log.d(TAG, "decoded: " + result.getText());
            return result.getText();
        } catch (NotFoundException e) {
            Log.d(TAG, "no QR code in " + file);
            return null;
        } finally {
            mReader.reset();
        }
    }
}
