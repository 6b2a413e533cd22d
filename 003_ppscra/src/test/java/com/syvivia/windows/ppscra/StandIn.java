package com.syvivia.windows.ppscra;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;

/** Test helpers: the cardholder file of the stand-in reader, and a listener that records events. */
class StandIn {
	/** Writes the cardholder file ($SYVIVIA_CARDHOLDER) with these key=value lines. */
	static void cardholder(String... lines) throws IOException {
		Files.write(Paths.get(System.getenv("SYVIVIA_CARDHOLDER")), Arrays.asList(lines));
	}

	/** A listener that records each event as its name and arguments. */
	static class Events {
		final List<Object[]> received = new CopyOnWriteArrayList<>();
		final SyviViaPPUSCRAEvent listener = (SyviViaPPUSCRAEvent) Proxy.newProxyInstance(
				StandIn.class.getClassLoader(), new Class<?>[] { SyviViaPPUSCRAEvent.class }, (p, m, a) -> {
					if (m.getDeclaringClass() == Object.class) {
						return m.getName().equals("equals") ? p == a[0] : m.getName().equals("hashCode") ? 0 : "Events";
					}
					Object[] event = new Object[(a == null ? 0 : a.length) + 1];
					event[0] = m.getName();
					if (a != null) {
						System.arraycopy(a, 0, event, 1, a.length);
					}
					received.add(event);
					return null;
				});

		/** The arguments of the first event of that name, waiting up to 10 s for it; null if none came. */
		Object[] await(String name) throws InterruptedException {
			for (int i = 0; i < 200; i++) {
				for (Object[] e : received) {
					if (e[0].equals(name)) {
						return Arrays.copyOfRange(e, 1, e.length);
					}
				}
				Thread.sleep(50);
			}
			return null;
		}
	}

	/** A test on the stand-in reader: a pad with a recording listener, closed after each test. */
	abstract static class OnReader {
		final Events events = new Events();
		final MTPPSCRA pad = new MTPPSCRA();

		/** Writes the cardholder file, then inits the pad and opens the listed reader; its result. */
		long open(String... cardholder) throws IOException {
			cardholder(cardholder);
			pad.init(events.listener);
			return pad.openDevice(pad.getDeviceList());
		}

		@AfterEach
		void close() {
			pad.closeDevice();
		}
	}
}
