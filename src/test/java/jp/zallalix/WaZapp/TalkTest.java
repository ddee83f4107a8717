package jp.zallalix.WaZapp;

import static org.junit.Assert.*;

import android.app.*;
import android.content.*;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.google.android.gcm.GCMRegistrar;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import device.Phone;
import jp.zallalix.WaZapp.Adapter.TalkParam;
import jp.zallalix.WaZapp.DB.MessageDBOpenHelper;
import jp.zallalix.WaZapp.activity.*;
import server.StandInClient;

/** C1 to C5, the talk list, and D1 to D3, D5 to D7, D9 to D15, a conversation. */
@RunWith(WaZappTestRunner.class)
public class TalkTest {
	private final Phone phone = new Phone();

	/** Signs in as "Me", with friends found in the phone's address book (E1). */
	Accounts.Member[] signInWithFriends(String... names) {
		Accounts.Member[] all = new Accounts.Member[names.length + 1];
		phone.setSim("", "jp");
		for (int i = 1; i < all.length; i++) {
			all[i] = new Accounts.Member(names[i - 1]);
			phone.addContact(names[i - 1], new String[] { "0" + all[i].phone.substring(2) }, new String[0]);
		}
		all[0] = Accounts.signIn(phone, "Me");
		return all;
	}

	/** The member sends a "text", "photo" or "voice" from their phone to the chat with the others. */
	static void send(Accounts.Member from, String userIds, String kind, byte[] body, String length) {
		String thread = from.call("api.chatapp.example/1.0/new_thread", "user_ids", userIds).get("thread_id");
		assertEquals("0", from.call("api.service.example/1.0/send_msg", "thread_id", thread, kind,
				Base64.getEncoder().encodeToString(body), "length", length).get("response_code"));
	}

	static void say(Accounts.Member from, String userIds, String text) {
		send(from, userIds, "text", text.getBytes(), null);
	}

	static String received(Accounts.Member m) {
		String ids = m.call("api2.msgservice.example/1.0/receive_msg_id_list", "start_date", "").get("message_ids");
		return m.call("api2.msgservice.example/1.0/receive_msg", "message_ids", ids).get("messages");
	}

	static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Row n of the shown list, scrolled to (laid out anew, as by a finger). */
	View row(int n) {
		AdapterView<?> list = phone.list();
		list.setSelection(n);
		phone.waitFor(0.3);
		assertTrue(phone.waitUntil(() -> list.getChildAt(n - list.getFirstVisiblePosition()) != null, 5));
		return list.getChildAt(n - list.getFirstVisiblePosition());
	}

	int rowOf(String name) {
		int i = 0;
		while (!name.equals(text(row(i), R.id.name_text))) {
			i++;
		}
		return i;
	}

	static String text(View row, int id) {
		TextView view = row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	boolean shows(String text) {
		return phone.screen().contains(text);
	}

	/** Takes the device's pushes before the phone gets them (lost pushes). */
	List<Map<String, String>> takePushes() {
		return StandInClient.takePushes(GCMRegistrar.getRegistrationId(phone.app));
	}

	/** Waits for the app's next 10 s poll of the backend. */
	void waitForPoll() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(phone.app);
		String last = prefs.getString("last_receive_date", "");
		assertTrue(phone.waitUntil(() -> !last.equals(prefs.getString("last_receive_date", "")), 15));
	}

	/** Opens the talk list's conversation once it shows the text as its last message. */
	void open(String lastText) {
		assertTrue(phone.waitUntil(() -> shows(lastText), 20));
		for (int i = 0; !(phone.activity() instanceof TalkActivity); i++) {
			if (lastText.equals(text(row(i), R.id.msg_text))) {
				phone.row(i);
			}
		}
	}

	/** Signs in; the friend Aiko sends the text; opens her chat. */
	Accounts.Member[] chatWithAiko(String text) {
		var m = signInWithFriends("Aiko");
		say(m[1], m[0].userId(), text);
		open(text);
		return m;
	}

	static boolean drawn(View row, int id) {
		ImageView image = row.findViewById(id);
		return image.isShown() && image.getDrawable() != null;
	}

