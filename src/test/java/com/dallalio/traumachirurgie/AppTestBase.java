/*
 * Shared setup for the app's Robolectric tests. Before each test it clears both service singletons
 * and starts a local HTTP server on the port of server_url, which answers from files under
 * stubs/server unless a test puts a replacement body into mReplaced. startApp builds and shows
 * MainActivity, then finishBackgroundWork waits for the service threads and runs the main looper
 * so their results reach the screen. After each test the server stops and any leftover work is
 * drained.
 */
package com.dallalio.traumachirurgie;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Serves stubs/server on the server_url setting's port, where a test may replace a path's
 * answer, and starts the app as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Keyed by request path including its leading slash, such as "/messages.json".
	 */
	final Map<String, String> mReplaced = new HashMap<String, String>();
	HttpServer mServer;
	ActivityController<MainActivity> mController;
	MainActivity mActivity;

	@Before
	public void startServer() throws Exception {
		// A new Robolectric application each test, and a new files folder with it
		BoxService.sInstance = null;
		MessageService.sInstance = null;

		int port = URI.create(RuntimeEnvironment.getApplication().getString(
				R.string.server_url)).getPort();
		mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		// A replacement wins over a stub file, and a path with neither gets a 404.
		mServer.createContext("/", (HttpExchange exchange) -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File("stubs/server" + path);
			byte[] body = mReplaced.containsKey(path) ? mReplaced.get(path).getBytes("UTF-8")
					: file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			// A length of -1 tells HttpServer that no response body follows.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		mServer.start();
	}

	@After
	public void stopServer() throws Exception {
		mServer.stop(0);
		finishBackgroundWork();
	}

	MainActivity startApp() throws Exception {
		mController = Robolectric.buildActivity(MainActivity.class).setup().visible();
		mActivity = mController.get();
		finishBackgroundWork();
		return mActivity;
	}

	/** Starts the app, lets its first update be stored, and starts it again as a returning user. */
	MainActivity startAppWithBoxes() throws Exception {
		startApp();
		// Destroying the first activity lets the second start read what the first start's update
		// stored.
		mController.pause().stop().destroy();
		return startApp();
	}

	/** Waits for the services' threads, then delivers what they broadcast. */
	static void finishBackgroundWork() throws InterruptedException {
		// The first idle runs posted work that may start service threads, and the second delivers
		// what those threads broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matches the thread names "BoxService" and "MessageService" that the services give
			// their threads.
			if (thread.getName().endsWith("Service")) {
				// Waits at most five seconds for each thread.
				thread.join(5000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	ListView list() {
		return mActivity.findViewById(R.id.list_view);
	}

	View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	/** The row's title, and its subtitle after a "|" where the row has one. */
	String rowText(int position) {
		View row = row(position);
		TextView subtitle = row.findViewById(R.id.subtitle_text_view);
		return ((TextView) row.findViewById(R.id.title_text_view)).getText()
				+ (subtitle == null ? "" : "|" + subtitle.getText());
	}

	void click(int position) throws Exception {
		// Goes through the list's own click handling with the adapter's id for that row.
		list().performItemClick(row(position), position, list().getAdapter().getItemId(position));
		finishBackgroundWork();
	}
}
