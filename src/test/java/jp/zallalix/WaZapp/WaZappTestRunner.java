package jp.zallalix.WaZapp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with httpclient's org.apache.http classes kept out of the sandbox (android-all holds
 * old copies of some of them), and the backend stand-in running on this machine.
 */
public class WaZappTestRunner extends RobolectricTestRunner {
	public WaZappTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		server.BackendServer.ensureRunning();
		twitter.TwitterServer.ensureRunning();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
