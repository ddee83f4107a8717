package jp.zallalix.WaZapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import device.Phone;
import jp.zallalix.WaZapp.DB.ContactDBOpenHelper;
import jp.zallalix.WaZapp.DB.OldMessageDBOpenHelper;
import jp.zallalix.WaZapp.activity.RegistActivity;
import jp.zallalix.WaZapp.activity.TalkActivity;
import jp.zallalix.WaZapp.activity.TalkListActivity;
import server.StandInClient;

/** A1, A3, B1 to B4, B7, B8: first run, registration and login, from the app's start. */
@RunWith(WaZappTestRunner.class)
public class RegistrationTest {
	private final Phone phone = new Phone();

	@Test
	public void freshSignUpEndsOnTalkListWithSupportThread() throws Exception {
		// B2: tutorial, then the SIM's number, confirmed, and the PIN the SMS brought
		String digits = String.valueOf(10000000 + new Random().nextInt(90000000));
		phone.setSim("090" + digits, "jp");
		phone.launch();
		assertTrue(phone.waitUntil(() -> phone.shows("tutorial_next_btn"), 10));
		phone.tap("Skip");
		phone.tap("signup_btn");
		phone.tap("regist_btn");
		assertEquals("+81", phone.text("iso_text"));
		phone.tap("send_btn");
		phone.dialogButton("yes");
		assertTrue(phone.waitUntil(() -> phone.dialog() == null && !phone.view("send_btn").isEnabled(), 10));
		// asked again at once, the backend sends no second PIN and tells the minutes to wait; the first PIN holds
		phone.tap("cancel_btn");
		phone.tap("regist_btn");
		phone.tap("send_btn");
		phone.dialogButton("yes");
		String wait = str(R.string.send_limit_short_time_alert).replace("[limit_sec]", "1");
		assertTrue(phone.waitUntil(() -> wait.equals(phone.text("message")), 10));
		phone.dialogButton("yes");
		phone.type("pin_code_edit", StandInClient.pin("8190" + digits));
		phone.tap("confirm_btn");
		assertTrue(phone.waitUntil(() -> str(R.string.regist_complete_popup_text).equals(phone.text("message")), 10));
		phone.dialogButton("yes");

		// B3: the ID check tells taken, not allowed and available apart
		assertTrue(phone.waitUntil(() -> phone.shows("wazappid_edit"), 10));
		checkId(new Accounts.Member("Taken").wazappId, R.string.regist_wazappid_already_use);
		checkId("admin" + digits, R.string.regist_wazappid_unsupported);
		String id = "me" + digits;
		checkId(id, R.string.regist_wazappid_available);
		// a password under six characters is refused and nothing is sent: the ID stays free
		phone.type("password_edit1", "abc12");
		phone.type("password_edit2", "abc12");
		phone.tap("confirm_btn");
		assertEquals(str(R.string.failed_wazappid_login_invalid_password), phone.text("message"));
		phone.dialogButton("yes");
		assertEquals("0", StandInClient.call("https://api.backend.example/1.0/wazappid_chk_uniq", "wazapp_id", id).get("response_code"));
		phone.type("password_edit1", "abc123");
		phone.type("password_edit2", "abc123");
		phone.tap("confirm_btn");

		// B7: photo from the camera, cropped by the device; nickname, country, area, language, birthday, gender
		assertTrue(phone.waitUntil(() -> phone.shows("nickname_edit") && phone.dialog() == null, 15));
		File picture = File.createTempFile("face", ".png");
		picture.deleteOnExit();
		ImageIO.write(new BufferedImage(200, 160, BufferedImage.TYPE_INT_RGB), "png", picture);
		phone.setImage(picture);
		phone.tap("icon_img");
		phone.row(0);
		assertTrue(phone.waitUntil(() -> phone.dialog() == null, 10));
		phone.type("nickname_edit", "Hanako");
		phone.enter("nickname_edit");
		phone.tap("country_text");
		phone.row(0);
		phone.tap("area_text");
		phone.row(12);
		phone.tap("language_text");
		phone.row(1);
		phone.tap("birthday_text");
		phone.dialogButton("yes");
		phone.tap("male_btn");
		assertEquals("Japan Tokyo English", phone.text("country_text") + " " + phone.text("area_text") + " " + phone.text("language_text"));
		phone.tap("start_btn");

		// B8: address book allowed, initial setup, then the talk list with the support thread
		assertTrue(phone.waitUntil(() -> phone.shows("button2"), 15));
		assertEquals(str(R.string.regist_pim_permission_text), phone.text("message"));
		phone.dialogButton("yes");
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof TalkListActivity && phone.dialog() == null, 30));
		assertTrue(phone.waitUntil(() -> phone.shows("list") && phone.list().getCount() == 1, 10));
		assertEquals(str(R.string.user_support_name), rowText(0, R.id.name_text));

		// the password set with the ID is known, so settings offer to change it, not to set one
		assertTrue(prefs().getBoolean("set_pass", false));

		// what reached the backend: the profile, the cropped photo, and this device's push code
		Map<String, String> profile = backend("1.0/get_profile", "user_id", prefs().getString("user_id", null));
		assertEquals("Hanako JP JP-13 en 1 " + id, profile.get("wazapp_name") + " " + profile.get("country") + " "
				+ profile.get("area") + " " + profile.get("language") + " " + profile.get("gender") + " " + profile.get("wazapp_id"));
		String url = backend("1.0/get_profile_photo", "user_id", prefs().getString("user_id", null)).get("url");
		assertEquals(128, ImageIO.read(new URL(url)).getWidth());
		new Accounts.Member("Friend").call("api.service.example/1.0/friend_request", "user_id", prefs().getString("user_id", null));
		assertFalse(StandInClient.takePushes(GCMRegistrar.getRegistrationId(phone.app)).isEmpty());

		// A1: closed and started again, a registered install opens straight on the talk list
		phone.back();
		assertNull(phone.activity());
		phone.launch();
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof TalkListActivity && phone.shows("list"), 10));
	}

	@Test
	public void loginRefusingAddressBookResumesAtProfile() {
		// B4: log in on a fresh install with the account's WaZapp ID and password
		Accounts.Member me = new Accounts.Member("Kenji");
		fillLogin(me);
		phone.tap("confirm_btn");
		assertTrue(phone.waitUntil(() -> phone.shows("button1"), 10));
		phone.dialogButton("yes");
		assertEquals(me.userId(), prefs().getString("user_id", null));

		// B8 "No": the profile kept, the talk list opens without setup and asks for the address book
		assertTrue(phone.waitUntil(() -> "Kenji".equals(phone.text("nickname_edit")) && phone.dialog() == null, 10));
		phone.tap("start_btn");
		assertTrue(phone.waitUntil(() -> phone.shows("button2"), 15));
		phone.dialogButton("no");
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof TalkListActivity && phone.shows("signup_btn"), 10));
		assertEquals(str(R.string.pim_permission_btn), phone.text("signup_btn"));

		// A1, B1: started again at that step, the app opens there, and registration resumes at the profile
		phone.back();
		phone.launch();
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof TalkListActivity && phone.shows("signup_btn"), 10));
		phone.tap("signup_btn");
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof RegistActivity && phone.shows("nickname_edit")
				&& phone.dialog() == null, 10));
		phone.tap("start_btn");
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof TalkListActivity && phone.shows("list")
				&& phone.list().getCount() == 1, 30));
	}

	@Test
	public void loginAnsweredAfterTurningThePhoneIsKept() {
		// B4: the phone is turned while the login request runs; the answer still signs the install in
		Accounts.Member me = new Accounts.Member("Yuki");
		fillLogin(me);
		phone.view("confirm_btn").performClick();
		phone.rotate();
		assertTrue(phone.waitUntil(() -> me.userId().equals(prefs().getString("user_id", null)), 10));
	}

	@Test
	public void oldVersionChatsShowReadOnly() {
		// A3: the old version's message.db and contact.db are present before the first launch
		ContactDBOpenHelper contacts = new ContactDBOpenHelper(phone.app);
		SQLiteDatabase db = contacts.getWritableDatabase();
		contacts.insert(db, new String[] { "221" }, new String[] { "Taro Old" });
		db.close();
		OldMessageDBOpenHelper old = new OldMessageDBOpenHelper(phone.app);
		db = old.getWritableDatabase();
		old.insert(db, "c1", "m1", "Taro Old", "Hello from the old app", "NONE", "NONE", "2013-07-22 08:50:17", "221");
		old.insert(db, "c2", "m2", null, "See you", null, "2013-07-22 09:10:00", "221");
		db.close();

		Accounts.signIn(phone, "Migrant");
		assertTrue(phone.waitUntil(() -> phone.shows("list") && phone.list().getCount() == 2, 10));
		assertEquals("Taro Old", rowText(1, R.id.name_text));
		assertEquals("See you", rowText(1, R.id.msg_text));
		phone.row(1);
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof TalkActivity && phone.list().getCount() == 2, 10));
		ShadowToast.reset();
		phone.tap("text_btn");
		assertEquals(str(R.string.migration_reply), phone.toast());
	}

	@Test
	public void oldVersionFourMessageDbOpens() {
		// A3: a message.db of the old version 4 already holds every column
		OldMessageDBOpenHelper old = new OldMessageDBOpenHelper(phone.app);
		SQLiteDatabase db = old.getWritableDatabase();
		db.setVersion(4);
		db.close();
		old.getWritableDatabase().close();
	}

	/** From a fresh install's start to the login screen, with the member's WaZapp ID and password typed in. */
	private void fillLogin(Accounts.Member me) {
		phone.launch();
		assertTrue(phone.waitUntil(() -> phone.shows("tutorial_next_btn"), 10));
		phone.tap("Skip");
		phone.tap("add_device_btn");
		phone.type("wazappid_edit", me.wazappId);
		phone.type("password_edit", me.password);
	}

	private void checkId(String id, int result) {
		phone.type("wazappid_edit", id);
		phone.tap("id_check_btn");
		assertTrue(phone.waitUntil(() -> str(result).equals(phone.text("check_result_text")) && phone.dialog() == null, 10));
	}

	private String str(int id) {
		return phone.app.getString(id);
	}

	private String rowText(int row, int id) {
		return ((TextView) phone.list().getChildAt(row).findViewById(id)).getText().toString();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(phone.app);
	}

	/** Calls the backend as the account this install is signed in to. */
	private Map<String, String> backend(String path, String... keyValues) {
		String[] all = new String[keyValues.length + 4];
		all[0] = "user_code";
		all[1] = prefs().getString("user_code", null);
		all[2] = "user_token";
		all[3] = prefs().getString("user_token", null);
		System.arraycopy(keyValues, 0, all, 4, keyValues.length);
		return StandInClient.call("https://api.service.example/" + path, all);
	}
}
