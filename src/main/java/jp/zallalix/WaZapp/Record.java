package jp.zallalix.WaZapp;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;

/**
 * Voice messages: records the microphone into an Ogg Vorbis file and plays Ogg Vorbis data, both
 * through Play's native codec.
 *
 * Recording captures 16 kHz 16-bit mono PCM. The native encoder takes stereo, so each sample goes
 * to both channels. The file is <external storage>/wazapp/voice/<userId>_<epoch ms>.ogg. A
 * recording stops by itself after LIMIT_SEC seconds and then reports onLimitOver before
 * onFinishRecord. The callbacks run on the recording thread.
 *
 * Playback runs on Play's decode and writer threads. One item plays at a time: playSound ends the
 * item before it.
 */
public class Record extends Play {

	public interface RecordCallback {
		public void onLimitOver();

		public void onErrorRecord();

		/**
		 * @param filePath the Ogg Vorbis file
		 * @param totalTime its length in seconds
		 */
		public void onFinishRecord(String filePath, double totalTime);
	}

	/** Earpiece stream. */
	public static final int STREAM_VOICE_CALL = AudioManager.STREAM_VOICE_CALL;
	/** Loudspeaker stream. */
	public static final int STREAM_TYPE_MUSIC = AudioManager.STREAM_MUSIC;

	private static final int SAMPLE_RATE = 16000;
	/** Vorbis VBR quality, from -0.1 to 1.0. */
	private static final float QUALITY = 0.3f;
	/** Longest recording in seconds. */
	private static final int LIMIT_SEC = 60;
	/** Bytes of mono PCM read at a time: 0.2 s. */
	private static final int READ_BYTES = SAMPLE_RATE * 2 / 5;

	private RecordCallback mListener;
	private String mUserId;
	private volatile boolean mRecording = false;
	/** The thread of the latest recording; an older one stops at its next read. */
	private volatile Thread mRecordThread = null;

	/**
	 * Seconds kept before the end by seekTo, so a seek always leaves PCM to play: Play's writer
	 * thread waits for a first chunk and notes the end only from a chunk it plays.
	 */
	private static final double SEEK_END_MARGIN = 0.1;

	/** Length in seconds of the item playSound loaded. */
	private double mTotalTime = 0;
	/** True from playSound until stop, while Play's threads belong to this object. */
	private volatile boolean mPlaying = false;
	/** True once getFinish has reported the end of the current item. */
	private volatile boolean mFinishTold = false;

	public Record() {
		super();
	}

	/**
	 * @param userId the user's id, which starts the names of the recorded files
	 */
	public void init(String userId) {
		mUserId = userId;
	}

	public void setRecordListener(RecordCallback listener) {
		mListener = listener;
	}

