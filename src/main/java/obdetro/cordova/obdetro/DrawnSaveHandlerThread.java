/*
 * Writes bitmaps to JPEG files away from the UI thread and reports each saved file to the fragment
 * that asked for it. The constructor starts the thread, but its first handler has no callback, so
 * startSave must run before queueWriteToFile or write messages are ignored. The callback hands
 * each bitmap to BitmapThreadPool, whose runnable calls writeToFile. That saves the file under the
 * app's external pictures directory, then calls the fragment back on the UI thread: finishSticker
 * for a StrickerFragment, finishSticker then clearAllPath for a DrawFragment2.
 */
package obdetro.cordova.obdetro;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DrawnSaveHandlerThread  extends HandlerThread {
    private Handler mHandler = null;
    private static String TAG = "DrawnSaveHandler";
    private static final int WHAT_WRITE_TO_DISK = 1;
    private Activity mainActivity = null;
    private static final int WHAT_CREATE_BITMAP_FROM_PREVIEW = 3;
    private Fragment fragment;

    private Map<File, Bitmap> mWritePictureRequest = new HashMap<File, Bitmap>();
    /**
     * While true, writes run on BitmapThreadPool; when false they would run on this handler
     * thread.
     */
    private boolean mUseThreads = true;

    DrawnSaveHandlerThread(Activity mainActivity) {
        super(TAG);
        // start() must come before getLooper(), which waits for the thread's looper to exist.
        start();
        mHandler = new Handler(getLooper());
        this.mainActivity = mainActivity;
    }
    public void startSave(){
        mHandler = new Handler(getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch(message.what) {

                    case WHAT_WRITE_TO_DISK:

                        if (!mUseThreads) {
                            writeToFile((Bitmap)message.obj, false);
                        } else {

                            class ImageSaveRunnable implements Runnable {
                                Bitmap data;

                                public Runnable init(Bitmap data) {
                                    this.data = data;
                                    return this;
                                }

                                public void run() {
                                    writeToFile(data, false);

                                }
                            }

                            BitmapThreadPool.post(new ImageSaveRunnable().init((Bitmap)message.obj));
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Synchronized so writes from pool threads run one at a time.
     */
    private synchronized  void writeToFile(Bitmap bitmap, boolean recycle) {
        // Names are "IMG_" plus a timestamp down to the second and ".jpg".
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final File file = new File(mainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_"+timeStamp + ".jpg");

        // A null bitmap only logs; no callback is made, so the fragment is never told to finish.
        if (bitmap == null) {
            Log.e(TAG, "writeToFile: Bitmap was null");
            return;
        }
        try {
            try (OutputStream outputStream = new FileOutputStream(file)) {
                // JPEG at quality 90; the stream is closed by try-with-resources after the flush.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                outputStream.flush();
            }
            Log.d("SaveLog", "signature saved succesfully at : "  + file.getAbsoluteFile());
            // The callbacks touch views, so they are posted to the UI thread.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(fragment instanceof StrickerFragment){
                        ((StrickerFragment) fragment).finishSticker(fragment, Uri.fromFile(file));
                    }else if (fragment instanceof DrawFragment2){
                        ((DrawFragment2) fragment).finishSticker(fragment, Uri.fromFile(file));
                        ((DrawFragment2 ) fragment).clearAllPath();
                    }
                }
            });

        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Both calls in this file pass false, so the bitmap is never recycled here.
            if (recycle) {
                bitmap.recycle();
            }
        }
    }

    public void queueWriteToFile(Bitmap data) {
        mHandler.obtainMessage(WHAT_WRITE_TO_DISK, data).sendToTarget();
    }

    @Override
    public boolean quit() {
        // The pool is finished before the looper stops.
        BitmapThreadPool.finish();
        return super.quit();
    }

    @Override
    public boolean quitSafely() {
        BitmapThreadPool.finish();
        return super.quitSafely();
    }

    /**
     * Must be set before a write completes; with no fragment, neither branch matches and nothing
     * is called back.
     */
    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }
}
