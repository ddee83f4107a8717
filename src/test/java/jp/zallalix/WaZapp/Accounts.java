package jp.zallalix.WaZapp;

import static org.junit.Assert.assertTrue;

import java.util.Random;

import device.Phone;
import jp.zallalix.WaZapp.activity.TalkListActivity;
import server.StandInClient;

/** Accounts on the backend stand-in, and the app signed in to one through its own screens. */
final class Accounts {

	/** An account on the backend stand-in, with what a person would know of it. */
	static final class Member {
		final String wazappId;
		final String password = "secret1";
		final String phone;
		final String nickname;
		final StandInClient.Account account;

		Member(String nickname) {
			int n = 10000000 + new Random().nextInt(90000000);
			this.nickname = nickname;
			wazappId = "user" + n;
			phone = "8190" + n;
			account = StandInClient.newAccount(phone, wazappId, password, nickname);
		}

		String userId() {
			return account.userId;
		}

		/** Calls the backend as this member: "api.service.example/1.0/get_profile", key, value, ... */
		java.util.Map<String, String> call(String hostAndPath, String... keyValues) {
			String[] all = new String[keyValues.length + 4];
			all[0] = "user_code";
			all[1] = account.userCode;
			all[2] = "user_token";
			all[3] = account.userToken;
			System.arraycopy(keyValues, 0, all, 4, keyValues.length);
			return StandInClient.call("https://" + hostAndPath, all);
		}
	}

	private Accounts() {
	}

	/** Makes an account on the stand-in and signs a fresh install in to it (see below). */
	static Member signIn(Phone phone, String nickname) {
		Member me = new Member(nickname);
		signIn(phone, me);
		return me;
	}

	/**
	 * Logs the freshly installed app in to the account as a person does (B4), keeps the profile
	 * (B7), allows the address book (B8) and waits for the talk list.
	 */
	static void signIn(Phone phone, Member me) {
		phone.launch();
		assertTrue(phone.waitUntil(() -> phone.shows("tutorial_next_btn"), 5));
		phone.tap("Skip");
		phone.tap("add_device_btn");
		phone.type("wazappid_edit", me.wazappId);
		phone.type("password_edit", me.password);
		phone.tap("confirm_btn");
		assertTrue(phone.waitUntil(() -> phone.shows("button1"), 10));
		phone.dialogButton("yes");
		assertTrue(phone.waitUntil(() -> me.nickname.equals(phone.text("nickname_edit")), 10));
		phone.tap("start_btn");
		assertTrue(phone.waitUntil(() -> phone.shows("button1"), 10));
		phone.dialogButton("yes");
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof TalkListActivity && phone.dialog() == null, 20));
	}
}
