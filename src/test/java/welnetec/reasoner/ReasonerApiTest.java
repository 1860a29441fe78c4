/*
 * Checks a reasoner that does not print its slots. Evidence queued while it runs lowers P1's
 * queried estimate. After stop, query gives null and new evidence is refused. A second start
 * brings P1 back to its reference. Standard output is captured and restored afterwards.
 */
package welnetec.reasoner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ReasonerApiTest {

	@Test
	void evidenceMovesTheQueriedEstimatesQuietlyAndTheReasonerStartsAgainAfterStop() throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setOut(new PrintStream(output, true));
		ReasonerApi reasoner = new ReasonerApi(null, null, false, false, 50);
		try {
			assertNull(reasoner.query());
			assertTrue(reasoner.start());
			// O7 undermines P1, whose reference is 0.5
			assertTrue(reasoner.newEvidence("O7"));
			// The sleep leaves time for slots to run and take the queued O7.
			Thread.sleep(300);
			assertTrue(reasoner.query().getEstimate("P1") < 0.45);
			assertTrue(reasoner.stop());

			assertNull(reasoner.query());
			assertFalse(reasoner.newEvidence("O7"));
			assertTrue(reasoner.start());
			Thread.sleep(150);
			// After the restart no evidence is queued, so P1 must sit exactly at its reference.
			assertEquals(0.5, reasoner.query().getEstimate("P1"), 1e-9);
			assertTrue(reasoner.stop());
		} finally {
			System.setOut(stdout);
		}
		// verbose false: no estimates printed per slot
		assertFalse(output.toString().contains("Slot "));
	}
}
