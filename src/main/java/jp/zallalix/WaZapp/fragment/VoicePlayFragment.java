package jp.zallalix.WaZapp.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;

import jp.zallalix.WaZapp.R;
import jp.zallalix.WaZapp.Record;
import jp.zallalix.WaZapp.Utils.Utils;

public class VoicePlayFragment extends Fragment {

	/* interfaces */
	public interface VoicePlayListener {
		public void onMoveVoice(int position);

		public void onPlayVoice(int position);

		public void onStopVoice(int position);

		public void onStopPlayVoice(int oldPosition, int newPosition);

		public void onTouchVoiceButton();
	}

	private final int MODE_INIT = 0;
	private final int MODE_PLAY = 1;
	private final int MODE_STOP = 2;
	private final int MODE_DONE = 3;

	/**
	 * Seek bar units are tenths of a second, so a 12.5 s item gives a maximum of 125 and progress
	 * / SEEK_MS gives whole seconds.
	 */
	private final int SEEK_MS = 10;
	/**
	 * Pressing back within the first 3 s (progress below 30) goes to the previous item; later it
	 * rewinds the current one.
	 */
	private final int MAGIC_SEC = 3;

	/* UI */
	private VoicePlayListener mListener;
	private ImageView mPlayBtn;
	private ImageView mBackBtn;
	private ImageView mNextBtn;
	private ImageView mSpeakerBtn;

	private SeekBar mSeekBar;
	private TextView mName;
	private TextView mDate;
	private TextView mTime;

	private double mTotal;
	private int mStreamType;
	private int mMode;

	private int mDataMax;
	private int mCurrentPos;

	ArrayList<VoicePlayInfo> mlist;

	private Handler mHandler = new Handler();
	private Record mRecord = null;

	// コンストラクタ
	public VoicePlayFragment(VoicePlayListener targetFragment) {
		// The target must be a Fragment that implements VoicePlayListener; onAttach casts it back
		// to the listener.
		if (targetFragment != null && !(targetFragment instanceof Fragment)) {
			throw new RuntimeException("targetFragment is not Fragment");
		}
		setTargetFragment((Fragment) targetFragment, 0);
	}

	// コンストラクタ
	public VoicePlayFragment() {
		super();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// mListenerを取得。getTargetFragment()で呼び出し元のFragmentを取得する
			mListener = (VoicePlayListener) getTargetFragment();
		} catch (ClassCastException e) {
			throw new ClassCastException(getTargetFragment().toString()
					+ " must implement VoicePlayListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_voice_play, container,
				false);

		mPlayBtn = (ImageView) v.findViewById(R.id.media_play_btn);
		mBackBtn = (ImageView) v.findViewById(R.id.media_back_btn);
		mNextBtn = (ImageView) v.findViewById(R.id.media_next_btn);
		mSpeakerBtn = (ImageView) v.findViewById(R.id.speaker_btn);
		mSeekBar = (SeekBar) v.findViewById(R.id.seek_bar);
		mName = (TextView) v.findViewById(R.id.name_text);
		mDate = (TextView) v.findViewById(R.id.date_text);
		mTime = (TextView) v.findViewById(R.id.time_text);

		mPlayBtn.setOnClickListener(mOnPlayListener);
		mBackBtn.setOnClickListener(mOnBackListener);
		mNextBtn.setOnClickListener(mOnNextListener);
		mSpeakerBtn.setOnClickListener(mOnSpeakerListener);

		mSeekBar.setOnSeekBarChangeListener(mOnSeekChgListenrt);

		mStreamType = Record.STREAM_VOICE_CALL;

		mMode = MODE_INIT;

		return v;
	}

	public static class VoicePlayInfo {
		String date;
		String name;
		double totalTime;
		String filename;
	}

	public void playStart(ArrayList<VoicePlayInfo> list, int first_voice_pos) {
		if (mRecord == null) {
			mRecord = new Record();
		}
		// Calls while already playing are ignored; a paused item is stopped before the new list
		// replaces it.
		if (mMode != MODE_PLAY) {
			if (mMode == MODE_STOP) {
				mRecord.play();
				mRecord.stop();
			}
			mlist = list;
			mCurrentPos = first_voice_pos;
			// first_voice_pos must be a valid index into list.
			VoicePlayInfo info = mlist.get(mCurrentPos);
			mDataMax = mlist.size();
			play(info);
			mListener.onPlayVoice(mCurrentPos);

			if (mMainThread == null) {
				mMainThread = new VoiceMainThread();
			}
			mMainThread.start();
		}
	}

