/*
 * Launches a fresh Phone, waits up to five for the splash to hand over to the tutorial, then pages
 * through it with three taps of its next button and checks that the last tap opens registration's
 * first step.
 */
package jp.zallalix.WaZapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import device.Phone;
import jp.zallalix.WaZapp.activity.RegistActivity;
import jp.zallalix.WaZapp.activity.TutorialActivity;
import jp.zallalix.WaZapp.fragment.SelectRegistFragment;

/** A1, A2: a fresh install starts on the splash, goes on to the tutorial, then to registration. */
@RunWith(WaZappTestRunner.class)
public class LaunchTest {
	@Test
	public void freshInstallShowsTutorialThenRegistration() {
		Phone phone = new Phone();
		phone.launch();
		assertTrue(phone.waitUntil(() -> phone.activity() instanceof TutorialActivity, 5));
		phone.tap("tutorial_next_btn");
		phone.tap("tutorial_next_btn");
		// Two taps in, the third page's indicator is selected; one more tap leaves the tutorial.
		assertTrue(phone.view("pager3").isSelected());
		phone.tap("tutorial_next_btn");
		assertEquals(RegistActivity.class, phone.activity().getClass());
		assertTrue(((RegistActivity) phone.activity()).getSupportFragmentManager()
				.findFragmentById(R.id.fragment_regist) instanceof SelectRegistFragment);
	}
}
