package jp.zallalix.WaZapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAudioRecord;

import device.Phone;

/** D4, D8: recording, sending and playing voice messages in a chat. */
@RunWith(WaZappTestRunner.class)
public class VoiceTest {
	private static final int RATE = 16000;

	private Accounts.Member mAiko;
	private String mThread;

	/** Signs the app in as "Me" with the friend Aiko (from the address book) and their thread. */
	private void chat(Phone phone) {
		phone.setSim("", "jp");
		mAiko = new Accounts.Member("Aiko");
		phone.addContact("Aiko", new String[] { "0" + mAiko.phone.substring(2) }, new String[0]);
		Accounts.Member me = Accounts.signIn(phone, "Me");
		mThread = mAiko.call("api.chatapp.example/1.0/new_thread", "user_ids", me.userId()).get("thread_id");
		phone.waitFor(1.1); // Aiko's messages come after the welcome one, so her chat heads the list
	}

	/** Aiko sends a message from her phone. */
	private void send(String kind, byte[] body, String length) {
		assertEquals("0", mAiko.call("api.service.example/1.0/send_msg", "thread_id", mThread, kind,
				Base64.getEncoder().encodeToString(body), "length", length).get("response_code"));
	}

	/** Opens the chat with Aiko from the talk list once it shows that text. */
	private static void openChat(Phone phone, String text) {
		assertTrue(phone.waitUntil(() -> phone.screen().contains(text), 20));
		phone.row(0);
		assertEquals("Aiko", phone.text("talk_title_text"));
	}

	/** A tone of that length as an Ogg Vorbis file, made with the app's own encoder. */
	private static byte[] ogg(double seconds) throws Exception {
		File file = File.createTempFile("tone", ".ogg");
		byte[] pcm = new byte[(int) (seconds * RATE) * 4];
		Phone.tone(pcm, 0, pcm.length, 0, 2, RATE);
		Play codec = new Play();
		assertEquals(1, codec.convertPCMToOggJNIStart(file.getPath(), RATE, 0.3f));
		codec.convertPCMToOggJNIUpdate(pcm, pcm.length, 1);
		codec.convertPCMToOggJNIEnd();
		return java.nio.file.Files.readAllBytes(file.toPath());
	}

