/*
 * Drives the console application as a user would. Standard input is fed from a pipe or a fixed
 * byte stream, standard output is captured, and both are restored after each test. One test types
 * commands into a running session and checks the CSV file it writes. The other checks that the end
 * of input stops the reasoner, as bye does.
 */
package welnetec.reasoner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReasonerConsoleAppTest {
	private final InputStream stdin = System.in;
	private final PrintStream stdout = System.out;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	/**
	 * Bytes written to this end of the pipe reach the application as typed lines.
	 */
	private PipedOutputStream keyboard;

	@BeforeEach
	void redirectConsole() throws IOException {
		keyboard = new PipedOutputStream();
		System.setIn(new PipedInputStream(keyboard));
		System.setOut(new PrintStream(output, true));
	}

	@AfterEach
	void restoreConsole() {
		System.setIn(stdin);
		System.setOut(stdout);
	}

	private void type(String line) throws IOException {
		keyboard.write((line + "\n").getBytes());
		keyboard.flush();
	}

	@Test
	void typedCommandsRunTheReasonerAndSaveItsEstimates(@TempDir Path csvFolder) throws Exception {
		// The application blocks while it reads input, so it runs on its own thread while this
		// thread types.
		Thread console = new Thread(() -> new ReasonerConsoleApp().start("enabledds", "false", "periodms", "50"));
		console.start();
		type("csv " + csvFolder);
		type("start");
		type("obs O13");
		// With 50 ms slots the sleep covers several slots, so O13 lands in one row and later rows
		// follow, which the check for more than three rows needs.
		Thread.sleep(400);
		type("query");
		type("bye");
		// The timeout lets the assertion below report a session that never ended instead of
		// hanging the build.
		console.join(5000);

		assertFalse(console.isAlive());
		assertTrue(output.toString().contains("Slot "));
		File[] csvFiles = csvFolder.toFile().listFiles();
		assertEquals(1, csvFiles.length);
		List<String> rows = Files.readAllLines(csvFiles[0].toPath());
		assertEquals("slot,P1,P2,Observations", rows.get(0));
		assertTrue(rows.size() > 3);
		// The row ending in O13 is the slot that consumed it; get throws if no such row was
		// written.
		String[] withObservation = rows.stream().filter(row -> row.endsWith(",O13")).findFirst().get().split(",");
		// O13 reinforces P1 and says nothing of P2, which stays at its reference
		assertTrue(Double.parseDouble(withObservation[1]) > 0.8);
		assertEquals(0.7, Double.parseDouble(withObservation[2]), 1e-9);
	}

	@Test
	void endOfInputEndsTheSessionAsByeDoes() throws Exception {
		PrintStream stderr = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors, true));
		System.setIn(new ByteArrayInputStream("start\nobs O13\n".getBytes()));
		try {
			// start returns by itself once the fixed input runs out, so it runs on the test
			// thread.
			new ReasonerConsoleApp().start("enabledds", "false", "periodms", "50");
			int printed = output.size();
			Thread.sleep(200);
			// the reasoner was stopped: no slot printed after the end of input
			assertEquals(printed, output.size());
		} finally {
			System.setErr(stderr);
		}
		assertEquals("", errors.toString());
	}
}
