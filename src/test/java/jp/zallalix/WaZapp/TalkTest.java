package jp.zallalix.WaZapp;

import static jp.zallalix.WaZapp.TalkListTest.jpeg;
import static jp.zallalix.WaZapp.TalkListTest.received;
import static jp.zallalix.WaZapp.TalkListTest.row;
import static jp.zallalix.WaZapp.TalkListTest.say;
import static jp.zallalix.WaZapp.TalkListTest.send;
import static jp.zallalix.WaZapp.TalkListTest.shows;
import static jp.zallalix.WaZapp.TalkListTest.signInWithFriends;
import static jp.zallalix.WaZapp.TalkListTest.text;
import static jp.zallalix.WaZapp.TalkListTest.thread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

import device.Phone;
import jp.zallalix.WaZapp.activity.TalkActivity;

/** D1 to D3, D5 to D7, D9 to D15: a conversation. */
@RunWith(WaZappTestRunner.class)
public class TalkTest {

	/** Waits until the talk list's newest conversation shows the text, then opens it. */
	static void open(Phone phone, String lastText) {
		assertTrue(phone.waitUntil(() -> shows(phone, lastText), 20));
		System.out.println("@@OPEN " + phone.screen().replace("\n", "\n@@OPEN "));
		phone.row(0);
		System.out.println("@@OPENED " + phone.screen().replace("\n", "\n@@OPENED "));
		assertTrue(phone.activity() instanceof TalkActivity);
	}

