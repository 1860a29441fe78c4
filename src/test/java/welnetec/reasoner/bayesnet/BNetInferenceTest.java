/*
 * Checks the inference that the v1, v2 and v3 builders give a JSON model with one property P and
 * one reinforcing observation R, fed slot by slot through update. The parameterized test runs v1
 * and v2 alike, while v3 has its own tests for decaying evidence, its starting prior and repeated
 * names. A last test runs a v1 model on the executor's timer.
 */
package welnetec.reasoner.bayesnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class BNetInferenceTest {
	/**
	 * With a one-second period, R's survival of ten seconds is the ten slots counted in the v3
	 * decay test.
	 */
	static final String MODEL = "{ 'period': { 'value': 1, 'unit': 'seconds' },"
			+ " 'properties': [ { 'name': 'P', 'reference': 0.5, 'survival': { 'value': 1, 'unit': 'minutes' } } ],"
			+ " 'observations': [ { 'name': 'R', 'property': 'P', 'influence': 'reinforces', 'strength': 'medium',"
			+ " 'survival': { 'value': 10, 'unit': 'seconds' } } ] }";
	static final String[] NONE = {};
	static final String[] R = { "R" };

	static Stream<Supplier<BNetModelBuilder>> v1AndV2() {
		return Stream.of(welnetec.reasoner.bayesnet.v1.BNetModelBuilderImpl::new,
				welnetec.reasoner.bayesnet.v2.BNetModelBuilderImpl::new);
	}

	@ParameterizedTest
	@MethodSource("v1AndV2")
	void firstSlotSetsThePriorAndLaterSlotsMoveTheBeliefByTheEvidence(Supplier<BNetModelBuilder> builder) throws IOException {
		BNetModel model = BNetModelBuilderTest.load(builder.get(), MODEL);
		BNetInference inference = model.getInference();
		BNetPropertyNode property = model.getProperty("P");
		inference.reset(model);

		// The first update only sets P to its prior of 0.5, even with R present.
		assertEquals(0.5, inference.update(model, R).getEstimate("P"), 1e-12);
		// from the prior, which is also the long-run share, R's likelihoods 2/3 and 1/3 give 2/3
		assertEquals(2 / 3.0, inference.update(model, R).getEstimate("P"), 1e-9);
		// A slot without evidence only predicts: 2/3·P(true|true) + 1/3·P(true|false), which stays
		// below 2/3 as the belief drifts back toward its long-run share.
		double predicted = 2 / 3.0 * property.getTransitionPr(true, true) + 1 / 3.0 * property.getTransitionPr(true, false);
		BNetEstimates third = inference.update(model, NONE);
		assertEquals(predicted, third.getEstimate("P"), 1e-12);
		assertTrue(predicted < 2 / 3.0);
		assertEquals(3, third.getTimeSlot());
	}

	@Test
	void v3EvidenceDecaysOverSlotsAndIsDroppedNearARatioOfOne() throws IOException {
		BNetModel model = BNetModelBuilderTest.load(new welnetec.reasoner.bayesnet.v3.BNetModelBuilderImpl(), MODEL);
		BNetInference inference = model.getInference();
		inference.reset(model);

		// v3 applies R already in the first slot: prior odds 1 times a ratio of 2 give odds 2, so
		// P is 2/3.
		assertEquals(2 / 3.0, inference.update(model, R).getEstimate("P"), 1e-9);
		double previous = 2 / 3.0;
		for (int slot = 2; slot <= 11; slot++) {
			double estimate = inference.update(model, NONE).getEstimate("P");
			assertTrue(estimate < previous && estimate > 0.5);
			previous = estimate;
		}
		// after its survival, 10 slots, the evidence keeps a likelihood ratio of 0.95
		assertEquals(1 / 1.95, previous, 1e-6);
		for (int slot = 12; slot <= 40; slot++)
			previous = inference.update(model, NONE).getEstimate("P");
		// Once the evidence is dropped, the estimate returns to exactly 0.5, with zero tolerance.
		assertEquals(0.5, previous, 0.0);
	}

	@Test
	void v3StartsFromThePropertysPrior() {
		BNetModel model = new BNetModel(new welnetec.reasoner.bayesnet.v3.BNetInferenceImpl());
		// The cast settles which of the two constructors takes the null, the transition array or
		// the belief map.
		model.addProperty(new BNetPropertyNode("P", 0.8, (double[]) null));
		model.setSlotPeriod(1000);
		model.getInference().reset(model);
		// With no observations, v3's first slot gives exactly the prior of 0.8.
		assertEquals(0.8, model.getInference().update(model, NONE).getEstimate("P"), 1e-12);
	}

	@Test
	void v3CountsANameGivenTwiceInOneSlotTwice() throws IOException {
		BNetModel model = BNetModelBuilderTest.load(new welnetec.reasoner.bayesnet.v3.BNetModelBuilderImpl(), MODEL);
		model.getInference().reset(model);
		// Two R in one slot give odds 2 × 2 = 4, so P is 4/5, written as 1/1.25.
		assertEquals(1 / 1.25, model.getInference().update(model, new String[] { "R", "R" }).getEstimate("P"), 1e-9);
	}

	@Test
	void executorRunsAV1ModelSlotBySlotWithTheQueuedEvidence() throws Exception {
		BNetModel model = BNetModelBuilderTest.load(new welnetec.reasoner.bayesnet.v1.BNetModelBuilderImpl(), MODEL);
		// A 20 ms period replaces the model's one second, so the 200 ms of sleeping covers about
		// ten slots.
		model.setSlotPeriod(20);
		BNetModelExecutor executor = new BNetModelExecutor(model);
		assertTrue(executor.start());
		Thread.sleep(100);
		executor.newEvidence("R");
		Thread.sleep(100);
		assertTrue(executor.stop());
		// query reads the model after the stop, so the slot count and P's estimate are those of
		// the last slot that ran.
		BNetEstimates estimates = executor.query();
		assertTrue(estimates.getTimeSlot() >= 5);
		assertTrue(estimates.getEstimate("P") > 0.6);
	}
}