	/** A finger touches the seek bar at that fraction of its track. */
	private static void seek(Phone phone, double fraction) {
		View bar = phone.view("seek_bar");
		float x = (float) (bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction);
		long down = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, 5, 0));
		phone.waitFor(0.3);
	}

	@Test
	public void d4HoldingTheVoiceButtonRecordsAndSendsIt() throws Exception {
		Phone phone = new Phone();
		chat(phone);
		send("text", "Say something".getBytes(), "13,0,0");
		openChat(phone, "Say something");
		// D4: a hold under a second is discarded; a 3 s hold is recorded, listed and sent as Ogg Vorbis
		phone.hold("voice_btn", 0.4);
		phone.waitFor(1);
		assertEquals(1, phone.list().getCount());
		phone.hold("voice_btn", 3);
		assertTrue(phone.waitUntil(() -> phone.list().getCount() == 2, 10));
		File[] kept = new File(Environment.getExternalStorageDirectory(), "wazapp/voice").listFiles();
		assertEquals(1, kept.length);
		assertTrue(phone.waitUntil(() -> received(mAiko).contains(".ogg"), 10));
		String messages = received(mAiko);
		assertEquals(1, messages.split("\\.ogg", -1).length - 1);
		String url = messages.replaceAll("(?s).*\"body_type\":\",,([^\"]+)\".*", "$1");
		String length = messages.replaceAll("(?s).*\"lengths\":\"0,0,([0-9.]+)\".*", "$1");
		byte[] voice;
		try (InputStream in = new java.net.URL(url).openStream()) {
			voice = in.readAllBytes();
		}
		double seconds = new Play().getTotalSeconds(voice);
		assertTrue("decoded " + seconds + " s", seconds > 2.5 && seconds < 4.5);
		assertEquals(seconds, Double.parseDouble(length), 0.25);
		assertTrue(phone.screen().contains("\"Me\" \"" + Math.round(seconds) + "Sec\""));
		// a recording stops itself at 60 s (a microphone that delivers at once gets there at once)
		ShadowAudioRecord.clearSource();
		phone.hold("voice_btn", 0.3);
		assertTrue(phone.waitUntil(() -> phone.screen().contains("\"Me\" \"60Sec\""), 10));
	}

	/** The messages the member can read on the backend (their JSON). */
	private static String received(Accounts.Member m) {
		String ids = m.call("api2.msgservice.example/1.0/receive_msg_id_list", "start_date", "").get("message_ids");
		return m.call("api2.msgservice.example/1.0/receive_msg", "message_ids", ids).get("messages");
	}

	@Test
	public void d8AReceivedVoicePlaysPausesSwitchesToSpeakerAndSeeks() throws Exception {
		Phone phone = new Phone();
		chat(phone);
		send("voice", ogg(5), "0,0,5.0");
		openChat(phone, "Voice message(5Sec)");
		List<Integer> streams = phone.playedStreams();
		// D8: the row's play button opens the player, which plays on the earpiece and counts up
		phone.tap("left_play");
		assertTrue(phone.shows("voice_play_content"));
		assertEquals("0/5 Sec", phone.text("time_text"));
		assertTrue(phone.waitUntil(() -> "1/5 Sec".equals(phone.text("time_text")), 10));
		assertEquals(AudioManager.STREAM_VOICE_CALL, (int) streams.get(0));
		// pause holds the position
		phone.tap("media_play_btn");
		phone.waitFor(0.5);
		String paused = phone.text("time_text");
		phone.waitFor(1.5);
		assertEquals(paused, phone.text("time_text"));
		// the speaker button reloads the item on the loudspeaker; play resumes there
		assertFalse(phone.view("speaker_btn").isSelected());
		phone.tap("speaker_btn");
		assertTrue(phone.view("speaker_btn").isSelected());
		assertEquals(paused, phone.text("time_text"));
		phone.tap("media_play_btn");
		phone.waitFor(0.5);
		assertEquals(AudioManager.STREAM_MUSIC, (int) streams.get(streams.size() - 1));
		// seeking to 80 % plays on from 4 s, so the end comes within 2 s; the bar hides 3 s later
		seek(phone, 0.8);
		assertTrue(phone.waitUntil(() -> "4/5 Sec".equals(phone.text("time_text")), 1.5));
		assertTrue(phone.waitUntil(() -> "5/5 Sec".equals(phone.text("time_text")), 2));
		assertTrue(phone.waitUntil(() -> !phone.shows("voice_play_content"), 10));
	}

	@Test
	public void d8ThePlaylistHoldsEveryVoiceOfTheChat() throws Exception {
		Phone phone = new Phone();
		chat(phone);
		send("voice", ogg(2), "0,0,2.0");
		phone.waitFor(1.1);
		send("voice", ogg(3), "0,0,3.0");
		openChat(phone, "Voice message(3Sec)");
		// D8: after the first voice the next one plays and its row shows it; back and next step between them
		phone.tap("left_play");
		assertEquals("0/2 Sec", phone.text("time_text"));
		assertTrue(phone.waitUntil(() -> "0/3 Sec".equals(phone.text("time_text")), 5));
		assertEquals(View.GONE, phone.list().getChildAt(0).findViewById(R.id.left_playing_content).getVisibility());
		assertEquals(View.VISIBLE, phone.list().getChildAt(1).findViewById(R.id.left_playing_content).getVisibility());
		phone.tap("media_back_btn");
		assertEquals("0/2 Sec", phone.text("time_text"));
		phone.tap("media_next_btn");
		assertEquals("0/3 Sec", phone.text("time_text"));
	}
}