	/** The row's date shows, on one line and whole. */
	static boolean dateWhole(View row, int id) {
		TextView date = row.findViewById(id);
		return date.isShown() && date.length() > 0 && date.getWidth() >= date.getPaint().measureText(date.getText().toString());
	}

	boolean sent(int n) {
		return !text(row(n), R.id.right_date).isEmpty();
	}

	void sendText(String message) {
		phone.tap("text_btn");
		phone.type("record_comment", message);
		phone.tap("send_btn");
	}

	@Test
	public void c1OpeningTheListReportsThePushId() {
		var m = signInWithFriends("Aiko");
		String pushId = GCMRegistrar.getRegistrationId(phone.app);
		m[1].call("api.backend.example/2.0/device_regist", "push_code", pushId); // now Aiko's
		say(m[1], m[0].userId(), "Lost");
		assertTrue(takePushes().isEmpty());
		// C1: opening the app again, the talk list reports the device and its push id
		while (phone.activity() != null) {
			phone.back();
		}
		phone.launch();
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof TalkListActivity, 10));
		phone.waitFor(1);
		say(m[1], m[0].userId(), "Ping");
		List<Map<String, String>> pushes = takePushes();
		assertEquals(1, pushes.size());
		assertEquals("Aiko: Ping", pushes.get(0).get("msg"));
	}

	@Test
	public void c2ListsConversationsAndOpensOne() {
		var m = signInWithFriends("Aiko");
		say(m[1], m[0].userId(), "Hello");
		phone.waitFor(1.1);
		say(m[1], m[0].userId(), "Are you there?");
		// C2: the new conversation heads the list with its unread count; a tap opens it
		assertTrue(phone.waitUntil(() -> shows("Are you there?"), 20));
		assertEquals("Aiko", text(row(0), R.id.name_text));
		assertEquals("2", text(row(0), R.id.new_text));
		assertEquals("Are you there?", text(row(0), R.id.msg_text));
		phone.row(0);
		assertEquals("Aiko", phone.text("talk_title_text"));
	}

	@Test
	public void c3DeletesAConversationOnThisPhone() {
		var m = signInWithFriends("Aiko");
		say(m[1], m[0].userId(), "Hello");
		// C3: hold a conversation, confirm: it leaves the list (the backend keeps it)
		assertTrue(phone.waitUntil(() -> shows("Hello"), 20));
		phone.longRow(rowOf("Aiko"));
		phone.dialogButton("Delete");
		assertEquals(1, phone.list().getCount());
		assertEquals("WaZapp Support", text(row(0), R.id.name_text));
		assertTrue(received(m[0]).contains("Hello"));
	}

	@Test
	public void c4PullToRefreshReceives() throws Exception {
		var m = signInWithFriends("Aiko");
		// C4: just after a poll, the push lost, pulling the list down fetches the message
		waitForPoll();
		say(m[1], m[0].userId(), "Missed me?");
		assertEquals(1, takePushes().size());
		phone.pull("recents_refresh");
		assertTrue(phone.waitUntil(() -> shows("Missed me?"), 5));
		assertFalse(((SwipeRefreshLayout) phone.view("recents_refresh")).isRefreshing());
	}

	@Test
	public void c5OpensSettingsAndFriendSearch() {
		Accounts.signIn(phone, "Me");
		// C5: the settings and the add-friend buttons of the title bar
		phone.tap("setting_btn");
		assertTrue(phone.activity() instanceof AppSettingActivity);
		phone.back();
		phone.tap("add_friend_btn");
		assertTrue(phone.activity() instanceof SearchFriendActivity);
	}

	@Test
	public void d1OpensAndLoadsOlderMessages() throws Exception {
		var m = chatWithAiko("Good morning");
		phone.back();
		phone.waitFor(1.1);
		for (int i = 1; i < 14; i++) {
			say(m[1], m[0].userId(), "News " + i);
		}
		send(m[1], m[0].userId(), "photo", jpeg(), null);
		phone.waitFor(1.1);
		say(m[1], m[0].userId(), "See https://example.org/page");
		// D1: the 15 unread (text, photo, link) open at the first, atop the list: the message
		// read before loads above them
		open("See https://example.org/page");
		// the member strip shows for a while on top, above the messages
		assertTrue(phone.list().getTop() >= phone.view("talkmember_content").getBottom());
		assertEquals(16, phone.list().getCount());
		assertEquals("Good morning", text(row(0), R.id.left_msg));
		assertTrue(drawn(row(14), R.id.left_img));
		assertEquals("See https://example.org/page", text(row(15), R.id.left_msg));
		// the sender's name and bubble stand beside the icon; the date of a photo shows whole
		View first = row(0);
		assertTrue(first.findViewById(R.id.left_name_text).getLeft() >= first.findViewById(Integer.parseInt(m[1].userId())).getRight());
		assertTrue(dateWhole(row(14), R.id.left_date));
	}

	@Test
	public void d1OlderMessagesOfTheSameSecondLoadToo() {
		// D1: the page above the first shown message holds those sent in the same second before it
		MessageDBOpenHelper helper = new MessageDBOpenHelper(phone.app);
		android.database.sqlite.SQLiteDatabase db = helper.getWritableDatabase();
		for (int i = 10; i < 26; i++) {
			helper.insertMessageData(db, "1", "" + i, "2", MessageDBOpenHelper.BODYTYPE_TEXT, "0,0,0", ",,", "News " + i, "2", "1", "0", "2026-12-18 10:00:00");
		}
		TalkParam[] page = helper.getMessageData(db, "1");
		assertEquals(15, page.length);
		TalkParam[] older = helper.getMessageAddData(db, "1", page[14].getMessageId(), page[14].getSendAt());
		assertNotNull(older);
		assertEquals("News 10", older[0].getText());
	}

	@Test
	public void d2SendsTextWithAPictogram() {
		var m = chatWithAiko("Lunch?");
		// D2: a text with a pictogram of the emoji keyboard reaches the friend
		phone.tap("text_btn");
		phone.type("record_comment", "Yes ");
		phone.tap("sw_key");
		phone.tap("radio_btn_emoji");
		assertTrue(phone.screen().contains("ImageButton %1 [tap]"));
		phone.tap("%1"); // the first pictogram, then the second: each lands at the caret
		phone.tap("%2");
		String[] picts = phone.app.getResources().getStringArray(R.array.picts);
		String text = "Yes [ " + picts[0] + " ][ " + picts[1] + " ]";
		assertEquals(text, phone.text("record_comment"));
		phone.tap("send_btn");
		assertTrue(phone.waitUntil(() -> sent(1), 10));
		assertTrue(received(m[1]).contains("\"text\":\"" + text + "\""));
	}

	@Test
	public void d2EmptyTextOnlyClosesKeyboard() {
		var m = chatWithAiko("Lunch?");
		// D2: with an empty field the button is "Done": it closes the keyboard, sends nothing
		phone.tap("text_btn");
		assertEquals("Done", phone.text("send_btn"));
		phone.tap("send_btn");
		assertTrue(phone.shows("post_menu") && !phone.shows("record_comment"));
		assertEquals(2, received(m[1]).split("message_id").length);
	}

	@Test
	public void d3SendsAPhotoFromTheCamera() throws Exception {
		var m = chatWithAiko("Show me");
		File picture = File.createTempFile("picture", ".jpg");
		Files.write(picture.toPath(), jpeg());
		phone.setImage(picture);
		// D3: camera, confirm, send: a photo bubble, and the friend gets the photo
		phone.tap("camera_btn");
		phone.row(0); // take photo
		phone.tap("Send");
		assertTrue(phone.waitUntil(() -> sent(1), 10));
		assertTrue(drawn(row(1), R.id.right_img));
		assertTrue(dateWhole(row(1), R.id.right_date));
		assertTrue(received(m[1]).matches("(?s).*\"body_type\":\",https://[^\"]+\\.jpg,\".*"));
		// the back key on the confirm screen sends nothing and returns to the chat
		phone.tap("camera_btn");
		phone.row(0);
		phone.back();
		assertTrue(phone.activity() instanceof TalkActivity && phone.list().getCount() == 2);
	}

	@Test
	public void d5ResendsOrDeletesFailedMessages() {
		var m = chatWithAiko("Call me");
		// D5: sent without network, both show the error icon; from its menu, the first is resent
		// once the network is back, the second deleted
		phone.setNetwork(false);
		sendText("Sorry, I was out");
		sendText("Never mind");
		assertTrue(phone.waitUntil(() -> row(2).findViewById(R.id.error_img).isShown(), 10));
		phone.setNetwork(true);
		phone.row(1, "error_img");
		phone.row(0); // resend
		assertTrue(phone.waitUntil(() -> sent(1), 10));
		assertFalse(row(1).findViewById(R.id.error_img).isShown());
		phone.row(2, "error_img");
		phone.row(1); // delete
		assertEquals(2, phone.list().getCount());
		String got = received(m[1]);
		assertTrue(got.contains("Sorry, I was out") && !got.contains("Never mind"));
	}

	@Test
	public void d6DeletesAMessage() {
		var m = chatWithAiko("First");
		phone.back();
		phone.waitFor(1.1);
		say(m[1], m[0].userId(), "Second");
		assertTrue(phone.waitUntil(() -> shows("Second"), 20));
		phone.waitFor(1.1);
		waitForPoll(); // the list's poll after it (an older one would fetch it again)
		open("Second");
		// D6: hold a bubble, confirm: it is gone, and the list shows the message before it
		phone.longRow(1, "left_talk");
		phone.dialogButton("Delete");
		assertEquals(1, phone.list().getCount());
		phone.back();
		assertEquals("First", text(row(rowOf("Aiko")), R.id.msg_text));
	}

	@Test
	public void d7CopiesAMessageText() {
		chatWithAiko("Room 4B, 3rd floor");
		// D7: hold the text, "Copy": the clipboard holds it
		phone.longRow(0, "left_msg");
		phone.row(0); // copy
		var clipboard = (ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Room 4B, 3rd floor", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void d9OfficialAccountsRefuse() {
		var me = Accounts.signIn(phone, "Me");
		// D9: support takes text but no voice
		phone.row(0);
		assertEquals("WaZapp Support", phone.text("talk_title_text"));
		phone.hold("voice_btn", 0.2);
		assertEquals("Voice messages cannot be sent to user support.", phone.toast());
		phone.tap("text_btn");
		assertTrue(phone.shows("record_comment"));
		phone.back();
		// the service account takes nothing (chat started on the user's other phone)
		say(me, "90000002", "Hi service");
		open("Hi service");
		phone.tap("text_btn");
		assertEquals("This account cannot receive messages.", phone.toast());
		assertFalse(phone.shows("record_comment"));
		phone.back();
		// the system account sends the user on to the support chat
		say(me, "90000003", "Hi system");
		open("Hi system");
		phone.tap("camera_btn");
		assertEquals("This account cannot receive messages. Please contact user support.", phone.toast());
		assertEquals("WaZapp Support", phone.text("talk_title_text"));
		phone.back();
		assertTrue(phone.activity() instanceof TalkListActivity);
	}

	@Test
	public void d10ReceivesWithFiles() throws Exception {
		var m = signInWithFriends("Aiko");
		byte[] voice = "OggS voice of Aiko".getBytes();
		send(m[1], m[0].userId(), "photo", jpeg(), null);
		takePushes();
		phone.waitFor(1.1);
		send(m[1], m[0].userId(), "voice", voice, "0,0,3.4");
		takePushes();
		// D10: without pushes, the 10 s poll fetches both, with the photo and the voice files
		open("Voice message(3Sec)");
		assertTrue(drawn(row(0), R.id.left_img));
		assertEquals("3Sec", text(row(1), R.id.left_play_text));
		String sound = ((TalkParam) phone.list().getItemAtPosition(1)).getPaths().split(",")[2];
		assertEquals(new String(voice), new String(Files.readAllBytes(new File(sound).toPath())));
	}

	@Test
	public void d11PushBringsMessageAndNotification() {
		var m = chatWithAiko("Hi");
		waitForPoll();
		say(m[1], m[0].userId(), "Free tonight?");
		// D11: just after a poll, the push brings the message into the open chat, and notifies
		assertTrue(phone.waitUntil(() -> phone.list().getCount() == 2, 4));
		assertEquals("Free tonight?", text(row(1), R.id.left_msg));
		var shown = Shadows.shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Aiko: Free tonight?", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void d12ShowsPhotoFullScreenAndSaves() throws Exception {
		var m = signInWithFriends("Aiko");
		send(m[1], m[0].userId(), "photo", jpeg(), null);
		open("A photo was received");
		// D12: the zoom icon shows the photo full screen; "Save" puts it in the phone's pictures
		phone.row(0, "left_zoom_img");
		assertNotNull(((ImageView) phone.view("image")).getDrawable());
		phone.tap("save_btn");
		assertEquals("Image saved", phone.toast());
		assertEquals(1, phone.app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
		phone.tap("done_btn");
		assertTrue(phone.activity() instanceof TalkActivity);
	}

	@Test
	public void d13OpensLinkInAppBrowser() {
		chatWithAiko("Menu: https://example.org/lunch?day=1 ok");
		// D13: a tap on the link opens the in-app browser at its address
		phone.tap("https://example.org/lunch?day=1");
		WebView web = phone.activity().findViewById(R.id.webView1);
		assertEquals("https://example.org/lunch?day=1", Shadows.shadowOf(web).getLastLoadedUrl());
	}

	/** Taps the member grid's cell with that name. */
	void tapMember(String name) {
		phone.row(rowOf(name));
	}

	@Test
	public void d14MembersMarkAllReadDeleteChat() {
		var m = signInWithFriends("Aiko");
		for (int i = 1; i <= 5; i++) {
			say(m[1], m[0].userId(), "Note " + i);
		}
		phone.waitFor(1.1);
		say(m[1], m[0].userId(), "Last note");
		open("Last note");
		// D14: the members (a tap shows the profile), mark all read, delete the chat
		phone.tap("talk_setting_btn");
		tapMember("Aiko");
		assertTrue(phone.dialog() != null && shows("Aiko"));
		phone.back();
		phone.tap("mark_btn");
		phone.dialogButton("yes");
		phone.back();
		phone.back();
		assertEquals("", text(row(rowOf("Aiko")), R.id.new_text));
		phone.row(rowOf("Aiko"));
		phone.tap("talk_setting_btn");
		phone.tap("delchat_btn");
		phone.dialogButton("yes");
		assertTrue(phone.activity() instanceof TalkListActivity);
		assertEquals(1, phone.list().getCount());
		assertEquals("WaZapp Support", text(row(0), R.id.name_text));
	}

	@Test
	public void d15AddsMembersInNewChat() {
		var m = signInWithFriends("Aiko", "Ken");
		say(m[1], m[0].userId(), "Hi");
		open("Hi");
		// D15: "Add" lists friends not in the chat; Ken checked, "Start" opens the chat of three
		phone.tap("talk_setting_btn");
		tapMember("Add");
		var add = (android.support.v4.app.ListFragment) ((FragmentActivity) phone.activity())
				.getSupportFragmentManager().findFragmentById(R.id.timeline_content);
		assertTrue(phone.waitUntil(() -> phone.dialog() == null && add.getListAdapter() != null, 20));
		assertEquals(1, phone.list().getCount());
		assertEquals("Ken", text(row(0), R.id.name_text));
		phone.row(0);
		assertTrue(phone.waitUntil(() -> phone.shows("start_chat_btn"), 5));
		phone.tap("start_chat_btn");
		assertTrue(phone.waitUntil(() -> "Aiko,Ken".equals(phone.text("talk_title_text")), 10));
		// the backend holds it: Ken asking for that chat gets the same one
		var same = m[2].call("api.chatapp.example/1.0/new_thread", "user_ids", m[0].userId() + "," + m[1].userId());
		assertEquals("303", same.get("response_code"));
		assertEquals(phone.activity().getIntent().getStringExtra("thread_id"), same.get("thread_id"));
		phone.back();
		assertTrue(phone.activity() instanceof TalkListActivity);
	}
}
