package jp.zallalix.WaZapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

import device.Phone;
import jp.zallalix.WaZapp.activity.TalkListActivity;
import twitter.TwitterServer;

/**
 * F1-F3, E2, G7: invitations (talk list, add friend, invite) and the Twitter link (settings,
 * account details). Each test links its own stand-in Twitter users and unlinks them at the end.
 */
@RunWith(WaZappTestRunner.class)
public class InviteTest {
	/**
	 * Host-and-version prefix without a scheme; endpoint names are appended and the result is
	 * passed to Member.call.
	 */
	private static final String BACKEND = "api.backend.example/1.0/";
	/**
	 * JUnit builds a new test instance per test method, so each test starts with its own Phone and
	 * contacts.
	 */
	private final Phone phone = new Phone();

	// F1
	@Test
	public void smsInvitationsLeaveAsSmsIntents() {
		phone.addContact("Alice Abe", new String[] { "0120111222" }, new String[0]);
		phone.addContact("Bob Baba", new String[] { "0120333444", "0570555666" }, new String[0]);
		// a contact after the others who uses the app becomes a friend, not one to invite
		phone.setSim("", "jp");
		// The member's stored number loses its first two characters (the 81 shown elsewhere as
		// +81) and gains a leading 0, e.g. 819012345678 becomes 09012345678, the domestic form an
		// address book holds.
		phone.addContact("Aiko Ando", new String[] { "0" + new Accounts.Member("Aiko").phone.substring(2) }, new String[0]);
		Accounts.signIn(phone, "Inviter");
		openInvite();
		// Two rows, Alice and then Bob; Aiko is left out.
		assertEquals(2, phone.list().getCount());
		// Tapping Alice's row first asks for confirmation; yes sends to her single number.
		phone.row(0);
		assertEquals(phone.app.getString(R.string.invite_sms_confirm_msg), phone.text("message"));
		phone.dialogButton("yes");
		// Bob has two numbers, so the first tap opens a chooser titled with his name and the
		// second tap picks its second entry, 0570555666.
		phone.row(1);
		assertEquals("Bob Baba", phone.text("name_text"));
		phone.row(1);
		List<Intent> sent = phone.sentIntents();
		// One SMS intent per send, in the order sent.
		assertEquals(2, sent.size());
		assertEquals("smsto:0120111222", sent.get(0).getDataString());
		assertEquals("smsto:0570555666", sent.get(1).getDataString());
		// Both messages carry the same body: the invite text followed by the store link.
		String body = phone.app.getString(R.string.invite_sms_msg) + "https://api.example/store";
		for (Intent sms : sent) {
			assertEquals(Intent.ACTION_SENDTO, sms.getAction());
			assertEquals(body, sms.getStringExtra("sms_body"));
		}
		// Rows that were sent to are relabelled Invited in place.
		assertTrue(phone.screen().contains("row 0: \"Invited\" \"Alice Abe\""));
		assertTrue(phone.screen().contains("row 1: \"Invited\" \"Bob Baba\""));
	}

