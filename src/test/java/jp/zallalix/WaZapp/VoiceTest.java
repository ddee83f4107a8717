package jp.zallalix.WaZapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;

import device.Phone;
import jp.zallalix.WaZapp.activity.TalkActivity;

/** D4, D8: voice messages in a chat. */
@RunWith(WaZappTestRunner.class)
public class VoiceTest {

	/** A microphone that hears a 440 Hz tone, in real time. */
	static void microphone() {
		final long start = System.nanoTime();
		final long[] frames = { 0 };
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i + 1 < size; i += 2) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * frames[0]++ / 16000));
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				long due = start + frames[0] * 1000000000L / 16000;
				long wait = (due - System.nanoTime()) / 1000000;
				if (wait > 0) {
					try {
						Thread.sleep(wait);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				return size - size % 2;
			}
		});
	}

	/** An Ogg Vorbis file of a tone, made with the app's own encoder. */
	static byte[] ogg(double seconds) throws Exception {
		java.io.File file = java.io.File.createTempFile("tone", ".ogg");
		int frames = (int) (seconds * 16000);
		byte[] pcm = new byte[frames * 4];
		for (int i = 0; i < frames; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
			for (int c = 0; c < 4; c += 2) {
				pcm[i * 4 + c] = (byte) s;
				pcm[i * 4 + c + 1] = (byte) (s >> 8);
			}
		}
		Play codec = new Play();
		assertEquals(1, codec.convertPCMToOggJNIStart(file.getPath(), 16000, 0.3f));
		codec.convertPCMToOggJNIUpdate(pcm, pcm.length, 1);
		codec.convertPCMToOggJNIEnd();
		return java.nio.file.Files.readAllBytes(file.toPath());
	}

	/** The speaker plays in real time; the stream types it played on. */
	static java.util.List<Integer> speaker() {
		java.util.List<Integer> streams = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
		org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
			streams.add(track.getStreamType());
			try {
				Thread.sleep(bytes.length * 1000L / (format.getSampleRate() * format.getChannelCount() * 2));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return streams;
	}

	@Test
	public void d8() throws Exception {
		Phone phone = new Phone();
		phone.setSim("", "jp");
		Accounts.Member aiko = new Accounts.Member("Aiko");
		phone.addContact("Aiko", new String[] { "0" + aiko.phone.substring(2) }, new String[0]);
		Accounts.Member me = Accounts.signIn(phone, "Me");
		String t = aiko.call("api.chatapp.example/1.0/new_thread", "user_ids", me.userId()).get("thread_id");
		Map<String, String> r = aiko.call("api.service.example/1.0/send_msg", "thread_id", t, "voice",
				Base64.getEncoder().encodeToString(ogg(5)), "length", "0,0,5.0");
		System.out.println("@@ " + r);
		assertTrue(phone.waitUntil(() -> phone.screen().contains("Aiko"), 20));
		System.out.println("@@ " + phone.screen().replace("\n", "\n@@ "));
		phone.row(0);
		System.out.println("@@ " + phone.screen().replace("\n", "\n@@ "));
		java.util.List<Integer> streams = speaker();
		phone.tap("left_play");
		phone.waitFor(1.5);
		dump(phone, streams, "playing");
		phone.tap("media_play_btn");
		int n = streams.size();
		dump(phone, streams, "paused");
		phone.waitFor(2);
		dump(phone, streams, "paused+2");
		phone.tap("media_play_btn");
		phone.waitFor(0.5);
		dump(phone, streams, "resumed");
		android.widget.SeekBar bar = (android.widget.SeekBar) phone.view("seek_bar");
		System.out.println("@@ bar w=" + bar.getWidth() + " max=" + bar.getMax() + " p=" + bar.getProgress());
		long down = android.os.SystemClock.uptimeMillis();
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.8f;
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 100, android.view.MotionEvent.ACTION_UP, x, 5, 0));
		dump(phone, streams, "seeked");
		phone.waitFor(0.5);
		dump(phone, streams, "seeked+.5");
		phone.tap("back_media_btn".replace("back_media", "media_back"));
		dump(phone, streams, "back");
		phone.tap("speaker_btn");
		dump(phone, streams, "speaker");
		phone.waitFor(1);
		dump(phone, streams, "speaker+1");
		for (int i = 0; i < 8; i++) {
			dump(phone, streams, "" + i);
			phone.waitFor(1);
		}
		System.out.println("@@ " + phone.screen().replace("\n", "\n@@ "));
	}

	static void dump(Phone phone, java.util.List<Integer> streams, String what) {
		System.out.println("@@ " + what + " writes=" + streams.size() + " last=" + (streams.isEmpty() ? -1 : streams.get(streams.size() - 1))
				+ " " + phone.text("time_text") + " sel=" + phone.view("speaker_btn").isSelected() + " bar=" + ((android.widget.SeekBar) phone.view("seek_bar")).getProgress());
	}

	@Test
	public void d4() {
		Phone phone = new Phone();
		phone.setSim("", "jp");
		Accounts.Member aiko = new Accounts.Member("Aiko");
		phone.addContact("Aiko", new String[] { "0" + aiko.phone.substring(2) }, new String[0]);
		Accounts.Member me = Accounts.signIn(phone, "Me");
		String t = aiko.call("api.chatapp.example/1.0/new_thread", "user_ids", me.userId()).get("thread_id");
		Map<String, String> r = aiko.call("api.service.example/1.0/send_msg", "thread_id", t, "text",
				Base64.getEncoder().encodeToString("Hi".getBytes()), "length", "2,0,0");
		System.out.println("@@ " + r);
		assertTrue(phone.waitUntil(() -> phone.screen().contains("Hi"), 20));
		phone.row(0);
		System.out.println("@@ " + phone.screen().replace("\n", "\n@@ "));
		microphone();
		phone.hold("voice_btn", 3);
		phone.waitFor(2);
		System.out.println("@@ " + phone.screen().replace("\n", "\n@@ "));
		String ids = aiko.call("api2.msgservice.example/1.0/receive_msg_id_list", "start_date", "").get("message_ids");
		System.out.println("@@ " + aiko.call("api2.msgservice.example/1.0/receive_msg", "message_ids", ids));
	}
}
