/*
 * Robolectric tests that drive the annotation screen through taps, strokes and dialogs, then check
 * what is saved or returned. Tools are picked by index with choose, and overlays are followed
 * through the static Picto.fm and Picto.dfm. The baked photo is checked by sampling pixels at
 * photo coordinates worked out from the scale in the class comment. Several checks quote the
 * screen's French dialog texts, so those strings must match it.
 */
package obdetro.cordova.obdetro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.scoplan.terrain.R;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

/**
 * Annotating a photo with `draw`. The photo (800x600) fills the 1080px wide view at scale
 * 1.35, and the screen's centre lies over the photo's centre.
 */
public class DrawTest extends PluginTestBase {
    /**
     * Taps the confirm button and parses what result gives for the call id as a JSON object.
     */
    private JSONObject validate(String id) throws Exception {
        tap(activity.findViewById(R.id.valid_edit));
        return new JSONObject(result(id));
    }

    @Test
    public void stickerIsBakedIntoThePhotoAndReturned() throws Exception {
        String id = openPhoto("");
        // The hidden loader shows the photo is ready before any tool is chosen.
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
        choose(0);
        assertNotNull(Picto.fm);
        tap(activity.findViewById(R.id.confirm_apply));
        waitFor(() -> Picto.fm == null);
        // A baked sticker leaves the screen on a different photo uri.
        assertNotEquals(image, option.getUri());
        JSONObject result = validate(id);
        Bitmap saved = BitmapFactory.decodeFile(result.getString("primaryFilePath"));
        assertEquals(800, saved.getWidth());
        // The screen centre lies over the photo centre (400, 300), so the sticker is baked there;
        // the corner keeps the photo's colour.
        assertTrue(Color.red(saved.getPixel(400, 305)) > 200);
        assertTrue(Color.red(saved.getPixel(50, 50)) < 80);
        // No comment was added, so the result has no comments key.
        assertFalse(result.has("comments"));
    }

