/*
 * Animates six grey bars of random height on a translucent surface drawn above the window, using
 * its own drawing thread at about ten frames a second. surfaceChanged records the surface size and
 * starts the thread only while mThread is null. surfaceDestroyed clears mThread, and the run loop
 * stops after its current frame. Each frame wipes the surface to transparent and then redraws
 * every bar.
 */
package jp.zallalix.WaZapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Random;

public class GraphicEqualizerSurfaceView extends SurfaceView implements Runnable, SurfaceHolder.Callback {
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Volatile, so the drawing thread sees the null that surfaceDestroyed writes on the callback
	 * thread and leaves its loop.
	 */
	private volatile Thread mThread;
	private int mScreen_width, mScreen_height;
	static final int EQ_NUM = 6;
	static final int EQ_HEIGHT = 10;
	static final int EQ_BAR_SPACE = 10;

	static final long FPS = 10;
	static final long FRAME_TIME = 1000 / FPS;

	public GraphicEqualizerSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setZOrderOnTop(true);
		mSurfaceHolder = getHolder();
		mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

		mSurfaceHolder.addCallback(this);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mScreen_width = width;
		mScreen_height = height;
		if (mThread == null) {
			mThread = new Thread(this);
			mThread.start();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mThread = null;
	}

	public void run() {
		Paint cyan = new Paint();
		Paint paint = new Paint();
		// SRC mode with a transparent colour replaces pixels instead of blending with them, so
		// each frame erases the one before.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		paint.setColor(Color.TRANSPARENT);
		cyan.setStyle(Paint.Style.FILL);
		cyan.setARGB(255, 171, 177, 171);

		int x = 0;
		Random rnd = new Random();
		// Sizes are read once when the thread starts, so a later size change does not alter them
		// while the thread runs. Example: width 600 and height 200 give 100-pixel slots, 80-pixel
		// bars and UP 60.
		int bar_area_width = mScreen_width / EQ_NUM;
		int bar_width = mScreen_width / EQ_NUM - EQ_BAR_SPACE * 2;
		int UP = (int) (mScreen_height * 0.3);

		while (mThread != null) {
			long start = System.currentTimeMillis();

			// A tall frame (x = UP) is chosen one time in three, and only after a low frame, so a
			// tall frame is always followed by a low one.
			if (rnd.nextInt(3) == 0 && x == 0) {
				x = UP;
			} else {
				x = 0;
			}

			// Any exception during a frame is dropped and the loop goes on to the next frame.
			try {
				Canvas canvas = mSurfaceHolder.lockCanvas();
				try {
					canvas.drawRect(0, 0, mScreen_width, mScreen_height, paint);
					for (int i = 0; i < EQ_NUM; i++) {
						int top;
						if (x != 0) {
							top = rnd.nextInt(x);
						} else {
							// Low frame: with height 200 and UP 60, each top falls in [60, 200).
							// In a tall frame the top falls in [0, 60).
							top = rnd.nextInt(mScreen_height - UP) + UP;
						}
						canvas.drawRect(bar_area_width * i + EQ_BAR_SPACE, top, bar_area_width * i + EQ_BAR_SPACE + bar_width, mScreen_height, cyan);
					}
				} finally {
					if (canvas != null) {
						mSurfaceHolder.unlockCanvasAndPost(canvas);
					}
				}

			} catch (Exception e) {
			}
			// Sleeps for whatever remains of the 100 ms frame. A frame that overran starts the
			// next one at once.
			long gap = FRAME_TIME - (System.currentTimeMillis() - start);
			if (gap > 0) {
				SystemClock.sleep(gap);
			}
		}
	}
}
