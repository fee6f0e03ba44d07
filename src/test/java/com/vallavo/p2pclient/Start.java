package com.vallavo.p2pclient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The host's part of starting the program: Android would start the launcher activity; here Robolectric does.
 * Run: mvn test -Dtest=Start (optionally -Dstart.activity=fully.qualified.Activity to open another screen, and
 * -Dstart.device=DID -Dstart.password=PWD to add that device, wait until it is online and pass it as "didlist").
 * The host has no hardware video decoder, so the app's own setting selects software decoding.
 * The account server stand-in (stubs/stubserver) runs on this machine and the device stand-in answers behind
 * NativeCaller. Prints the visible texts of the screen and writes target/start-<Activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        stubserver.AccountServerStub.start();
        BridgeService.mSelf.setDecodeMode(false);
        String name = System.getProperty("start.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            name = intent.getComponent().getClassName();
        } else {
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
        }
        String did = System.getProperty("start.device", "");
        if (!did.isEmpty()) {
            BridgeService.mSelf.addCamera(did, did, "admin", System.getProperty("start.password", ""));
            for (int i = 0; i < 200 && BridgeService.mSelf.getCamera(did).mIPCNetSysInfo.video_input == null; i++) {
                Thread.sleep(50);
            }
            intent.putStringArrayListExtra("didlist", new ArrayList<>(Collections.singletonList(did)));
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Video and other callbacks arrive on background threads for a few seconds.
        for (int i = 0; i < (did.isEmpty() ? 1 : 60); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(did.isEmpty() ? 0 : 50);
        }
        show(activity);
    }

    /** Prints the texts the user sees and saves a screenshot of the activity's window. */
    static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", "start-" + activity.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static void printTexts(View v) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                System.out.println("  " + t);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }
}
