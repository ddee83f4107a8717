package jp.zallalix.WaZapp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric with httpclient's org.apache.http classes kept out of the sandbox (android-all holds
 * old copies of some of them), the stand-ins running on this machine, and every test on a fresh
 * install: the app's process ends between tests, and with it the message database's singleton.
 */
public class WaZappTestRunner extends RobolectricTestRunner {
	public WaZappTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		server.BackendServer.ensureRunning();
		twitter.TwitterServer.ensureRunning();
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		super.beforeTest(sandbox, method, bootstrappedMethod);
		Field singleton = sandbox.bootstrappedClass(jp.zallalix.WaZapp.DB.MessageDBOpenHelper.class)
				.getDeclaredField("sSingleton");
		singleton.setAccessible(true);
		singleton.set(null, null);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
