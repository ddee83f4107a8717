/*
 * Plays Ogg Vorbis data and makes ringtone clips through the native vorbis-jni library. Decoder
 * calls go in the order Start, then queries or Update, then End. playSound starts a decoder thread
 * that fills a ring of 30 PCM buffers and a player thread that writes them to an AudioTrack. The
 * two threads hand off through pcm_len, wr_buf_cnt, rd_buf_cnt and buf_out_fin. makeRingTon
 * decodes a time range into memory and then re-encodes it to a file on a background thread.
 */
package jp.zallalix.WaZapp;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

public class Play {
	static {
		// Runs when the class is first initialized. Every native method needs this library.
		System.loadLibrary("vorbis-jni");
	}

	private native int Vorbis_Cut(byte pInBuff[], int nInLen, String fout_name,int mode ,int unKbps ,double st_time );
	/**
	 * Arguments pass by position: startPoint becomes mode, dt becomes unKbps, and the start time
	 * is always 0.0.
	 */
	public int cutMusic(byte[] inputBuffer,int inputLength,String fileName,int startPoint, int dt) {
		int res = Vorbis_Cut(inputBuffer,inputLength,fileName,startPoint,dt,0.0);
		return res;
	}

	native int convertPCMToOggJNIStart(String fout_name, int fs, float quality);
	native int convertPCMToOggJNIUpdate(byte[] audioBuffer, int pcm_len, int fin_flg);
	native int convertPCMToOggJNIEnd();

