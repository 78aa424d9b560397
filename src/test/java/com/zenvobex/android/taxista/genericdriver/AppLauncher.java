/*
 * A single JUnit method that runs the app under Robolectric. NATIVE graphics mode lets the decor
 * view be drawn into a real bitmap. The server starts first and is stopped in finally, even when
 * the launch fails. printTexts walks the view tree depth-first and prints each visible text, so
 * the console shows the login screen's contents in layout order.
 */
package com.zenvobex.android.taxista.genericdriver;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import dispatch.DispatchServer;

/**
 * The README's start command, not a test: starts the dispatch server replacement on 127.0.0.1,
 * launches DriverApplication and LoginActivity under Robolectric on a device with Google Play
 * Services, prints the texts the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Started before anything else and stopped in finally, so a failed launch does not leave
        // it running.
        DispatchServer server = DispatchServer.start(18080, 18081);
        try {
            // Registering this package name in the shadow package manager makes the lookup in
            // Global.checkPlayServices succeed.
            PackageInfo playServices = new PackageInfo();
            playServices.packageName = "com.google.android.gms";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);

            // setup takes the activity through create, start and resume and makes it visible, so
            // its views are laid out and have sizes.
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            printTexts(root);

            // The bitmap takes the laid-out size of the decor view; under NATIVE mode, draw
            // renders real pixels into it.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            FileOutputStream out = new FileOutputStream("target/screen.png");
            // PNG is lossless, so the quality of 100 has no effect. The target directory must
            // already exist for the write.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Screen written to target/screen.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint instead, as the screen shows it. An empty field
            // with a hint prints the hint; one with neither prints nothing.
            CharSequence shown = text.getText().length() == 0 && view instanceof EditText ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) {
                System.out.println(shown);
            }
        }
        if (view instanceof ViewGroup) {
            // Children are visited in index order, so the printed lines follow the layout's order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
