/*
 * Device stand-in: the phone's part around the app under Robolectric (the Android host here). It
 * keeps the activity stack that Android would keep (starting the activities and services the app
 * asks for, delivering results), lets time pass on the main looper and the app's threads, holds the
 * phone's own data (SIM, address book, a picture for the camera or gallery, camera preview frames)
 * and delivers the pushes that the backend stand-in queued for this device. Intents the app sends
 * outside itself (SMS, mail, dialer, browser) are kept as they are. Used by the console
 * (device.Device) and by the tests.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

public class Phone {
	private static final long STEP_MS = 50;
	private static final long PUSH_POLL_MS = 1000;
	/** How long a tap or a key takes: animations and scrolls it starts come to rest. */
	private static final double ACTION_SECONDS = 0.3;

	/** One activity on the stack, with the activity that waits for its result. */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Activity caller;
		Intent request;
		int requestCode = -1;

		Activity activity() {
			return controller.get();
		}
	}

	public final Application app = RuntimeEnvironment.getApplication();
	private final List<Screen> mStack = new ArrayList<Screen>();
	private final List<Intent> mSent = new ArrayList<Intent>();
	private File mImage;
	private long mLastPushPoll;
	private int mToastsSeen;
	private int mServiceId;
	private final java.util.Set<View> mSurfaces = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<View, Boolean>());
	private final List<Integer> mPlayedStreams = new CopyOnWriteArrayList<Integer>();
	/** The shown views that take taps but have neither id nor text (pictogram keys), as last listed. */
	private List<View> mKeys = new ArrayList<View>();

	public Phone() {
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// the phone's shared storage is there (Robolectric starts with it removed)
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Network.set(true);
		microphone();
		speaker();
	}

	// ---- microphone and speaker, in real time

	/**
	 * The microphone hears a 440 Hz tone, which reaches each recorder in real time from its first
	 * read (Robolectric's would hand over a minute of silence at once).
	 */
	private static void microphone() {
		Map<Object, ShadowAudioRecord.AudioRecordSource> sources = new ConcurrentHashMap<>();
		ShadowAudioRecord.setSourceProvider(recorder -> sources.computeIfAbsent(recorder, r -> new ShadowAudioRecord.AudioRecordSource() {
			final long start = System.nanoTime();
			final int rate = recorder.getSampleRate(), channels = recorder.getChannelCount();
			long frames;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				size -= size % (2 * channels);
				tone(data, offset, size, frames, channels, rate);
				frames += size / (2 * channels);
				pause((start + frames * 1000000000L / rate - System.nanoTime()) / 1000000);
				return size;
			}
		}));
	}

	/** 16-bit samples of a 440 Hz tone from frame `from` on, in `channels` channels. */
	public static void tone(byte[] out, int offset, int size, long from, int channels, int rate) {
		for (int i = 0; i + 2 * channels <= size; i += 2 * channels) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * (from + i / (2 * channels)) / rate));
			for (int c = 0; c < channels; c++) {
				out[offset + i + 2 * c] = (byte) s;
				out[offset + i + 2 * c + 1] = (byte) (s >> 8);
			}
		}
	}

	/** The speaker plays in real time: a chunk takes as long to write as it sounds. */
	private void speaker() {
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> {
			mPlayedStreams.add(track.getAudioAttributes().getVolumeControlStream());
			pause(bytes.length * 1000L / (format.getSampleRate() * format.getChannelCount() * 2));
		});
	}

	/** The stream type (earpiece or loudspeaker) of each chunk the speaker played, oldest first. */
	public List<Integer> playedStreams() {
		return mPlayedStreams;
	}

	/** Real time passes (SystemClock.sleep only moves Robolectric's clock). */
	private static void pause(long millis) {
		try {
			Thread.sleep(Math.max(0, millis));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---- the phone's own data

	/** Turns the phone's network off or on (device.Network: the app's connections to the backend). */
	public void setNetwork(boolean on) {
		Network.set(on);
	}

	/** The SIM's own number and country (TelephonyManager). */
	public void setSim(String number, String countryIso) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number(number);
		shadowOf(tm).setSimCountryIso(countryIso);
	}

	/** An address-book contact with its phone numbers and e-mail addresses. */
	public void addContact(String name, String[] phones, String[] emails) {
		ContactsProvider.add(app, name, phones, emails);
	}

	/** The picture that the camera, the gallery or the crop screen hands back to the app. */
	public void setImage(File image) {
		mImage = image;
	}

	/** Shows a picture to the camera: one preview frame, made from a PNG, for the QR reader. */
	public boolean showToCamera(File png) throws IOException {
		Camera camera = find(activity().getWindow().getDecorView(), Camera.class);
		if (camera == null && createSurfaces(activity().getWindow().getDecorView())) {
			settle();
			camera = find(activity().getWindow().getDecorView(), Camera.class);
		}
		if (camera == null) {
			return false;
		}
		BufferedImage image = ImageIO.read(png);
		int w = image.getWidth() & ~1, h = image.getHeight() & ~1;
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = image.getRGB(x, y);
				int lum = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
				nv21[y * w + x] = (byte) lum;
			}
		}
		for (int i = w * h; i < nv21.length; i++) {
			nv21[i] = (byte) 128;
		}
		Camera.Parameters params = camera.getParameters();
		params.setPreviewSize(w, h);
		camera.setParameters(params);
		shadowOf(camera).invokePreviewCallback(nv21);
		settle();
		return true;
	}

	/**
	 * Robolectric never creates a SurfaceView's surface: tells the shown ones' holder callbacks
	 * that it was created, as the window does when they appear (once per view); true if any.
	 */
	private boolean createSurfaces(View view) {
		boolean any = false;
		if (!onScreen(view)) {
			return false;
		}
		if (view instanceof android.view.SurfaceView && mSurfaces.add(view)) {
			android.view.SurfaceHolder holder = ((android.view.SurfaceView) view).getHolder();
			for (android.view.SurfaceHolder.Callback callback : new ArrayList<android.view.SurfaceHolder.Callback>(
					shadowOf((android.view.SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, android.graphics.PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
			}
			any = true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				any |= createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
		return any;
	}

	/** A Camera held by a view of the screen (the QR reader's preview). */
	private static <T> T find(View view, Class<T> type) {
		for (Class<?> c = view.getClass(); c != null && c != View.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (type.isAssignableFrom(f.getType())) {
					try {
						f.setAccessible(true);
						Object value = f.get(view);
						if (value != null) {
							return type.cast(value);
						}
					} catch (IllegalAccessException e) {
						// not readable: look further
					}
				}
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	// ---- starting and time

	/** Starts the app from the launcher, as a tap on its icon does: an app still open shows as it was. */
	public Activity launch() {
		if (activity() == null) {
			open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
		}
		settle();
		return activity();
	}

	/** Lets time pass: the main looper, the app's threads and timers run, pushes arrive. */
	public void waitFor(double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			step();
		} while (System.currentTimeMillis() < end);
	}

	/** Lets time pass until the condition holds; false when it did not within the time given. */
	public boolean waitUntil(BooleanSupplier condition, double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			step();
		}
		return true;
	}

	/** One step of time: the app's clock moves on as far as the real time the step took. */
	private void step() {
		long start = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		if (activity() != null) {
			frame(activity().getWindow().getDecorView());
		}
		settle();
		if (System.currentTimeMillis() - mLastPushPoll >= PUSH_POLL_MS) {
			mLastPushPoll = System.currentTimeMillis();
			deliverPushes();
		}
		long spent = System.currentTimeMillis() - start;
		if (spent > STEP_MS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(spent - STEP_MS));
			settle();
		} else {
			try {
				Thread.sleep(STEP_MS - spent);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** What a drawn frame does beside drawing: scrolls in progress move on (Robolectric draws none). */
	private static void frame(View view) {
		view.computeScroll();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				frame(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Runs what is due now: main looper tasks, started services and activities, finished ones. */
	private void settle() {
		for (int round = 0; round < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = runServices() | startActivities() | finishActivities();
			if (!changed) {
				return;
			}
		}
	}

	private boolean runServices() {
		boolean any = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			any = true;
			Class<? extends Service> type = appClass(intent, Service.class);
			if (type != null) {
				Robolectric.buildService(type, intent).create().startCommand(0, ++mServiceId);
			}
		}
		return any;
	}

	private boolean startActivities() {
		boolean any = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			any = true;
			Screen top = top();
			int requestCode = -1;
			Activity caller = null;
			if (top != null) {
				ShadowActivity.IntentForResult forResult = shadowOf(top.activity()).peekNextStartedActivityForResult();
				if (forResult != null && forResult.intent.filterEquals(intent)) {
					shadowOf(top.activity()).getNextStartedActivityForResult();
					requestCode = forResult.requestCode;
					caller = top.activity();
				}
			}
			if (appClass(intent, Activity.class) != null) {
				open(intent, caller, requestCode);
			} else {
				outside(intent, caller);
			}
		}
		return any;
	}

	@SuppressWarnings("unchecked")
	private <T> Class<? extends T> appClass(Intent intent, Class<T> base) {
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			return null;
		}
		try {
			Class<?> type = Class.forName(component.getClassName(), true, getClass().getClassLoader());
			return base.isAssignableFrom(type) ? (Class<? extends T>) type : null;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("the app started a missing class: " + component.getClassName(), e);
		}
	}

	private void open(Intent intent, Activity caller, int requestCode) {
		Screen below = top();
		if (below != null && !below.activity().isFinishing()) {
			below.controller.pause();
		}
		Screen screen = new Screen();
		screen.caller = caller;
		screen.request = intent;
		screen.requestCode = requestCode;
		screen.controller = Robolectric.buildActivity(appClass(intent, Activity.class), intent);
		mStack.add(screen);
		screen.controller.setup();
		if (below != null && !below.activity().isFinishing()) {
			below.controller.stop();
		}
	}

	/** An intent the app sends outside itself: camera, gallery and crop answer with the picture. */
	private void outside(Intent intent, Activity caller) {
		mSent.add(intent);
		if (caller == null) {
			return;
		}
		String action = intent.getAction();
		int result = Activity.RESULT_CANCELED;
		Intent data = null;
		try {
			if (mImage != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
				writeImage((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 0);
				result = Activity.RESULT_OK;
				data = new Intent();
			} else if (mImage != null && (Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_OPEN_DOCUMENT.equals(action)
					|| Intent.ACTION_PICK.equals(action))) {
				result = Activity.RESULT_OK;
				data = new Intent().setData(Uri.fromFile(mImage));
			} else if (mImage != null && "com.android.camera.action.CROP".equals(action)) {
				writeImage((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), intent.getIntExtra("outputX", 0));
				result = Activity.RESULT_OK;
				data = new Intent();
			}
		} catch (IOException e) {
			result = Activity.RESULT_CANCELED;
		}
		shadowOf(caller).receiveResult(intent, result, data);
	}

	/** Writes the picture as a JPEG to where the app asked for it, square-cropped to size if given. */
	private void writeImage(Uri output, int size) throws IOException {
		Bitmap bitmap;
		try (java.io.InputStream in = new java.io.FileInputStream(mImage)) {
			bitmap = BitmapFactory.decodeStream(in);
		}
		if (size > 0) {
			int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
			bitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, 0, 0, side, side), size, size, true);
		}
		File file = new File(output.getPath());
		if ("content".equals(output.getScheme())) {
			// the media store's row (Android turns a file:// camera output into one): its file
			android.database.Cursor c = app.getContentResolver().query(output, new String[] { "_data" }, null, null, null);
			try {
				c.moveToFirst();
				file = new File(c.getString(0));
			} finally {
				c.close();
			}
		}
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		} finally {
			out.close();
		}
	}

	private boolean finishActivities() {
		boolean any = false;
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Screen screen = mStack.get(i);
			if (!screen.activity().isFinishing()) {
				continue;
			}
			any = true;
			boolean wasTop = i == mStack.size() - 1;
			mStack.remove(i);
			if (wasTop) {
				screen.controller.pause();
			}
			screen.controller.stop().destroy();
			if (screen.caller != null && screen.requestCode >= 0 && !screen.caller.isFinishing()) {
				ShadowActivity shadow = shadowOf(screen.activity());
				shadowOf(screen.caller).receiveResult(screen.request, shadow.getResultCode(), shadow.getResultIntent());
			}
			Screen top = top();
			if (wasTop && top != null && !top.activity().isFinishing()) {
				top.controller.restart().resume();
			}
		}
		return any;
	}

	private Screen top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
	}

	/** The activity on top, or null when the app has closed. */
	public Activity activity() {
		Screen top = top();
		return top == null ? null : top.activity();
	}

	/** The intents the app sent outside itself, oldest first. */
	public List<Intent> sentIntents() {
		return mSent;
	}

	// ---- pushes

	/** Hands the pushes that the backend stand-in queued for this device to the app. */
	public void deliverPushes() {
		String regId = GCMRegistrar.getRegistrationId(app);
		if (regId.isEmpty()) {
			return;
		}
		List<Map<String, String>> pushes;
		try {
			pushes = server.StandInClient.takePushes(regId);
		} catch (RuntimeException e) {
			return;
		}
		for (Map<String, String> push : pushes) {
			Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
			intent.setClassName(app.getPackageName(), "com.google.android.gcm.GCMBroadcastReceiver");
			for (Map.Entry<String, String> extra : push.entrySet()) {
				intent.putExtra(extra.getKey(), extra.getValue());
			}
			new com.google.android.gcm.GCMBroadcastReceiver().onReceive(app, intent);
		}
		if (!pushes.isEmpty()) {
			settle();
		}
	}

	// ---- the screen

	/** The dialog on top of the screen, or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	private View root() {
		Dialog dialog = dialog();
		if (dialog != null) {
			return dialog.getWindow().getDecorView();
		}
		return activity().getWindow().getDecorView();
	}

	/** True when a view with that id name is shown. */
	public boolean shows(String idName) {
		try {
			return view(idName) != null;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** The text of the shown text view with that id name, or null when none is shown. */
	public String text(String idName) {
		return shows(idName) ? ((TextView) view(idName)).getText().toString() : null;
	}

	/** The shown view with that id name (in the dialog on top while one shows, as on a phone). */
	public View view(String idName) {
		View found = activity() == null ? null : byId(root(), idName);
		if (found == null) {
			throw new IllegalArgumentException("no shown view with id " + idName);
		}
		return found;
	}

	/**
	 * Shown, and inside the window or inside a scroll view that is (so not a pager's page beside
	 * the current one).
	 */
	private static boolean onScreen(View view) {
		if (!view.isShown()) {
			return false;
		}
		if (view.getGlobalVisibleRect(new android.graphics.Rect())) {
			return true;
		}
		for (android.view.ViewParent p = view.getParent(); p instanceof View; p = p.getParent()) {
			if (p instanceof android.widget.ScrollView) {
				return ((View) p).getGlobalVisibleRect(new android.graphics.Rect());
			}
		}
		return false;
	}

	private View byId(View view, String idName) {
		return first(view, v -> idName.equals(idName(v)));
	}

	private View byText(View view, String text) {
		return first(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
	}

	/** The first shown view, the given one or one inside it, that passes the test; null if none. */
	private static View first(View view, java.util.function.Predicate<View> test) {
		if (!onScreen(view)) {
			return null;
		}
		if (test.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = first(group.getChildAt(i), test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private String idName(View view) {
		int id = view.getId();
		if (id == View.NO_ID || (id >>> 24) == 0) {
			return null;
		}
		try {
			return view.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Taps the view with that id name, or else the link showing that text, or the text equal to it;
	 * "%n" is the n-th view that takes taps without id or text (as numbered by screen()).
	 */
	public void tap(String idOrText) {
		View view;
		try {
			view = idOrText.matches("%[0-9]+") ? mKeys.get(Integer.parseInt(idOrText.substring(1)) - 1) : view(idOrText);
		} catch (IllegalArgumentException e) {
			if (tapLink(root(), idOrText)) {
				return;
			}
			view = byText(root(), idOrText);
			if (view == null) {
				throw e;
			}
		}
		while (!view.isClickable() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
		view.performClick();
		waitFor(ACTION_SECONDS);
	}

	/** Taps the link (a clickable span) showing that text inside a shown text view. */
	private boolean tapLink(View view, String text) {
		if (!onScreen(view)) {
			return false;
		}
		if (view instanceof TextView && ((TextView) view).getText() instanceof android.text.Spanned) {
			android.text.Spanned spanned = (android.text.Spanned) ((TextView) view).getText();
			for (android.text.style.ClickableSpan span : spanned.getSpans(0, spanned.length(), android.text.style.ClickableSpan.class)) {
				if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().contains(text)) {
					span.onClick(view);
					waitFor(ACTION_SECONDS);
					return true;
				}
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (tapLink(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Holds a finger on the view: touch down, time passes, touch up. */
	public void hold(String idName, double seconds) {
		View view = view(idName);
		long down = android.os.SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		settle();
		waitFor(seconds);
		long up = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, up, android.view.MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	/** Pulls the view (a pull-to-refresh list) down with a finger. */
	public void pull(String idName) {
		ViewGroup view = (ViewGroup) view(idName);
		long t = android.os.SystemClock.uptimeMillis();
		for (int y = 0; y <= 600; y += 20) {
			int action = y == 0 ? android.view.MotionEvent.ACTION_DOWN
					: y < 600 ? android.view.MotionEvent.ACTION_MOVE : android.view.MotionEvent.ACTION_UP;
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, action, view.getWidth() / 2f, 10 + y, 0));
		}
		// Robolectric runs the spinner's animation without drawing it, so the spinner's own
		// end-of-animation hook, which starts the refresh, is called here as a drawn frame would
		for (int i = 0; i < view.getChildCount(); i++) {
			final View spinner = view.getChildAt(i);
			if (!(spinner instanceof AdapterView) && waitUntil(() -> spinner.getAnimation() == null, 5)) {
				try {
					spinner.getClass().getMethod("onAnimationEnd").invoke(spinner);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		waitFor(ACTION_SECONDS);
	}

	/** Swipes the shown pager one page on (to the left) or back (to the right). */
	public void swipe(boolean left) {
		android.support.v4.view.ViewPager pager = topmost(root(), android.support.v4.view.ViewPager.class);
		pager.setCurrentItem(pager.getCurrentItem() + (left ? 1 : -1), true);
		waitFor(ACTION_SECONDS);
	}

	/** Scrolls the shown list so that row N is on top. */
	public void scroll(int position) {
		list().setSelection(position);
		waitFor(ACTION_SECONDS);
	}

	/** Types the text into the field with that id name (replacing what it held); the cursor ends after it. */
	public void type(String idName, String text) {
		EditText field = (EditText) view(idName);
		field.requestFocus();
		field.setText(text);
		field.setSelection(field.length());
		waitFor(ACTION_SECONDS);
	}

	/** Presses the keyboard's action key (Done / Go / Enter) in the field with that id name. */
	public void enter(String idName) {
		EditText field = (EditText) view(idName);
		field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
		waitFor(ACTION_SECONDS);
	}

	/** Turns the phone: as Android does, the activity on top is destroyed and made again from its saved state. */
	public void rotate() {
		top().controller.recreate();
		waitFor(ACTION_SECONDS);
	}

	/** The back key: closes the dialog on top, else goes back in the activity. */
	public void back() {
		Dialog dialog = dialog();
		if (dialog != null) {
			dialog.onBackPressed();
		} else {
			activity().onBackPressed();
		}
		waitFor(ACTION_SECONDS);
	}

	/** The shown list or grid on top of the screen (or of the dialog on top). */
	public AdapterView<?> list() {
		AdapterView<?> list = topmost(root(), AdapterView.class);
		if (list == null) {
			throw new IllegalStateException("no list shown");
		}
		return list;
	}

	/** The shown view of that type drawn last, so on top of the others. */
	private static <T> T topmost(View view, Class<T> type) {
		if (!onScreen(view)) {
			return null;
		}
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		T top = null;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = topmost(group.getChildAt(i), type);
				top = found != null ? found : top;
			}
		}
		return top;
	}

	private View rowView(AdapterView<?> list, int position) {
		int index = position - list.getFirstVisiblePosition();
		if (index < 0 || index >= list.getChildCount()) {
			list.setSelection(position);
			settle();
			index = position - list.getFirstVisiblePosition();
		}
		return list.getChildAt(index);
	}

	/** Taps row (or cell) N of the shown list; in a grid of buttons, the cell's button takes it. */
	public void row(int position) {
		row(position, null);
	}

	/** Taps the view with that id name in row N of the shown list (the whole row when null). */
	public void row(int position, String idName) {
		AdapterView<?> list = list();
		View row = rowView(list, position);
		if (idName != null) {
			byId(row, idName).performClick();
		} else if (list.getOnItemClickListener() == null) {
			first(row, View::isClickable).performClick();
		} else {
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		}
		waitFor(ACTION_SECONDS);
	}

	/** The shown views outside lists that take taps and have neither id nor text (keys). */
	private List<View> keys(View view) {
		List<View> keys = new ArrayList<View>();
		if (!onScreen(view) || view instanceof AdapterView) {
			return keys;
		}
		if (view.isClickable() && idName(view) == null && !(view instanceof ViewGroup)
				&& !(view instanceof TextView && ((TextView) view).length() > 0)) {
			keys.add(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				keys.addAll(keys(((ViewGroup) view).getChildAt(i)));
			}
		}
		return keys;
	}

	/** Holds row N of the shown list. */
	public void longRow(int position) {
		longRow(position, null);
	}

	/** Holds the view with that id name in row N of the shown list (the whole row when null). */
	public void longRow(int position, String idName) {
		AdapterView<?> list = list();
		View row = rowView(list, position);
		AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
		if (idName != null) {
			byId(row, idName).performLongClick();
		} else if (listener != null) {
			listener.onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
		} else {
			row.performLongClick();
		}
		waitFor(ACTION_SECONDS);
	}

	/** Presses the dialog's button with that text (or "yes" / "no" / "neutral" for its buttons). */
	public void dialogButton(String text) {
		Dialog dialog = dialog();
		if (dialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) dialog;
			int[] which = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };
			String[] names = { "yes", "no", "neutral" };
			for (int i = 0; i < which.length; i++) {
				android.widget.Button button = alert.getButton(which[i]);
				if (button != null && button.isShown()
						&& (names[i].equalsIgnoreCase(text) || text.contentEquals(button.getText()))) {
					button.performClick();
					waitFor(ACTION_SECONDS);
					return;
				}
			}
		}
		tap(text);
	}

	/** The text of the latest toast, or null when none was shown. */
	public String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A text view of the screen: activity, views with id names, texts and states, list rows, dialog, toast. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity activity = activity();
		if (activity == null) {
			return "(the app is closed)\n";
		}
		out.append("activity ").append(activity.getClass().getSimpleName()).append('\n');
		mKeys = keys(root());
		describe(activity.getWindow().getDecorView(), 1, out);
		Dialog dialog = dialog();
		if (dialog != null) {
			out.append("dialog\n");
			describe(dialog.getWindow().getDecorView(), 1, out);
		}
		if (ShadowToast.shownToastCount() > mToastsSeen) {
			mToastsSeen = ShadowToast.shownToastCount();
			out.append("toast \"").append(toast()).append("\"\n");
		}
		return out.toString();
	}

	private void describe(View view, int depth, StringBuilder out) {
		if (!onScreen(view)) {
			return;
		}
		String id = idName(view);
		String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
		if (view instanceof EditText && text.isEmpty() && ((EditText) view).getHint() != null) {
			text = "hint: " + ((EditText) view).getHint();
		}
		boolean clickable = view.isClickable() || view.isLongClickable();
		int key = mKeys.indexOf(view) + 1;
		if (id != null || (text != null && !text.isEmpty()) || view instanceof AdapterView || key > 0) {
			indent(out, depth).append(view.getClass().getSimpleName());
			if (id != null) {
				out.append(" #").append(id);
			}
			if (key > 0) {
				out.append(" %").append(key);
			}
			if (text != null && !text.isEmpty()) {
				out.append(" \"").append(text.replace("\n", "\\n")).append('"');
			}
			if (view instanceof Checkable) {
				out.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
			}
			if (view.isSelected()) {
				out.append(" [selected]");
			}
			if (!view.isEnabled()) {
				out.append(" [disabled]");
			} else if (clickable && !(view instanceof AdapterView)) {
				out.append(" [tap]");
			}
			out.append('\n');
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			indent(out, depth + 1).append(list.getCount()).append(" rows\n");
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				rowText(list.getChildAt(i), row);
				indent(out, depth + 1).append("row ").append(list.getFirstVisiblePosition() + i).append(':')
						.append(row).append('\n');
			}
			return;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), depth + (id != null ? 1 : 0), out);
			}
		}
	}

	private static void rowText(View view, StringBuilder out) {
		if (!onScreen(view)) {
			return;
		}
		if (view instanceof Checkable) {
			out.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(" \"").append(((TextView) view).getText().toString().replace("\n", "\\n")).append('"');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				rowText(group.getChildAt(i), out);
			}
		}
	}

	private static StringBuilder indent(StringBuilder out, int depth) {
		for (int i = 0; i < depth; i++) {
			out.append("  ");
		}
		return out;
	}

	/**
	 * Draws the window as it stands. Robolectric runs view animations without drawing; a view that
	 * slid out (a replaced fragment's) is no longer drawn once its animation ended.
	 */
	private static void draw(View view, Canvas canvas) {
		clearDisappearing(view);
		view.draw(canvas);
	}

	private static void clearDisappearing(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			group.clearDisappearingChildren();
			for (int i = 0; i < group.getChildCount(); i++) {
				clearDisappearing(group.getChildAt(i));
			}
		}
	}

	/** Saves what the screen shows (the activity, and a dialog over it) as a PNG file. */
	public void screenshot(File png) throws IOException {
		View decor = activity().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		draw(decor, canvas);
		Dialog dialog = dialog();
		if (dialog != null) {
			View top = dialog.getWindow().getDecorView();
			canvas.drawARGB(0x80, 0, 0, 0);
			canvas.save();
			canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
			draw(top, canvas);
			canvas.restore();
		}
		OutputStream out = new FileOutputStream(png);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
