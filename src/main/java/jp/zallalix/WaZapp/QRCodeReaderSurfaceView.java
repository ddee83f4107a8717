package jp.zallalix.WaZapp;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Camera preview that reads QR codes. The camera is opened when the surface is created and
 * released when it is destroyed. Preview frames (NV21) are decoded on a worker thread; on the
 * first hit the preview stops and the listener gets the text on the main thread. reStartCamera
 * resumes reading.
 */
public class QRCodeReaderSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

	public interface QRCodeReaderListener {
		void onReadQr(String text);
	}

	private SurfaceHolder mSurfaceHolder;
	private Camera mCamera;
	private QRCodeReaderListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private HandlerThread mDecodeThread;
	private Handler mDecodeHandler;
	private QRCodeReader mReader = new QRCodeReader();
	private Map<DecodeHintType, Object> mHints;

	/** True while frames are read; false from a hit until reStartCamera. */
	private volatile boolean mReading = false;
	/** True while one frame is being decoded; frames that arrive meanwhile are skipped. */
	private volatile boolean mDecoding = false;

	@SuppressWarnings("deprecation")
	public QRCodeReaderSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mSurfaceHolder = getHolder();
		mSurfaceHolder.addCallback(this);
		// Needed for camera previews before API 11; ignored later.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// The QR text may hold non-ASCII characters.
		mHints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
	}

	public void setListener(QRCodeReaderListener listener) {
		mListener = listener;
	}

	/**
	 * Resumes reading after a hit (the preview was stopped then).
	 */
	public void reStartCamera() {
		mReading = true;
		if (mCamera != null) {
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			// The camera is in use or not permitted.
			mCamera = null;
		}
		// Camera.open returns null on a device without a back camera.
		if (mCamera == null) {
			return;
		}

		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			mCamera.release();
			mCamera = null;
			return;
		}

		try {
			Camera.Parameters params = mCamera.getParameters();
			List<String> focusModes = params.getSupportedFocusModes();
			if (focusModes != null) {
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
			}
			mCamera.setParameters(params);
		} catch (RuntimeException e) {
			// Some devices reject parameters; the defaults still give a preview.
		}

		// Back cameras are mounted landscape; turn the preview upright on a portrait screen. The
		// frames stay landscape, which does not matter to the QR decoder.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			mCamera.setDisplayOrientation(90);
		}

		mDecodeThread = new HandlerThread("QRCodeDecode");
		mDecodeThread.start();
		mDecodeHandler = new Handler(mDecodeThread.getLooper());

		mDecoding = false;
		mReading = true;
		mCamera.setPreviewCallback(this);
		mCamera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		if (mDecodeThread != null) {
			mDecodeThread.quit();
			mDecodeThread = null;
			mDecodeHandler = null;
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		if (!mReading || mDecoding || mDecodeHandler == null || data == null) {
			return;
		}

		Camera.Size size;
		try {
			size = (camera != null ? camera : mCamera).getParameters().getPreviewSize();
		} catch (RuntimeException e) {
			return;
		}
		if (size == null) {
			return;
		}
		final int width = size.width;
		final int height = size.height;
		// An NV21 frame starts with the width x height luminance plane.
		if (data.length < width * height) {
			return;
		}

		mDecoding = true;
		mDecodeHandler.post(new Runnable() {
			@Override
			public void run() {
				decode(data, width, height);
			}
		});
	}

	/**
	 * Runs on the decode thread.
	 */
	private void decode(byte[] data, int width, int height) {
		String text = null;
		try {
			PlanarYUVLuminanceSource source =
				new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			Result result = mReader.decode(bitmap, mHints);
			text = result.getText();
		} catch (ReaderException e) {
			// No QR code in this frame (or an unreadable one): wait for the next frame.
		} catch (IllegalArgumentException e) {
		} finally {
			mReader.reset();
		}

		if (text != null && mReading) {
			mReading = false;
			final String readText = text;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Nothing is reported once the surface (and with it the camera) is gone.
					if (mCamera == null) {
						return;
					}
					mCamera.setPreviewCallback(null);
					mCamera.stopPreview();
					if (mListener != null) {
						mListener.onReadQr(readText);
					}
				}
			});
		}
		mDecoding = false;
	}
}
