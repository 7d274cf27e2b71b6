/*
 * Robolectric test helpers. finishBackground alternates between running the main looper and
 * polling AsyncTask's pool until the work passed between them settles, so tests can assert on
 * finished state. nextStartedActivity and assertCustomTabOpened take the next activity the app
 * started and check it, and the test fails when none was started.
 */
package com.zenvinex.pushall.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;

import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;

final class TestSupport {

	/**
	 * The app's AsyncTasks run on real threads under Robolectric: waits until the pool has been idle for
	 * five checks in a row (a task just handed to a new thread is not counted yet), running what they post.
	 */
	static void finishBackground() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiet = 0;
		for (int i = 0; i < 1000 && quiet < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// A round where the two counts match only adds to quiet. If idle() runs a callback
			// that queues new work, the counts differ and quiet resets to 0, so five clean rounds
			// are needed in a row.
			quiet = pool.getCompletedTaskCount() == pool.getTaskCount() ? quiet + 1 : 0;
			Thread.sleep(10);
		}
		// The loop gives up after 1000 rounds of at least 10 ms each, which is roughly ten
		// seconds.
		if (quiet < 5) throw new AssertionError("background work still running");
	}

	static Intent nextStartedActivity() {
		// Robolectric removes the intent it returns, so successive calls check successive starts.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	/** The next activity started is a Custom Tab, in the app's blue, on url; returns its intent. */
	static Intent assertCustomTabOpened(String url) {
		Intent intent = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
		assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
		assertEquals(ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.blue),
				intent.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
		return intent;
	}
}
