package welnetec.reasoner.bayesnet;

/**
 * An inference algorithm that runs a model slot by slot.
 */
public interface BNetInference {
	/**
	 * Restarts the slot count and sets every property's estimate to its prior.
	 */
	void reset(BNetModel model);

	/**
	 * Advances one slot with the observations received since the previous one.
	 */
	BNetEstimates update(BNetModel model, String[] evidence);

	int getSlotCount();
}
