/*
 * Captures signature views as JPEG files through a background HandlerThread and records their
 * paths. queuePreview picks fm or fm2 and posts a capture message; the handler installed by
 * startSave passes it to BitmapThreadPool (or runs it in place when mUseThreads is false), which
 * captures the view on the UI thread and queues a write. The write compresses the bitmap to disk
 * and calls queueFileToUpload. That method stores the path in the draw fragment's pictures, then,
 * based on isUser and isCt, either captures fm2 next or finishes the signing. startSave must run
 * before anything is queued, because each message keeps the handler it was obtained from.
 */
package obdetro.cordova.obdetro;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class SignatureSaveHandlerThread extends HandlerThread {
	private static String TAG = "PictureUploadHT";
	private static final int WHAT_UPLOAD = 0;
	private static final int WHAT_WRITE_TO_DISK = 1;
	private static final int WHAT_CREATE_BITMAP = 2;
	private static final int WHAT_CREATE_BITMAP_FROM_PREVIEW = 3;
	/**
	 * Set by queuePreview and read in queueFileToUpload; both true means fm is captured first and
	 * fm2 after it.
	 */
	private Boolean isCt = false;
	private Boolean isUser = false;
	private Handler mHandler = null;
	private Context mContext;
	private CameraMultiple cameraMultiple = null;
	private SimpleDateFormat FILE_NAME = new SimpleDateFormat("yyyymmddHHMMdssS", Locale.ENGLISH);
	/**
	 * Bitmaps waiting to be written, keyed by target file; a second bitmap for the same file
	 * replaces the first before it is written.
	 */
	private Map<File, Bitmap> mWritePictureRequest = new HashMap<File, Bitmap>();
	WeakReference<DrawFragement> drawFragmentPreview = null;

	/**
	 * Serves as the lock for queueFileToUpload and holds every file queued so far.
	 */
	private Set<File> mQueue = new HashSet<File>();
	private Long mCounter = 1L;
	private boolean mUseThreads = true;

	SignatureSaveHandlerThread(CameraMultiple cameraMultiple) {
		super(TAG);
		// start() must come before getLooper(), which returns null for a thread that is not
		// running. This first handler has no callback, so messages sent through it are dropped.
		start();
		mHandler = new Handler(getLooper());
		this.cameraMultiple = cameraMultiple;

		this.mContext = cameraMultiple.currentActivity;
		drawFragmentPreview = new WeakReference<DrawFragement>(cameraMultiple.drawFragement);
	}

	public void queueFileToUpload(File image) {
		queueFileToUpload(image, 0L);
	}

	public void queueFileToUpload(File image, long uploadDelay) {
		synchronized (mQueue) {
			mQueue.add(image);
			Log.i(TAG, image.getName() + " added to the upload queue");
			Message msg = mHandler.obtainMessage(WHAT_UPLOAD, image);
			try {
				// With isUser the path goes to slot 0. Otherwise slot 0 is filled with an empty
				// string when unset, so the path can sit at slot 1.
				if (isUser)
					drawFragmentPreview.get().pictures.put(0, image.getAbsolutePath());
				else {
					if (drawFragmentPreview.get().pictures.isNull(0))
						drawFragmentPreview.get().pictures.put(0, "");
					drawFragmentPreview.get().pictures.put(1, image.getAbsolutePath());
				}
				// Exactly one flag set means the last capture is saved: the flags and both rects'
				// touch state are reset, the listener is told, the upload message is sent and
				// closeSign is called.
				if ((isUser && !isCt) || (isCt && !isUser)) {
					isCt = false;
					isUser = false;
					cameraMultiple.drawFragement.rect.toucheStart = false;
					cameraMultiple.drawFragement.rect2.toucheStart = false;
					drawFragmentPreview.get().getDrawFragmentListener().onSignFinish();


					mHandler.sendMessageDelayed(msg, uploadDelay);
					this.cameraMultiple.closeSign();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Both flags set means fm was just saved; clearing isUser and queuing fm2 makes the
			// next pass take the branch above. E.g. queuePreview(true, true) saves fm to slot 0,
			// then fm2 to slot 1, then finishes.
			if (isUser && isCt) {
				isUser = false;
				queuePreview(false, true);
			}
		}
	}

	public void queueWriteToFile(Bitmap bitmap, String filePath) {
		File outputFile = null;

		outputFile = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filePath);

		Log.i(TAG, outputFile.getName() + " added to write to disk queue");



		mWritePictureRequest.put(outputFile, bitmap);
		mHandler.obtainMessage(WHAT_WRITE_TO_DISK, outputFile).sendToTarget();
	}


	public void startSave() {
		// Replaces the plain handler with one that handles write and capture messages; returning
		// true marks every message handled.
		mHandler = new Handler(getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == WHAT_WRITE_TO_DISK) {
					if (!mUseThreads) {
						File photoImageTakenFile = (File) msg.obj;
						Bitmap bitmap = mWritePictureRequest.get(photoImageTakenFile);
						writeToFile(photoImageTakenFile, bitmap, true);
						mWritePictureRequest.remove(photoImageTakenFile);
						queueFileToUpload(photoImageTakenFile);
					} else {
						// The file is copied out through init() because the Looper recycles the
						// Message once handleMessage returns.
						BitmapThreadPool.post(new Runnable() {
							File data;
							@Override
							public void run() {
								final File photoImageTakenFile = data;
								Bitmap bitmap = mWritePictureRequest.get(photoImageTakenFile);
								writeToFile(photoImageTakenFile, bitmap, true);
								mWritePictureRequest.remove(photoImageTakenFile);
								queueFileToUpload(photoImageTakenFile);
							}

							public Runnable init(File msg) {
								data = msg;
								return this;
							}
						}.init((File) msg.obj));
					}
				} else if (msg.what == WHAT_CREATE_BITMAP) {
					makeBitmap((View) msg.obj);
				} else if (msg.what == WHAT_CREATE_BITMAP_FROM_PREVIEW) {
					if (!mUseThreads) {
						makePreviewBitmap(((View) msg.obj), false);
					} else {
						BitmapThreadPool.post(new Runnable() {
							View data;
							@Override
							public void run() {
								makePreviewBitmap(data, true);
							}

							public Runnable init(View msg) {
								data = msg;
								return this;
							}
						}.init((View) msg.obj));
					}
				}
				return true;
			}
		});
	}


	public void queueWriteToFile(Bitmap bitmap) {
		File outputFile = new File(mContext.getExternalCacheDir() + "/MyhappyCache/" + FILE_NAME.format(new Date()));
		Log.i(TAG, outputFile.getName() + " added to write to disk queue");
		mWritePictureRequest.put(outputFile, bitmap);
		mHandler.obtainMessage(WHAT_WRITE_TO_DISK, outputFile).sendToTarget();
	}

	private synchronized void writeToFile(File file, Bitmap bitmap, boolean recycle) {
		// A null bitmap is only logged; nothing is written or recycled.
		if (bitmap == null) {
			Log.e(TAG, "writeToFile: Bitmap was null");
			return;
		}

		try {
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
			}

			Log.d("SaveLog", "signature saved succesfully at : " + file.getAbsoluteFile());
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			// Recycling runs whether or not the write succeeded, and write errors are only logged,
			// so callers still queue the file.
			if (recycle) {
				bitmap.recycle();
			}
		}
	}
	/**
	 * The write recycles the bitmap it is given, so it gets a copy: the drawing cache stays the
	 * view's.
	 */
	private void makeBitmap(View v) {
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache();
		// The name is CR_SIGN_ plus date-time and uptime millis cast to int, placed under the
		// app's external Pictures directory.
		queueWriteToFile(v.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false),
				"CR_SIGN_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + (int) SystemClock.uptimeMillis() + ".jpg");
	}

	/**
	 * fm is used when isUser is set, and fm2 only when isCt is set and isUser is not.
	 */
	public void queuePreview(Boolean isUser, Boolean isCt) {
		this.isCt = isCt;
		this.isUser = isUser;
		FrameLayout fm = null;
		if (isUser)
			fm = this.cameraMultiple.drawFragement.fm;
		if (isCt && !isUser)
			fm = this.cameraMultiple.drawFragement.fm2;

		mHandler.obtainMessage(WHAT_CREATE_BITMAP_FROM_PREVIEW, fm).sendToTarget();
	}

	private void makePreviewBitmap(final View view, boolean fromthread) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				view.setDrawingCacheEnabled(true);
				view.buildDrawingCache();
				makeBitmap(view);
			}
		};

		// The drawing-cache work runs on the UI thread, which owns the views; the calling thread
		// only posts it.
		cameraMultiple.currentActivity.runOnUiThread(r);
	}

	@Override public boolean quit() {
		BitmapThreadPool.finish();
		return super.quit();
	}

	@Override public boolean quitSafely() {
		BitmapThreadPool.finish();
		return super.quitSafely();
	}
}
