/*
 * Drives the `edit` action end to end: the Cordova activity starts the photo editor for a result,
 * each test builds that editor from the started intent, taps its bar to start a tool, and builds
 * the tool from the intent the editor started. Results travel back the same way, from tool to
 * editor and from editor to the Cordova activity, where result(id) reads the success sent to the
 * callback. The measure tests share the measure field and check its sticker view's pixels through
 * barPixels. They read the composite from DsPhotoEditorActivity.intentResult, a static that the
 * base class clears before each test.
 */
package obdetro.cordova.obdetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;
import com.dsphotoeditor.sdk.activity.DsPhotoEditorCropActivity;
import com.dsphotoeditor.sdk.activity.DsPhotoEditorDrawActivity;
import com.dsphotoeditor.sdk.activity.DsPhotoEditorTextActivity;
import com.dsphotoeditor.sdk.ui.stickerview.StickerView;
import com.scoplan.terrain.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo editor (`edit`) with the app's bottom bar, and the measure tool.
 */
public class PhotoEditorTest extends PluginTestBase {
    /**
     * The editor start as the Cordova activity saw it; leave answers this same intent so the
     * plugin receives the editor's result.
     */
    private ShadowActivity.IntentForResult editing;
    private DsPhotoEditorActivity editor;

    private String openEditor() throws Exception {
        return openEditor(800, 600);
    }

    private String openEditor(int width, int height) throws Exception {
        // Opens `edit` on a one-colour green JPEG of the given size and returns the Cordova
        // callback id; the next activity started for a result is taken as the editor.
        String id = exec("edit", "{path: '" + writeImage("edit.jpg", width, height, Color.GREEN) + "'}");
        editing = shadowOf(activity).getNextStartedActivityForResult();
        // setup() takes the editor through create, start and resume, so its bar buttons exist
        // before tool() taps them.
        editor = Robolectric.buildActivity(DsPhotoEditorActivity.class, editing.intent).setup().get();
        return id;
    }

    /** Taps the bar button and returns the tool started, checking its request code and toolType. */
    private Intent tool(int button, int requestCode, int toolType, Class<?> type) {
        tap(editor.findViewById(button));
        // The tool is started by the editor, not by the Cordova activity, so the editor's shadow
        // is the one read.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        assertEquals(toolType, editor.toolType);
        return started.intent;
    }

    private String leave(String id, Intent answer) {
        // The editor's answer is fed back to the Cordova activity as an OK result; result(id) then
        // also checks that no error reached that callback.
        shadowOf(activity).receiveResult(editing.intent, Activity.RESULT_OK, answer);
        return result(id);
    }

    @Test
    public void barStartsEachToolWithItsCodes() throws Exception {
        openEditor();
        // Crop uses request code 3 and toolType 6, text uses 2 and 14, and draw uses 4 and 12. The
        // sticker button reuses text's 2 and 14 but starts the measure activity. Each tool gets
        // the editor's own HD bitmap instance through its static original.
        tool(R.id.ds_photo_editor_btn_crop, 3, 6, DsPhotoEditorCropActivity.class);
        assertSame(editor.getHdBitmap(), DsPhotoEditorCropActivity.original);
        tool(R.id.ds_photo_editor_btn_text, 2, 14, DsPhotoEditorTextActivity.class);
        assertSame(editor.getHdBitmap(), DsPhotoEditorTextActivity.original);
        tool(R.id.ds_photo_editor_btn_draw, 4, 12, DsPhotoEditorDrawActivity.class);
        assertSame(editor.getHdBitmap(), DsPhotoEditorDrawActivity.original);
        tool(R.id.ds_photo_editor_btn_sticker, 2, 14, PhotoEditorMesureCustomActivity.class);
        assertSame(editor.getHdBitmap(), PhotoEditorMesureCustomActivity.original);
    }

    /**
     * The measure activity under test, read by addMeasure and barPixels; each test that uses it
     * builds it first.
     */
    private PhotoEditorMesureCustomActivity measure;

