/*
 * Tests the `sign` action's two signature pads. openPads starts the action and opens the pads,
 * strokes go straight to each pad view, and validate clicks confirm and then waits both for a JSON
 * array of saved paths on the callback and for the pad fragment's removal. Index 0 is the first
 * pad and index 1 is the second, which must be signed before anything is saved. Cancel reports
 * "cancel" as an error, and a pdf option hands the file to the viewer.
 */
package obdetro.cordova.obdetro;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.github.barteksc.pdfviewer.PDFView;
import com.scoplan.terrain.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/**
 * Two signature pads (`sign`); the second, the driver's, is required.
 */
public class SignatureTest extends PluginTestBase {
    private CameraMultiple plugin;

    private String openPads() {
        String id = exec("sign", "{}");
        plugin = plugin();
        tap(activity.findViewById(R.id.fabsign));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawcontainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabvalid).getVisibility());
        return id;
    }

    private JSONArray validate(String id) throws Exception {
        // No idle here: waitFor runs the captures, each at its own millisecond.
        activity.findViewById(R.id.fabvalid).performClick();
        // The success arrives before the fragment is removed, so the two are awaited in turn.
        waitFor(() -> result(id) != null);
        waitFor(() -> !plugin.drawFragement.isAdded());
        return new JSONArray(result(id));
    }

    private static void assertSigned(String path) {
        assertTrue(new File(path).getName().startsWith("CR_SIGN_"));
        Bitmap pad = BitmapFactory.decodeFile(path);
        // The stroke runs along y = 100 from x = 100 to 500, so (300, 100) lies on the line and
        // (300, 300) lies well below it.
        assertTrue(isDark(pad.getPixel(300, 100)));
        // OR-ing 0x0f0f0f hides JPEG noise in the low four bits of each channel: 0xFFF3F8F1
        // becomes 0xFFFFFFFF, which is Color.WHITE.
        assertEquals(Color.WHITE, pad.getPixel(300, 300) | 0x0f0f0f);
    }

    @Test
    public void bothPadsAreSavedInOrder() throws Exception {
        String id = openPads();
        stroke(plugin.drawFragement.rect, 100, 100, 500, 100);
        stroke(plugin.drawFragement.rect2, 100, 100, 500, 100);
        JSONArray pictures = validate(id);
        assertEquals(2, pictures.length());
        assertNotEquals(pictures.getString(0), pictures.getString(1));
        assertSigned(pictures.getString(0));
        assertSigned(pictures.getString(1));
    }

    @Test
    public void secondPadAloneGivesAnEmptyFirst() throws Exception {
        String id = openPads();
        stroke(plugin.drawFragement.rect2, 100, 100, 500, 100);
        JSONArray pictures = validate(id);
        // With the first pad blank, its entry is an empty string, which keeps the second pad's
        // path at index 1.
        assertEquals("", pictures.getString(0));
        assertSigned(pictures.getString(1));
    }

    @Test
    public void driverSignatureIsRequired() throws Exception {
        String id = openPads();
        stroke(plugin.drawFragement.rect, 100, 100, 500, 100);
        tap(activity.findViewById(R.id.fabvalid));
        // With only the first pad signed, validation is refused with a dialog, nothing is sent to
        // the callback and the pads stay open.
        answer(dialog("La signature du conducteur est requise."), AlertDialog.BUTTON_POSITIVE);
        assertNull(result(id));
        assertTrue(plugin.drawFragement.isAdded());
    }

    @Test
    public void cancelClosesAndTellsTheCaller() throws Exception {
        String id = openPads();
        tap(activity.findViewById(R.id.fabcancel));
        assertFalse(plugin.drawFragement.isAdded());
        // Cancel reaches the caller as an error payload, not as a success.
        assertEquals("cancel", failure(id));
    }

    @Test
    public void padsAreDroppedWhenTheActivityIsRecreated() throws Exception {
        openPads();
        controller.recreate();
        idle();
        // The recreated activity holds no fragment with id 104, so the pads are not restored.
        assertNull(controller.get().getFragmentManager().findFragmentById(104));
    }

    @Test
    public void pdfIsHandedToTheViewer() throws Exception {
        // The viewer decodes in the background through native pdfium, which fails in the JVM and
        // recycles the view again; held, the decoding leaves the view loading.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        exec("sign", "{pdf: '" + writeImage("doc.pdf", 10, 10, Color.WHITE) + "'}");
        // With decoding held, the check is only that handing over the file leaves the view
        // unrecycled.
        assertFalse(((PDFView) activity.findViewById(R.id.pdfView)).isRecycled());
    }
}
