package welnetec.reasoner.bayesnet;

/**
 * The estimates of every property of a model at one time slot.
 */
public interface BNetEstimates {
	String[] getPropertyNames();
	double getEstimate(String propertyName);
	int getTimeSlot();
}
