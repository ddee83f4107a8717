package jp.zallalix.WaZapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

import device.Phone;
import jp.zallalix.WaZapp.activity.AppSettingActivity;
import jp.zallalix.WaZapp.activity.SearchFriendActivity;
import jp.zallalix.WaZapp.activity.TalkActivity;
import server.StandInClient;

/** C1 to C5: the talk list; and the helpers the talk tests share. */
@RunWith(WaZappTestRunner.class)
public class TalkListTest {

	/** Signs the app in as "Me"; the others are friends found through the phone's address book (E1). */
	static Accounts.Member[] signInWithFriends(Phone phone, String... names) {
		Accounts.Member[] all = new Accounts.Member[names.length + 1];
		phone.setSim("", "jp");
		for (int i = 0; i < names.length; i++) {
			all[i + 1] = new Accounts.Member(names[i]);
			phone.addContact(names[i], new String[] { "0" + all[i + 1].phone.substring(2) }, new String[0]);
		}
		all[0] = Accounts.signIn(phone, "Me");
		return all;
	}

	/** A new thread of the member with the others, made on the backend; its id. */
	static String thread(Accounts.Member from, Accounts.Member... with) {
		StringBuilder ids = new StringBuilder();
		for (Accounts.Member m : with) {
			ids.append(ids.length() > 0 ? "," : "").append(m.userId());
		}
		return from.call("api.chatapp.example/1.0/new_thread", "user_ids", ids.toString()).get("thread_id");
	}

	/** The member sends a text, "photo" or "voice" (bytes) to the thread from another phone. */
	static void send(Accounts.Member from, String thread, String kind, byte[] body, String length) {
		Map<String, String> r = from.call("api.service.example/1.0/send_msg", "thread_id", thread, kind,
				Base64.getEncoder().encodeToString(body), "length", length);
		assertEquals("0", r.get("response_code"));
	}

	static void say(Accounts.Member from, String thread, String text) {
		send(from, thread, "text", text.getBytes(), null);
	}

	/** The messages the member can read on the backend (their JSON). */
	static String received(Accounts.Member m) {
		String ids = m.call("api2.msgservice.example/1.0/receive_msg_id_list", "start_date", "").get("message_ids");
		return m.call("api2.msgservice.example/1.0/receive_msg", "message_ids", ids).get("messages");
	}

	static byte[] jpeg() throws Exception {
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.ORANGE);
		g.fillRect(0, 0, 320, 240);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** Row n of the shown list, scrolled to (the list is laid out anew, as a finger's scroll does). */
	static View row(Phone phone, int n) {
		AdapterView<?> list = phone.list();
		list.setSelection(n);
		phone.waitFor(0.3);
		assertTrue(phone.waitUntil(() -> list.getChildAt(n - list.getFirstVisiblePosition()) != null, 5));
		return list.getChildAt(n - list.getFirstVisiblePosition());
	}

	static String text(View row, int id) {
		TextView view = row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	static boolean shows(Phone phone, String text) {
		return phone.screen().contains(text);
	}

	/** Waits for the app's next poll of the backend (every 10 s while the list or a chat is shown). */
	static void waitForPoll(Phone phone) {
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(phone.app);
		String last = prefs.getString("last_receive_date", "");
		assertTrue(phone.waitUntil(() -> !last.equals(prefs.getString("last_receive_date", "")), 15));
	}

	/** Pushes for the app's device that the test takes before the phone gets them (lost pushes). */
	static List<Map<String, String>> takePushes(Phone phone) {
		return StandInClient.takePushes(GCMRegistrar.getRegistrationId(phone.app));
	}

	@Test
	public void c1PushIdReachesTheBackend() {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		// C1: the talk list reported the device's push id, so the backend pushes to it
		takePushes(phone);
		say(m[1], thread(m[1], m[0]), "Ping");
		List<Map<String, String>> pushes = takePushes(phone);
		assertEquals(1, pushes.size());
		assertEquals("msg_push", pushes.get(0).get("kind"));
		assertEquals("Aiko: Ping", pushes.get(0).get("msg"));
	}

	@Test
	public void c2ListsConversationsWithUnreadCountAndOpensOne() {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		// C2: a new conversation heads the list with its unread count; a tap opens it
		String t = thread(m[1], m[0]);
		say(m[1], t, "Hello");
		phone.waitFor(1.1);
		say(m[1], t, "Are you there?");
		assertTrue(phone.waitUntil(() -> shows(phone, "Are you there?"), 20));
		View row = row(phone, 0);
		assertEquals("Aiko", text(row, R.id.name_text));
		assertEquals("2", text(row, R.id.new_text));
		assertEquals("Are you there?", text(row, R.id.msg_text));
		assertEquals("Welcome to WaZapp! If you have a question, send it to us here.", text(row(phone, 1), R.id.msg_text));
		phone.row(0);
		assertTrue(phone.activity() instanceof TalkActivity);
		assertEquals("Aiko", phone.text("talk_title_text"));
		phone.back();
		assertEquals("", text(row(phone, 0), R.id.new_text));
	}

	@Test
	public void c3DeletesAConversationOnThisPhoneOnly() {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		// C3: hold a conversation, confirm: it leaves the list (the backend keeps it)
		say(m[1], thread(m[1], m[0]), "Hello");
		assertTrue(phone.waitUntil(() -> shows(phone, "Hello"), 20));
		phone.longRow(0);
		phone.dialogButton("Delete");
		assertEquals(1, phone.list().getCount());
		assertEquals("WaZapp Support", text(row(phone, 0), R.id.name_text));
		assertTrue(received(m[0]).contains("Hello"));
	}

	@Test
	public void c4PullToRefreshReceivesNewMessages() throws Exception {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		// C4: the push got lost; just after a 10 s poll, pulling the list down fetches the message
		waitForPoll(phone);
		say(m[1], thread(m[1], m[0]), "Missed me?");
		assertEquals(1, takePushes(phone).size());
		pull(phone, phone.view("recents_refresh"));
		assertTrue(phone.waitUntil(() -> shows(phone, "Missed me?"), 5));
		assertFalse(((android.support.v4.widget.SwipeRefreshLayout) phone.view("recents_refresh")).isRefreshing());
	}

	/**
	 * A finger pulls the view down from its top. Robolectric runs the spinner's animation without
	 * drawing it, so the view's end-of-animation hook, which starts the refresh, is called here as
	 * the drawing would.
	 */
	static void pull(Phone phone, View view) throws Exception {
		drag(phone, view);
		ViewGroup layout = (ViewGroup) view;
		for (int i = 0; i < layout.getChildCount(); i++) {
			View spinner = layout.getChildAt(i);
			if (spinner.getClass().getSimpleName().equals("CircleImageView")) {
				assertTrue(phone.waitUntil(() -> spinner.getAnimation() == null, 5));
				spinner.getClass().getMethod("onAnimationEnd").invoke(spinner);
			}
		}
	}

	private static void drag(Phone phone, View view) {
		long down = android.os.SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 20; y <= 600; y += 20) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, x, 600, 0));
		phone.waitFor(1);
	}

	@Test
	public void c5OpensSettingsAndFriendSearch() {
		Phone phone = new Phone();
		Accounts.signIn(phone, "Me");
		// C5: the settings and the add-friend buttons of the title bar
		phone.tap("setting_btn");
		assertTrue(phone.activity() instanceof AppSettingActivity);
		phone.back();
		phone.tap("add_friend_btn");
		assertTrue(phone.activity() instanceof SearchFriendActivity);
	}
}
