package jp.zallalix.WaZapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;

import device.Phone;
import jp.zallalix.WaZapp.activity.AppSettingActivity;
import jp.zallalix.WaZapp.activity.InternalWebViewActivity;
import jp.zallalix.WaZapp.activity.RegistActivity;
import jp.zallalix.WaZapp.activity.TutorialActivity;
import server.StandInClient;

/** G1 to G6 and G9 to G11: the settings that the talk list's settings button opens. */
@RunWith(WaZappTestRunner.class)
public class SettingsTest {
	private static final String API = "api.service.example/1.0/";
	private final Phone phone = new Phone();

	private String s(int id) {
		return phone.app.getString(id);
	}

	/** No progress dialog or popup is up any more. */
	private void idle() {
		assertTrue(phone.waitUntil(() -> phone.dialog() == null, 20));
	}

	/** Waits for a popup showing that text. */
	private void popup(String text) {
		assertTrue(phone.screen(), phone.waitUntil(() -> text.equals(phone.text("message")), 20));
	}

	/** True when some view on the screen shows exactly that text. */
	private boolean showsText(String text) {
		return phone.screen().contains("\"" + text + "\"");
	}

	/** From the talk list: the settings button, then the row with that id, then its data loaded. */
	private void open(String row) {
		phone.tap("setting_btn");
		phone.tap(row);
		idle();
	}

	/** Holds entry n of an account-details list (phone numbers, e-mails). */
	private void holdEntry(String list, int n) {
		((ViewGroup) phone.view(list)).getChildAt(n).performLongClick();
		phone.waitFor(0.3);
	}

	private static Map<String, String> login(Accounts.Member me, String password) {
		return StandInClient.call("https://api.backend.example/1.0/wazappid_auth", "wazapp_id", me.wazappId,
				"password", StandInClient.encrypt(password));
	}

