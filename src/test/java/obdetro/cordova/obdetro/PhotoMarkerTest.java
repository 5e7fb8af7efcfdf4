/*
 * Tests photo markers in the `draw` action: picto 6 asks the camera app for a shot, the marker's
 * badge counts its shots, and validated markers come back to the caller as image groups. Markers
 * given in the options appear in the preview. Tapping one and confirming opens a paged viewer
 * whose delete removes the page shown, and removes the marker too once no photo is left. The tests
 * also cover refusal while another overlay is open, recreation of the activity and a photo fetched
 * over HTTP.
 */
package obdetro.cordova.obdetro;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.scoplan.terrain.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Photo markers (picto 6) inside `draw`.
 */
public class PhotoMarkerTest extends PluginTestBase {
    private String badge(int marker) {
        // Reads the photo count shown on the marker at that index of the picto overlay's content
        // view.
        return ((TextView) Picto.fm.getContentView().getChildAt(marker).findViewById(R.id.cam_badge)).getText().toString();
    }

    @Test
    public void markersTakePhotosAndAreReturned() throws Exception {
        String id = openPhoto("");
        choose(6);
        // The first shot places the marker with one photo; add on that marker asks for a second
        // shot into the same marker.
        camera(Color.RED);
        assertEquals("1", badge(0));
        tap(Picto.fm.getContentView().getChildAt(0).findViewById(R.id.add));
        camera(Color.BLUE);
        assertEquals("2", badge(0));
        choose(6);
        // Choosing picto 6 while a marker is pending asks whether to validate it first. After No,
        // a new shot is still requested, and cancelling it adds no photo, so one entry remains.
        answer(dialog("Voulez vous valider l’élément précédent ?"), AlertDialog.BUTTON_NEGATIVE);
        camera(null);
        assertEquals(1, option.getPhotos().size());
        choose(6);
        answer(dialog(null), AlertDialog.BUTTON_NEGATIVE);
        camera(Color.RED);
        // A second No followed by a real shot gives a second entry, and no picto stays picked.
        assertEquals(2, option.getPhotos().size());
        assertNull(Picto.pick);

        tap(activity.findViewById(R.id.confirm_apply));
        // waitFor runs the main looper until applying has cleared the overlay field.
        waitFor(() -> Picto.fm == null);
        RelativeLayout preview = activity.findViewById(R.id.preview_view);
        assertEquals("2", ((TextView) preview.getChildAt(0).findViewById(R.id.cam_badge)).getText().toString());
        tap(activity.findViewById(R.id.valid_edit));
        // The result holds both markers in order: the first with its two files, the second with
        // one JPEG path.
        JSONArray images = new JSONObject(result(id)).getJSONArray("images");
        assertEquals(2, images.length());
        assertEquals(2, images.getJSONObject(0).getJSONArray("files").length());
        assertTrue(images.getJSONObject(1).getJSONArray("files").getString(0).endsWith(".jpg"));
    }

