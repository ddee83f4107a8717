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
		phone.row(0);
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
		for (int i = 0; i < phone.list().getCount(); i++) System.out.println("@@ " + i + " " + text(row(phone, i), R.id.left_msg) + " " + ((jp.zallalix.WaZapp.Adapter.TalkParam) phone.list().getItemAtPosition(i)).getSendAt()+ " " + ((jp.zallalix.WaZapp.Adapter.TalkParam) phone.list().getItemAtPosition(i)).getMessageId());
		assertEquals(16, phone.list().getCount());
		assertEquals("Good morning", text(row(phone, 0), R.id.left_msg));
		assertEquals("News 1", text(row(phone, 1), R.id.left_msg));
		assertTrue(drawn(row(phone, 14), R.id.left_img));
		assertEquals("See https://example.org/page", text(row(phone, 15), R.id.left_msg));
	}
}
