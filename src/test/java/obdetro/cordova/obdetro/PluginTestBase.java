package obdetro.cordova.obdetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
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
    protected CordovaActivity activity;
    protected CordovaWebView appView;
    private NativeToJsMessageQueue queue;
    private final Map<String, String> results = new HashMap<String, String>();
    private int callbacks;

    @Before
    public void startCordova() throws Exception {
        Picto.fm = null;
        Picto.dfm = null;
        Picto.pick = null;
        Picto.isElPending = false;
        ZoomView.zoomActived = true;
        DsPhotoEditorActivity.intentResult = null;
        activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        activity.loadUrl("file:///android_asset/www/index.html");
        appView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        queue = (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, "nativeToJsMessageQueue").get(appView);
        queue.setBridgeMode(0);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Sends the action with its options object, as cordova.exec does, and returns the callback id. */
    protected String exec(String action, String options) {
        String callbackId = "CameraMultiple" + (++callbacks);
        appView.getPluginManager().exec("CameraMultiple", action, callbackId, "[" + options + "]");
        idle();
        return callbackId;
    }

    /** The payload of the success sent to the callback, or null while none was sent. */
    protected String result(String callbackId) {
        String encoded = queue.popAndEncode(false);
        while (encoded != null && !encoded.isEmpty()) {
            int space = encoded.indexOf(' ');
            int length = Integer.parseInt(encoded.substring(0, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            encoded = encoded.substring(space + 1 + length);
            String[] parts = message.split(" ", 3);
            assertEquals("status of " + message, 'S', parts[0].charAt(0));
            results.put(parts[1], parts[2].startsWith("s") ? parts[2].substring(1) : parts[2]);
            if (encoded.isEmpty())
                encoded = queue.popAndEncode(false);
        }
        return results.get(callbackId);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the save threads work. */
    protected void waitFor(BooleanSupplier condition) {
        long end = SystemClock.uptimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (SystemClock.uptimeMillis() > end)
                fail("timed out");
            try {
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
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    protected static boolean isDark(int pixel) {
        return Color.red(pixel) < 80 && Color.green(pixel) < 80 && Color.blue(pixel) < 80;
    }
}
