/*
 * Shows a signature screen with two drawing surfaces, each a Rectangle placed in its own frame,
 * and, when a uri is given, a PDF loaded into the layout's PDFView. The constructors that take a
 * CameraMultiple register this fragment on it as drawFragement, and onCreateView uses that object
 * for the activity context and for closing. Pressing sign swaps that button for validate and
 * reveals the drawing container. Validate needs the second surface's toucheStart flag; with it,
 * both flags go to a save thread that is created once and reused, and without it an alert is
 * shown.
 */
package obdetro.cordova.obdetro;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.scoplan.terrain.R;

import org.json.JSONArray;

public class DrawFragement    extends Fragment {
    /**
     * Created on the first validate that has a signature and reused by every later press, so one
     * thread serves all saves from this fragment.
     */
    private SignatureSaveHandlerThread mSignatureSaveThread = null;
    /**
     * Stays null only when the no-argument constructor was used, which is how the system
     * re-creates fragments; onCreateView tests it to detect that case.
     */
    private CameraMultiple cameraMultiple =null;
    RelativeLayout drawContainer;
   ImageButton sign;
    ImageButton validate;

    /**
     * When null, nothing is loaded into the PDFView.
     */
    private Uri uri= null;
    /**
     * Replaced by a new empty array on each onCreateView; nothing in this file adds to it.
     */
    public JSONArray pictures;
    public DrawFragement() {
    }
    public DrawFragement(CameraMultiple cameraMultiple,Uri uri) {
        this.cameraMultiple=cameraMultiple;
        this.uri=uri;
        // Back-reference so the CameraMultiple can reach this fragment.
        cameraMultiple.drawFragement=this;
    }
    /**
     * Same wiring as above but without a document, so uri stays null and no PDF is loaded.
     */
    public DrawFragement(CameraMultiple cameraMultiple) {
        this.cameraMultiple=cameraMultiple;

        cameraMultiple.drawFragement=this;
    }

   public FrameLayout fm = null;
   public FrameLayout fm2 = null;
    /**
     * rect is the optional surface; rect2 is the one that must have been touched before validate
     * proceeds.
     */
    public Rectangle rect = null;
    public Rectangle rect2 = null;

 ImageButton cancel;
    private DrawFragmentListener drawFragmentListener;

    public void setDrawFragmentListener(DrawFragmentListener drawFragmentListener) {
        this.drawFragmentListener =drawFragmentListener;
    }
    public DrawFragmentListener getDrawFragmentListener() {
        return this.drawFragmentListener;
    }

    public interface DrawFragmentListener {
        public void onSignFinish();
        public void onSignCancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {

        // Re-created by the system (the activity was): no caller waits for it any more.
        if (cameraMultiple == null) {
            getFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenSizeX = size.x;
        int screenSizeY = size.y;

        pictures= new JSONArray();
        View view;
        view = inflater.inflate(R.layout.drawlayout, container, false);
         drawContainer = view.findViewById(R.id.drawcontainer);
        fm = view.findViewById(R.id.drawlayout);
        // Both surfaces are built with the CameraMultiple's activity, not the inflater's context.
        rect = new Rectangle(cameraMultiple.currentActivity);
        fm.addView(rect);
        fm2 = view.findViewById(R.id.drawlayout2);
        rect2 = new Rectangle(cameraMultiple.currentActivity);
        fm2.addView(rect2);
        LinearLayout signcase = view.findViewById(R.id.signcase);
        // Integer math multiplies before dividing, so a 1080x1920 display gives a sign case 810
        // wide and 1344 high.
        signcase.getLayoutParams().width=75*screenSizeX/100;
        signcase.getLayoutParams().height=70*screenSizeY/100;
        validate = view.findViewById(R.id.fabvalid);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only rect2's flag is required; rect's flag is passed through as it is, so the
                // save can tell whether the first surface was used.
                if (rect2.toucheStart==true ) {
                    if (mSignatureSaveThread == null) {
                        mSignatureSaveThread = new SignatureSaveHandlerThread(cameraMultiple);
                        mSignatureSaveThread.startSave();
                    }
                    // Queued on every press, so pressing validate twice queues two saves.
                    mSignatureSaveThread.queuePreview(rect.toucheStart, rect2.toucheStart);
                } else {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(cameraMultiple.currentActivity);
                    dialogBuilder.setMessage("La signature du conducteur est requise.");
                    dialogBuilder.setCancelable(true);
                    dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {
                            // Dismissing the alert changes nothing else; the user can sign and
                            // press validate again.
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();
                }
            }
        });
        cancel = view.findViewById(R.id.fabcancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both cancel and validate paths end in the signature pane closing; here the
                // listener is told onSignCancel. drawFragmentListener must be set before this is
                // clicked, or the call throws.
                cameraMultiple.closeSign();
                drawFragmentListener.onSignCancel();
            }
        });

        sign = view.findViewById(R.id.fabsign);
        sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sign is one-way: it hides itself and shows validate and the drawing area, and
                // nothing here shows it again.
                sign.setVisibility(View.GONE);
                validate.setVisibility(View.VISIBLE);
                drawContainer.setVisibility(View.VISIBLE);
            }
        });

       if (uri!= null) {
           PDFView pdfView= view.findViewById(R.id.pdfView);

           pdfView.fromUri(uri)
                   .load();}

        return view;
    }

}
