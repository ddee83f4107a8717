package jp.zallalix.WaZapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;

import device.Phone;
import jp.zallalix.WaZapp.activity.TalkActivity;
import jp.zallalix.WaZapp.activity.TalkListActivity;
import server.StandInClient;

/** E1, E3 to E11: friends, their profiles, requests, search and QR codes. */
@RunWith(WaZappTestRunner.class)
public class FriendsTest {
	private static final String SERVICE = "api.service.example/1.0/";
	private Phone phone;

	@Before
	public void setUp() {
		phone = new Phone();
	}

	// E1: address-book contacts whose number or verified address belong to accounts become friends
	@Test
	public void addressBookMatchesFriendsByPhoneAndMail() {
		Accounts.Member aiko = new Accounts.Member("Aiko");
		Accounts.Member ben = new Accounts.Member("Ben");
		String mail = verifyMail(ben);
		phone.setSim("", "jp");
		phone.addContact("Aiko Phone", new String[] { "0" + aiko.phone.substring(2) }, new String[0]);
		phone.addContact("Ben Mail", new String[0], new String[] { mail });
		phone.addContact("Nobody", new String[] { "09000000000" }, new String[0]);
		Accounts.Member me = new Accounts.Member("Me");
		verifyMail(me);
		Accounts.signIn(phone, me);
		String rows = friends();
		assertTrue(rows, rows.contains("Aiko Phone") && rows.contains("Ben Mail"));
		assertFalse(rows, rows.contains("Nobody"));
	}

