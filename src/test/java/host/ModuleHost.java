/*
 * Drives one module under Robolectric the way the hybrid engine would drive it from a page. show
 * builds the Page Activity, whose onCreate makes the window and the UZWebView, and load constructs
 * the module on that UZWebView. call wraps the JSON in a Call that the module reports to, invokes
 * jsmethod_NAME by reflection and drains the main looper. launch turns the page's next started
 * Activity into a real one and notes in forResult whether it was started for a result; giveResult
 * reads that note to route the finished Activity's result back through Page.onActivityResult to
 * the UZWebView. The run test chains these steps from system properties and prints what the module
 * left behind.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part, as the engine would do it: a window for the page, a module created with a
 * UZWebView, its jsmethod_ called with JSON arguments, callbacks printed, started Activities shown
 * and their results handed back to the module. Run as
 * mvn -q test -Dtest=ModuleHost -Dmodule=CLASS -Dmethod=NAME -Dargs='{...}'
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleHost {

	/** The Activity that shows the page's window. */
	public static class Page extends Activity {
		/**
		 * Set in onCreate, so it is null until the Activity is created; show's setup() runs
		 * onCreate before returning.
		 */
		public UZWebView webView;
		public RelativeLayout window;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			window = new RelativeLayout(this);
			setContentView(window);
			// The UZWebView gets this window, so a module's insertViewToCurWindow adds its views
			// here, which is where run later lists them.
			webView = new UZWebView(this, window);
		}

		/**
		 * Results reach the page through Robolectric's receiveResult in answer. The UZWebView
		 * passes each result to the module that registered that request code and drops codes that
		 * no module registered.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			webView.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** One call from the page, with the callbacks it got. */
	public static class Call implements UZModuleContext.Callback {
		/**
		 * Every ok callback's ret is kept in arrival order, including those not marked end; errors
		 * keeps each err the same way.
		 */
		public final List<JSONObject> successes = new ArrayList<JSONObject>();
		public final List<JSONObject> errors = new ArrayList<JSONObject>();
		public boolean interrupted;
		final UZModuleContext context;

		Call(String args) throws Exception {
			// The context holds this Call as its callback, so whatever the module reports on the
			// context lands in the lists above.
			context = new UZModuleContext(new JSONObject(args), this);
		}

		/**
		 * Synchronized because callbacks may arrive off the main thread, as OSSFile transfers
		 * report from their own thread; it keeps two adds to one list apart.
		 */
		@Override
		public synchronized void onCallback(boolean ok, JSONObject ret, JSONObject err, boolean end) {
			// Prints, for example, success {"a":1}, or error {...} (more to come) when end is
			// false; this output is what a command-line run shows.
			System.out.println((ok ? "success " + ret : "error " + err) + (end ? "" : " (more to come)"));
			(ok ? successes : errors).add(ok ? ret : err);
		}

		@Override
		public void onInterrupt() {
			interrupted = true;
		}

		/**
		 * Gives null while the module has reported no success, so a caller can pass a null test on
		 * it to waitFor.
		 */
		public JSONObject lastSuccess() {
			return successes.isEmpty() ? null : successes.get(successes.size() - 1);
		}
	}

	/**
	 * Records whether each Activity built by launch was asked for with a result. Weak keys let
	 * finished Activities be collected, and an Activity that launch never built has no entry.
	 */
	private static final Map<Activity, Boolean> forResult = new WeakHashMap<Activity, Boolean>();

	public static Page show() {
		// setup() runs create, start, post-create, resume and visible, so the window and webView
		// exist before get returns.
		return Robolectric.buildActivity(Page.class).setup().get();
	}

	public static <T extends UZModule> T load(Page page, Class<T> type) throws Exception {
		// The module needs a public constructor taking exactly a UZWebView; otherwise
		// getConstructor throws NoSuchMethodException.
		return type.getConstructor(UZWebView.class).newInstance(page.webView);
	}

	public static Call call(UZModule module, String method, String args) throws Exception {
		Call call = new Call(args);
		// Only a public jsmethod_NAME(UZModuleContext) is found, inherited ones included. An
		// exception thrown inside it arrives wrapped in InvocationTargetException.
		module.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, call.context);
		// Runs work the method posted to the main looper before the Call is returned; work on
		// other threads still needs waitFor.
		idle();
		return call;
	}

	/** Starts the Activity that from last asked for, as the system would; null when none. */
	public static Activity launch(Activity from) throws Exception {
		// Plain startActivity calls also land in this queue, with request code -1. Each call of
		// launch consumes the next entry.
		ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
		// An implicit intent has no class to build, so it gives null, as when nothing was started.
		if (next == null || next.intent.getComponent() == null) {
			return null;
		}
		Intent intent = next.intent;
		System.out.println("started " + intent.getComponent().getClassName());
		// The class must be on the test classpath and must be an Activity; otherwise this throws
		// ClassNotFoundException or ClassCastException.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// Built with the started intent, so getIntent in the new Activity returns that intent,
		// which giveResult later uses as the request.
		Activity started = Robolectric.buildActivity(type, intent).setup().get();
		// A negative code, as from startActivity, is stored as false, so giveResult sends nothing
		// back.
		forResult.put(started, next.requestCode >= 0);
		idle();
		return started;
	}

	/** Hands the result of a finished Activity back to the one that started it. */
	public static void giveResult(Activity from, Activity finished) {
		// The put autoboxes through Boolean.valueOf, so a stored true is the very object
		// Boolean.TRUE. Comparing with == also keeps a missing entry (null) from unboxing and
		// throwing.
		if (forResult.get(finished) == Boolean.TRUE) {
			answer(from, finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
	}

	/** Answers an intent that from started for a result. */
	public static void answer(Activity from, Intent request, int resultCode, Intent data) {
		// Robolectric looks up the request code the page used for this intent and calls the page's
		// onActivityResult with it. The page can also be called directly to fake a result without
		// building the Activity.
		shadowOf(from).receiveResult(request, resultCode, data);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 10000 ms of wall clock. After it, the method returns without error even
		// if the condition never held, so the caller must check again.
		long end = System.currentTimeMillis() + 10000;
		idle();
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// The 20 ms sleep gives worker threads, such as OSS transfers, time to run; each idle
			// then runs what they posted to the main looper.
			Thread.sleep(20);
			idle();
		}
	}

	/** Writes a width x height image of one colour as JPEG or PNG (by the name's ending). */
	public static File image(File file, int width, int height, int color) throws Exception {
		// getParentFile is null for a bare file name, so the file must be given inside a folder.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 90 matters only for JPEG. Any name not ending in .png, for example a.webp or
			// A.PNG, is written as JPEG.
			bitmap.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Stands in for a web server: serves the files under /NAME on 127.0.0.1; returns its base URL. */
	public static String serve(File... files) throws Exception {
		// Port 0 lets the system pick a free port, which the last line reads back; a backlog of 0
		// means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		for (final File file : files) {
			// Each file gets the context /NAME, so two files with the same name collide and
			// createContext throws.
			server.createContext("/" + file.getName(), exchange -> {
				// The file is read on every request, so changes made to it after serve are what
				// gets served.
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void run() throws Exception {
		Page page = show();
		// -Dmodule must name a UZModule subclass in full. Without it, Class.forName(null) throws.
		UZModule module = load(page, Class.forName(System.getProperty("module")).asSubclass(UZModule.class));
		String args = System.getProperty("args");
		// An unset or empty -Dargs becomes {}, so the JSONObject always gets valid input.
		call(module, System.getProperty("method"), args == null || args.isEmpty() ? "{}" : args);
		// Only the first Activity the call started is run. Its result is passed on only if it
		// finished during setup, as one that finishes at once does.
		Activity started = launch(page);
		if (started != null && started.isFinishing()) {
			System.out.println("finished " + started.getClass().getName());
			giveResult(page, started);
		}
		// Lists each view the module inserted into the window; both GONE and INVISIBLE print as
		// hidden.
		for (int i = 0; i < page.window.getChildCount(); i++) {
			View view = page.window.getChildAt(i);
			System.out.println("window " + view.getClass().getName() + (view.getVisibility() == View.VISIBLE ? " shown" : " hidden"));
		}
		ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
		// Prints the first item of the clip; getText is null for an item that holds no text.
		if (clipboard.hasPrimaryClip()) {
			System.out.println("clipboard " + clipboard.getPrimaryClip().getItemAt(0).getText());
		}
	}
}