	/**
	 * Starts recording on a new thread. A recording still being written out is finished first.
	 */
	public synchronized void startRecording() {
		if (mRecording) {
			return;
		}
		mRecording = true;
		final Thread previous = mRecordThread;
		mRecordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (previous != null) {
					try {
						previous.join();
					} catch (InterruptedException e) {
						return;
					}
				}
				record();
			}
		});
		mRecordThread.start();
	}

	/**
	 * Ends the recording; the file is finished on the recording thread, which then calls
	 * onFinishRecord.
	 */
	public void stopRecording() {
		mRecording = false;
	}

	private void record() {
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/wazapp/voice/";
		String path = dir + mUserId + "_" + System.currentTimeMillis() + ".ogg";
		AudioRecord recorder = null;
		boolean encoding = false;
		boolean limitOver = false;
		long frames = 0;
		try {
			new File(dir).mkdirs();
			int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			if (minSize <= 0) {
				throw new IllegalStateException("unsupported recording format");
			}
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(minSize, READ_BYTES * 2));
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IllegalStateException("AudioRecord not initialized");
			}
			if (convertPCMToOggJNIStart(path, SAMPLE_RATE, QUALITY) != 1) {
				throw new IllegalStateException("encoder not started");
			}
			encoding = true;
			recorder.startRecording();
			if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				throw new IllegalStateException("AudioRecord not recording");
			}

			byte[] mono = new byte[READ_BYTES];
			byte[] stereo = new byte[READ_BYTES * 2];
			long limit = (long) SAMPLE_RATE * LIMIT_SEC;
			while (mRecording && mRecordThread == Thread.currentThread()) {
				int want = (int) Math.min(mono.length, (limit - frames) * 2);
				int len = recorder.read(mono, 0, want);
				if (len < 0) {
					throw new IllegalStateException("AudioRecord read error " + len);
				}
				len -= len % 2;
				for (int i = 0; i < len; i += 2) {
					stereo[i * 2] = mono[i];
					stereo[i * 2 + 1] = mono[i + 1];
					stereo[i * 2 + 2] = mono[i];
					stereo[i * 2 + 3] = mono[i + 1];
				}
				convertPCMToOggJNIUpdate(stereo, len * 2, 0);
				frames += len / 2;
				if (frames >= limit) {
					limitOver = true;
					break;
				}
			}
			recorder.stop();
			convertPCMToOggJNIUpdate(stereo, 0, 1);
			convertPCMToOggJNIEnd();
			encoding = false;
		} catch (RuntimeException e) {
			e.printStackTrace();
			if (encoding) {
				convertPCMToOggJNIEnd();
			}
			new File(path).delete();
			recordEnded();
			if (mListener != null) {
				mListener.onErrorRecord();
			}
			return;
		} finally {
			if (recorder != null) {
				recorder.release();
			}
		}

		recordEnded();
		if (mListener != null) {
			if (limitOver) {
				mListener.onLimitOver();
			}
			mListener.onFinishRecord(path, (double) frames / SAMPLE_RATE);
		}
	}

	/**
	 * Lets startRecording start again after the limit or an error, unless a newer recording has
	 * already started.
	 */
	private synchronized void recordEnded() {
		if (mRecordThread == Thread.currentThread()) {
			mRecording = false;
		}
	}

	/**
	 * Plays Ogg Vorbis data from the start, after ending the item played before. Data that does
	 * not decode plays nothing and counts as finished at once.
	 *
	 * @param streamType STREAM_VOICE_CALL (earpiece) or STREAM_TYPE_MUSIC (speaker), the stream
	 *            Play's writer thread opens its AudioTrack on.
	 */
	public void playSound(byte[] ogg, int streamType) {
		stop();
		PLAY_POINT = 0;
		mFinishTold = false;
		mTotalTime = ogg == null ? 0 : getTotalSeconds(ogg);
		if (mTotalTime <= 0) {
			compleateFlg = true;
			return;
		}
		mPlaying = true;
		this.streamType = streamType;
		playSound(ogg);
	}

	/** Resumes after pause(). */
	public void play() {
		PAUSE_FLG = false;
		AudioTrack t = track;
		if (t != null) {
			try {
				if (t.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
					t.play();
				}
			} catch (IllegalStateException e) {
				// released by the writer thread meanwhile
			}
		}
	}

	/** Holds the decoder and the track where they are; play() resumes. */
	public void pause() {
		PAUSE_FLG = true;
		AudioTrack t = track;
		if (t != null) {
			try {
				if (t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					t.pause();
				}
			} catch (IllegalStateException e) {
				// released by the writer thread meanwhile
			}
		}
	}

	/**
	 * Moves the current item to a position in seconds, kept SEEK_END_MARGIN before its end.
	 */
	@Override
	public void seekTo(double seekPoint) {
		super.seekTo(Math.max(0, Math.min(seekPoint, mTotalTime - SEEK_END_MARGIN)));
	}

	/**
	 * Ends the current item and returns once Play's threads have finished. The decoder is sent
	 * past the end, so its next read returns 0 and both threads wind down. That happens only
	 * once the writer thread has its first chunk (and its track), since it waits for one.
	 */
	@Override
	public void stop() {
		if (mPlaying) {
			play();
			while (track == null && thread_flg2 == 0) {
				sleep10();
			}
			super.seekTo(Double.MAX_VALUE);
			while (thread_flg2 == 0) {
				sleep10();
			}
			// Leaves a harmless seek to 0 pending in case the decoder ended before it took the
			// seek past the end; the next item would otherwise start at its end.
			super.seekTo(0.0);
			mPlaying = false;
		}
		compleateFlg = false;
	}

	private static void sleep10() {
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * @return the decoder's position in seconds, or -1.0 when no item is loaded
	 */
	public double getCurentTime() {
		if (!mPlaying) {
			return -1.0;
		}
		return PLAY_POINT;
	}

	/**
	 * @return true once, when the current item has played to its end
	 */
	public boolean getFinish() {
		if (!mFinishTold && compleateFlg && (!mPlaying || thread_flg2 == 1)) {
			mFinishTold = true;
			return true;
		}
		return false;
	}
}
