package com.mellelia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import stubserver.CompanyServer;

/**
 * Starts the app as Android does, with the company's servers replaced by the stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static final File STORAGE = new File("target/device-storage").getAbsoluteFile();
	static final File SERVER_OUT = new File("target/stub-server").getAbsoluteFile();
	private static boolean serverStarted;

	@Before
	public void startDeviceAndServer() throws Exception {
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
		if (!serverStarted) {
			new CompanyServer(new File("stubs/data"), SERVER_OUT).start();
			serverStarted = true;
		}
	}

	/** Runs the main looper until the background work that posts to it has had time to finish. */
	static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the screen's background loading has shown its count. */
	static <T extends Activity> T loaded(T activity) throws InterruptedException {
		for (int i = 0; i < 100 && text(activity, R.id.elementNumber).isEmpty(); i++)
			idle(50);
		return activity;
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity that the given one started last, created and resumed. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Logs in from the launcher with the given credentials and language label, and opens Scan. */
	static Scan login(String username, String password, int languageId) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		type(login, R.id.username, username);
		type(login, R.id.password, password);
		((RadioButton) login.findViewById(languageId)).setChecked(true);
		click(login, R.id.loginBtn);
		return next(login, Scan.class);
	}

	static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View parent, int id) {
		return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
	}
}
