/*
 * Sets up and tears down the shared state for the Robolectric screen tests. Before each test it
 * starts a stub server on a free port and puts the app's static sign-in, category and refresh
 * state back to a fresh start. After each test it drains the AsyncTask serial queue, then stops
 * the server. Subclasses drive the app through launch, signIn and run. Results from the app's
 * tasks only arrive when the main looper is run, so subclasses call waitFor and idleFor to let
 * them land.
 */
package xdf.w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;
import xdf.utility.NetWork;
import xdf.utility.Utils;

/**
 * What the screen tests share: a fresh stand-in server that this JVM's HTTP goes through, a
 * signed-out app, and waiting for the app's background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StubServer server;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose any free port.
		server = StubServer.start(0).useAsProxy();
		// The user, the category list and PersonActivity.bNeedFresh are static and outlive a
		// single test, so each is reset before the next screen reads it.
		Utils.UserLogout();
		Utils.categories.clear();
		PersonActivity.bNeedFresh = true;
	}

	/** Lets the app's queued tasks finish against this test's server before it stops. */
	@After
	public void stopServer() {
		boolean[] drained = { false };
		// The serial executor runs tasks in submission order, so this marker runs only after every
		// task queued before it. The finally block stops the server even if that wait times out.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> drained[0] = true);
		try {
			waitFor("the app's queued tasks", () -> drained[0]);
		} finally {
			server.stop();
		}
	}

	/** Points this JVM's HTTP at a port where nothing listens, as when the network is down. */
	public static void offline() {
		// Binds an ephemeral loopback port and closes it when the try ends, so the recorded port
		// is free and connections to it are refused. Only the port property changes.
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds; fails after 10 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs whatever background threads posted, such as onPostExecute. The
			// condition is checked before the deadline, so a condition met on the last pass still
			// passes.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end) {
				StringBuilder busy = new StringBuilder();
				// On timeout, the stacks of threads named like AsyncTask, HTTP or pool workers are
				// added to the failure message to show what was still busy.
				for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
					if (t.getKey().getName().matches("AsyncTask.*|HTTP.*|pool.*"))
						busy.append("\n").append(t.getKey().getName()).append(java.util.Arrays.toString(t.getValue()).replace(", ", "\n  "));
				fail("timed out waiting for " + what + busy);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Moves the main looper's clock on, running what was posted for that time. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Executes a task and waits until its onPostExecute has run. */
	public static <T extends NetWork.NewWorkTask> T run(T task, Object... params) {
		task.execute(params);
		waitFor(task.getClass().getSimpleName(), () -> task.getStatus() == AsyncTask.Status.FINISHED);
		return task;
	}

	/** Registers an account and signs it in through the app's own tasks. */
	public static Utils.UserInfo signIn() {
		assertEquals(1, run(new NetWork.NetWorkRegist(), "nick", "nick@example.com", "secret").mCode);
		NetWork.NetWorkLogin login = new NetWork.NetWorkLogin();
		login.context = org.robolectric.RuntimeEnvironment.getApplication();
		assertEquals(1, run(login, "nick@example.com", "secret").mCode);
		return Utils.GetUserInfo();
	}

	/** Starts the app as the launcher does. */
	public static XdfwActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("xdf.w", XdfwActivity.class.getName());
		// setup() takes the activity through create, start, resume and visible, so its tabs exist
		// when the caller uses them.
		return Robolectric.buildActivity(XdfwActivity.class, launcher).setup().get();
	}
}
