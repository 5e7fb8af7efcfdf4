package com.dsphotoeditor.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;

import com.dsphotoeditor.sdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the DS Photo Editor SDK's editor (no registry serves the SDK). It shows the image
 * of its intent data above the app's bar; a tool that returns RESULT_OK with intentResult set
 * replaces the image, and back saves the image as a JPEG and returns its uri.
 */
public class DsPhotoEditorActivity extends Activity {
    public static Bitmap intentResult;
    public int toolType;
    private Bitmap image;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ds_photo_editor);
        imageView = findViewById(R.id.ds_photo_editor_main_image);
        try (InputStream input = getContentResolver().openInputStream(getIntent().getData())) {
            image = BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
        }
        imageView.setImageBitmap(image);
    }

    public Bitmap getHdBitmap() {
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && intentResult != null) {
            image = intentResult;
            intentResult = null;
            imageView.setImageBitmap(image);
        }
    }

    @Override
    public void onBackPressed() {
        if (image != null) {
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "DS_" + System.currentTimeMillis() + ".jpg");
            try (OutputStream output = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.JPEG, 90, output);
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        finish();
    }
}
