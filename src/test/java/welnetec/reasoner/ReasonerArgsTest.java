/*
 * Exercises the static argument helpers. CheckArgument judges one key and value, validate judges a
 * whole key and value list, and mapOf turns values into typed entries under lower-case keys.
 * EnableDDS and PeriodMs show that key case does not matter.
 */
package welnetec.reasoner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReasonerArgsTest {
	// The tests run in target/, where there is no default model
	static final String MODEL = "../roqmereasonermodel.json";

	@Test
	void checkArgumentRejectsInvalidValues() {
		assertTrue(ReasonerArgs.CheckArgument("EnableDDS", "FALSE"));
		assertFalse(ReasonerArgs.CheckArgument("enabledds", "yes"));
		assertTrue(ReasonerArgs.CheckArgument("periodms", "200"));
		// A period must be a positive whole number: zero and text both fail, and so does -1 in
		// validate below.
		assertFalse(ReasonerArgs.CheckArgument("periodms", "0"));
		assertFalse(ReasonerArgs.CheckArgument("periodms", "abc"));
		// A model path passes for an existing file and fails for a missing or empty one.
		assertTrue(ReasonerArgs.CheckArgument("modelpath", MODEL));
		assertFalse(ReasonerArgs.CheckArgument("modelpath", "missing.json"));
		assertFalse(ReasonerArgs.CheckArgument("modelpath", ""));
		assertFalse(ReasonerArgs.CheckArgument("other", null));
	}

	@Test
	void validateNeedsValidPairsAndAModel() {
		assertTrue(ReasonerArgs.validate(List.of("modelpath", MODEL, "periodms", "200")));
		assertFalse(ReasonerArgs.validate(List.of("modelpath", MODEL, "periodms", "-1")));
		// Valid pairs are still rejected when no model path is given.
		assertFalse(ReasonerArgs.validate(List.of("enabledds", "false")));
	}

	@Test
	void mapOfTypesValuesByKeyIgnoringCase() {
		Map<String, Object> map = ReasonerArgs.mapOf("EnableDDS", "false", "PeriodMs", "200", "modelpath", "m.json");
		assertEquals(Boolean.FALSE, map.get("enabledds"));
		// The period comes back as a Long, the flag as a Boolean and the path as the given string.
		assertEquals(200L, map.get("periodms"));
		assertEquals("m.json", map.get("modelpath"));
	}
}