	// F2
	@Test
	public void emailInvitationsLeaveInOneMail() {
		phone.addContact("Carol Chiba", new String[0], new String[] { "carol@f2.invite.example" });
		phone.addContact("Dan Doi", new String[0], new String[] { "dan@f2.invite.example", "dan@work.f2.invite.example" });
		Accounts.signIn(phone, "Mailer");
		openInvite();
		phone.tap("email_btn");
		// Switching to the e-mail tab reloads the list behind a progress dialog; waits up to 20
		// for it to close with two rows.
		assertTrue(phone.waitUntil(() -> phone.dialog() == null && phone.list().getCount() == 2, 20));
		phone.row(0);
		// As with SMS, Dan's two addresses make the first tap open a chooser and the second pick
		// the work address.
		phone.row(1);
		phone.row(1);
		// The button counts selected addresses against a limit of 30.
		assertEquals(phone.app.getString(R.string.invite) + "(2/30)", phone.text("invite_btn"));
		phone.tap("invite_btn");
		List<Intent> sent = phone.sentIntents();
		// All selected addresses go out in a single mailto: intent, in the order they were picked.
		assertEquals(1, sent.size());
		Intent mail = sent.get(0);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:", mail.getDataString());
		assertArrayEquals(new String[] { "carol@f2.invite.example", "dan@work.f2.invite.example" },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://invite.example/store"));
		// Sending clears the selection.
		assertEquals(phone.app.getString(R.string.invite) + "(0/30)", phone.text("invite_btn"));
	}

	// G7
	@Test
	public void twitterLinkReachesBackendAndUnlinkClearsIt() {
		Accounts.Member me = Accounts.signIn(phone, "Yuki");
		// A second member queries the backend as an outsider, so the lookup does not depend on the
		// caller's own link.
		Accounts.Member probe = new Accounts.Member("Probe");
		try {
			linkTwitter("yuki_wz", "yuki1234");
			assertEquals("@yuki_wz", twitterRow());
			// Looking up the Twitter id and name returns the linked member's user_id.
			Map<String, String> found = probe.call(BACKEND + "matching_twitter", "twitter_id", "21000004", "twitter_name", "yuki_wz");
			assertEquals(me.userId(), found.get("user_id"));
			phone.hold("twitter_number_content", 1);
			phone.row(0);
			// Unlinking reloads the details: no row is left and the add button is back.
			assertTrue(phone.waitUntil(() -> twitterRow() == null && phone.shows("twitter_add_btn"), 20));
			// After unlinking, the backend answers 302 where it had returned a user_id.
			assertEquals("302", probe.call(BACKEND + "matching_twitter", "twitter_id", "21000004").get("response_code"));
		} finally {
			me.call(BACKEND + "twitter_inactivate", "twitter_id", "21000004");
		}
	}

	// G7, a harmless mistake: a Twitter account that another member has linked is refused
	@Test
	public void twitterAccountLinkedElsewhereIsRefused() {
		Accounts.Member other = new Accounts.Member("Mika");
		// The other member claims the id directly on the backend, so the app's sign-in as mika_wz
		// hits an account that is already taken.
		other.call(BACKEND + "twitter_regist", "twitter_id", "21000006");
		Accounts.Member me = Accounts.signIn(phone, "Not Mika");
		try {
			openAccount();
			signInToTwitter("mika_wz", "mika1234");
			assertEquals(phone.app.getString(R.string.failed_twitter_regist_already), phone.text("message"));
			phone.dialogButton("yes");
			phone.back();
			assertEquals(null, twitterRow());
			assertTrue(phone.shows("twitter_add_btn"));
			// The refusal leaves the existing link with the other member.
			assertEquals(other.userId(), me.call(BACKEND + "matching_twitter", "twitter_id", "21000006").get("user_id"));
		} finally {
			other.call(BACKEND + "twitter_inactivate", "twitter_id", "21000006");
		}
	}

	// E2
	@Test
	public void mutualFollowerWhoUsesTheAppBecomesFriend() {
		Accounts.Member hanako = new Accounts.Member("Hanako");
		hanako.call(BACKEND + "twitter_regist", "twitter_id", "21000002");
		Accounts.Member me = Accounts.signIn(phone, "Taro");
		try {
			linkTwitter("taro_wz", "taro1234");
			// close the app and open it again: the talk list matches the mutual follows
			for (int i = 0; i < 5 && phone.activity() != null; i++) {
				phone.back();
			}
			phone.launch();
			assertTrue(phone.waitUntil(() -> phone.activity() instanceof TalkListActivity, 20));
			// The match runs on the backend after the relaunch; polled from Hanako's side for up
			// to 30.
			assertTrue(phone.waitUntil(() -> Arrays.asList(hanako.call(BACKEND + "get_match_list").get("user_ids").split(",")).contains(me.userId()), 30));
			phone.tap("Friends");
			assertTrue(phone.waitUntil(() -> phone.screen().contains("\"NEW\" \"hanako_wz\""), 20));
		} finally {
			// Both links are dropped, the test's own and Hanako's.
			me.call(BACKEND + "twitter_inactivate", "twitter_id", "21000001");
			hanako.call(BACKEND + "twitter_inactivate", "twitter_id", "21000002");
		}
	}

	// F3
	@Test
	public void twitterInvitationSendsDirectMessage() {
		Accounts.Member me = Accounts.signIn(phone, "Jiro");
		try {
			linkTwitter("jiro_wz", "jiro1234"); // mutual follows: hanako_wz, taro_wz
			// linkTwitter ends on the account details; two backs return to the talk list, where
			// openInvite starts.
			phone.back();
			phone.back();
			openInvite();
			phone.tap("twitter_btn");
			assertTrue(phone.waitUntil(() -> phone.dialog() == null && phone.list().getCount() == 2, 20));
			assertTrue(phone.screen().contains("row 0: \"@hanako_wz\""));
			// DMs already received are counted first, so the wait below sees only this invitation.
			int before = TwitterServer.receivedDms("hanako_wz").size();
			phone.row(0);
			assertEquals("To:hanako_wz", phone.text("title_text"));
			// The prefilled message is read back so the delivered DM can be compared with it
			// exactly.
			String text = phone.text("msg_text");
			phone.tap("invite_btn");
			assertTrue(phone.waitUntil(() -> TwitterServer.receivedDms("hanako_wz").size() > before, 20));
			List<TwitterServer.Dm> dms = TwitterServer.receivedDms("hanako_wz");
			// The newest DM is the one this test sent.
			assertEquals("jiro_wz", dms.get(dms.size() - 1).senderScreenName);
			assertEquals(text, dms.get(dms.size() - 1).text);
			assertTrue(phone.waitUntil(() -> phone.screen().contains("row 0: \"Invited\" \"@hanako_wz\""), 20));
		} finally {
			me.call(BACKEND + "twitter_inactivate", "twitter_id", "21000003");
		}
	}

	/** Talk list, add friend, invite: the invite screen once its SMS tab has loaded. */
	private void openInvite() {
		phone.tap("add_friend_btn");
		phone.tap("invite_btn");
		// The invite screen opens on its SMS tab and loads it behind a dialog; both must settle
		// before rows are tapped.
		assertTrue(phone.waitUntil(() -> phone.shows("sms_btn") && phone.dialog() == null, 20));
	}

	/** Talk list, settings, account details, once loaded. */
	private void openAccount() {
		phone.tap("setting_btn");
		phone.tap("account_detail_content");
		assertTrue(phone.waitUntil(() -> phone.shows("twitter_number_content") && phone.dialog() == null, 20));
	}

	/**
	 * Fills the Twitter sign-in form and waits for the result popup, button1 being the platform's
	 * positive-button id; callers read and dismiss the message.
	 */
	private void signInToTwitter(String screenName, String password) {
		phone.tap("twitter_add_btn");
		phone.type("screen_name_edit", screenName);
		phone.type("password_edit", password);
		phone.tap("signin_btn");
		assertTrue(phone.waitUntil(() -> phone.shows("button1"), 20));
	}

	/** Links the stand-in Twitter account in settings; ends on the account details. */
	private void linkTwitter(String screenName, String password) {
		openAccount();
		signInToTwitter(screenName, password);
		assertEquals(phone.app.getString(R.string.regist_twitter_complete), phone.text("message"));
		phone.dialogButton("yes");
		// Dismissing the popup reloads the account details.
		assertTrue(phone.waitUntil(() -> phone.shows("twitter_number_content") && phone.dialog() == null, 20));
	}

	/** The linked account shown on the account details, or null. */
	private String twitterRow() {
		// The first child of the list is the linked account; an empty list means none is linked,
		// e.g. after unlinking.
		ViewGroup rows = (ViewGroup) phone.view("twitter_number_content");
		return rows.getChildCount() == 0 ? null
				: ((TextView) rows.getChildAt(0).findViewById(R.id.setting_text)).getText().toString();
	}
}
