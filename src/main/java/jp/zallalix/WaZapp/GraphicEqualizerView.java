/*
 * Draws the same six-bar random animation as an ordinary View, driven by Handler messages at eight
 * frames a second instead of a thread. onSizeChanged computes the bar edges once. Each message
 * calls processing() to pick new tops, invalidates, and posts the next message. onDraw only paints
 * from the arrays. The chain starts only when start() is called. Detaching or hiding the window
 * calls stop(), and becoming visible again does not restart it.
 */
package jp.zallalix.WaZapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class GraphicEqualizerView extends View {
	private Paint mPaint;
	private Random mRnd;
	private int mScreen_width, mScreen_height;
	/**
	 * Set by start() and cleared by stop(). It shows whether the redraw chain is running, not
	 * whether the view is attached.
	 */
	private boolean isAttached = false;

	static final int EQ_NUM = 6;
	static final int EQ_HEIGHT = 10;
	static final double EQ_BAR_SPACE = 0.15f;

	static final long FPS = 8;
	static final long FRAME_TIME = 1000 / FPS;

	private int mBarAreaWidth;

	private int mBarWidth;

	private int mUP;

	private int mUpper = 0;

	private int[] mLeft = new int[EQ_NUM];
	/**
	 * All zero until processing() first runs, so the first draws show full-height bars.
	 */
	private int[] mTop = new int[EQ_NUM];
	private int[] mRight = new int[EQ_NUM];

	public GraphicEqualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setARGB(255, 171, 177, 171);
		mRnd = new Random();
		isAttached = false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mScreen_width = w;
		mScreen_height = h;
		mBarAreaWidth = mScreen_width / EQ_NUM;
		// Example: width 600 gives slots of 100, a margin of (int)(100 × 0.15) = 15 and a bar
		// width of 100 − 30 = 70. Bar i then spans 100i+15 to 100i+85.
		mBarWidth = mScreen_width / EQ_NUM - (int) (mScreen_width / EQ_NUM * EQ_BAR_SPACE * 2);
		mUP = (int) (mScreen_height * 0.3);

		for (int i = 0; i < EQ_NUM; ++i) {
			mLeft[i] = mBarAreaWidth * i + (int) (mScreen_width / EQ_NUM * EQ_BAR_SPACE);
			mRight[i] = mBarAreaWidth * i + (int) (mScreen_width / EQ_NUM * EQ_BAR_SPACE) + mBarWidth;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < EQ_NUM; i++) {
			canvas.drawRect(mLeft[i], mTop[i], mRight[i], mScreen_height, mPaint);
		}
	}

	private void processing() {
		// Before the first onSizeChanged both sizes are zero, and nextInt would throw on a bound
		// of zero or less.
		if (mScreen_height == 0 || mScreen_width == 0) {
			return;
		}
		// A tall frame comes only after a low one, with a chance of one in three.
		if (mRnd.nextInt(3) == 0 && mUpper == 0) {
			mUpper = mUP;
		} else {
			mUpper = 0;
		}
		for (int i = 0; i < EQ_NUM; i++) {
			if (mUpper != 0) {
				mTop[i] = mRnd.nextInt(mUpper);
			} else {
				mTop[i] = mRnd.nextInt(mScreen_height - mUP) + mUP;
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		switch (visibility) {
		case View.GONE:
		case View.INVISIBLE:
			// VISIBLE is not handled, so start() must be called again after the view is hidden.
			stop();
			break;
		}
	}

	public void start() {
		// Only one message chain is started. stop() clears the flag and removes the pending
		// message, so the chain ends there.
		if (!isAttached) {
			isAttached = true;
			handler.sendEmptyMessageDelayed(0, FRAME_TIME);
		}
	}

	public void stop() {
		isAttached = false;
		handler.removeMessages(0);
	}

	/**
	 * Created without a Looper, so it uses the looper of the thread that builds the view.
	 * processing() and invalidate() run there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isAttached) {
				processing();      //ここで変数に数値を入れる
				invalidate();
				sendEmptyMessageDelayed(0, FRAME_TIME);
			}
		};
	};

}
