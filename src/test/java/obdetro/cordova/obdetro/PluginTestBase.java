package obdetro.cordova.obdetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;
import com.scoplan.terrain.R;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as a user does: Cordova's activity loads its page, Cordova creates CameraMultiple
 * from config.xml, and actions go through its PluginManager as the JS bridge sends them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PluginTestBase {
    protected ActivityController<CordovaActivity> controller;
    protected CordovaActivity activity;
    protected OptionFragment option;
    protected Uri image;
    protected CordovaWebView appView;
    private NativeToJsMessageQueue queue;
    /**
     * Payloads by callback id, filled by read; a later message for the same id replaces the
     * earlier one.
     */
    private final Map<String, String> results = new HashMap<String, String>();
    private final Map<String, String> failures = new HashMap<String, String>();
    /**
     * Numbers the callback ids, so ids are unique within a test.
     */
    private int callbacks;

    @Before
    public void startCordova() throws Exception {
        // These statics outlive each test's activity in the shared JVM; reset so one test's state
        // never reaches the next.
        Picto.fm = null;
        Picto.dfm = null;
        Picto.pick = null;
        Picto.isElPending = false;
        ZoomView.zoomActived = true;
        DsPhotoEditorActivity.intentResult = null;
        // FileProvider keeps the folders of the first test's app; each test has new ones.
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        controller = Robolectric.buildActivity(CordovaActivity.class).setup();
        activity = controller.get();
        String url = "file:///android_asset/www/index.html";
        activity.loadUrl(url);
        appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        // The page finishes loading as in a browser, or Cordova's 20 s load timeout shows its
        // error dialog during a later test.
        WebView web = (WebView) appView.getView();
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, "nativeToJsMessageQueue").get(appView);
        // read pulls the plugin's answers from this queue with popAndEncode.
        queue.setBridgeMode(0);
    }

    /** Opens `draw` on a green photo (800x600 unless given), with the earlier annotations given. */
    protected String openPhoto(String annotations) throws Exception {
        return openPhoto(800, 600, annotations);
    }

    protected String openPhoto(int width, int height, String annotations) throws Exception {
        // Permissions and a camera app must exist before draw runs.
        grantAndInstallCamera();
        image = writeImage("photo.jpg", width, height, Color.GREEN);
        // The annotations go inside the options object, so they must start with a comma, as ",
        // images: [...]", or be empty.
        String id = exec("draw", "{type: 2, path: '" + image + "'" + annotations + "}");
        option = plugin().optionFragment;
        return id;
    }

    /** Taps the palette's picto at that index. */
    protected void choose(int picto) {
        tap(option.gethMenus().getChildAt(picto).findViewById(R.id.picto));
    }

    /** Grants the camera and storage permissions and installs a camera app. */
    protected void grantAndInstallCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Only a resolvable entry: no camera activity runs, and camera answers the request itself.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    protected void tap(View view) {
        view.performClick();
        // Runs the work the click posted to the main looper.
        idle();
    }

    /** The dialog shown last, checked by its message when one is given. */
    protected AlertDialog dialog(String message) {
        // With a null message this may return an older dialog if none was just shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (message != null)
            assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    protected void answer(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** A finger stroke on the view, from (x1, y1) to (x2, y2) in its coordinates. */
    protected static void stroke(View view, float x1, float y1, float x2, float y2) {
        // Twelve events 1 ms apart: down, ten moves in equal steps, up; from x 100 to 500 each
        // step is 40.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    /** Two fingers moving apart along the view's centre line, from distance d1 to d2. */
    protected static void pinch(View view, float d1, float d2) {
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        // The first and last events carry one pointer, because twoFingers gives one pointer when
        // the distance is 0.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        // The second finger's down and up carry pointer index 1 in the action.
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d1));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_MOVE, cx, cy, d1 + (d2 - d1) * i / 10));
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, d2));
        view.dispatchTouchEvent(twoFingers(t, MotionEvent.ACTION_UP, cx, cy, 0));
    }

    private static MotionEvent twoFingers(long t, int action, float cx, float cy, float distance) {
        // A distance of 0 yields a single pointer at the centre.
        int count = distance == 0 ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The two fingers sit at distance/2 either side of the centre, so their spacing equals
            // distance.
            coords[i].x = cx + (i == 0 ? -distance / 2 : distance / 2);
            coords[i].y = cy;
        }
        return MotionEvent.obtain(t, t, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The camera app answers the last shot it was asked for: a photo of that colour, or a cancel. */
    protected void camera(Integer color) throws Exception {
        camera(color, null);
    }

    /** As camera(color), the app answering with that intent. */
    protected void camera(Integer color, Intent data) throws Exception {
        // Fails unless the last activity started for result was a capture request.
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        if (color != null) {
            Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            photo.eraseColor(color);
            // Writes the photo to the EXTRA_OUTPUT URI, as a camera app does; a cancel writes
            // nothing.
            try (OutputStream out = activity.getContentResolver().openOutputStream(
                    (Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        // The data intent is null unless one is given.
        shadowOf(activity).receiveResult(shot.intent, color != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle();
    }

    protected CameraMultiple plugin() {
        return (CameraMultiple) appView.getPluginManager().getPlugin("CameraMultiple");
    }

    protected Bitmap decode(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Sends the action with its options object, as cordova.exec does, and returns the callback id. */
    protected String exec(String action, String options) {
        String callbackId = "CameraMultiple" + (++callbacks);
        // The arguments are a JSON array whose only element is the options object, e.g. "[{}]".
        appView.getPluginManager().exec("CameraMultiple", action, callbackId, "[" + options + "]");
        idle();
        return callbackId;
    }

    /** The payload of the error sent to the callback, or null while none was sent. */
    protected String failure(String callbackId) {
        read();
        return failures.get(callbackId);
    }

    /** The payload of the success sent to the callback, or null while none was sent; no error was. */
    protected String result(String callbackId) {
        read();
        // result fails if an error was sent to that callback.
        assertNull("error sent to " + callbackId, failures.get(callbackId));
        return results.get(callbackId);
    }

    private void read() {
        // Each message is its length, a space, then the text; e.g. "25 S01 CameraMultiple1 sdone"
        // stores "done" under CameraMultiple1 as a success.
        String encoded = queue.popAndEncode(false);
        while (encoded != null && !encoded.isEmpty()) {
            int space = encoded.indexOf(' ');
            int length = Integer.parseInt(encoded.substring(0, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            encoded = encoded.substring(space + 1 + length);
            String[] parts = message.split(" ", 3);
            (parts[0].charAt(0) == 'S' ? results : failures).put(parts[1], parts[2].startsWith("s") ? parts[2].substring(1) : parts[2]);
            if (encoded.isEmpty())
                encoded = queue.popAndEncode(false);
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while the save threads work. Its clock moves
     * on after each task, as real time does, so two tasks (two pads' captures) never share a
     * millisecond.
     */
    protected void waitFor(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The limit counts the shadow clock, which moves at least 20 ms per round, so at most
        // about 1000 rounds run before failing.
        long end = SystemClock.uptimeMillis() + 20000;
        while (true) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            while (!looper.isIdle()) {
                looper.runOneTask();
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            }
            if (condition.getAsBoolean())
                return;
            if (SystemClock.uptimeMillis() > end)
                fail("timed out");
            try {
                // A real sleep lets the background threads progress, since the shadow clock does
                // not move them.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A JPEG in the app's pictures folder, one colour. */
    protected Uri writeImage(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        // The same name within a test overwrites the earlier file.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // A file URI; openPhoto and the tests place its text inside a JS string.
        return Uri.fromFile(file);
    }

    protected static boolean isDark(int pixel) {
        // Each channel under 80 leaves room for JPEG noise around black.
        return Color.red(pixel) < 80 && Color.green(pixel) < 80 && Color.blue(pixel) < 80;
    }
}