	// E3: the Friends tab keeps official and other users apart, unselects, filters by typing and starts a chat
	@Test
	public void friendsTabFiltersPicksAndStartsChat() {
		Accounts.Member me = Accounts.signIn(phone, "Me");
		Accounts.Member aiko = befriend(me, "Aiko"), ben = befriend(me, "Ben");
		friends();
		tapRow("Ben", null);
		tapRow("WaZapp Support", null);
		assertTrue(rows(), row("Ben").contains("[checked]") && row("WaZapp Support").contains("[unchecked]"));
		phone.tap("unselect_btn");
		assertFalse(rows(), rows().contains("[checked]") || phone.shows("start_chat_btn"));
		phone.type("searchEditText", "Ai");
		assertFalse(rows(), rows().contains("Ben"));
		tapRow("Aiko", null);
		phone.tap("start_chat_btn");
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof TalkActivity, 20));
		assertEquals(aiko.nickname, phone.activity().getIntent().getStringExtra("member_name"));
		assertEquals("303", me.call("api.chatapp.example/1.0/new_thread", "user_ids", aiko.userId()).get("response_code"));
		// back on the reloaded list nobody is checked and the bar is gone; a second chat starts the same way
		phone.back();
		assertTrue(phone.waitUntil(() -> phone.dialog() == null && !phone.shows("start_chat_btn"), 20));
		tapRow("Ben", null);
		phone.tap("start_chat_btn");
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof TalkActivity, 20));
		assertEquals(ben.nickname, phone.activity().getIntent().getStringExtra("member_name"));
	}

	// E3: a long press in the filtered list offers to block the friend pressed, and blocks that one
	@Test
	public void longPressInFilteredListBlocksThatFriend() {
		Accounts.Member me = Accounts.signIn(phone, "Me");
		befriend(me, "Aiko");
		Accounts.Member ben = befriend(me, "Ben");
		friends();
		phone.type("searchEditText", "Ben");
		phone.longRow(0);
		assertEquals(ben.nickname, phone.text("alertTitle"));
		phone.row(0);
		assertTrue(phone.waitUntil(() -> phone.dialog() == null, 20));
		assertEquals(ben.userId(), me.call("api.backend.example/1.0/get_block_list").get("user_ids"));
	}

	// E4: friends, blocks and friends' profiles changed on the backend reach the Friends tab
	@Test
	public void friendsBlocksAndProfilesSync() {
		Accounts.Member me = Accounts.signIn(phone, "Me");
		Accounts.Member aiko = befriend(me, "Aiko"), ben = befriend(me, "Ben");
		assertTrue(friends().contains("Ben"));
		me.call("api.backend.example/1.0/block_regist", "user_ids", ben.userId());
		befriend(me, "Chika");
		aiko.call("api.app-server.example/1.0/profile_regist", "wazapp_name", "Aiko Tanaka");
		String rows = friends();
		assertTrue(rows, rows.contains("Chika") && !rows.contains("Ben"));
		phone.back();
		phone.launch();
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof TalkListActivity && phone.dialog() == null, 20));
		assertTrue(phone.waitUntil(() -> friends().contains("Aiko Tanaka"), 30));
	}

	// E5, E6: a friend's profile opens from the icon and its call button dials the number
	@Test
	public void friendProfileCallsTheirPhone() {
		Accounts.Member aiko = new Accounts.Member("Aiko");
		String local = "0" + aiko.phone.substring(2);
		phone.setSim("", "jp");
		phone.addContact("Aiko Phone", new String[] { local }, new String[0]);
		Accounts.signIn(phone, "Me");
		friends();
		tapRow("Aiko Phone", "icon_img");
		assertEquals("Aiko Phone", phone.text("name_text"));
		assertEquals(aiko.wazappId, phone.text("wazapp_id_text"));
		assertEquals(local, phone.text("phone_text"));
		phone.tap("call_btn");
		Intent call = phone.sentIntents().get(phone.sentIntents().size() - 1);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + local, call.getDataString());
	}

	// E7, E9: a request sent to an ID search result, accepted by the other account, makes a friend
	@Test
	public void sentRequestAcceptedMakesFriend() {
		Accounts.Member aiko = new Accounts.Member("Aiko");
		Accounts.Member me = Accounts.signIn(phone, "Me");
		searchId(aiko.wazappId);
		assertTrue(rows(), rows().contains("\"Aiko\""));
		phone.row(0);
		phone.tap("request_btn");
		assertTrue(phone.waitUntil(() -> phone.dialog() == null, 20));
		assertTrue(aiko.call("api.backend.example/1.0/get_friend_request_list").get("requested").contains(me.wazappId));
		aiko.call("api.backend.example/1.0/friend_request_response", "user_id", me.userId(), "response", "1");
		phone.back();
		assertTrue(friends().contains("Aiko"));
	}

	// E7, E8: a request received is pushed (badge), listed, and accepted in the app
	@Test
	public void receivedRequestAcceptedInApp() {
		Accounts.Member me = Accounts.signIn(phone, "Me");
		Accounts.Member aiko = new Accounts.Member("Aiko");
		aiko.call("api.chatapp.example/1.0/friend_request", "user_id", me.userId());
		assertTrue(phone.waitUntil(() -> "1".equals(phone.text("new_request_text")), 20));
		phone.tap("add_friend_btn");
		assertTrue(phone.waitUntil(() -> rows().contains("\"Aiko\""), 20));
		phone.row(1);
		phone.tap("approval_btn");
		assertTrue(phone.waitUntil(() -> phone.dialog() == null, 20));
		assertTrue(me.call(SERVICE + "get_match_list").get("user_ids").contains(aiko.userId()));
		phone.back();
		assertFalse(phone.shows("new_request_text"));
		assertTrue(friends().contains("Aiko"));
	}

	// E7, E8: a received request declined and a sent one cancelled leave the Requests tab and the backend
	@Test
	public void requestsDeclinedAndCancelled() {
		Accounts.Member me = Accounts.signIn(phone, "Me");
		Accounts.Member aiko = new Accounts.Member("Aiko"), ben = new Accounts.Member("Ben");
		aiko.call("api.chatapp.example/1.0/friend_request", "user_id", me.userId());
		me.call("api.chatapp.example/1.0/friend_request", "user_id", ben.userId());
		phone.tap("add_friend_btn");
		assertTrue(phone.waitUntil(() -> rows().contains("\"Aiko\"") && rows().contains("\"Ben\""), 20));
		tapRow("Aiko", null);
		phone.tap("reject_btn");
		assertTrue(phone.waitUntil(() -> phone.dialog() == null, 20));
		tapRow("Ben", null);
		phone.tap("cancel_request_btn");
		assertTrue(phone.waitUntil(() -> phone.dialog() == null, 20));
		assertFalse(rows(), rows().contains("Aiko") || rows().contains("Ben"));
		assertEquals("301", me.call("api.backend.example/1.0/get_friend_request_list").get("response_code"));
	}

	// E9: ID search finds an account that allows it, not one that forbids it; an empty ID does not search
	@Test
	public void idSearchHonoursPermissionAndNeedsAnId() {
		Accounts.Member aiko = new Accounts.Member("Aiko"), ben = new Accounts.Member("Ben");
		ben.call(SERVICE + "search_permission_regist", "permission", "2");
		Accounts.signIn(phone, "Me");
		phone.tap("add_friend_btn");
		phone.tap("id_search_btn");
		phone.tap("id_search_tab");
		phone.tap("search_btn");
		assertTrue(phone.shows("wazappid_edit"));
		assertEquals("", ((TextView) phone.activity().findViewById(R.id.search_detail_text)).getText().toString());
		phone.type("wazappid_edit", aiko.wazappId);
		phone.tap("search_btn");
		assertTrue(phone.waitUntil(() -> rows().contains("\"Aiko\""), 20));
		phone.tap("research_btn");
		phone.type("wazappid_edit", ben.wazappId);
		phone.tap("search_btn");
		assertTrue(phone.waitUntil(() -> phone.dialog() == null, 20));
		assertEquals("Results for ID " + ben.wazappId, phone.text("search_detail_text"));
		assertEquals(0, phone.list().getCount());
	}

	// E9: search by country and gender lists matching accounts
	@Test
	public void searchByConditions() {
		String[] codes = phone.app.getResources().getStringArray(R.array.country_code);
		int country = 1 + new Random().nextInt(codes.length - 1); // not codes[0], JP, where the other accounts live
		Accounts.Member aiko = new Accounts.Member("Aiko");
		aiko.call("api.app-server.example/1.0/profile_regist", "country", codes[country], "gender", "2");
		Accounts.signIn(phone, "Me");
		phone.tap("add_friend_btn");
		phone.tap("id_search_btn");
		phone.tap("country_title");
		phone.row(country + 1);
		phone.tap("gender_title");
		phone.row(2);
		phone.tap("search_btn");
		assertTrue(phone.waitUntil(() -> phone.dialog() == null && phone.list().getCount() > 0, 20));
		assertTrue(phone.text("search_detail_text"), phone.text("search_detail_text").contains("Female"));
		for (int i = 0; i < phone.list().getCount() && !rows().contains("\"Aiko\""); i++) {
			phone.list().setSelection(i);
			phone.waitFor(0.5);
		}
		assertTrue(rows(), rows().contains("\"Aiko\"") && !rows().contains("Male"));
	}

	// E10: reading another account's QR code makes them a friend; reading it again says so
	@Test
	public void readingQrCodeAddsFriend() throws Exception {
		Accounts.Member aiko = new Accounts.Member("Aiko");
		Accounts.Member me = Accounts.signIn(phone, "Me");
		File png = File.createTempFile("qrcode", ".png");
		try (InputStream in = new URL(aiko.call(SERVICE + "get_qrcode").get("url")).openStream()) {
			Files.copy(in, png.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		phone.tap("add_friend_btn");
		phone.tap("qr_search_btn");
		assertTrue(phone.showToCamera(png));
		assertTrue(phone.waitUntil(() -> "Aiko was added as a friend.".equals(phone.text("message")), 20));
		assertTrue(me.call(SERVICE + "get_match_list").get("user_ids").contains(aiko.userId()));
		phone.dialogButton("yes");
		phone.showToCamera(png);
		assertTrue(phone.waitUntil(() -> phone.shows("message")
				&& phone.text("message").equals(phone.app.getString(R.string.qr_read_already_friend)), 20));
		phone.dialogButton("yes");
		phone.back();
		assertTrue(friends().contains("Aiko"));
	}

	// E11: my QR code is fetched and shown, and it names me
	@Test
	public void myQrCodeShows() throws Exception {
		Accounts.Member me = Accounts.signIn(phone, "Me");
		phone.tap("add_friend_btn");
		phone.tap("qr_search_btn");
		phone.tap("my_qr_btn");
		assertTrue(phone.waitUntil(() -> ((ImageView) phone.view("qr_image")).getDrawable() != null, 20));
		Bitmap qr = ((BitmapDrawable) ((ImageView) phone.view("qr_image")).getDrawable()).getBitmap();
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
		assertEquals(StandInClient.encrypt(me.userId()), text);
	}

	/** A verified e-mail address for the member. */
	private static String verifyMail(Accounts.Member member) {
		String mail = member.wazappId + "@mail.example";
		member.call("api.chatapp.example/1.0/email_regist", "email_address", mail);
		member.call("api.backend.example/1.0/email_activate", "email_address", mail, "pin_code", StandInClient.pin(mail));
		return mail;
	}

	/** A new account made my friend on the backend (as matching my phone would). */
	private static Accounts.Member befriend(Accounts.Member me, String nickname) {
		Accounts.Member friend = new Accounts.Member(nickname);
		me.call(SERVICE + "matching_phone", "phone_number", friend.phone);
		return friend;
	}

	/** Opens the Friends tab afresh (it syncs as it resumes); its rows. */
	private String friends() {
		phone.tap("Talks");
		phone.tap("Friends");
		assertTrue(phone.waitUntil(() -> phone.dialog() == null && phone.list().getCount() > 0, 20));
		return rows();
	}

	/** Opens the ID search on the "By ID" tab and searches for the ID. */
	private void searchId(String id) {
		phone.tap("add_friend_btn");
		phone.tap("id_search_btn");
		phone.tap("id_search_tab");
		phone.type("wazappid_edit", id);
		phone.tap("search_btn");
		assertTrue(phone.waitUntil(() -> phone.dialog() == null, 20));
	}

	/** The shown rows of the list, each as "| [checked] "text" ...". */
	private String rows() {
		StringBuilder out = new StringBuilder();
		AdapterView<?> list = phone.list();
		for (int i = 0; i < list.getChildCount(); i++) {
			texts(list.getChildAt(i), out.append(" |"));
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view instanceof android.widget.Checkable) {
			out.append(((android.widget.Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
		}
		if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0) {
			out.append(" \"").append(((TextView) view).getText()).append('"');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** The shown row holding that text. */
	private String row(String text) {
		for (String row : rows().split(" \\|")) {
			if (row.contains("\"" + text + "\"")) {
				return row;
			}
		}
		throw new AssertionError("no row " + text + " in" + rows());
	}

	/** Taps the shown row holding that text, or the view with that id name inside it. */
	private void tapRow(String text, String idName) {
		AdapterView<?> list = phone.list();
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder row = new StringBuilder();
			texts(list.getChildAt(i), row);
			if (row.toString().contains("\"" + text + "\"")) {
				if (idName == null) {
					int position = list.getFirstVisiblePosition() + i;
					list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				} else {
					list.getChildAt(i).findViewById(phone.app.getResources().getIdentifier(idName, "id",
							phone.app.getPackageName())).performClick();
				}
				phone.waitFor(0.5);
				return;
			}
		}
		throw new AssertionError("no row " + text + " in" + rows());
	}
}
