/*
 * The single test starts the launcher activity named in the manifest rather than a fixed class. It
 * ticks the agreement box and presses agree, then builds MainActivity from the intent the
 * agreement screen started. It then polls until the application reports registration state 0.
 * show() runs pending main-looper work before it captures a screen, and png() forces a layout at
 * the view's own size before drawing. A dialog left open after the dial pad appears is captured as
 * a third image.
 */
package com.zennolor.MobileSoftphoneV3;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;


/**
 * The start: runs the app in Robolectric from the manifest's launcher, with the PBX and the
 * softphone server stand-ins on loopback, agrees to the EULA as a user taps, and shows the dial
 * pad. Each screen's visible texts are printed and a PNG of it is written under target/start/.
 * Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The stand-ins, and the account and servers as a user enters them on the settings screen.
        PbxRig rig = new PbxRig("MPR-0001", "101");
        Application app = rig.app;
        // Granted before any activity is built, so every screen created below finds these
        // permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is resolved from the launch intent's component, so the test follows whatever
        // activity the manifest marks as launcher; setup() takes it through create, start and
        // resume.
        Activity eula = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(eula, "1-eula");
        // The box is ticked before agree is pressed, in the order a user would do it.
        eula.findViewById(R.id.cbox_doui).performClick();
        eula.findViewById(R.id.btn_agree).performClick();

        // getNextStartedActivity returns the intent the agreement screen fired when agree was
        // pressed, so MainActivity starts with that intent's extras.
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(eula).getNextStartedActivity()).setup().get();
        // The registration chain runs until the licence check answers.
        for (int i = 0; i < 250 && rig.app.getRegisterState() != 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        show(main, "2-dialpad");
        // getLatestDialog is null when no dialog was shown, so the third image exists only when
        // one appeared.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            print("dialog", dialog.getWindow().getDecorView());
            png(dialog.getWindow().getDecorView(), "3-dialog");
        }
        rig.close();
    }

    private static void show(Activity activity, String name) throws Exception {
        // Runs queued main-looper work such as pending layout and adapter updates, so the texts
        // and image reflect the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        print(activity.getClass().getSimpleName(), root);
        png(root, name);
    }

    private static void print(String title, View root) {
        System.out.println("=== " + title);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so a visible
        // child under an invisible parent is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so their labels print as well; empty
        // texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void png(View root, String name) throws Exception {
        // A view that has never been laid out reports size 0; it is then drawn at 1080 by 1920
        // instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        // EXACTLY specs followed by layout force the tree to this size, so draw() paints the full
        // screen even for a view that was never attached to a real window.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the process working directory, which is the project folder under
        // Maven.
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  [" + name + ".png]");
    }
}
