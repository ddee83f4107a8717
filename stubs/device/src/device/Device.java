/*
 * Device stand-in's console: starts the app's launcher activity under Robolectric (with the same
 * runner and settings as the tests, which also start the backend stand-in) and lets a person drive
 * it with typed commands, one a line, on standard input; the answers go to standard output. Lines
 * that the backend stand-in prints (PINs a real server would send by SMS or mail, the calls it
 * answers, but not the device's own polling for pushes) are shown too.
 * Run it with stubs/device/start.
 */
package device;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.zallalix.WaZapp.WaZappTestRunner;

@RunWith(WaZappTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
	private static final String HELP = String.join("\n",
			"screen                         show the screen",
			"tap <id|text|%n>               tap a view by its id name, its text, or its %number (keys without either)",
			"hold <id> <seconds>            hold a finger on a view",
			"type <id> <text>               type text into a field",
			"enter <id>                     press the keyboard's action key in a field",
			"row <n> [<id>] | longrow <n> [<id>]  tap or hold row (or cell) n of the list or grid on top, or its view <id>",
			"swipe left|right               swipe the shown pager to its next or previous page",
			"scroll <n>                     scroll the shown list to row n",
			"pull <id>                      pull a list down to refresh it",
			"button <text|yes|no|neutral>   press a button of the dialog on top",
			"back                           the back key",
			"wait <seconds>                 let time pass",
			"shot <file.png>                save a screenshot",
			"sim <number> <country iso>     the SIM's number and country",
			"contact <name> <phones> [<mails>]  add an address-book contact (lists comma-separated)",
			"image <file>                   the picture the camera or gallery hands back",
			"camera <file.png>              show a picture (a QR code) to the camera",
			"network on|off                 the phone's network",
			"sent                           the intents the app sent outside itself",
			"notifications                  the notifications the app posted",
			"clipboard                      what the app put on the clipboard",
			"launch                         start the app from the launcher (after back has closed it)",
			"help | quit");

	private long mLogRead;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Device.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		mLogRead = new File("stubs/server/data/server.log").length();
		Phone phone = new Phone();
		// The SIM starts with this fixed number and country rather than one read from a real card;
		// the sim command replaces them.
		phone.setSim("09012345678", "jp");
		System.out.println("WaZapp on the device stand-in. Type help for the commands.");
		phone.launch();
		System.out.print(phone.screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		System.out.print("> ");
		System.out.flush();
		while ((line = in.readLine()) != null) {
			List<String> words = split(line);
			if (!words.isEmpty()) {
				if (words.get(0).equals("quit")) {
					break;
				}
				try {
					System.out.print(command(phone, words));
				} catch (RuntimeException e) {
					System.out.println("error: " + e);
				}
				serverLines();
			}
			System.out.print("> ");
			System.out.flush();
		}
	}

	private String command(Phone phone, List<String> w) throws Exception {
		String c = w.get(0);
		switch (c) {
		case "help":
			return HELP + "\n";
		case "screen":
			break;
		case "tap":
			phone.tap(w.get(1));
			break;
		case "hold":
			phone.hold(w.get(1), Double.parseDouble(w.get(2)));
			break;
		case "type":
			phone.type(w.get(1), w.size() > 2 ? w.get(2) : "");
			break;
		case "enter":
			phone.enter(w.get(1));
			break;
		case "row":
			phone.row(Integer.parseInt(w.get(1)), w.size() > 2 ? w.get(2) : null);
			break;
		case "longrow":
			phone.longRow(Integer.parseInt(w.get(1)), w.size() > 2 ? w.get(2) : null);
			break;
		case "swipe":
			phone.swipe(w.get(1).equals("left"));
			break;
		case "launch":
			phone.launch();
			break;
		case "scroll":
			phone.scroll(Integer.parseInt(w.get(1)));
			break;
		case "pull":
			phone.pull(w.get(1));
			break;
		case "button":
			phone.dialogButton(w.get(1));
			break;
		case "back":
			phone.back();
			break;
		case "wait":
			phone.waitFor(Double.parseDouble(w.get(1)));
			break;
		case "shot":
			phone.screenshot(new File(w.get(1)));
			return "saved " + new File(w.get(1)).getAbsolutePath() + "\n";
		case "sim":
			phone.setSim(w.get(1), w.get(2));
			return "ok\n";
		case "contact":
			phone.addContact(w.get(1), list(w, 2), list(w, 3));
			return "ok\n";
		case "image":
			phone.setImage(new File(w.get(1)));
			return "ok\n";
		case "camera":
			return phone.showToCamera(new File(w.get(1))) ? phone.screen() : "no camera is open\n";
		case "network":
			phone.setNetwork(w.get(1).equals("on"));
			return "ok\n";
		case "sent":
			StringBuilder out = new StringBuilder();
			for (Intent intent : phone.sentIntents()) {
				// in full: Intent.toString() hides tel: and smsto: numbers
				out.append(intent.getAction()).append(' ').append(intent.getDataString() == null ? "" : intent.getDataString());
				if (intent.getExtras() != null) {
					for (String key : intent.getExtras().keySet()) {
						Object value = intent.getExtras().get(key);
						out.append(' ').append(key).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
					}
				}
				out.append('\n');
			}
			return out.toString();
		case "notifications":
			StringBuilder shown = new StringBuilder();
			for (Notification n : Shadows.shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
				shown.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
			}
			return shown.toString();
		case "clipboard":
			ClipData clip = ((ClipboardManager) phone.app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
			return (clip == null ? "" : clip.getItemAt(0).coerceToText(phone.app)) + "\n";
		default:
			return "unknown command; type help\n";
		}
		return phone.screen();
	}

	private static String[] list(List<String> words, int index) {
		return index < words.size() && !words.get(index).isEmpty() ? words.get(index).split(",") : new String[0];
	}

	/** Words of a command line; "double quotes" keep spaces. */
	private static List<String> split(String line) {
		List<String> words = new ArrayList<String>();
		StringBuilder word = null;
		boolean quoted = false;
		for (char ch : line.trim().toCharArray()) {
			if (ch == '"') {
				quoted = !quoted;
				if (word == null) {
					word = new StringBuilder();
				}
			} else if (ch == ' ' && !quoted) {
				if (word != null) {
					words.add(word.toString());
					word = null;
				}
			} else {
				if (word == null) {
					word = new StringBuilder();
				}
				word.append(ch);
			}
		}
		if (word != null) {
			words.add(word.toString());
		}
		return words;
	}

	/** Prints what the backend stand-in wrote to its console since last time. */
	private void serverLines() {
		File log = new File("stubs/server/data/server.log");
		if (!log.exists()) {
			return;
		}
		try (RandomAccessFile file = new RandomAccessFile(log, "r")) {
			if (mLogRead > file.length()) {
				mLogRead = 0;
			}
			file.seek(mLogRead);
			byte[] bytes = new byte[(int) (file.length() - mLogRead)];
			file.readFully(bytes);
			mLogRead = file.length();
			for (String text : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
				if (!text.isEmpty() && !text.contains("/stub/")) {
					System.out.println("[server] " + text);
				}
			}
		} catch (java.io.IOException e) {
			System.out.println("[server log unreadable: " + e + "]");
		}
	}
}
