/*
 * Device stand-in: the phone's network, which Phone.setNetwork turns off and on. While it is off,
 * the app's new TLS connections (HttpClient's, made from SSLContext.getInstance("TLS")) fail as
 * on a phone without network, before any byte is sent; the JVM's default context (the tests'
 * own calls to the stand-ins, HttpsURLConnection) is left alone.
 */
package device;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class Network extends Provider {
	private static final String NAME = "PhoneNetwork";
	private static final Provider REAL = tls(null).getProvider();
	private static volatile boolean sOff;

	private Network() {
		super(NAME, "1", "the phone's network, switchable");
		put("SSLContext.TLS", Context.class.getName());
	}

	static void set(boolean on) {
		sOff = !on;
		if (on) {
			Security.removeProvider(NAME);
		} else if (Security.getProvider(NAME) == null) {
			Security.insertProviderAt(new Network(), 1);
		}
	}

	private static SSLContext tls(Provider provider) {
		try {
			return provider == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", provider);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void check() throws IOException {
		if (sOff) {
			throw new NoRouteToHostException("Network is unreachable");
		}
	}

	/** The platform's TLS context, whose sockets can't be made while the network is off. */
	public static final class Context extends SSLContextSpi {
		private final SSLContext mReal = tls(REAL);

		@Override
		protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
			mReal.init(km, tm, sr);
		}

		@Override
		protected SSLSocketFactory engineGetSocketFactory() {
			final SSLSocketFactory real = mReal.getSocketFactory();
			return new SSLSocketFactory() {
				@Override
				public Socket createSocket() throws IOException {
					// While the network is off, this throws before any connection is made, where
					// the platform's factory would open the socket.
					check();
					return real.createSocket();
				}

				@Override
				public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
					check();
					return real.createSocket(s, host, port, autoClose);
				}

				@Override
				public Socket createSocket(String host, int port) throws IOException {
					check();
					return real.createSocket(host, port);
				}

				@Override
				public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
					check();
					return real.createSocket(host, port, local, localPort);
				}

				@Override
				public Socket createSocket(InetAddress host, int port) throws IOException {
					check();
					return real.createSocket(host, port);
				}

				@Override
				public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
					check();
					return real.createSocket(host, port, local, localPort);
				}

				@Override
				public String[] getDefaultCipherSuites() {
					return real.getDefaultCipherSuites();
				}

				@Override
				public String[] getSupportedCipherSuites() {
					return real.getSupportedCipherSuites();
				}
			};
		}

		@Override
		protected SSLServerSocketFactory engineGetServerSocketFactory() {
			return mReal.getServerSocketFactory();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine() {
			return mReal.createSSLEngine();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine(String host, int port) {
			return mReal.createSSLEngine(host, port);
		}

		@Override
		protected SSLSessionContext engineGetServerSessionContext() {
			return mReal.getServerSessionContext();
		}

		@Override
		protected SSLSessionContext engineGetClientSessionContext() {
			return mReal.getClientSessionContext();
		}
	}
}