    private void addComment(String text) {
        choose(5);
        // With an element still pending, the tool first asks whether to validate it; answering no
        // leaves it unapplied.
        if (Picto.isElPending)
            answer(dialog("Voulez vous valider l’élément précédent ?"), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog dialog = dialog("Ajouter votre commentaire (sera envoyé avec la photo):");
        ((EditText) shadowOf(dialog).getView()).setText(text);
        answer(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** A portrait photo (300x800) is shown at scale 1.91875 with 252px left empty on each side. */
    @Test
    public void commentIsExportedInPercentAndComesBackAsGiven() throws Exception {
        String id = openPhoto(300, 800, "");
        addComment("Fissure");
        tap(activity.findViewById(R.id.confirm_apply));
        waitFor(() -> Picto.fm == null);
        RelativeLayout preview = activity.findViewById(R.id.preview_view);
        // After confirming, the comment is the single child of the preview layer.
        assertEquals(1, preview.getChildCount());
        JSONObject comment = validate(id).getJSONArray("comments").getJSONObject(0);
        assertEquals("Fissure", comment.getString("message"));
        // The position is exported as a percent of the photo, not in screen pixels.
        assertEquals(36.96, comment.getDouble("x"), 0.1);
        assertEquals(45.60, comment.getDouble("y"), 0.1);

        // The exported object goes back in as the comments option, so a round trip from percent to
        // screen and back must give the same numbers within 0.001.
        String again = openPhoto(300, 800, ", comments: [" + comment + "]");
        idle();
        JSONObject back = validate(again).getJSONArray("comments").getJSONObject(0);
        assertEquals(comment.getDouble("x"), back.getDouble("x"), 0.001);
        assertEquals(comment.getDouble("y"), back.getDouble("y"), 0.001);
    }

    @Test
    public void commentOverlayEditsAndDeletes() throws Exception {
        openPhoto("");
        addComment("A");
        addComment("B");
        RelativeLayout overlay = Picto.fm.getContentView();
        // The first child is comment A, so edits and deletes act on the first entry of the list.
        Sticker first = (Sticker) overlay.getChildAt(0);
        tap(first.findViewById(R.id.edit));
        AlertDialog edit = dialog("Modifier votre commentaire :");
        ((EditText) shadowOf(edit).getView()).setText("A2");
        answer(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("A2", option.getComments().get(0).getText().toString());
        tap(first.findViewById(R.id.delete));
        // Deleting A leaves B as the first and only comment.
        assertEquals(1, option.getComments().size());
        assertEquals("B", option.getComments().get(0).getText().toString());
    }

    @Test
    public void previewCommentOffersDeleteAndEdit() throws Exception {
        openPhoto(", comments: [{x: 10, y: 20, message: 'Vue'}]");
        idle();
        RelativeLayout preview = activity.findViewById(R.id.preview_view);
        // Tapping a preview comment opens a choice dialog: the negative button leads to editing
        // and the positive one to deletion.
        tap(preview.getChildAt(0).findViewById(R.id.photo_sticker));
        AlertDialog dialog = dialog(null);
        answer(dialog, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog edit = dialog(null);
        ((EditText) shadowOf(edit).getView()).setText("Vue 2");
        answer(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Vue 2", option.getComments().get(0).getText().toString());
        tap(preview.getChildAt(0).findViewById(R.id.photo_sticker));
        answer(dialog(null), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, option.getComments().size());
        // Deletion removes the comment from both the list and the preview layer.
        assertEquals(0, preview.getChildCount());
    }

    @Test
    public void networkLineIsBakedIntoThePhoto() throws Exception {
        String id = openPhoto("");
        choose(7);
        // This tool turns zooming off so that the drawing pad gets the touches.
        assertFalse(ZoomView.zoomActived);
        View rectangle = activity.findViewById(R.id.rectangle);
        // A touch the system cancels: the next stroke starts where its finger goes down.
        long t = SystemClock.uptimeMillis();
        // The photo sample at (403, 183) lies off the drawn stroke and must keep its green.
        rectangle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 450, 0));
        rectangle.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_CANCEL, 900, 450, 0));
        // Offsets from the screen centre are divided by 1.35: screen x 100 to 980 covers photo x
        // from about 74 to 726 on photo row 300, so (400, 300) is on the line and (400, 100) is
        // not.
        stroke(rectangle, 100, 767, 980, 767);
        assertTrue(Picto.isElPending);
        tap(activity.findViewById(R.id.confirm_apply));
        waitFor(() -> Picto.dfm == null);
        // Zooming is turned back on when the line overlay closes.
        assertTrue(ZoomView.zoomActived);
        Bitmap saved = BitmapFactory.decodeFile(validate(id).getString("primaryFilePath"));
        int line = saved.getPixel(400, 300);
        assertTrue(Color.red(line) > 150 && Color.green(line) < 100);
        assertTrue(Color.green(saved.getPixel(400, 100)) > 200);
        assertTrue(Color.green(saved.getPixel(403, 183)) > 200);
    }

    @Test
    public void linesOnAPhotoThatCanNoLongerBeReadAreDropped() throws Exception {
        openPhoto("");
        choose(7);
        stroke(activity.findViewById(R.id.rectangle), 100, 767, 980, 767);
        // Deleting the photo file makes baking impossible.
        assertTrue(new File(image.getPath()).delete());
        tap(activity.findViewById(R.id.confirm_apply));
        // No wait is needed: the overlay closes at once, the uri stays the original and the first
        // menu entry shows again.
        assertNull(Picto.dfm);
        assertEquals(image, option.getUri());
        assertEquals(View.VISIBLE, option.gethMenus().getChildAt(0).getVisibility());
    }

    @Test
    public void screenAndOverlaysAreDroppedWhenTheActivityIsRecreated() throws Exception {
        openPhoto("");
        choose(0);
        choose(7);
        // Declining keeps both overlays open at the same time.
        answer(dialog("Voulez vous valider l’élément précédent ?"), AlertDialog.BUTTON_NEGATIVE);
        assertNotNull(Picto.fm);
        assertNotNull(Picto.dfm);
        controller.recreate();
        idle();
        // After recreation the screen is gone, the static overlay references are cleared and
        // zooming is back on, so nothing stale survives.
        assertNull(controller.get().getFragmentManager().findFragmentById(104));
        assertNull(Picto.fm);
        assertNull(Picto.dfm);
        assertTrue(ZoomView.zoomActived);
    }

    @Test
    public void eraserAndCancelDropTheLines() throws Exception {
        openPhoto("");
        choose(12);
        View rectangle = activity.findViewById(R.id.rectangle);
        stroke(rectangle, 100, 767, 980, 767);
        tap(activity.findViewById(R.id.eraser));
        // Tapping the eraser switches to mode 2.
        assertEquals(2, DrawFragment2.currentMode);
        stroke(rectangle, 100, 767, 980, 767);
        tap(activity.findViewById(R.id.cancel_apply));
        assertNull(Picto.dfm);
        // Cancel drops every line, so nothing is baked.
        assertEquals(image, option.getUri());
        assertEquals(View.VISIBLE, option.gethMenus().getChildAt(0).getVisibility());
    }

    @Test
    public void pendingElementIsAppliedOnlyWhenAnsweredYes() throws Exception {
        openPhoto("");
        choose(0);
        choose(1);
        answer(dialog("Voulez vous valider l’élément précédent ?"), AlertDialog.BUTTON_NEGATIVE);
        // Declining leaves both stickers on the overlay and the photo unchanged.
        assertEquals(2, stickers(Picto.fm.getContentView()));
        assertEquals(image, option.getUri());
        choose(2);
        answer(dialog("Voulez vous valider l’élément précédent ?"), AlertDialog.BUTTON_POSITIVE);
        // Accepting bakes the pending sticker into a new file, after which only the new sticker
        // remains.
        waitFor(() -> !image.equals(option.getUri()));
        assertEquals(1, stickers(Picto.fm.getContentView()));
    }

    private static int stickers(RelativeLayout layout) {
        int count = 0;
        // Counts only Sticker children and skips any other view in the overlay.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof Sticker)
                count++;
        return count;
    }

    @Test
    public void helpShowsUntilUnderstoodAndIsResetWhenTheScreenCloses() throws Exception {
        String id = openPhoto("");
        choose(0);
        tap(activity.findViewById(R.id.understand));
        // understand removes the help view, and it stays away the next time the same tool opens.
        assertNull(activity.findViewById(R.id.info));
        tap(activity.findViewById(R.id.cancel_apply));
        choose(0);
        assertNull(activity.findViewById(R.id.info));
        tap(activity.findViewById(R.id.cancel_apply));
        tap(activity.findViewById(R.id.cancel_edit));
        answer(dialog("Voulez vous vraiment annuler ?"), AlertDialog.BUTTON_POSITIVE);
        assertNull(activity.getFragmentManager().findFragmentById(104));
        // Cancelling the whole screen sends no result and clears the stored info_freeze
        // preference.
        assertNull(result(id));
        assertFalse(activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE)
                .contains("info_freeze"));
    }

    @Test
    public void cameraPhotoIsShownOnceTakenAfterPermissionIsGranted() throws Exception {
        grantAndInstallCamera();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        exec("draw", "{type: 0}");
        option = plugin().optionFragment;
        // With camera permission denied, the screen asks for permissions first.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        grantAndInstallCamera();
        int ok = PackageManager.PERMISSION_GRANTED;
        // Request code 1 with three grants lets the screen go on to the camera.
        option.onRequestPermissionsResult(1, new String[3], new int[]{ok, ok, ok});
        // The camera app answers with an intent that does not carry the photo's uri.
        camera(Color.BLUE, new Intent());
        // The file uri shows the photo was read from the file the screen chose, not from the
        // camera's answer.
        waitFor(() -> "file".equals(option.getUri().getScheme()));
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
        assertTrue(Color.blue(decode(option.getUri()).getPixel(100, 100)) > 200);
    }

    @Test
    public void pinchZoomsAndThePreviewFollows() throws Exception {
        openPhoto(", comments: [{x: 50, y: 50, message: 'Centre'}]");
        CustomZoomView zoom = activity.findViewById(R.id.fram_view);
        ZoomablePreview preview = activity.findViewById(R.id.preview_zoom);
        pinch(zoom, 100, 300);
        // The gap grows from 100 to 300 pixels, so zoom is 300 / 100 = 3, and the preview copies
        // it.
        assertEquals(3f, zoom.getZoom(), 0.01);
        assertEquals(3f, preview.getZoom(), 0.01);
        stroke(zoom, 540, 700, 440, 700);
        assertEquals(zoom.getZoomFocusX(), preview.getZoomFocusX(), 0.01);
        // Dragging 100 px left at zoom 3 moves the focus 100 / 3 to the right of 540: (540 + 33.3)
        // × 3 ≈ 1720.
        assertEquals((540 + 100 / 3f) * 3, zoom.getZoomFocusX(), 1);
    }

    @Test
    public void elementsValidatedWhileZoomedLandUnderTheFinger() throws Exception {
        String id = openPhoto("");
        CustomZoomView zoom = activity.findViewById(R.id.fram_view);
        // Zoom is 2, then a 200 px drag to the left moves the focus 100 to the right, to content x
        // 640.
        pinch(zoom, 100, 200);
        stroke(zoom, 540, 700, 340, 700);
        choose(0);
        tap(activity.findViewById(R.id.confirm_apply));
        waitFor(() -> Picto.fm == null);
        choose(7);
        stroke(activity.findViewById(R.id.rectangle), 100, 767, 980, 767);
        tap(activity.findViewById(R.id.confirm_apply));
        waitFor(() -> Picto.dfm == null);
        Bitmap saved = BitmapFactory.decodeFile(validate(id).getString("primaryFilePath"));
        // The screen centre shows content x 640, which is 100 px right of the photo centre at
        // scale 1.35, so the sticker lands near photo x 400 + 100 / 1.35 ≈ 474. The stroke's
        // screen x 100 to 980 becomes content x 420 to 860 and photo x from about 311 to 637. That
        // range contains 600 but not 250. The point (400, 330), where the unzoomed sticker would
        // be, stays green.
        int sticker = saved.getPixel(474, 330), line = saved.getPixel(600, 299);
        assertTrue(Color.red(sticker) > 200 && Color.green(sticker) > 200 && Color.blue(sticker) > 200);
        assertTrue(Color.red(line) > 150 && Color.green(line) < 100);
        assertTrue(Color.green(saved.getPixel(400, 330)) > 200 && Color.red(saved.getPixel(250, 300)) < 80);
    }
}