	public void playFinish() {

	}

	private void play(VoicePlayInfo info) {
		mPlayBtn.setImageResource(R.drawable.btn_media_stop);
		mPlayBtn.setSelected(true);

		mName.setText(info.name);
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			mDate.setText(Utils.conbertJapanTimestamp(info.date));
		} else {
			mDate.setText(Utils.conbertEnglshTimestamp(info.date));
		}

		mTotal = info.totalTime;

		// The whole file is read into memory, with the buffer sized by available().
		byte[] input_buf;
		try {
			FileInputStream fis = new FileInputStream(info.filename);
			input_buf = new byte[fis.available()];
			fis.read(input_buf);
			fis.close();
		} catch (Exception e) {
			return;
		}

		// Shows "0/<total> Sec", with the total truncated to whole seconds.
		mTime.setText("0" + "/" + (int) mTotal + " Sec");
		mSeekBar.setMax((int) (mTotal * SEEK_MS));
		mSeekBar.setProgress(0);

		mMode = MODE_PLAY;
		mRecord.playSound(input_buf, mStreamType);

	}

	/* ボタン制御用リスナー */
	private OnClickListener mOnPlayListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mListener.onTouchVoiceButton();
			if (mMode == MODE_PLAY) {
				mPlayBtn.setImageResource(R.drawable.btn_media_play);
				mPlayBtn.setSelected(true);
				mMode = MODE_STOP;
				mRecord.pause();
				mListener.onStopVoice(mCurrentPos);
			} else if (mMode == MODE_STOP) {
				mPlayBtn.setImageResource(R.drawable.btn_media_stop);
				mPlayBtn.setSelected(true);
				mMode = MODE_PLAY;
				mRecord.play();
				mListener.onPlayVoice(mCurrentPos);
			} else if (mMode == MODE_DONE) {
				mPlayBtn.setImageResource(R.drawable.btn_media_stop);
				mPlayBtn.setSelected(true);
				VoicePlayInfo info = mlist.get(mCurrentPos);
				play(info);
				mListener.onPlayVoice(mCurrentPos);
			}
		}
	};

	private OnClickListener mOnBackListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mListener.onTouchVoiceButton();
			if (((mSeekBar.getProgress() / SEEK_MS < MAGIC_SEC) && (mCurrentPos != 0))) {
				int mode_tmp = mMode;
				// The poller acts only in MODE_PLAY, so this keeps it off the old item while
				// switching; play() sets MODE_PLAY again.
				mMode = MODE_STOP;
				// Every stop in this class is preceded by play(), and the pair always appears
				// together.
				mRecord.play();
				mRecord.stop();
				mCurrentPos--;
				VoicePlayInfo info = mlist.get(mCurrentPos);
				play(info);

				// From paused or finished, the new item is loaded and then paused at 0 rather than
				// left playing.
				if ((mode_tmp == MODE_STOP) || (mode_tmp == MODE_DONE)) {
					mListener.onMoveVoice(mCurrentPos);
					mSeekBar.setProgress(0);
					mTime.setText("0" + "/" + (int) mTotal + " Sec");
					mPlayBtn.setImageResource(R.drawable.btn_media_play);
					mPlayBtn.setSelected(true);
					mMode = MODE_STOP;
					mRecord.pause();
				} else {
					mListener.onStopPlayVoice(mCurrentPos + 1, mCurrentPos);
				}
			} else {
				mRecord.seekTo((double) 0);
				if (mMode != MODE_PLAY) {
					mSeekBar.setProgress(0);
					mTime.setText("0" + "/" + (int) mTotal + " Sec");
				}
			}
		}
	};

	private OnClickListener mOnNextListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mListener.onTouchVoiceButton();
			if (mCurrentPos + 1 < mDataMax) {
				int mode_tmp = mMode;
				mMode = MODE_STOP;
				mRecord.play();
				mRecord.stop();
				mCurrentPos++;
				VoicePlayInfo info = mlist.get(mCurrentPos);
				play(info);
				if ((mode_tmp == MODE_STOP) || (mode_tmp == MODE_DONE)) {
					mListener.onMoveVoice(mCurrentPos);
					mSeekBar.setProgress(0);
					mTime.setText("0" + "/" + (int) mTotal + " Sec");
					mPlayBtn.setImageResource(R.drawable.btn_media_play);
					mPlayBtn.setSelected(true);
					mMode = MODE_STOP;
					mRecord.pause();
				} else {
					mListener.onStopPlayVoice(mCurrentPos - 1, mCurrentPos);
				}
			}
		}
	};

	private OnClickListener mOnSpeakerListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mListener.onTouchVoiceButton();
			// Toggles between the two stream types and then reloads the current item on the new
			// stream at the saved second.
			if (mStreamType == Record.STREAM_VOICE_CALL) {
				mStreamType = Record.STREAM_TYPE_MUSIC;
				mSpeakerBtn.setSelected(true);
			} else if (mStreamType == Record.STREAM_TYPE_MUSIC) {
				mStreamType = Record.STREAM_VOICE_CALL;
				mSpeakerBtn.setSelected(false);
			}

			if ((mMode == MODE_PLAY) || (mMode == MODE_STOP)) {
				int mode_tmp = mMode;
				mMode = MODE_STOP;
				// Integer division drops the tenths, so the position resumes at a whole second,
				// e.g. progress 47 resumes at 4 s.
				double current = mSeekBar.getProgress() / SEEK_MS;
				mRecord.play();
				mRecord.stop();
				VoicePlayInfo info = mlist.get(mCurrentPos);
				play(info);
				mRecord.seekTo(current);
				if ((mode_tmp == MODE_STOP) || (mode_tmp == MODE_DONE)) {
					// The cast applies before the multiply, so the bar lands on a whole-second
					// step.
					mSeekBar.setProgress((int) current * SEEK_MS);
					mTime.setText((int) current + "/" + (int) mTotal + " Sec");
					mPlayBtn.setImageResource(R.drawable.btn_media_play);
					mPlayBtn.setSelected(true);
					mMode = MODE_STOP;
					mRecord.pause();
				}
			}
		}
	};

	/* シークバー変更時のリスナー */
	private SeekBar.OnSeekBarChangeListener mOnSeekChgListenrt = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Fires for every change, including the poller's own updates; only user drags seek.
			mListener.onTouchVoiceButton();
			if (fromUser) {
				mRecord.seekTo((double) (progress / SEEK_MS));
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Once the poller is stopped and cleared, the next playStart creates a fresh one.
		if (mMainThread != null) {
			mMainThread.stop();
			mMainThread = null;
		}
		// mRecord is non-null whenever mMode is not MODE_INIT, because only play() changes the
		// mode and it needs mRecord.
		if (mMode != MODE_INIT) {
			mRecord.play();
			mRecord.stop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mMainThread != null) {
			mMainThread.stop();
			mMainThread = null;
		}
		if (mMode != MODE_INIT) {
			mRecord.play();
			mRecord.stop();
		}
	}

	private class VoiceMainThread {

		volatile boolean stop = false;

		private Thread MainThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Polls every 300 ms and hands view updates to the main thread through mHandler.
				while (!stop) {
					if (mMode == MODE_PLAY) {
						final double now = mRecord.getCurentTime();
						// -1.0 means no current time is available, so the display is left
						// unchanged.
						if (now != -1.0) {
							mHandler.post(new Runnable() {

								@Override
								public void run() {
									mSeekBar.setProgress((int) now * SEEK_MS);
									mTime.setText((int) now + "/" + (int) mTotal
											+ " Sec");
								}
							});
						}

						if (mRecord.getFinish()) {
							mSeekBar.setProgress((int) (mTotal * SEEK_MS));
							// At the last item playback ends in MODE_DONE; otherwise it advances
							// and plays the next item.
							if (mDataMax <= mCurrentPos + 1) {
								mMode = MODE_DONE;
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										mPlayBtn.setImageResource(R.drawable.btn_media_play);
										mPlayBtn.setSelected(true);
										mListener.onStopVoice(mCurrentPos);
									}
								});
							} else {
								mCurrentPos++;

								final VoicePlayInfo info = mlist
										.get(mCurrentPos);
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										play(info);
										mListener.onStopPlayVoice(
												mCurrentPos - 1, mCurrentPos);
									}
								});
							}
						}
					}
					try {
						Thread.sleep(300);
					} catch (Exception e) {
					}
				}
			}
		});

		public void start() {
			// A Thread can be started only once, so repeated playStart calls must not start it
			// again.
			if (MainThread.getState() == Thread.State.NEW) {
				MainThread.start();
			}
		}

		public void stop() {
			stop = true;
		}
	}

	private VoiceMainThread mMainThread = null;
}
