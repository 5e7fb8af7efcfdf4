/*
 * Builds one pictogram button and, when it is tapped, places the matching element on the photo
 * being edited. After `init` gives it an index, an image and a title, a tap runs `choosePicto`.
 * That method picks comment, photo, sticker or drawing mode from the index and opens the shared
 * `StrickerFragment`, `PickPhotoFragment2` or `DrawFragment2` through `openFragment`. The three
 * `populate*` methods inflate sticker views into a RelativeLayout and wire their select, delete,
 * edit and drag handles. All instances share the static fragments and the `isElPending` flag,
 * which triggers a confirm dialog before a new element is started.
 */
package obdetro.cordova.obdetro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.scoplan.terrain.R;

public class Picto extends LinearLayout {
    private int indice;
    private int src;
    /**
     * The three fragments are static, so every Picto shares them; each is created on first use and
     * reused afterwards.
     */
    public static StrickerFragment fm = null;
    public static DrawFragment2 dfm = null;
    public static PickPhotoFragment2 pick = null;
    private Activity main;
    /**
     * Id given to the full-screen FrameLayout that `openFragment` adds to the activity; lookups by
     * this id find that one container on later calls.
     */
    private static int containerViewId = 104;
    private OptionFragment opt;
    /**
     * Set true whenever an element is added; delete handlers recompute it; the picto click handler
     * reads it to decide whether to show the confirm dialog first.
     */
    public static boolean isElPending = false;

