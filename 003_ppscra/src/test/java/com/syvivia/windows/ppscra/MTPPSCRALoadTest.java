/*
 * Covers loading the native library: through init with settings given beforehand, on demand from
 * getDeviceList alone, and by download from a local HTTP server. Unlike the reader tests, these
 * build their own pad so that parameters can be set before anything loads. The download test
 * serves the library file from the working directory for every request. It then checks which files
 * were asked for, which appeared in the target directory during the downloads, and that none
 * remain afterwards.
 */
package com.syvivia.windows.ppscra;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Loading the library from the working directory, versions and parameters, and the web install. */
class MTPPSCRALoadTest {
	/**
	 * A plain recorder rather than the reader base class, because each test here must control what
	 * happens before init.
	 */
	final StandIn.Events events = new StandIn.Events();

	@Test
	void initLoadsTheLibraryFromTheWorkingDirectory() throws Exception {
		StandIn.cardholder("delay=0");
		MTPPSCRA pad = new MTPPSCRA();
		// Auto update is off, so the code base URL is only recorded; getParameters must return the
		// string unchanged.
		pad.setParameters("dll_auto_update=no|code_base_url=http://127.0.0.1/");
		pad.init(events.listener);
		assertArrayEquals(new Object[] { 1 }, events.await("onLibLoaded"));
		assertEquals("dll_auto_update=no|code_base_url=http://127.0.0.1/", pad.getParameters());
		assertEquals("3.0.0.25", pad.getSDKVersion());
		assertEquals("1.0 (stand-in)", pad.getNativeSDKVersion());
		// Loading alone does not count as running; only an open device does, and closing it clears
		// the state again.
		assertFalse(pad.isLibraryRunning());
		assertEquals(0, pad.openDevice(pad.getDeviceList()));
		assertTrue(pad.isLibraryRunning());
		pad.closeDevice();
		assertFalse(pad.isLibraryRunning());
	}

	@Test
	void getDeviceListLoadsItWithoutInit() {
		// No init is needed: asking for the device list is enough to load the library and reach
		// the reader.
		assertEquals("USB://PINPAD-STANDIN-1", new MTPPSCRA().getDeviceList());
	}

	@Test
	void downloadedDLLsThatFailTheSHA1CheckAreNotKept(@TempDir Path dir) throws Exception {
		byte[] standIn = Files.readAllBytes(Paths.get("MTPPSCRAJ.DLL"));
		List<String> fetched = new CopyOnWriteArrayList<>(), written = new CopyOnWriteArrayList<>();
		// Port 0 lets the system choose a free port; the URL below reads it back with
		// getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			fetched.add(x.getRequestURI().getPath());
			// Each request takes a snapshot of the directory. written therefore holds every name
			// that existed while some download was being served.
			written.addAll(List.of(dir.toFile().list()));
			x.sendResponseHeaders(200, standIn.length);
			x.getResponseBody().write(standIn);
			x.close();
		});
		server.start();
		try {
			MTPPSCRA pad = new MTPPSCRA();
			pad.setParameters("dll_auto_update=yes|code_base_url=http://127.0.0.1:" + server.getAddress().getPort()
					+ "/|user_define_path=" + dir + "/");
			pad.SetupLoadJNILib(true);
			// A TreeSet drops duplicates and order, so a file fetched twice or out of order still
			// matches.
			assertEquals(Set.of("/x86/MTPPSCRA.dll", "/x86/MTPPBLE.dll", "/x86/MTPPSCRAJ.dll"), new TreeSet<>(fetched));
			assertEquals(Set.of("MTPPSCRA.dll", "MTPPBLE.dll", "MTPPSCRAJ.dll"), new TreeSet<>(written));
			// The files seen during the downloads must all be gone afterwards, yet the library
			// still reports as loaded.
			assertEquals(List.of(), List.of(dir.toFile().list()));
			assertTrue(pad.isLibraryLoaded());
		} finally {
			// Stopped in finally so that a failed assertion does not leave the port bound.
			server.stop(0);
		}
	}
}