	// G1: nickname, country and a photo chosen in the profile reach the backend.
	@Test
	public void profileEditsReachTheBackend() throws Exception {
		Accounts.Member me = Accounts.signIn(phone, "Taro");
		open("profile_content");
		phone.tap("nickname_edit");
		phone.type("nickname_edit", "Jiro");
		phone.tap("save_btn");
		assertTrue(phone.waitUntil(() -> phone.shows("country_text") && phone.dialog() == null, 20));
		assertEquals("Jiro", phone.text("nickname_edit"));
		phone.tap("country_text");
		phone.row(1);
		assertEquals("United States", phone.text("country_text"));
		File picture = File.createTempFile("face", ".png");
		ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "png", picture);
		phone.setImage(picture);
		phone.tap("icon_img");
		phone.row(1);
		idle();
		phone.back();
		assertTrue(phone.waitUntil(() -> "US".equals(me.call(API + "get_profile", "user_id", me.userId()).get("country")), 20));
		assertEquals("Jiro", me.call(API + "get_profile", "user_id", me.userId()).get("wazapp_name"));
		assertTrue(me.call(API + "get_profile_photo", "user_id", me.userId()).get("url").contains("/icon_" + me.userId()));
	}

	// G2: account details show the ID, the phone, the e-mail and the search permission.
	@Test
	public void accountDetailsShowIdPhoneMailAndPermission() {
		Accounts.Member me = Accounts.signIn(phone, "Taro");
		String mail = "taro" + me.phone + "@example.com";
		me.call(API + "email_regist", "email_address", mail);
		me.call(API + "email_activate", "email_address", mail, "pin_code", StandInClient.pin(mail));
		me.call(API + "search_permission_regist", "permission", "2");
		open("account_detail_content");
		assertEquals(me.wazappId, phone.text("my_wazapp_id_text"));
		assertTrue(showsText("+81 " + me.phone.substring(2)));
		assertTrue(showsText(mail));
		assertFalse(((CheckBox) phone.view("permit_check_box")).isChecked());
	}

	// G3: the "find me by my WaZapp ID" switch reaches the backend both ways.
	@Test
	public void searchPermissionToggles() {
		Accounts.Member me = Accounts.signIn(phone, "Taro");
		open("account_detail_content");
		assertTrue(((CheckBox) phone.view("permit_check_box")).isChecked());
		phone.tap("wazapp_id_search_content");
		idle();
		assertEquals("2", me.call(API + "get_wazappid_info").get("permission"));
		phone.tap("permit_check_box");
		idle();
		assertEquals("1", me.call(API + "get_wazappid_info").get("permission"));
		// offline, a tap sends one call, whose failure is told once and leaves the box as it was
		phone.setNetwork(false);
		phone.tap("wazapp_id_search_content");
		phone.waitFor(2);
		phone.dialogButton("yes");
		assertEquals(null, phone.dialog());
		assertTrue(((CheckBox) phone.view("permit_check_box")).isChecked());
	}

	// G4: new passwords that differ only warn, a wrong current one is refused; after a change only the new one logs in.
	@Test
	public void passwordChangeAndItsMistakes() {
		Accounts.Member me = Accounts.signIn(phone, "Taro");
		open("account_detail_content");
		phone.tap("my_password_content");
		assertEquals(s(R.string.app_setting_title_change_my_pass), phone.text("title_text"));
		assertFalse(phone.shows("head_text"));
		phone.type("current_password_edit", me.password);
		phone.type("password_edit1", "newpass7");
		phone.type("password_edit2", "newpass8");
		phone.tap("confirm_btn");
		assertEquals(s(R.string.app_setting_change_password_error), phone.text("head_text"));
		assertEquals(null, phone.dialog());
		phone.type("current_password_edit", "wrongpass");
		phone.type("password_edit2", "newpass7");
		phone.tap("confirm_btn");
		popup(s(R.string.failed_change_password_auth_error));
		phone.dialogButton("yes");
		assertEquals("0", login(me, me.password).get("response_code"));
		phone.type("current_password_edit", me.password);
		phone.tap("confirm_btn");
		popup(s(R.string.change_password_input_success_popup));
		phone.dialogButton("yes");
		assertTrue(phone.waitUntil(() -> phone.shows("my_wazapp_id_text"), 10));
		assertEquals("0", login(me, "newpass7").get("response_code"));
		assertEquals("302", login(me, me.password).get("response_code"));
	}

	// G5: "forgot your password" resets it; the old one no longer logs in.
	@Test
	public void forgottenPasswordIsReset() {
		Accounts.Member me = Accounts.signIn(phone, "Taro");
		open("account_detail_content");
		phone.tap("my_password_content");
		phone.tap(s(R.string.forget_password));
		assertEquals(s(R.string.forget_password_popup), phone.text("message"));
		phone.dialogButton("yes");
		popup(s(R.string.forget_password_done));
		phone.dialogButton("yes");
		assertEquals("302", login(me, me.password).get("response_code"));
	}

	// G6: an e-mail address added with its PIN (five digits, or refused) shows in the account details and can be removed.
	@Test
	public void mailIsAddedAndRemoved() {
		Accounts.Member me = Accounts.signIn(phone, "Taro");
		String mail = "taro" + me.phone + "@example.com";
		open("account_detail_content");
		phone.tap("email_add_btn");
		phone.type("email_edit", mail);
		phone.tap("send_btn");
		idle();
		phone.type("pin_code_edit", StandInClient.pin(mail).substring(1));
		phone.tap("confirm_btn");
		assertEquals(s(R.string.failed_email_regist_invalid_pin_code), phone.text("message"));
		phone.dialogButton("yes");
		assertEquals("", me.call(API + "get_regist_account").get("email_addresses"));
		phone.type("pin_code_edit", StandInClient.pin(mail));
		phone.tap("confirm_btn");
		popup(s(R.string.app_setting_add_email_popup_text));
		phone.dialogButton("yes");
		assertTrue(phone.waitUntil(() -> phone.shows("email_number_content") && phone.dialog() == null, 20));
		assertTrue(showsText(mail));
		assertEquals(mail, me.call(API + "get_regist_account").get("email_addresses"));
		holdEntry("email_number_content", 0);
		phone.row(0);
		idle();
		assertFalse(showsText(mail));
		assertEquals("", me.call(API + "get_regist_account").get("email_addresses"));
	}

	// G6: a phone number added with its SMS PIN shows in the account details and can be removed.
	@Test
	public void phoneIsAddedAndRemoved() {
		Accounts.Member me = Accounts.signIn(phone, "Taro");
		String second = "080" + me.phone.substring(4);
		open("account_detail_content");
		phone.tap("phone_add_btn");
		phone.type("phone_number_edit", second);
		phone.tap("send_btn");
		phone.dialogButton("yes");
		idle();
		phone.type("pin_code_edit", StandInClient.pin("81" + second.substring(1)));
		phone.tap("confirm_btn");
		popup(s(R.string.add_phone_complete_popup_text));
		phone.dialogButton("yes");
		assertTrue(phone.waitUntil(() -> phone.shows("phone_number_content") && phone.dialog() == null, 20));
		assertTrue(showsText("+81 " + second.substring(1)));
		assertEquals(me.phone + ",81" + second.substring(1), me.call(API + "get_regist_account").get("phone_numbers"));
		holdEntry("phone_number_content", 1);
		phone.row(0);
		idle();
		assertFalse(showsText("+81 " + second.substring(1)));
		assertEquals(me.phone, me.call(API + "get_regist_account").get("phone_numbers"));
	}

	// G9: a blocked friend's messages stop reaching the app; unblocking lets new ones through.
	@Test
	public void blockedFriendIsSilencedUntilUnblocked() {
		Accounts.Member aiko = new Accounts.Member("Aiko");
		phone.addContact("Aiko", new String[] { "0" + aiko.phone.substring(2) }, new String[0]);
		Accounts.Member me = Accounts.signIn(phone, "Taro");
		String thread = aiko.call("api.chatapp.example/1.0/new_thread", "user_ids", me.userId()).get("thread_id");
		send(aiko, thread, "First");
		assertTrue(phone.waitUntil(() -> showsText("First"), 20));
		phone.tap("Friends");
		assertTrue(phone.waitUntil(() -> phone.shows("searchEditText") && phone.dialog() == null, 10));
		phone.longRow(0);
		assertEquals("Aiko", phone.text("alertTitle"));
		phone.row(0);
		idle();
		send(aiko, thread, "Second");
		phone.tap("Talks");
		phone.waitFor(5);
		assertFalse(showsText("Second"));
		open("block_list_content");
		phone.row(0);
		phone.tap("unblock_btn");
		idle();
		assertEquals(s(R.string.block_list_no_data), phone.text("no_data_text"));
		phone.back();
		phone.back();
		send(aiko, thread, "Third");
		assertTrue(phone.waitUntil(() -> showsText("Third"), 20));
	}

	private static void send(Accounts.Member from, String thread, String text) {
		from.call("api.chatapp.example/1.0/send_msg", "thread_id", thread, "text",
				java.util.Base64.getEncoder().encodeToString(text.getBytes()));
	}

	// G10: help pages open at their address for the user's language; the tutorial row opens the tutorial.
	@Test
	public void helpPagesAndTutorialOpen() {
		Accounts.signIn(phone, "Taro");
		phone.tap("setting_btn");
		phone.tap("faq_content");
		assertEquals("https://api.sample-chat.example/docs/faq_EN.html", loadedUrl());
		phone.tap("back_btn");
		Locale english = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN);
		try {
			phone.tap("faq_content");
			assertEquals("https://api.sample-chat.example/docs/faq_JA.html", loadedUrl());
		} finally {
			Locale.setDefault(english);
		}
		phone.back();
		phone.tap("tutorial_content");
		assertTrue(phone.activity() instanceof TutorialActivity);
		phone.tap("Skip");
		assertTrue(phone.activity() instanceof AppSettingActivity);
	}

	private String loadedUrl() {
		assertTrue(phone.activity() instanceof InternalWebViewActivity);
		return shadowOf((WebView) phone.activity().findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	// G11: deleting the account removes it from the backend and leaves the app on registration.
	@Test
	public void deletedAccountIsGone() {
		Accounts.Member me = Accounts.signIn(phone, "Taro");
		phone.tap("setting_btn");
		phone.tap("del_account_btn");
		phone.dialogButton("yes");
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof RegistActivity && phone.shows("signup_btn"), 20));
		assertEquals("301", login(me, me.password).get("response_code"));
		assertEquals("303", new Accounts.Member("Other").call(API + "get_profile", "user_id", me.userId()).get("response_code"));
		assertEquals(null, android.preference.PreferenceManager.getDefaultSharedPreferences(phone.app).getString("user_code", null));
	}
}
