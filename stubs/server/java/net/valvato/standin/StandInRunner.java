// Part of the backend stand-in: a Robolectric runner that starts the StandIn server once per JVM (which
// points http.proxyHost/http.proxyPort at it) before any Application is created, and loads StandIn
// outside the sandbox so a test sees the same server and state as the app. Each test starts from the
// seed data, with the proxy pointed at the stand-in. Every run also gets what Robolectric lacks and the
// app needs: GifMovie as Movie's shadow and MediaStoreProvider as the media provider.
package net.valvato.standin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

public class StandInRunner extends RobolectricTestRunner {

	public StandInRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		StandIn.get();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass(StandIn.class.getName()).doNotAcquireClass(StandInRunner.class.getName()).build();
	}

	@Override
	protected Class<?>[] getExtraShadows(FrameworkMethod method) {
		Class<?>[] shadows = super.getExtraShadows(method);
		Class<?>[] all = Arrays.copyOf(shadows, shadows.length + 1);
		all[shadows.length] = GifMovie.class;
		return all;
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		StandIn standIn = StandIn.get();
		standIn.reset();
		// Tests with a server of their own point the proxy elsewhere and clear it after them.
		System.setProperty("http.proxyHost", java.net.InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(standIn.port()));
		System.setProperty("http.nonProxyHosts", "");
		// Each test gets a new Application and data folder; the app's open database and its
		// once-per-process Config would otherwise carry the last test's state into this one.
		ClassLoader loader = sandbox.getRobolectricClassLoader();
		Field db = field(loader, "net.valvato.retie.storage.Database", "mDB");
		Object open = db.get(null);
		if (open != null) {
			open.getClass().getMethod("close").invoke(open);
		}
		db.set(null, null);
		field(loader, "net.valvato.retie.storage.Database", "mInstance").set(null, null);
		field(loader, "net.valvato.retie.Config", "isInitialized").set(null, false);
		super.beforeTest(sandbox, method, bootstrappedMethod);
		Class.forName("org.robolectric.Robolectric", true, loader).getMethod("setupContentProvider", Class.class, String.class)
				.invoke(null, Class.forName(MediaStoreProvider.class.getName(), true, loader), "media");
	}

	private static Field field(ClassLoader loader, String className, String name) throws Exception {
		Field f = Class.forName(className, false, loader).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
