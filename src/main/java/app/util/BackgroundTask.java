/*
 * Runs a subclass's doWork on a new thread and reports its lifecycle back through a Handler. The
 * worker thread posts a start message, then a success or failure message. The Handler relays each
 * to the optional TaskCallback on the thread that built the task, and interrupts the worker once a
 * final message arrives.
 */
package app.util;

import android.os.Handler;
import android.os.Message;

public abstract class BackgroundTask implements Runnable {

	private boolean running = false;

	public Handler handler;

	private Thread thread;
	
	private TaskCallback callback;

	public BackgroundTask() {
		// The no-argument Handler binds to the constructing thread's Looper, so the task must be
		// built on a thread that has one; every callback runs there.
		handler = new ResultHandler();
		
	}

	private void stopThread() {
		try {
			thread.interrupt();
			thread = null;
		} catch (Exception e) {

		}
	}

	// result: 0 = started, 1 = succeeded, 2 = failed
	private void sendResult(int result, Object obj) {
		Message message = handler.obtainMessage();
		message.what = result;
		if (obj != null) {
			message.obj = obj;
		}
		handler.sendMessage(message);
	}

	public abstract Object doWork();

	public void start() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public boolean isRunning() {
		return running;
	}
	
	public void setCallback(TaskCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void run() {

		sendResult(0, null);
		Object result = null;
		try {
			// A thrown exception leaves result null, so it is reported as failure, the same as a
			// doWork that returns null.
			result = doWork();
		} catch (Exception e) {

		}

		// Cleared before the final message is queued, so isRunning is already false when onSuccess
		// or onError runs.
		running = false;
		sendResult(result == null?2:1, result);

	}

	private class ResultHandler extends Handler {

		@Override
		public void handleMessage(Message message) {

			super.handleMessage(message);
			switch (message.what) {
				case 0: {
					if (callback != null) {
						callback.onStart();
					}
					break;
				}
				case 1: {
					if (callback != null) {
						callback.onSuccess(message.obj);
					}
					stopThread();
					break;
				}
				case 2: {
					if (callback != null) {
						callback.onError();
					}
					stopThread();
					break;
				}
				default: {
					break;
				}
			}

		}

	}
	
	public interface TaskCallback {
		void onSuccess(Object object);
		void onError();
		void onStart();
	}
}
