/*
 * Runs the upload client and the PodUploadDemo entry point against a local HTTP server that is
 * started once for the whole class, and checks what reaches the server's upload folder. Before any
 * test runs, the server's address is put in the pod.url system property. Each test gets its own
 * temp directory, a `statuses` list and a listener that appends every transfer event's status to
 * that list, so the tests can assert the exact order of events.
 */
package com.telrevia.pod.client;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.security.auth.login.FailedLoginException;
import javax.security.sasl.AuthenticationException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubserver.StandInServer;

/** The upload client against the stand-in server. */
class PodUploaderImplementationTest {
	/**
	 * Shared by all tests: started once in startServer and stopped once in stopServer.
	 */
	static HttpServer server;
	/**
	 * The server stores each upload under a folder named after the user, which the demo test reads
	 * back.
	 */
	static Path uploads;
	@TempDir
	Path dir;
	/**
	 * JUnit creates a new instance for each test method by default, so every test starts with an
	 * empty list.
	 */
	List<Integer> statuses = new ArrayList<>();
	HttpTransferEventListener listener = evt -> statuses.add(evt.getStatus());

	@BeforeAll
	static void startServer(@TempDir Path up) throws Exception {
		uploads = up;
		// Port 0 lets the system pick a free port, and the data folder is resolved against the
		// working directory.
		server = StandInServer.start(0, new File("stubs/data"), up.toFile());
		System.setProperty("pod.url", "http://localhost:" + server.getAddress().getPort() + "/pod");
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	File file(String name, int size) throws Exception {
		Path p = dir.resolve(name);
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			// The byte pattern wraps past 255, so i = 37 gives 259, which is stored as 3. This
			// varied content lets the byte-for-byte comparison catch corruption.
			b[i] = (byte) (i * 7);
		}
		return Files.write(p, b).toFile();
	}

	PodUploader loggedIn() throws Exception {
		PodUploader u = new PodUploaderImplementation("https://pod.example");
		u.login("observer", "corona7");
		return u;
	}

	String run(String... args) throws Exception {
		// Both streams are saved and restored, even though only System.out is replaced, so
		// whatever the demo does to System.err is undone too.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes the demo's output land in the buffer before it is read.
		System.setOut(new PrintStream(buf, true));
		try {
			PodUploadDemo.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}

	@Test
	void demoUploadsTheImageOrPrintsTheUsage() throws Exception {
		File image = file("sun.png", 3000);
		// Starting without a log file lets the later assertion see only what this test's runs
		// wrote.
		Files.deleteIfExists(Path.of("podlog.txt"));
		String out = run("solaruser", "sunspot42", image.toString());
		assertTrue(out.contains("status=3\n"), out);
		assertTrue(out.contains("image: sun.png (3000 bytes)\n\ntransfer complete.\ndid uploadImage\n"), out);
		assertArrayEquals(Files.readAllBytes(image.toPath()),
				Files.readAllBytes(uploads.resolve("solaruser/sun.png")));
		// Leaving out the file argument makes the demo print its usage text instead of uploading.
		assertTrue(run("solaruser", "sunspot42").contains("Usage: PodUploadDemo"));
		assertTrue(Files.readString(Path.of("podlog.txt")).contains("Usage: PodUploadDemo"));
	}

	@Test
	void loginAndProfile() throws Exception {
		assertArrayEquals(new String[] { "email=observer@solarlab.example", "name=Obi Server",
				"username=observer" }, loggedIn().getProfile());
		PodUploader u = new PodUploaderImplementation("https://pod.example");
		assertThrows(FailedLoginException.class, () -> u.login("observer", "corona8"));
		assertThrows(FailedLoginException.class, () -> u.login("nobody", "corona7"));
		assertThrows(AuthenticationException.class, () -> u.getProfile());
		// An empty file array still throws, which shows the login check fails before any file is
		// looked at.
		assertThrows(AuthenticationException.class, () -> u.uploadXml(new File[0], listener));
	}

	@Test
	void uploadsTellTheListenerAndEndWithTheReply() throws Exception {
		PodUploader u = loggedIn();
		PodUpload up = u.uploadMovie("loops", "é", "cap", file("m.mpg", 20000), file("t.png", 10),
				new File[] { file("ev.xml", 5) }, listener);
		assertEquals(List.of(1, 2, 3, 4), statuses);
		assertEquals(HttpTransferEvent.COMPLETE, up.getHttpTransferEvent().getStatus());
		assertTrue(up.getHttpTransferEvent().getMessage().matches("(?s).*type = movie\n.*comment = é\n"
				+ ".*movie: m.mpg \\(20000 bytes\\)\n  thumbnail: t.png \\(10 bytes\\)\n  xml: ev.xml \\(5 bytes\\).*"));
		// A null listener is accepted, and the result still carries the server's reply.
		up = u.uploadXml(new File[] { file("a.xml", 1), file("b.xml", 2) }, null);
		assertTrue(up.getHttpTransferEvent().getMessage().endsWith("xml: a.xml (1 bytes)\n  xml: b.xml (2 bytes)\n"));
		// A file that does not exist does not throw; the upload returns a failed event whose
		// message names the file.
		up = u.uploadImage("x", "y", "z", new File(dir.toFile(), "missing.png"), null, null);
		assertEquals(HttpTransferEvent.FAILED, up.getHttpTransferEvent().getStatus());
		assertTrue(up.getHttpTransferEvent().getMessage().contains("missing.png"));
	}

	@Test
	void abortStopsTheTransfer() throws Exception {
		PodUploader u = loggedIn();
		// The listener aborts the upload from inside its own callback when the SENDING event
		// arrives, using the event source as the upload.
		PodUpload up = u.uploadImage("big", "c", "t", file("big.png", 100000), null, evt -> {
			statuses.add(evt.getStatus());
			if (evt.getStatus() == HttpTransferEvent.SENDING) {
				u.abort((PodUpload) evt.getSource());
			}
		});
		assertEquals(List.of(1, 2, 6), statuses);
		assertEquals(HttpTransferEvent.ABORTED, up.getHttpTransferEvent().getStatus());
	}
}
