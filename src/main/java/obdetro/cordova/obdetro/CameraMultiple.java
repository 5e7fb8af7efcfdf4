/*
 * Cordova plugin that opens the annotation, signature or photo-editor screen for a JavaScript call
 * and later answers that call. execute records the activity and the callback, then builds the
 * screen from the options. The draw and sign screens are added as fragments to one shared
 * container on the UI thread. The editor is launched as an activity whose result comes back
 * through onActivityResult. The screens answer through the finish and cancel methods, which all
 * use the callback of the latest execute call, so only one pending answer is kept.
 */
package obdetro.cordova.obdetro;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;

import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The plugin that Cordova creates from config.xml. Actions, each with one options object:
 * "draw" opens the annotation screen, "sign" the signature screen and "edit" the photo editor;
 * each answers its caller once the screen is done.
 */
public class CameraMultiple extends CordovaPlugin implements DrawFragement.DrawFragmentListener {
    /**
     * Id given to the full-screen container when openFragment has to create it; the draw and sign
     * screens are both added under it.
     */
    private static final int containerViewId = 104;
    /**
     * Request code that lets onActivityResult pick the editor's answer out of other activity
     * results delivered to the plugin.
     */
    private static final int EDIT_REQUEST = 5;
    public Activity currentActivity;
    public DrawFragement drawFragement;
    public OptionFragment optionFragment;
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // A missing or non-object first argument gives empty options, so every opt lookup below
        // falls back to its default.
        final JSONObject options = args.optJSONObject(0) != null ? args.optJSONObject(0) : new JSONObject();
        currentActivity = cordova.getActivity();
        // Overwritten on each call, so an answer always goes to the most recent call.
        this.callbackContext = callbackContext;
        if (action.equals("draw")) {
            final CameraMultiple camera = this;
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OptionFragment fragment = new OptionFragment(currentActivity, camera);
                    fragment.setType(options.optInt("type", 0));
                    if (options.has("path"))
                        fragment.setSource(Uri.parse(options.optString("path")));
                    fragment.setComments(toComments(options.optJSONArray("comments")));
                    fragment.setPhotos(toPhotos(options.optJSONArray("images"), options.optJSONArray("markFiles")));
                    openFragment(fragment);
                }
            });
        } else if (action.equals("sign")) {
            // The sign fragment is built on the calling thread; only adding it to the container
            // happens on the UI thread. Without "pdf" it gets a null uri.
            final DrawFragement fragment = new DrawFragement(this, options.has("pdf") ? Uri.parse(options.optString("pdf")) : null);
            fragment.setDrawFragmentListener(this);
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openFragment(fragment);
                }
            });
        } else if (action.equals("edit")) {
            Intent intent = new Intent(currentActivity, DsPhotoEditorActivity.class);
            // getString throws JSONException when "path" is missing, which leaves execute before
            // any editor starts.
            intent.setData(Uri.parse(options.getString("path")));
            // Passing this plugin makes Cordova deliver the editor's result to onActivityResult
            // below.
            cordova.startActivityForResult(this, intent, EDIT_REQUEST);
        } else {
            // Cordova treats false as an unknown action.
            return false;
        }
        return true;
    }

    /**
     * Earlier comments keep their percent position in x and y until OptionFragment converts them.
     */
    private List<Comment> toComments(JSONArray array) {
        List<Comment> comments = new ArrayList<Comment>();
        // A null array yields an empty list, and a missing x or y gives NaN from optDouble.
        // Example: {x: 10, y: 20, message: 'Vue'} becomes a comment with x 10, y 20 and text
        // "Vue", its percent fields left at 0.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            Comment comment = new Comment(currentActivity);
            comment.setText(object.optString("message"));
            comment.setXCoord((float) object.optDouble("x"));
            comment.setYCoord((float) object.optDouble("y"));
            comments.add(comment);
        }
        return comments;
    }

    /**
     * "images" entries carry plain files, "markFiles" entries a marker id and its images.
     */
    private List<PhotoSticker> toPhotos(JSONArray images, JSONArray markFiles) {
        List<PhotoSticker> photos = new ArrayList<PhotoSticker>();
        // Plain images are added before the marker entries, so the list keeps that order.
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject object = images.optJSONObject(i);
            PhotoSticker photo = toPhoto(object);
            JSONArray files = object.optJSONArray("files");
            for (int j = 0; files != null && j < files.length(); j++)
                photo.getPictures().put(files.opt(j));
            photos.add(photo);
        }
        for (int i = 0; markFiles != null && i < markFiles.length(); i++) {
            JSONObject object = markFiles.optJSONObject(i);
            PhotoSticker photo = toPhoto(object);
            // optInt gives 0 when "id" is absent; a missing "images" array is passed on as null.
            photo.setMarkerId(object.optInt("id"));
            photo.setaPictures(object.optJSONArray("images"));
            photos.add(photo);
        }
        return photos;
    }

    private PhotoSticker toPhoto(JSONObject object) {
        PhotoSticker photo = new PhotoSticker(currentActivity);
        photo.setXCoord((float) object.optDouble("x"));
        photo.setYCoord((float) object.optDouble("y"));
        return photo;
    }

    /**
     * Adds the fragment to the full-screen container 104, which OptionFragment and Picto share.
     */
    private void openFragment(Fragment fragment) {
        // The container is created once per activity and found by its id on later calls.
        FrameLayout container = currentActivity.findViewById(containerViewId);
        if (container == null) {
            container = new FrameLayout(currentActivity.getApplicationContext());
            container.setId(containerViewId);
            currentActivity.addContentView(container, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // Fragments are added, not replaced, so a screen that is still open stays under a new one.
        // This must run on the UI thread, as both callers ensure.
        currentActivity.getFragmentManager().beginTransaction().add(containerViewId, fragment).commit();
    }

    public void onDrawFinish() {
        callbackContext.success(optionFragment.getResult());
    }

    /**
     * Called from the save thread as well: the fragment is removed on the UI thread.
     */
    public void closeSign() {
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentActivity.getFragmentManager().beginTransaction().remove(drawFragement).commit();
            }
        });
    }

    @Override
    public void onSignFinish() {
        callbackContext.success(drawFragement.pictures);
    }

    @Override
    public void onSignCancel() {
        callbackContext.error("cancel");
    }

    /**
     * The editor answers with the edited image's uri, or "remove" when the image was deleted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != EDIT_REQUEST)
            return;
        // A cancelled editor, or one that returns no data, answers "cancel".
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null)
            callbackContext.success(intent.getData().toString());
        else
            callbackContext.error("cancel");
    }
}
