/*
 * Builds the console's interpreter directly, turns off slot printing and saves CSV to a temporary
 * folder. It queues two observations before starting the executor, so both land in the first slot,
 * and then checks that first data row field by field.
 */
package welnetec.reasoner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welnetec.reasoner.bayesnet.BNetModelExecutor;

class ReasonerInterpreterTest {

	@Test
	void csvRowHoldsTheSlotTheEstimatesInHeaderOrderAndTheObservationsJoined(@TempDir Path folder) throws Exception {
		ReasonerInterpreter interpreter = new ReasonerConsoleApp().new ReasonerInterpImpl();
		interpreter.init(ReasonerArgs.mapOf("enabledds", "false", "periodms", "100"));
		interpreter.setVerbose(false);
		assertTrue(interpreter.setCsvSaving(folder.toString()));
		BNetModelExecutor executor = interpreter.getModelExecutor();
		executor.newEvidence("O13");
		executor.newEvidence("O2");
		executor.start();
		// Taking listFiles()[0] right after start relies on setCsvSaving having created the file
		// already.
		File csv = folder.toFile().listFiles()[0];
		// Polls up to 100 times, 50 ms apart, for a first data row below the header.
		for (int tries = 0; tries < 100 && Files.readAllLines(csv.toPath()).size() < 2; tries++)
			Thread.sleep(50);
		interpreter.finish();

		List<String> rows = Files.readAllLines(csv.toPath());
		assertEquals("slot,P1,P2,Observations", rows.get(0));
		// The limit -1 keeps trailing empty fields, so an empty Observations column still counts
		// toward the four.
		String[] first = rows.get(1).split(",", -1);
		assertEquals(4, first.length);
		assertEquals("1", first[0]);
		// O13 reinforces P1, O2 undermines P2
		assertTrue(Double.parseDouble(first[1]) > 0.8);
		assertTrue(Double.parseDouble(first[2]) < 0.2);
		assertEquals("O13:O2", first[3]);
	}
}