    /**
     * Populate RelativeLayout with a comment sticker
     ****/
    public void populateCommentSticker(RelativeLayout dr, String s) {
        // The layout is inflated with a null parent, so its XML root layout params are not
        // applied; they are set by hand below.
        LayoutInflater layoutInflater
                = (LayoutInflater) main
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Sticker sticker = (Sticker) layoutInflater.inflate(R.layout.comment_sticker, null);
        final Comment cm = sticker.findViewById(R.id.comment);
        sticker.setType(Sticker.STICKER_TYPE.COMMENT);
        cm.setText(s);
        // MATCH_PARENT with zero margins makes the sticker cover the whole container; the grab
        // handle's Draggable moves it from there.
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        sticker.setLayoutParams(layoutParams);

        ImageButton sticker_photo = sticker.findViewById(R.id.photo_sticker);

        sticker_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the selection on every Sticker in fm's content view, then selects this
                // one, so at most one sticker there shows as selected.
                deselectAll();
                sticker.selectDraggable(true);
            }
        });


        ImageButton bt_delete = sticker.findViewById(R.id.delete);
        bt_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dr.removeView(sticker);
                // Removing the Comment from the option fragment's list mirrors the add at the end
                // of this method, so the list tracks the comment stickers on screen.
                opt.getComments().remove(cm);
                // The pending flag stays true only if the container's first child is still a
                // Sticker; e.g. with two stickers, deleting one leaves the other at index 0, so
                // the flag stays true.
                if (dr.getChildCount() > 0 && dr.getChildAt(0) instanceof Sticker)

                    isElPending = true;
                else
                    isElPending = false;
            }
        });

        ImageButton bt_edit = sticker.findViewById(R.id.edit);
        bt_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit dialog is prefilled with the current text; "enregistrer" writes the new
                // text back and "Annuler" leaves it unchanged.
                AlertDialog.Builder builder = new AlertDialog.Builder(main);
                final EditText edittext = new EditText(main);
                builder.setMessage("Modifier votre commentaire :");
                builder.setView(edittext);
                edittext.setText(cm.getText());
                edittext.setLines(4);
                builder.setPositiveButton("enregistrer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = edittext.getText().toString();
                        cm.setText(value);
                    }
                });
                builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {


                    }
                });
                builder.show();
            }
        });


        // The drag listener sits only on the grab image, so taps elsewhere on the sticker still
        // reach the click listeners above.
        Draggable draggable = new Draggable();
        ImageView im_grab = sticker.findViewById(R.id.grab);
        im_grab.setOnTouchListener(draggable);
        dr.addView(sticker);
        opt.getComments().add(cm);
    }

    /**
     * Does nothing when fm or its content view is null, so it is safe to call before any sticker
     * fragment exists.
     */
    private void deselectAll() {
        if (fm != null) {
            RelativeLayout group = fm.getContentView();
            if (group != null) {
                for (int i = 0; i < group.getChildCount(); i++)
                    if (group.getChildAt(i) instanceof Sticker)
                        ((Sticker) group.getChildAt(i)).selectDraggable(false);
            }
        }
    }

    /**
     * Populate Relative Layout with Stickers
     *****/
    public void populateSticker(final RelativeLayout dr) {

        LayoutInflater layoutInflater
                = (LayoutInflater) main
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Sticker sticker = (Sticker) layoutInflater.inflate(R.layout.sticker_picto, null);

        sticker.setType(Sticker.STICKER_TYPE.STICKER);

        ImageView image_scale = sticker.findViewById(R.id.scale);
        // RotateScale gets the whole sticker as its root, so dragging the scale handle rotates and
        // resizes the entire sticker, not just the handle.
        RotateScale rotateScale = new RotateScale();
        rotateScale.setRootView(sticker);
        image_scale.setOnTouchListener(rotateScale);

        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

        ImageView imageView = sticker.findViewById(R.id.sticker_img);
        // Uses the image resource stored by `init`, so `init` must run before this method.
        imageView.setImageResource(src);

        Draggable draggable = new Draggable();

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deselectAll();
                sticker.selectDraggable(true);
            }
        });

        ImageButton bt_delete = sticker.findViewById(R.id.delete);
        bt_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike comment and photo stickers, plain stickers are not registered with the
                // option fragment, so deletion only removes the view and updates the flag.
                dr.removeView(sticker);
                if (dr.getChildCount() > 0 && dr.getChildAt(0) instanceof Sticker)

                    isElPending = true;
                else
                    isElPending = false;

            }
        });

        ImageView im_grab = sticker.findViewById(R.id.grab);
        im_grab.setOnTouchListener(draggable);

        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;

        sticker.setLayoutParams(layoutParams);
        dr.addView(sticker);

    }

    /**
     * Populate RelativeLayout with Sticker Button Add Photo
     *******/
    public void populatePhotoSticker(final RelativeLayout dr,
                                     String path, Sticker p) {

        LayoutInflater layoutInflater
                = (LayoutInflater) main
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null `p` builds and wires a new photo sticker; a non-null `p` only appends `path` to
        // that existing sticker's pictures.
        final Sticker ps;
        final PhotoSticker phs;
        if (p == null) {
            ps = (Sticker) layoutInflater.inflate(R.layout.photo_sticker, null);
            ps.setType(Sticker.STICKER_TYPE.PHOTO);

            phs = ps.findViewById(R.id.picto_cam);
            ImageButton sticker_photo = ps.findViewById(R.id.photo_sticker);
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);

            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            ps.setLayoutParams(layoutParams);
            dr.addView(ps);
            // The new sticker starts with the given path in its picture collection.
            phs.getPictures().put(path);


            sticker_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deselectAll();
                    ps.selectDraggable(true);
                }
            });
            ImageButton bt_delete = ps.findViewById(R.id.delete);
            bt_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dr.removeView(ps);
                    opt.getPhotos().remove(phs);
                    if (dr.getChildCount() > 0 && dr.getChildAt(0) instanceof Sticker)

                        isElPending = true;
                    else
                        isElPending = false;
                }
            });
            // Keeps a reference to this Picto for the anonymous listener, where `this` would mean
            // the listener.
            Picto picto = this;
            ImageButton add = ps.findViewById(androidx.appcompat.R.id.add);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker fragment is created once, given this picto, and reused on later
                    // taps.
                    if (pick == null) {
                        pick = new PickPhotoFragment2();
                        pick.setPicto(picto);
                        openFragment(pick);
                    } else
                        openFragment(pick);

                    // Once the picker is open, this photo sticker is set as fm's current photo
                    // sticker. Tapping the photo picto instead clears it, in `choosePicto`.
                    fm.setCPhotoSticker(ps);
                }
            });
            Draggable draggable = new Draggable();
            ImageView im_grab = ps.findViewById(R.id.grab);
            im_grab.setOnTouchListener(draggable);
            // The PhotoSticker is registered only for new stickers; the delete handler above
            // removes it again.
            opt.getPhotos().add(phs);

        } else {
            ps = p;
            phs = ps.findViewById(R.id.picto_cam);
            phs.getPictures().put(path);

        }
        // Both branches end by making the sticker fm's current photo sticker and bumping its
        // counter badge.
        fm.setCPhotoSticker(ps);
        TextView badge = ps.findViewById(R.id.cam_badge);
        String content = badge.getText().toString();
        // The badge text is parsed as an integer and incremented, e.g. "2" becomes "3" after one
        // more path. Text that is not a number makes the Integer constructor throw
        // NumberFormatException.
        Integer i = new Integer(content);
        badge.setText("" + (i + 1));

    }

    /**
     * Reports every single tap-up as handled by returning true.
     */
    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent event) {

            return true;
        }
    }

    /**
     * Constructor
     ***/
    public Picto(Context context) {
        // Constructors only call the superclass; `main` and `opt` stay null until `init` runs.
        super(context);
    }

    public Picto(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both answers go on to `choosePicto`; only "Oui" first finalizes the pending element and
     * rebuilds the previews.
     */
    private void ApplyOrNot(final Picto picto) {
        AlertDialog.Builder builder = new AlertDialog.Builder(opt.getMainActivity());
        builder.setMessage("Voulez vous valider l’élément précédent ?")
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Each fragment that exists renders its bitmap; one that was never opened
                        // is skipped.
                        if (fm != null)
                            fm.makeBitmap(false);
                        if (dfm != null)
                            dfm.makeBitmap(false);
                        opt.removePreview();
                        opt.previewComment();
                        opt.previewPhoto();
                        // Runs after the three preview calls so the zoom view recalculates from
                        // the updated previews.
                        opt.getZoomView().recalculatePreview();
                        choosePicto(picto);
                    }
                })
                .setNegativeButton("non", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        choosePicto(picto);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Init Picto with different value
     *********/
    public void init(int i, int s, String t, Activity main, OptionFragment p) {
        // Must be called before the picto is tapped or any populate method runs, since it sets
        // `main`, `src` and `opt`.
        indice = i;
        src = s;
        this.main = main;
        final ImageButton bt_picto = findViewById(R.id.picto);
        bt_picto.setImageResource(s);
        // The title TextView is looked up by the `title` id taken from the androidx.media R class.
        TextView tvTitle = findViewById(androidx.media.R.id.title);
        tvTitle.setText(t);
        opt = p;
        final Picto picto = this;
        bt_picto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deselectAll();
                // With an element pending, the user is asked whether to validate it first;
                // otherwise the new picto is chosen at once.
                if (isElPending)
                    ApplyOrNot(picto);
                else
                  choosePicto(picto);
            }
        });
    }

    private void choosePicto(final Picto picto) {
        int indice = picto.indice;
        // The index picks the mode: 5 is a comment, 6 a photo, any other value below 7 a sticker,
        // 7 or more a drawing. For example, 3 leads to a sticker and 9 to a drawing.
        if (indice == 5) {
            // Comment picto
            AlertDialog.Builder builder = new AlertDialog.Builder(main);
            final EditText edittext = new EditText(main);
            builder.setMessage("Ajouter votre commentaire (sera envoyé avec la photo):");
            builder.setView(edittext);
            edittext.setHint("Tapez ici...");
            edittext.setLines(4);
            edittext.setPadding(85, 0, 0, 0);
            builder.setPositiveButton("Enregistrer", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The flag is set only when the comment is saved; "Annuler" leaves state
                    // untouched.
                    isElPending = true;
                    String value = edittext.getText().toString();
                    // The first comment creates the sticker fragment with the text preset before
                    // opening it; later comments are added to the existing fragment directly.
                    if (fm == null) {
                        fm = new StrickerFragment(getContext(), picto);
                        fm.setFromComment(value);
                        openFragment(fm);
                        opt.switchToStickerMode();
                    } else {
                        fm.populateCommentSticker(picto, value);
                    }
                }
            });
            builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {


                }
            });
            builder.show();
        } else if (indice == 6) {
            // Photo picto
            if (pick == null) {
                pick = new PickPhotoFragment2();
                pick.setPicto(picto);
                openFragment(pick);
            } else
                openFragment(pick);
            // Opening the picker from the picto clears fm's current photo sticker, whereas the add
            // button on a photo sticker sets it to that sticker.
            if (fm != null)
                fm.setCPhotoSticker(null);
        } else if (indice < 7) {
            // Sticker pictos
            isElPending = true;
            if (fm == null) {
                fm = new StrickerFragment(getContext(), picto);
                openFragment(fm);
                opt.switchToStickerMode();
            } else {
                // An existing sticker fragment just receives the next sticker for this picto
                // instead of being reopened.
                fm.populateNext(picto);
            }
        } else {
            // Drawing pictos
            ZoomView.zoomActived = false;
            isElPending = true;
            DrawFragment2.currentMode = 1;
            if (dfm == null) {
                dfm = new DrawFragment2(getContext(), picto);
                openFragment(dfm);
            } else {
                // A reused drawing fragment is switched to this picto and `freezeScreen` is called
                // on it instead of being added again.
                dfm.setChoosePicto(picto);
                dfm.freezeScreen();
            }
        }
    }

    protected void openFragment(Fragment f) {
        // The container is created and added to the activity's content view only when no view with
        // this id exists yet; later calls reuse it.
        FrameLayout layout = main.findViewById(containerViewId);

        if (layout == null) {
            layout = new FrameLayout(main.getApplicationContext());
            layout.setId(containerViewId);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            main.addContentView(layout, params);
        }
        main.getFragmentManager().beginTransaction().add(containerViewId, f).commit();
    }

    public void finishTakePicture(Fragment fragment, String curPath, Sticker ps) {
        // The picker fragment is removed first in every case; a null or empty path stops here and
        // leaves the pending flag unchanged.
        main.getFragmentManager().beginTransaction().remove(fragment).commit();
        if (curPath != null && !curPath.isEmpty()) {
            isElPending = true;
            // With no sticker fragment yet, it is created with the path preset and opened in
            // sticker mode; otherwise a photo sticker for the path is added to it.
            if (fm == null) {
                fm = new StrickerFragment(getContext(), this);
                fm.setCurPath(curPath);
                openFragment(fm);
                opt.switchToStickerMode();
            } else {
                if (curPath != null && !curPath.isEmpty())
                    fm.populatePhotoSticker(this, curPath);
            }
            // Whichever branch ran, the sticker passed in becomes fm's current photo sticker.
            fm.setCPhotoSticker(ps);
        }
    }

    public int getIndice() {
        return indice;
    }

    public int getSrc() {
        return src;
    }

    /**
     * `init` also sets this field, so this setter only matters when the option fragment changes
     * after setup.
     */
    public void setOpt(OptionFragment opt) {
        this.opt = opt;
    }

    public OptionFragment getOpt() {
        return opt;
    }
}