	/** The first view of the type inside the group. */
	static <T extends View> T first(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = first(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static boolean drawn(View bubble, int id) {
		ImageView image = bubble.findViewById(id);
		return image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
	}

	@Test
	public void d1OpensAConversationAndLoadsOlderMessages() throws Exception {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		String t = thread(m[1], m[0]);
		say(m[1], t, "Good morning");
		open(phone, "Good morning");
		phone.back();
		phone.waitFor(1.1);
		for (int i = 1; i <= 13; i++) {
			say(m[1], t, "News " + i);
		}
		send(m[1], t, "photo", jpeg(), null);
		phone.waitFor(1.1);
		say(m[1], t, "See https://example.org/page");
		// D1: the 15 unread (text, photo, link) open at the first of them, the top of the list,
		// which loads the older message above them
		open(phone, "See https://example.org/page");
		assertEquals("Aiko", phone.text("talk_title_text"));
		assertEquals(16, phone.list().getCount());
		assertEquals("Good morning", text(row(phone, 0), R.id.left_msg));
		assertEquals("News 1", text(row(phone, 1), R.id.left_msg));
		assertTrue(drawn(row(phone, 14), R.id.left_img));
		assertEquals("See https://example.org/page", text(row(phone, 15), R.id.left_msg));
	}

	/** Writes the text with the message keyboard and sends it. */
	static void sendText(Phone phone, String message) {
		phone.tap("text_btn");
		phone.type("record_comment", message);
		phone.tap("send_btn");
	}

	static void hold(View view, Phone phone) {
		view.performLongClick();
		phone.waitFor(0.3);
	}

	@Test
	public void d2SendsTextWithAPictogram() {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		say(m[1], thread(m[1], m[0]), "Lunch?");
		open(phone, "Lunch?");
		// D2: a text with a pictogram from the emoji keyboard reaches the friend
		phone.tap("text_btn");
		phone.type("record_comment", "Yes ");
		phone.tap("sw_key");
		phone.tap("radio_btn_emoji");
		first(phone.view("pager_emoji"), ImageButton.class).performClick();
		String tag = "[ " + phone.app.getResources().getStringArray(R.array.picts)[0] + " ]";
		assertEquals("Yes " + tag, phone.text("record_comment"));
		phone.tap("send_btn");
		assertTrue(phone.waitUntil(() -> !text(row(phone, 1), R.id.right_date).isEmpty(), 10));
		assertEquals("Yes " + tag, text(row(phone, 1), R.id.right_msg));
		assertTrue(received(m[1]).contains("\"text\":\"Yes " + tag + "\""));
	}

	@Test
	public void d2EmptyTextOnlyClosesTheKeyboard() {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		say(m[1], thread(m[1], m[0]), "Lunch?");
		open(phone, "Lunch?");
		// D2: the send button of an empty field is "Done": it closes the keyboard, sends nothing
		phone.tap("text_btn");
		assertEquals("Done", phone.text("send_btn"));
		phone.tap("send_btn");
		assertTrue(phone.shows("post_menu"));
		assertTrue(!phone.shows("record_comment"));
		assertEquals(1, phone.list().getCount());
		assertEquals(1, received(m[1]).split("message_id").length - 1);
	}

	@Test
	public void d3SendsAPhotoFromTheCamera() throws Exception {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		say(m[1], thread(m[1], m[0]), "Show me");
		open(phone, "Show me");
		File picture = File.createTempFile("picture", ".jpg");
		Files.write(picture.toPath(), jpeg());
		phone.setImage(picture);
		// D3: camera, confirm, send: a photo bubble, and the friend gets the photo
		phone.tap("camera_btn");
		phone.row(0); // take photo
		assertTrue(phone.shows("image_content"));
		phone.tap("Send");
		assertTrue(phone.waitUntil(() -> !text(row(phone, 1), R.id.right_date).isEmpty(), 10));
		assertTrue(drawn(row(phone, 1), R.id.right_img));
		assertTrue(received(m[1]).matches("(?s).*\"body_type\":\",https://[^\"]+\\.jpg,\".*"));
	}

	/**
	 * The phone's network, for the app's connections to the backend (new TLS connections): while
	 * it is down, they fail as on a phone without network. Installed for one test at a time.
	 */
	public static final class Network extends java.security.Provider {
		static volatile boolean sDown;
		static final java.security.Provider REAL = tls().getProvider();

		Network() {
			super("PhoneNetwork", "1", "the phone's network, switchable");
			put("SSLContext.TLS", Context.class.getName());
		}

		static javax.net.ssl.SSLContext tls() {
			try {
				return REAL == null ? javax.net.ssl.SSLContext.getInstance("TLS") : javax.net.ssl.SSLContext.getInstance("TLS", REAL);
			} catch (java.security.GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		static void check() throws java.io.IOException {
			if (sDown) {
				throw new java.net.NoRouteToHostException("Network is unreachable");
			}
		}

		/** A TLS context whose sockets can't connect while the network is down. */
		public static final class Context extends javax.net.ssl.SSLContextSpi {
			private final javax.net.ssl.SSLContext mReal = tls();

			@Override
			protected void engineInit(javax.net.ssl.KeyManager[] km, javax.net.ssl.TrustManager[] tm, java.security.SecureRandom sr)
					throws java.security.KeyManagementException {
				mReal.init(km, tm, sr);
			}

			@Override
			protected javax.net.ssl.SSLSocketFactory engineGetSocketFactory() {
				final javax.net.ssl.SSLSocketFactory real = mReal.getSocketFactory();
				return new javax.net.ssl.SSLSocketFactory() {
					@Override public java.net.Socket createSocket() throws java.io.IOException { check(); return real.createSocket(); }
					@Override public java.net.Socket createSocket(java.net.Socket s, String h, int p, boolean a) throws java.io.IOException { check(); return real.createSocket(s, h, p, a); }
					@Override public java.net.Socket createSocket(String h, int p) throws java.io.IOException { check(); return real.createSocket(h, p); }
					@Override public java.net.Socket createSocket(String h, int p, java.net.InetAddress l, int lp) throws java.io.IOException { check(); return real.createSocket(h, p, l, lp); }
					@Override public java.net.Socket createSocket(java.net.InetAddress h, int p) throws java.io.IOException { check(); return real.createSocket(h, p); }
					@Override public java.net.Socket createSocket(java.net.InetAddress h, int p, java.net.InetAddress l, int lp) throws java.io.IOException { check(); return real.createSocket(h, p, l, lp); }
					@Override public String[] getDefaultCipherSuites() { return real.getDefaultCipherSuites(); }
					@Override public String[] getSupportedCipherSuites() { return real.getSupportedCipherSuites(); }
				};
			}

			@Override protected javax.net.ssl.SSLServerSocketFactory engineGetServerSocketFactory() { return mReal.getServerSocketFactory(); }
			@Override protected javax.net.ssl.SSLEngine engineCreateSSLEngine() { return mReal.createSSLEngine(); }
			@Override protected javax.net.ssl.SSLEngine engineCreateSSLEngine(String h, int p) { return mReal.createSSLEngine(h, p); }
			@Override protected javax.net.ssl.SSLSessionContext engineGetServerSessionContext() { return mReal.getServerSessionContext(); }
			@Override protected javax.net.ssl.SSLSessionContext engineGetClientSessionContext() { return mReal.getClientSessionContext(); }
		}
	}

	@Test
	public void d5ResendsOrDiscardsMessagesThatFailed() {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		say(m[1], thread(m[1], m[0]), "Call me");
		open(phone, "Call me");
		// D5: sent without network, both show the error icon; the first is resent from the icon's
		// menu, the second deleted
		java.security.Security.insertProviderAt(new Network(), 1);
		try {
			Network.sDown = true;
			sendText(phone, "Sorry, I was out");
			sendText(phone, "Never mind");
			assertTrue(phone.waitUntil(() -> row(phone, 2).findViewById(R.id.error_img).isShown(), 10));
			assertTrue(row(phone, 1).findViewById(R.id.error_img).isShown());
			Network.sDown = false;
		} finally {
			java.security.Security.removeProvider("PhoneNetwork");
		}
		row(phone, 1).findViewById(R.id.error_img).performClick();
		phone.waitFor(0.3);
		phone.row(0); // resend
		assertTrue(phone.waitUntil(() -> !text(row(phone, 1), R.id.right_date).isEmpty(), 10));
		assertTrue(!row(phone, 1).findViewById(R.id.error_img).isShown());
		row(phone, 2).findViewById(R.id.error_img).performClick();
		phone.waitFor(0.3);
		phone.row(1); // delete
		assertEquals(2, phone.list().getCount());
		String got = received(m[1]);
		assertTrue(got.contains("Sorry, I was out"));
		assertTrue(!got.contains("Never mind"));
	}

	@Test
	public void d6DeletesOneMessageOnThisPhone() {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		String t = thread(m[1], m[0]);
		say(m[1], t, "First");
		phone.waitFor(1.1);
		say(m[1], t, "Second");
		open(phone, "Second");
		TalkListTest.waitForPoll(phone);
		// D6: hold a bubble, confirm: it is gone, and the list shows the message before it
		hold(row(phone, 1).findViewById(R.id.left_talk), phone);
		assertEquals("Delete this message?", phone.text("message"));
		phone.dialogButton("Delete");
		assertEquals(1, phone.list().getCount());
		phone.back();
		assertEquals("First", text(row(phone, 0), R.id.msg_text));
	}

	@Test
	public void d7CopiesAMessageText() {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		say(m[1], thread(m[1], m[0]), "Room 4B, 3rd floor");
		open(phone, "Room 4B, 3rd floor");
		// D7: hold the text, "Copy": the clipboard holds it
		hold(row(phone, 0).findViewById(R.id.left_msg), phone);
		phone.row(0); // copy
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) phone.app
				.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("Room 4B, 3rd floor", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void d12ShowsAPhotoFullScreenAndSavesIt() throws Exception {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		send(m[1], thread(m[1], m[0]), "photo", jpeg(), null);
		open(phone, "A photo was received");
		// D12: the zoom icon shows the photo full screen; "Save" puts it in the phone's pictures
		row(phone, 0).findViewById(R.id.left_zoom_img).performClick();
		phone.waitFor(0.3);
		assertTrue(phone.activity() instanceof jp.zallalix.WaZapp.activity.FullPhotoActivity);
		assertNotNull(((ImageView) phone.view("image")).getDrawable());
		phone.tap("save_btn");
		assertEquals("Image saved", phone.toast());
		android.database.Cursor saved = phone.app.getContentResolver().query(
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_data" }, null, null, null);
		assertEquals(1, saved.getCount());
		saved.moveToFirst();
		assertTrue(new File(saved.getString(0)).length() > 0);
		saved.close();
		phone.tap("done_btn");
		assertTrue(phone.activity() instanceof TalkActivity);
	}

	@Test
	public void d13OpensALinkInTheInAppBrowser() {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		say(m[1], thread(m[1], m[0]), "Menu: https://example.org/lunch?day=1 ok");
		open(phone, "Menu: https://example.org/lunch?day=1 ok");
		// D13: a tap on the link opens the in-app browser at its address
		TextView message = row(phone, 0).findViewById(R.id.left_msg);
		android.text.style.ClickableSpan[] links = ((android.text.Spanned) message.getText()).getSpans(0,
				message.length(), android.text.style.ClickableSpan.class);
		assertEquals(1, links.length);
		links[0].onClick(message);
		phone.waitFor(0.3);
		assertTrue(phone.activity() instanceof jp.zallalix.WaZapp.activity.WebViewActivity);
		android.webkit.WebView web = phone.activity().findViewById(R.id.webView1);
		assertEquals("https://example.org/lunch?day=1", org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void d9OfficialAccountsRefuseWhatTheyCannotTake() {
		Phone phone = new Phone();
		Accounts.Member me = Accounts.signIn(phone, "Me");
		// D9: support takes text but no voice
		phone.row(0);
		assertEquals("WaZapp Support", phone.text("talk_title_text"));
		phone.hold("voice_btn", 0.2);
		assertEquals("Voice messages cannot be sent to user support.", phone.toast());
		phone.tap("text_btn");
		assertTrue(phone.shows("record_comment"));
		phone.back();
		// the service account takes nothing (the thread was started on the user's other phone)
		String service = me.call("api.chatapp.example/1.0/new_thread", "user_ids", "90000002").get("thread_id");
		say(me, service, "Hello service");
		open(phone, "Hello service");
		phone.tap("text_btn");
		assertEquals("This account cannot receive messages.", phone.toast());
		assertTrue(!phone.shows("record_comment"));
		phone.back();
		// the system account sends the user on to the support chat
		String system = me.call("api.chatapp.example/1.0/new_thread", "user_ids", "90000003").get("thread_id");
		say(me, system, "Hello system");
		open(phone, "Hello system");
		phone.tap("camera_btn");
		assertEquals("This account cannot receive messages. Please contact user support.", phone.toast());
		assertEquals("WaZapp Support", phone.text("talk_title_text"));
		phone.back();
		assertTrue(phone.activity() instanceof jp.zallalix.WaZapp.activity.TalkListActivity);
	}

	@Test
	public void d10ReceivesMessagesWithTheirFiles() throws Exception {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		String t = thread(m[1], m[0]);
		byte[] voice = "OggS voice of Aiko".getBytes();
		send(m[1], t, "photo", jpeg(), null);
		TalkListTest.takePushes(phone);
		phone.waitFor(1.1);
		send(m[1], t, "voice", voice, "0,0,3.4");
		TalkListTest.takePushes(phone);
		// D10: without pushes, the 10 s poll fetches both and downloads the photo and the voice
		open(phone, "Voice message(3Sec)");
		assertTrue(drawn(row(phone, 0), R.id.left_img));
		assertEquals("3Sec", text(row(phone, 1), R.id.left_play_text));
		String[] photo = ((jp.zallalix.WaZapp.Adapter.TalkParam) phone.list().getItemAtPosition(0)).getPaths().split(",");
		String[] sound = ((jp.zallalix.WaZapp.Adapter.TalkParam) phone.list().getItemAtPosition(1)).getPaths().split(",");
		assertTrue(new File(photo[1]).length() > 0 && new File(photo[1] + "_tumb").length() > 0);
		assertEquals(new String(voice), new String(Files.readAllBytes(new File(sound[2]).toPath())));
		assertTrue(sound[2].contains("/wazapp/voice/"));
	}

	@Test
	public void d11PushBringsAMessageWithANotification() {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		String t = thread(m[1], m[0]);
		say(m[1], t, "Hi");
		open(phone, "Hi");
		TalkListTest.waitForPoll(phone);
		say(m[1], t, "Free tonight?");
		// D11: just after a poll, the push brings the message into the open chat, and notifies
		assertTrue(phone.waitUntil(() -> phone.list().getCount() == 2, 4));
		assertEquals("Free tonight?", text(row(phone, 1), R.id.left_msg));
		android.app.NotificationManager nm = (android.app.NotificationManager) phone.app
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		java.util.List<android.app.Notification> shown = org.robolectric.Shadows.shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Aiko: Free tonight?", shown.get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
	}

	/** Taps the icon of the member grid's cell with that name. */
	static void tapMember(Phone phone, String name) {
		android.widget.GridView grid = (android.widget.GridView) phone.view("gridView");
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (name.equals(text(grid.getChildAt(i), R.id.name_text))) {
				first(grid.getChildAt(i), ImageView.class).performClick();
				phone.waitFor(0.3);
				return;
			}
		}
		throw new AssertionError("no member " + name);
	}

	@Test
	public void d14TalkSettingsShowMembersMarkAllReadAndDeleteTheChat() {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko");
		String t = thread(m[1], m[0]);
		for (int i = 1; i <= 5; i++) {
			say(m[1], t, "Note " + i);
		}
		phone.waitFor(1.1);
		say(m[1], t, "Last note");
		open(phone, "Last note");
		// D14: the members (a tap opens the profile), mark all read, delete the chat
		phone.tap("talk_setting_btn");
		assertEquals("Member settings", phone.text("talk_title_text"));
		tapMember(phone, "Aiko");
		assertTrue(shows(phone, "Aiko"));
		phone.back();
		phone.tap("mark_btn");
		phone.dialogButton("yes");
		phone.back();
		phone.back();
		assertEquals("", text(row(phone, 0), R.id.new_text));
		phone.row(0);
		phone.tap("talk_setting_btn");
		phone.tap("delchat_btn");
		phone.dialogButton("yes");
		assertTrue(phone.activity() instanceof jp.zallalix.WaZapp.activity.TalkListActivity);
		assertEquals(1, phone.list().getCount());
		assertEquals("WaZapp Support", text(row(phone, 0), R.id.name_text));
	}

	@Test
	public void d15AddsMembersInANewChat() {
		Phone phone = new Phone();
		Accounts.Member[] m = signInWithFriends(phone, "Aiko", "Ken");
		say(m[1], thread(m[1], m[0]), "Hi");
		open(phone, "Hi");
		// D15: "Add" lists the friends not in the chat; Ken checked, "Start" opens the chat of the three
		phone.tap("talk_setting_btn");
		tapMember(phone, "Add");
		android.support.v4.app.ListFragment add = (android.support.v4.app.ListFragment)
				((android.support.v4.app.FragmentActivity) phone.activity()).getSupportFragmentManager().findFragmentById(R.id.timeline_content);
		assertTrue(phone.waitUntil(() -> phone.dialog() == null && add.getListAdapter() != null, 20));
		android.widget.ListView friends = add.getListView();
		assertEquals(1, friends.getCount());
		assertEquals("Ken", text(friends.getChildAt(0), R.id.name_text));
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		assertTrue(phone.waitUntil(() -> phone.shows("start_chat_btn"), 5));
		phone.tap("start_chat_btn");
		assertTrue(phone.waitUntil(() -> "Aiko,Ken".equals(phone.text("talk_title_text")), 10));
		String chat = phone.activity().getIntent().getStringExtra("thread_id");
		java.util.Map<String, String> same = m[2].call("api.chatapp.example/1.0/new_thread", "user_ids",
				m[0].userId() + "," + m[1].userId());
		assertEquals("303", same.get("response_code"));
		assertEquals(chat, same.get("thread_id"));
		phone.back();
		assertTrue(phone.activity() instanceof jp.zallalix.WaZapp.activity.TalkListActivity);
	}
}