	byte[] op_buf;	//自作リングトーン
	/**
	 * Static and true while the encoding thread runs. It is also set before start() so callers see
	 * true at once.
	 */
	public static boolean ringTonFlg = false;
	int mrtfs = 0;
	int op_pcm_len = 0;
	mNotification notificaiotn;
	/***
	 * 外部からの自作リングトーン生成
	 * @param startTime 開始タイム
	 * @param endTime 終了タイム
	 * @param allData ソース音源Byte
	 * @param fout_name 出力パス
	 * @return result 成否状態
	 */
	public int makeRingTon(double startTime, double endTime, byte[] allData, final String fout_name,Context context){
		int result = 0;
		double dt = endTime - startTime;
		mrtfs = 0;
		op_pcm_len = 0;

		// Returns −4 before any native call, so no End is needed on this path.
		if (startTime > endTime) {
			return -4;
		}

		//-------------- Vorbis解凍
		if (convertOggToPCMJNIStartofMemory(allData,allData.length) != 1) {
			convertOggToPCMJNIEnd();
			return -1;
		}
		int ch = convertOggToPCMJNIGetCH();
		if (ch != 2) {
			convertOggToPCMJNIEnd();
			return -2;
		}
		mrtfs = convertOggToPCMJNIGetFS();

		// Bytes are rate × channels × 2 × seconds. Example: 44100 Hz stereo over 5.0 s gives
		// 882000.
		int op_buf_len = (int)(mrtfs * ch * 2 * dt);
		op_buf = new byte[op_buf_len];
		if (op_buf == null) {
			convertOggToPCMJNIEnd();
			return -3;
		}

		convertOggToPCMJNISetSeekTime(startTime);
		// op_pcm_len holds the bytes actually decoded, which can be fewer than the buffer size.
		op_pcm_len = convertOggToPCMJNIUpdate(op_buf,op_buf_len);
		convertOggToPCMJNIEnd();


		// The method returns 0 at once, so the encoding result is not passed back to the caller.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				ringTonFlg = true;

				convertPCMToOggJNIStart(fout_name, mrtfs, 0.1f);
				convertPCMToOggJNIUpdate(op_buf, op_pcm_len, 1);
				convertPCMToOggJNIEnd();
				op_buf = null;

				ringTonFlg = false;
			}
		});
		ringTonFlg = true;
		thread.start();
		
		return result;
	}
	/////////////////////////////////////////////////////

	private final int MAX_BUF_LEN = 30;
	private byte[] input_buf = null;
	/**
	 * Slots are indexed by counter % 30 and reused once the counters pass 30.
	 */
	private byte[][] audioBuffer = new byte[MAX_BUF_LEN][];
	private	int[] pcm_len = new int[MAX_BUF_LEN];
	private int	buf_len;
	private int buf_out_fin = 0;
	private volatile int wr_buf_cnt = 0;
	private int rd_buf_cnt = 0;
	private volatile int playing_flg = 0;
	private int seek_flg = 0;
	private int seek_pcm = 0;
	private double seek_time = 0;
	private volatile int thread_flg1 = 0;
	public volatile int thread_flg2 = 0;
	boolean compleateFlg = false;
	private static Thread mainThread;
	private static Thread subThread;
	public static AudioTrack track;
	int streamType = AudioManager.STREAM_MUSIC;
	public static boolean PAUSE_FLG = false;
	public static double PLAY_POINT = 0;
	byte[] nowPlayData = null;
	public int songLength;
	private boolean breakFlg = false;

	/***
	 * 総時間数取得
	 * @param contentData Ogg-Byte
	 * @return totalTime 総時間数
	 */
	public double getTotalSeconds(byte[] contentData) {
		double totalTime = 0;
		try {
			convertOggToPCMJNIStartofMemory(contentData,contentData.length);
			totalTime = convertOggToPCMJNIGetTotalTime();
			convertOggToPCMJNIEnd();
		} catch (Exception e) {
			totalTime = 0;
		}
		return totalTime;
	}


	/**
	 * Synchronized. If a playback is already running, it only updates nowPlayData and songLength.
	 */
	public synchronized void playSound(byte[] contentsData){

		nowPlayData = contentsData;

		songLength = contentsData.length;

		if(playing_flg == 0) {
			//-------------- Vorbis解凍
			for (int k = 0; k < MAX_BUF_LEN; k++){
				pcm_len[k] = 0;
			}
			input_buf = contentsData;
			wr_buf_cnt = 0;
			rd_buf_cnt = 0;
			buf_out_fin = 0;
			thread_flg1 = 0;
			thread_flg2 = 0;
			breakFlg = false;
			playing_flg = 1;

			//-------------- スレッド一覧
			//メイン再生スレッド
			mainThread = new Thread(new Runnable() {
				public void run() {
					try {
						convertOggToPCMJNIStartofMemory(input_buf,input_buf.length);
					} catch (Exception e) {
						return;
					}
					double totalDouble = convertOggToPCMJNIGetTotalTime();
					// The value is truncated to whole seconds before scaling: 183.7 s becomes
					// 183000.
					songLength = ((int)totalDouble * 1000);

					//-------------- Vorbisデコード
					buf_len = convertOggToPCMJNIGetCH() * convertOggToPCMJNIGetFS() * 2/5;

					try{
						while (true) {
							if(wr_buf_cnt < MAX_BUF_LEN){
								audioBuffer[wr_buf_cnt] = new byte[buf_len];
							}

							// Seeks asked for by seekTo (1) or stop (2) are applied here, between
							// decodes on this thread.
							if (seek_flg == 1) {
								convertOggToPCMJNISetSeekTime(seek_time);
								seek_flg = 0;
							} else if (seek_flg == 2) {
								convertOggToPCMJNISetSeekPCM(seek_pcm);
								seek_flg = 0;
							}



							pcm_len[wr_buf_cnt%MAX_BUF_LEN] = convertOggToPCMJNIUpdate(audioBuffer[wr_buf_cnt%MAX_BUF_LEN],buf_len);

							// Waits until the player has consumed the last buffer and clears the
							// flag, or until pause ends. This keeps the decoder at most one buffer
							// ahead.
							while (buf_out_fin == 1 || PAUSE_FLG) {
								try {
									Thread.sleep(10);
								} catch (Exception e) {
								}
							}

							buf_out_fin = 1;

							// A zero length marks the end of the stream. The counter is not
							// advanced, so the player finds that zero and finishes.
							if (pcm_len[wr_buf_cnt%MAX_BUF_LEN] == 0) {
								break;
							}

							wr_buf_cnt++;
						}
					}catch (Exception e) {e.printStackTrace();}

					convertOggToPCMJNIEnd();

					input_buf = null;
					thread_flg1 = 1;
				}
			});
			mainThread.start();

			//sub再生スレッド
			subThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						int write_ptr = 0;
						// Waits for the first decoded buffer, or for stopPauseProcess to set
						// breakFlg.
						while (pcm_len[rd_buf_cnt%MAX_BUF_LEN] == 0) {
							if (breakFlg) {
								break;
							}
							try {
								Thread.sleep(10);
							} catch (Exception e) {
							}
						}

						int fs = convertOggToPCMJNIGetFS();
						int ch = 0;
						switch (convertOggToPCMJNIGetCH()) {
							case 1:
								ch = AudioFormat.CHANNEL_CONFIGURATION_MONO;
								break;
							case 2:
								ch = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
								break;
							default:
								break;
						}
						// track is static, so a track left from an earlier playback is released
						// first.
						if (track != null) {
							track.flush();
							track.release();
						}
						track = new AudioTrack(
								streamType, fs, ch,
								AudioFormat.ENCODING_DEFAULT,
								convertOggToPCMJNIGetFS(),
								AudioTrack.MODE_STREAM
						);
						track.play();

						while (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {}

						while (pcm_len[rd_buf_cnt%MAX_BUF_LEN] > 0) {
							PLAY_POINT = convertOggToPCMJNIGetPlayingTime();
							// Both sides are whole seconds × 1000, so compleateFlg becomes true
							// once playback reaches songLength's final whole second.
							int intPoint = ((int)PLAY_POINT) * 1000;
							if (intPoint == songLength) {
								compleateFlg = true;
							}

							while (rd_buf_cnt >= wr_buf_cnt) {}
							track.write(audioBuffer[rd_buf_cnt%MAX_BUF_LEN],0,pcm_len[rd_buf_cnt%MAX_BUF_LEN]);
							write_ptr += pcm_len[rd_buf_cnt%MAX_BUF_LEN];
							// Clearing the flag lets the decoder continue. Clearing the slot
							// length makes the reused slot look empty until it is refilled.
							buf_out_fin = 0;
							pcm_len[rd_buf_cnt%MAX_BUF_LEN] = 0;
							rd_buf_cnt++;

							// Waits for the next buffer. It breaks out if the decoder has
							// finished, and the outer loop then ends on an empty slot.
							while ((buf_out_fin == 0) && (pcm_len[rd_buf_cnt%MAX_BUF_LEN] == 0)) {
								if (thread_flg1 == 1) {
									break;
								} else {
									try {
										Thread.sleep(10);
									} catch (Exception e) {
									}
								}
							}
						}

						track.stop();
						while (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {}
						track.release();
						while (track.getState() != AudioTrack.STATE_UNINITIALIZED) {}
						for (int k = 0; k < MAX_BUF_LEN; k++){
							audioBuffer[k] = null;
						}
						track = null;
					}catch (Exception e) {e.printStackTrace();}

					// Resetting playing_flg lets playSound start again. thread_flg2 is what stop()
					// waits on.
					playing_flg = 0;
					thread_flg2 = 1;
				}
			});
			subThread.start();
		}

	}

	/*************
	 * パウズフラグ設定 ＆ スレッド停止
	 */
	public void stopPauseProcess() {
		// Releases the decoder's wait, cancels pause, and marks the decoder as done so the
		// player's wait loop exits. breakFlg ends the player's first wait.
		buf_out_fin = 0;
		PAUSE_FLG = false;
		thread_flg1 = 1;
		breakFlg = true;
	}

	/****************
	 * 出力フラグリセット
	 */
	public void flgRefresh() {
		buf_out_fin = 0;
	}

	/**************
	 * 最初から再生
	 */
	public void onOnceAgain() {
		mainThread = null;
		subThread = null;
		// This restarts only if playing_flg has already returned to 0.
		playSound(nowPlayData);	//時間pointリセット
	}

	/******************
	 * スレッド参照をクリア
	 */
	public void vorvisThreadStop() {
		mainThread = null;
		subThread = null;
	}


	public void seekTo(int milliSec) {
		// Example: 1500 ms becomes 1.5 s, applied by the decoder thread on its next loop.
		seek_time = ((double)milliSec) / 1000;
		seek_flg = 1;
	}

	public void seekTo(double seekPoint) {
		seek_time = seekPoint;
		seek_flg = 1;
	}

	public void stop() {
		// Acts only while both threads are running. It asks for a seek to GetTotalPCMSize and then
		// blocks the caller until both done flags are set.
		if (thread_flg1 == 0 && thread_flg2 == 0) {
			seek_pcm = convertOggToPCMJNIGetTotalPCMSize();
			seek_flg = 2;
			PAUSE_FLG = false;
			while (thread_flg1 == 0) {}
			while (thread_flg2 == 0) {}
		}
	}

	public void vorbisEnd() {
		convertOggToPCMJNIEnd();
	}

	private native int convertOggToPCMJNIStart(String filename);
	private native int convertOggToPCMJNIStartofMemory(byte[] audioBuffer,int len);
	private native int convertOggToPCMJNIEnd();
	private native int convertOggToPCMJNIGetCH();
	private native int convertOggToPCMJNIGetFS();
	private native int convertOggToPCMJNIGetTotalPCMSize();
	private native double convertOggToPCMJNIGetTotalTime();
	private native double convertOggToPCMJNIGetPlayingTime();
	private native int convertOggToPCMJNIUpdate(byte[] audioBuffer,int len);
	private native int convertOggToPCMJNISetSeekTime(double time);
	private native int convertOggToPCMJNISetSeekPCM(int pcm);

	public class mNotification implements AudioRecord.OnRecordPositionUpdateListener{

		@Override
		public void onMarkerReached(AudioRecord recorder) {
		}

		@Override
		public void onPeriodicNotification(AudioRecord recorder) {
		}

	}

}