    private void addMeasure(String label) {
        // Adding opens a dialog whose text field takes the label; its positive button adds the
        // sticker.
        tap(measure.findViewById(R.id.ds_photo_editor_text_sticker_add));
        AlertDialog dialog = dialog(null);
        ((EditText) dialog.findViewById(R.id.ds_photo_editor_text_sticker_content)).setText(label);
        answer(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Counts the bar's pixels that pass the test, in the middle of the sticker view. */
    private int barPixels(java.util.function.IntPredicate test) {
        StickerView view = measure.findViewById(R.id.ds_photo_editor_text_sticker_view);
        Bitmap shown = view.f();
        int count = 0;
        // The window is 220 columns by 40 rows around the bitmap's centre, 8800 pixels, so a
        // threshold above 4000 asks that most of the window match.
        for (int x = shown.getWidth() / 2 - 110; x < shown.getWidth() / 2 + 110; x++)
            for (int y = shown.getHeight() / 2 - 20; y < shown.getHeight() / 2 + 20; y++)
                if (test.test(shown.getPixel(x, y)))
                    count++;
        return count;
    }

    @Test
    public void measureIsAddedRecolouredAndReturnedToTheCaller() throws Exception {
        String id = openEditor();
        Intent started = tool(R.id.ds_photo_editor_btn_sticker, 2, 14, PhotoEditorMesureCustomActivity.class);
        measure = Robolectric.buildActivity(PhotoEditorMesureCustomActivity.class, started).setup().get();
        RelativeLayout topBar = measure.findViewById(R.id.ds_photo_editor_text_sticker_top_bar);
        // The top bar's second child is its title, which here reads as the measure tool's.
        assertEquals("Mésure", ((TextView) topBar.getChildAt(1)).getText().toString());
        addMeasure("MMMM");
        // In the starting colour, the label "MMMM" leaves more than 50 dark pixels in the window.
        assertTrue(barPixels(PluginTestBase::isDark) > 50);
        LinearLayout colors = measure.findViewById(R.id.ds_photo_editor_text_stickers_colors);
        // The third swatch recolours the sticker: no dark pixel remains, and more than 50 are
        // strongly blue (blue above 200, red below 80).
        tap(colors.getChildAt(2));
        assertEquals(0, barPixels(PluginTestBase::isDark));
        assertTrue(barPixels(pixel -> Color.blue(pixel) > 200 && Color.red(pixel) < 80) > 50);

        // No idle here: the resize's result waits on the main looper while back is pressed.
        measure.findViewById(R.id.ds_photo_editor_text_sticker_top_button_apply).performClick();
        measure.onBackPressed();
        // Back pressed during the apply does not finish the activity at once; it finishes, with
        // RESULT_OK, only once waitFor runs the main looper.
        assertFalse(measure.isFinishing());
        waitFor(measure::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(measure).getResultCode());
        // The composite comes through the editor's static field and keeps the photo's 800x600 size
        // and green corners.
        Bitmap composite = DsPhotoEditorActivity.intentResult;
        assertPhoto(800, 600, composite);

        // Answering the editor's sticker request makes the editor adopt that same composite as its
        // HD bitmap.
        shadowOf(editor).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertSame(composite, editor.getHdBitmap());
        editor.onBackPressed();
        // The editor's result intent goes back to the Cordova activity, and the success payload is
        // the URI string of the saved photo.
        String uri = leave(id, shadowOf(editor).getResultIntent());
        assertPhoto(800, 600, decode(Uri.parse(uri)));
    }

    /** The photo in its own shape, with no band around it. */
    private static void assertPhoto(int width, int height, Bitmap bitmap) {
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        // Green above 200 at two opposite corners shows that the photo reaches the edges, so a
        // band added around it would fail here.
        assertTrue(Color.green(bitmap.getPixel(0, 0)) > 200);
        assertTrue(Color.green(bitmap.getPixel(width - 1, height - 1)) > 200);
    }

    @Test
    public void portraitMeasureKeepsThePhotoShape() throws Exception {
        // A 480x640 portrait photo, applied with no measure added, must come back with the same
        // 480x640 shape.
        openEditor(480, 640);
        measure = Robolectric.buildActivity(PhotoEditorMesureCustomActivity.class,
                tool(R.id.ds_photo_editor_btn_sticker, 2, 14, PhotoEditorMesureCustomActivity.class)).setup().get();
        measure.findViewById(R.id.ds_photo_editor_text_sticker_top_button_apply).performClick();
        waitFor(measure::isFinishing);
        assertPhoto(480, 640, DsPhotoEditorActivity.intentResult);
    }

    @Test
    public void emptyLabelStillAddsTheBar() throws Exception {
        openEditor();
        measure = Robolectric.buildActivity(PhotoEditorMesureCustomActivity.class,
                tool(R.id.ds_photo_editor_btn_sticker, 2, 14, PhotoEditorMesureCustomActivity.class)).setup().get();
        // An empty label still creates a sticker. It has no dark text pixels, yet more than 4000
        // of the 8800 window pixels are red-dominant (red above 200, blue below 120).
        addMeasure("");
        assertNotNull(((StickerView) measure.findViewById(R.id.ds_photo_editor_text_sticker_view)).getCurrentSticker());
        assertEquals(0, barPixels(PluginTestBase::isDark));
        assertTrue(barPixels(pixel -> Color.red(pixel) > 200 && Color.blue(pixel) < 120) > 4000);
        // Cancel finishes the activity within tap's idle, with RESULT_CANCELED.
        tap(measure.findViewById(R.id.ds_photo_editor_text_sticker_top_button_cancel));
        assertTrue(measure.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(measure).getResultCode());
    }

    @Test
    public void measureWithoutOriginalShowsTheErrorAndCloses() {
        // original is static and outlives earlier tests, so it is cleared before the activity is
        // built without an intent.
        PhotoEditorMesureCustomActivity.original = null;
        measure = Robolectric.buildActivity(PhotoEditorMesureCustomActivity.class).setup().get();
        assertEquals("Une erreur est survenue", ShadowToast.getTextOfLatestToast());
        assertTrue(measure.isFinishing());
    }

    @Test
    public void removeAsksThenReturnsRemove() throws Exception {
        String id = openEditor();
        tap(editor.findViewById(R.id.ds_photo_editor_btn_remove));
        // No on the confirmation keeps the editor open. Only yes finishes it, and the caller then
        // gets the string "remove" instead of a URI.
        answer(dialog("Voulez vous vraiment supprimer l'image?"), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(editor.isFinishing());
        tap(editor.findViewById(R.id.ds_photo_editor_btn_remove));
        answer(dialog(null), AlertDialog.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals("remove", leave(id, shadowOf(editor).getResultIntent()));
    }
}
