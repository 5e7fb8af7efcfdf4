/*
 * Measure editor screen built on the SDK text-sticker activity. It shows the static original
 * bitmap and lets the user add custom_i stickers drawn with the mesure_bar image and an optional
 * label, then recolor the selected one from a swatch row. On apply, a background task takes the
 * sticker view's bitmap, rescales it to the original's size and hands it back through
 * DsPhotoEditorActivity.intentResult. bindViews must run before applyThemeColors, which uses the
 * buttons it finds. Back and cancel are ignored while the resize task shows its progress bar.
 */
package obdetro.cordova.obdetro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Layout;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;
import com.dsphotoeditor.sdk.activity.DsPhotoEditorTextActivity;
import com.dsphotoeditor.sdk.ui.stickerview.StickerView;
import com.scoplan.terrain.R;

public class PhotoEditorMesureCustomActivity extends DsPhotoEditorTextActivity implements View.OnClickListener{
    private StickerView stickerView;
    private ImageButton applyButton;
    private ImageButton cancelButton;
    private SparseArray<Integer> stickerColors;
    private ProgressBar progressBar;
    private int imageWidth;
    private int imageHeight;
    /**
     * Swatch colors follow the order of the color row's children; bindViews indexes this array by
     * child position, so the row may hold at most 15 children. No entry is 0, which onClick uses
     * to mean "not a swatch".
     */
    private int[] colorPalette = {
            Color.WHITE, Color.BLACK, 0xFF0D00FF, 0xFF037FFF, 0xFF02FFFF, 0xFFA6A6A6, 0xFF04AA02, 0xFF80FF01,
            0xFFFFFF3A, 0xFFFF800A, Color.MAGENTA, 0xFF8000FF, 0xFF7494CD, Color.RED, 0xFFFF0080
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ds_photo_editor_sticker_text);
        // original is a static field set by the launcher before this activity starts; without it
        // there is nothing to edit, and returning here skips binding, so progressBar stays null.
        if (original == null || original.isRecycled()) {
            Toast.makeText(this,getString(R.string.ds_photo_editor_error_unknown),Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        bindViews();
        loadImageSize();
        applyThemeColors();
        RelativeLayout topBar = findViewById(R.id.ds_photo_editor_text_sticker_top_bar);
        // Relies on the title being the second child of the top bar; its text is replaced with the
        // measure title.
        TextView textSticker = (TextView) topBar.getChildAt(1);
        textSticker.setText("Mésure");

    }
    private void bindViews()
    {
        applyButton = findViewById(R.id.ds_photo_editor_text_sticker_top_button_apply);
        cancelButton = findViewById(R.id.ds_photo_editor_text_sticker_top_button_cancel);
        applyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        findViewById(R.id.ds_photo_editor_text_sticker_add).setOnClickListener(this);

        LinearLayout colorsLayout = findViewById(R.id.ds_photo_editor_text_stickers_colors);
        for (int i = 0; i < colorsLayout.getChildCount(); i++)
        {
            colorsLayout.getChildAt(i).setOnClickListener(this);
        }

        stickerColors = new SparseArray<Integer>();
        for (int i = 0; i < colorsLayout.getChildCount(); i++)
        {
            // Maps each swatch view id to the palette entry at the same index; for example, the
            // third child gets 0xFF0D00FF.
            stickerColors.put(colorsLayout.getChildAt(i).getId(), colorPalette[i]);
        }

        stickerView = findViewById(R.id.ds_photo_editor_text_sticker_view);
        // Portrait images get an extra margin around the sticker view; landscape and square images
        // keep the layout's default.
        if (original.getHeight() > original.getWidth())
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stickerView.getLayoutParams();
            int margin = (int)getResources().getDimension(R.dimen.activity_ds_photo_editor_sticker_view_margin);
            params.setMargins(margin, margin, margin, margin);
            stickerView.setLayoutParams(params);
        }
        progressBar = findViewById(R.id.ds_photo_editor_text_sticker_top_progress_bar);
    }
    private void loadImageSize() {
        ImageView imageView = findViewById(R.id.ds_photo_editor_text_sticker_image_view);
        imageView.setImageBitmap(original);
        // Reading the bitmap back through the drawable gives the original's size; imageWidth and
        // imageHeight later set the output scale in ResizeTask.
        Bitmap src = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        imageWidth = src.getWidth();
        imageHeight = src.getHeight();
    }
    private void applyThemeColors() {
        findViewById(R.id.ds_photo_editor_text_sticker_root_layout).setBackgroundColor(com.dsphotoeditor.sdk.utils.a.b());
        findViewById(R.id.ds_photo_editor_text_sticker_top_bar).setBackgroundColor(com.dsphotoeditor.sdk.utils.a.a());
        findViewById(R.id.ds_photo_editor_text_stickers_bottom_bar).setBackgroundColor(com.dsphotoeditor.sdk.utils.a.a());
        applyButton.setImageResource(com.dsphotoeditor.sdk.utils.a.w());
        cancelButton.setImageResource(com.dsphotoeditor.sdk.utils.a.x());
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.ds_photo_editor_text_sticker_top_button_apply)
        {
            new ResizeTask().execute();
        }
        else if (id == R.id.ds_photo_editor_text_sticker_top_button_cancel)
        {
            onBackPressed();
        }
        else if (id == R.id.ds_photo_editor_text_sticker_add)
        {
            showTextDialog();
        }
        else
        {
            // Any other id is treated as a swatch; 0 means the view was not in the map, so nothing
            // changes.
            int color = stickerColors.get(id, 0);
            // Assumes the selected sticker is a custom_i, the only kind this screen adds; the
            // value is null when nothing is selected.
            custom_i textSticker = (custom_i) stickerView.getCurrentSticker();
            if (textSticker != null && color != 0)
            {
                textSticker.a(color);
                textSticker.a(Typeface.DEFAULT_BOLD);
                stickerView.c(textSticker);
                stickerView.invalidate();
            }
        }
    }
    @Override
    public void onBackPressed()
    {
        // While the progress bar is visible the resize task is running, so back is swallowed and
        // the result cannot be replaced by RESULT_CANCELED mid-task.
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE)
        {
            setResult(RESULT_CANCELED, new Intent());
            finish();
        }
    }
    private void showTextDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_ds_photo_editor_text_sticker, null);
        final EditText textInput = dialogView.findViewById(R.id.ds_photo_editor_text_sticker_content);
        textInput.setHint("Entrez votre texte (facultatif)");
        builder.setView(dialogView)
                .setPositiveButton(getString(R.string.ds_photo_editor_text_dialog_positive_button), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        String s = textInput.getText().toString();
                        // Empty input becomes a single space, so the check below always passes and
                        // every confirm adds a sticker, with or without a label.
                        if (s.length() == 0) {
                            s = " ";
                        }
                        if (s.length() > 0)
                        {
                            custom_i textSticker = new custom_i(PhotoEditorMesureCustomActivity.this);
                            // mutate gives this sticker its own drawable state, so changes to it
                            // do not carry over to other uses of the same resource.
                            textSticker.a(ContextCompat.getDrawable(PhotoEditorMesureCustomActivity.this, R.drawable.mesure_bar).mutate());
                            textSticker.a(s);
                            textSticker.a(Color.BLACK);
                            textSticker.a(Typeface.DEFAULT_BOLD);
                            textSticker.a(Layout.Alignment.ALIGN_CENTER);
                            textSticker.b();
                            stickerView.e(textSticker);
                        }
                    }
                }).setNegativeButton(getString(R.string.ds_photo_editor_text_dialog_negative_button), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        builder.create().show();
    }

    /**
     * Runs the apply step: onPreExecute grabs the sticker view's bitmap on the UI thread,
     * doInBackground scales it off the UI thread, and onPostExecute publishes it and closes the
     * screen.
     */
    private class ResizeTask extends AsyncTask<Void, Void, Bitmap>
    {
        private Bitmap sourceBitmap;
        @Override
        protected Bitmap doInBackground(Void... params) {
            return scaleBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            deliverResult(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            sourceBitmap = stickerView.f();
        }

        protected Bitmap scaleBitmap(Void... params){
            // A uniform factor that matches the shorter sides: an original of 3000x2000 and a
            // 1080x720 view bitmap give 2000/720 ≈ 2.78 and a 3000x2000 result, so the aspect
            // ratio is kept. The 1.0f forces float division.
            float scaleDim = Math.min(imageWidth, imageHeight) * 1.0f / Math.min(sourceBitmap.getWidth(),
                    sourceBitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.postScale(scaleDim, scaleDim);
            // Filtering smooths the scaling; the scaled copy replaces sourceBitmap and becomes the
            // task's result.
            sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
            return sourceBitmap;
        }
        protected void deliverResult(Bitmap result)
        {
            // The bitmap goes back through this static field, which the menu clears before each
            // launch; the returned intent itself carries no data.
            DsPhotoEditorActivity.intentResult = result;
            progressBar.setVisibility(View.GONE);
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            finish();
            super.onPostExecute(result);
        }
    }
}