    @Test
    public void viewerPagesThroughAndDeletesThePageShown() throws Exception {
        Uri first = writeImage("a.jpg", 40, 30, Color.RED), second = writeImage("b.jpg", 40, 30, Color.BLUE);
        // Marker 7 at (50, 50) starts with two photos, red then blue, and the idle lets the
        // preview place its sticker.
        String id = openPhoto(", markFiles: [{id: 7, x: 50, y: 50, images: [{path: '" + first.getPath()
                + "'}, {path: '" + second.getPath() + "'}]}]");
        idle();
        RelativeLayout preview = activity.findViewById(R.id.preview_view);
        tap(preview.getChildAt(0).findViewById(R.id.photo_sticker));
        answer(dialog(null), AlertDialog.BUTTON_POSITIVE);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo_viewer).getVisibility());
        assertEquals(2, pager.getAdapter().getCount());
        // Page 1 shows the blue photo. Deleting it closes the viewer and leaves the marker with
        // only the red path, its id and position unchanged.
        pager.setCurrentItem(1);
        idle();
        tap(activity.findViewById(R.id.delete_preview));
        answer(dialog("Voulez vous supprimer?"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, activity.findViewById(R.id.photo_viewer).getVisibility());
        tap(activity.findViewById(R.id.valid_edit));
        JSONObject marker = new JSONObject(result(id)).getJSONArray("markFiles").getJSONObject(0);
        assertEquals(7, marker.getInt("id"));
        assertEquals(50, marker.getDouble("x"), 0.001);
        assertEquals(first.getPath(), marker.getJSONArray("images").getJSONObject(0).getString("path"));
        assertEquals(1, marker.getJSONArray("images").length());
    }

    @Test
    public void viewerIsDroppedWhenTheActivityIsRecreated() throws Exception {
        openPhoto(", images: [{x: 20, y: 30, files: ['" + writeImage("d.jpg", 40, 30, Color.RED).getPath() + "']}]");
        idle();
        RelativeLayout preview = activity.findViewById(R.id.preview_view);
        tap(preview.getChildAt(0).findViewById(R.id.photo_sticker));
        answer(dialog(null), AlertDialog.BUTTON_POSITIVE);
        controller.recreate();
        idle();
        // After recreation the new activity's fragment manager holds no fragment with id 104, so
        // the viewer is not restored.
        assertNull(controller.get().getFragmentManager().findFragmentById(104));
    }

    @Test
    public void deletingTheLastPhotoRemovesTheMarker() throws Exception {
        String id = openPhoto(", images: [{x: 20, y: 30, files: ['" + writeImage("c.jpg", 40, 30, Color.RED).getPath() + "']}]");
        idle();
        RelativeLayout preview = activity.findViewById(R.id.preview_view);
        tap(preview.getChildAt(0).findViewById(R.id.photo_sticker));
        answer(dialog(null), AlertDialog.BUTTON_POSITIVE);
        tap(activity.findViewById(R.id.delete_preview));
        answer(dialog("Voulez vous supprimer?"), AlertDialog.BUTTON_POSITIVE);
        // Deleting a marker's only photo removes the marker from the option's list and from the
        // preview, and the result then has no images key at all.
        assertEquals(0, option.getPhotos().size());
        assertEquals(0, preview.getChildCount());
        tap(activity.findViewById(R.id.valid_edit));
        assertFalse(new JSONObject(result(id)).has("images"));
    }

    @Test
    public void previewRefusesWhileAnOverlayIsOpen() throws Exception {
        openPhoto(", images: [{x: 20, y: 30, files: ['x.jpg']}]");
        idle();
        // choose(0) opens another picto's overlay, and while it is open, tapping the marker only
        // brings up the warning.
        choose(0);
        RelativeLayout preview = activity.findViewById(R.id.preview_view);
        tap(preview.getChildAt(0).findViewById(R.id.photo_sticker));
        answer(dialog("Veuillez valider l'édition d'abord."), AlertDialog.BUTTON_POSITIVE);
        tap(activity.findViewById(R.id.cancel_apply));
        tap(preview.getChildAt(0).findViewById(R.id.photo_sticker));
        // Once the overlay is cancelled, the tap asks again; after No, the option's photo list is
        // empty.
        answer(dialog(null), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, option.getPhotos().size());
    }

    @Test
    public void httpsPhotoIsDownloadedAndShown() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, jpeg);
        // Port 0 lets the system pick a free port on the loopback address, and every path gets the
        // same 40x30 blue JPEG.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, jpeg.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(jpeg.toByteArray());
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/https/photo.jpg";
            openPhoto(", images: [{x: 20, y: 30, files: ['" + url + "']}]");
            idle();
            RelativeLayout preview = activity.findViewById(R.id.preview_view);
            tap(preview.getChildAt(0).findViewById(R.id.photo_sticker));
            answer(dialog(null), AlertDialog.BUTTON_POSITIVE);
            ImageView page = activity.findViewById(R.id.image);
            // The page's drawable appears only once the photo has been fetched, so waitFor keeps
            // running the main looper until then or until 20 s pass.
            waitFor(() -> page.getDrawable() != null);
        } finally {
            // Stopped in finally, so the server also goes away when the wait times out.
            server.stop(0);
        }
    }
}
