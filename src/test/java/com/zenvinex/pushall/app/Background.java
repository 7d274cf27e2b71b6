package com.zenvinex.pushall.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

/** The app's AsyncTasks run on real threads under Robolectric: this waits for them and runs what they post. */
final class Background {

	static void finish() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (pool.getCompletedTaskCount() == pool.getTaskCount()) {
				shadowOf(Looper.getMainLooper()).idle();
				if (pool.getCompletedTaskCount() == pool.getTaskCount()) return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("background work still running");
	}
}
