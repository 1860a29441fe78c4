/*
 * Runs the v1, v2 and v3 model builders on the same JSON and compares the built models with values
 * worked out by hand. Each test parses the JSON with Gson, loads it into a new builder and builds
 * it. It then reads the slot period, the observation nodes or the property's probabilities. The
 * transition tests are written per version because v1 and v2 give different chains, and only v2
 * and v3 are checked for the belief mapping.
 */
package welnetec.reasoner.bayesnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.google.gson.JsonParser;

class BNetModelBuilderTest {
	/**
	 * Single quotes work here because JsonParser.parseString parses leniently. Only R has a
	 * survival of its own, and X has no strength.
	 */
	static final String MODEL = "{ 'period': { 'value': 1, 'unit': 'seconds' },"
			+ " 'properties': [ { 'name': 'P', 'reference': 0.8, 'survival': { 'value': 1, 'unit': 'minutes' } } ],"
			+ " 'observations': ["
			+ " { 'name': 'R', 'property': 'p', 'influence': 'reinforces', 'strength': 'medium', 'survival': { 'value': 10, 'unit': 'seconds' } },"
			+ " { 'name': 'U', 'property': 'P', 'influence': 'undermines', 'strength': 'medium' },"
			+ " { 'name': 'S', 'property': 'P', 'influence': 'reinforces', 'strength': 'very_high' },"
			+ " { 'name': 'X', 'property': 'Other', 'influence': 'reinforces' } ] }";

	/**
	 * Order matters: v2AndV3 drops the first element, so v1 must stay first.
	 */
	static Stream<Supplier<BNetModelBuilder>> builders() {
		return Stream.of(welnetec.reasoner.bayesnet.v1.BNetModelBuilderImpl::new,
				welnetec.reasoner.bayesnet.v2.BNetModelBuilderImpl::new,
				welnetec.reasoner.bayesnet.v3.BNetModelBuilderImpl::new);
	}

	static BNetModel load(BNetModelBuilder builder, String json) throws IOException {
		return builder.load(JsonParser.parseString(json).getAsJsonObject()).build();
	}

	static Stream<Arguments> periods() {
		// Every case has value 3, so the expected milliseconds are 3 times the unit's length. With
		// no unit key, the value is read as milliseconds.
		return builders().flatMap(builder -> Stream.of(
				Arguments.of(builder, "'unit': 'hours'", 3 * 3_600_000L),
				Arguments.of(builder, "'unit': 'minutes'", 3 * 60_000L),
				Arguments.of(builder, "'unit': 'seconds'", 3_000L),
				Arguments.of(builder, "'unit': 'milliseconds'", 3L),
				Arguments.of(builder, "'no': 'unit'", 3L)));
	}

	@ParameterizedTest
	@MethodSource("periods")
	void periodIsReadInItsUnit(Supplier<BNetModelBuilder> builder, String unit, long expectedMillis) throws IOException {
		assertEquals(expectedMillis, load(builder.get(), "{ 'period': { 'value': 3, " + unit + " } }").getSlotPeriod());
	}

	@ParameterizedTest
	@MethodSource("builders")
	void observationsJoinTheirPropertyWithConditionalProbabilitiesFromStrengthAndInfluence(Supplier<BNetModelBuilder> builder) throws IOException {
		BNetPropertyNode property = load(builder.get(), MODEL).getProperty("P");
		// 'p' names P, ignoring case; 'Other' names no property
		BNetObservationNode reinforcing = property.getObservation("R");
		BNetObservationNode undermining = property.getObservation("U");
		assertNull(property.getObservation("X"));
		// medium: likelihood ratio 1/2, or 2 when undermining
		assertEquals(2 / 3.0, reinforcing.getConditionalPr(true, true), 1e-9);
		assertEquals(1 / 3.0, reinforcing.getConditionalPr(true, false), 1e-9);
		assertEquals(1 / 3.0, undermining.getConditionalPr(true, true), 1e-9);
		assertEquals(2 / 3.0, undermining.getConditionalPr(true, false), 1e-9);
		// With the first argument false, the value is the complement: 1 − 2/3 = 1/3.
		assertEquals(1 / 3.0, reinforcing.getConditionalPr(false, true), 1e-9);
		// very_high gives a ratio of 0.1, so 1/(1 + 0.1) = 1/1.1.
		assertEquals(1 / 1.1, property.getObservation("S").getConditionalPr(true, true), 1e-9);
	}

	@Test
	void v1TransitionsKeepTheReferenceAsTheLongRunShare() throws IOException {
		BNetPropertyNode property = load(new welnetec.reasoner.bayesnet.v1.BNetModelBuilderImpl(), MODEL).getProperty("P");
		double becomesTrue = property.getTransitionPr(true, false);
		double staysTrue = property.getTransitionPr(true, true);
		// In a two-state chain the long-run share of true is arriving / (arriving + leaving), and
		// that share must equal the reference 0.8.
		assertEquals(0.8, becomesTrue / (becomesTrue + 1 - staysTrue), 1e-9);
		// leaving rate 1/60 a slot (1 s period, 1 minute survival), arriving rate 4/60
		assertEquals((4 + Math.exp(-5 / 60.0)) / 5, staysTrue, 1e-9);
		assertEquals(1 - staysTrue, property.getTransitionPr(false, true), 1e-12);
	}

	@Test
	void v2TransitionsAreSymmetric() throws IOException {
		BNetPropertyNode property = load(new welnetec.reasoner.bayesnet.v2.BNetModelBuilderImpl(), MODEL).getProperty("P");
		// Both directions have rate 1/60 a slot, 2/60 in all, so each flip is half of 1 −
		// exp(−2/60).
		double flip = (1 - Math.exp(-2 / 60.0)) / 2;
		assertEquals(flip, property.getTransitionPr(true, false), 1e-9);
		assertEquals(flip, property.getTransitionPr(false, true), 1e-9);
		assertEquals(0.5, property.getPriorPr(true), 1e-12);
	}

	static Stream<Supplier<BNetModelBuilder>> v2AndV3() {
		return builders().skip(1);
	}

	@ParameterizedTest
	@MethodSource("v2AndV3")
	void beliefMapsToTheEstimateThroughTheReference(Supplier<BNetModelBuilder> builder) throws IOException {
		BNetPropertyNode property = load(builder.get(), MODEL).getProperty("P");
		// The mapping is piecewise linear, with belief 0.5 at the reference 0.8. Below 0.5 the
		// estimate is belief × 1.6 (0.25 → 0.4). Above it, the estimate is 0.8 + (belief − 0.5) ×
		// 0.4 (0.75 → 0.9).
		double[][] beliefAndEstimate = { { 0, 0 }, { 0.25, 0.4 }, { 0.5, 0.8 }, { 0.75, 0.9 }, { 1, 1 } };
		for (double[] pair : beliefAndEstimate) {
			property.setBelief(pair[0]);
			assertEquals(pair[1], property.getEstimate(), 1e-9);
		}
	}
}
