/*
 * Stand-in for the PIN-pad reader and its DLLs (MTPPSCRA.dll, MTPPSCRAJ.dll, MTPPSCRAJ.DLL).
 * The native library that jni-forward.sh builds hands each MTIPADLIBJ_* call on to the static
 * method of the same name here (through PinPadReader, which extends this class), with the
 * calling SyviViaPPUSCRA object first. What the cardholder does comes from stubs.Cardholder.
 * Nothing is encrypted: "encrypted" data is hex of the clear data.
 */
package stubs.ppscra;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import stubs.Cardholder;

public class PinPad {
	/** The open reader's handle, 0 while closed. */
	protected static long handle;
	/** The event handler that callbacks go to (null: none). */
	protected static Object handler;
	/** The op status of the last command. */
	protected static int opStatus;
	protected static boolean async;
	/** The request the device thread is working on. */
	protected static Future<?> pending;

	private static final ExecutorService device = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "stand-in PIN pad");
		t.setDaemon(true);
		return t;
	});

	/** Calls the handler's method of that name and argument count, if a handler is set. */
	protected static void callback(String name, Object... args) {
		Object h = handler;
		for (Class<?> c = h == null ? null : h.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						m.invoke(h, args);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(name, e);
					}
					return;
				}
			}
		}
	}

	/** Runs the request on the device thread after the cardholder's delay. */
	protected static synchronized void later(Runnable request) {
		pending = device.submit(() -> {
			try {
				Thread.sleep(Cardholder.delay());
				request.run();
			} catch (InterruptedException e) {
				// ended by endSession or cancelOperation
			}
		});
	}

	/** Ends what is pending on the device thread. */
	protected static synchronized void endPending() {
		if (pending != null) {
			pending.cancel(true);
			pending = null;
		}
	}
}
