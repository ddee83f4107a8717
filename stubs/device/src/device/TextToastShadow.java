/*
 * Device stand-in: a text toast as the phone makes it for an app that targets API 19, with its own
 * view (getView() is not null). Robolectric's toast has no view, so an app that styles the view
 * (WaZappUtils.WaZappToast) would fail where a phone does not. Listed in robolectric.properties.
 */
package device;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		TextView view = new TextView(context);
		view.setText(text);
		toast.setView(view);
		return toast;
	}
}
