/*
 * Checks that Cordova's plugin manager returns a CameraMultiple for the "CameraMultiple" service.
 * It then checks that each of the three actions opens its screen in the test activity: two as
 * fragments and the editor as a started activity.
 */
package obdetro.cordova.obdetro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;

import com.scoplan.terrain.R;

import org.junit.Test;

/**
 * The start: Cordova creates CameraMultiple from config.xml, and each action opens its screen in
 * Cordova's activity.
 */
public class CameraMultipleStartTest extends PluginTestBase {

    @Test
    public void eachActionOpensItsScreen() throws Exception {
        Uri image = writeImage("start.jpg", 400, 300, Color.GREEN);
        CameraMultiple plugin = (CameraMultiple) appView.getPluginManager().getPlugin("CameraMultiple");
        assertNotNull(plugin);
        System.out.println("Cordova created " + plugin.getClass().getName());

        // After draw, the container with id 104 holds the annotation fragment and the screen's
        // menu view exists.
        exec("draw", "{type: 2, path: '" + image + "'}");
        assertTrue(activity.getFragmentManager().findFragmentById(104) instanceof OptionFragment);
        assertNotNull(activity.findViewById(R.id.hMenus));
        System.out.println("draw opened " + plugin.optionFragment.getClass().getSimpleName());

        exec("sign", "{}");
        // sign without a pdf still adds its fragment.
        assertTrue(plugin.drawFragement.isAdded());
        System.out.println("sign opened " + plugin.drawFragement.getClass().getSimpleName());

        exec("edit", "{path: '" + image + "'}");
        // The editor is an activity, so it appears in Robolectric's record of started activities
        // rather than in the fragment manager.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(started.getComponent().getClassName().equals(DsPhotoEditorActivity.class.getName()));
        System.out.println("edit started " + started.getComponent().getShortClassName());
    }
}
