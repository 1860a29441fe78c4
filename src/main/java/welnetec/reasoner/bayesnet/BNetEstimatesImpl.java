/*
 * Copies, when built, the inference's slot count and each property's current estimate from a
 * model, so slots run later leave the snapshot unchanged.
 */
package welnetec.reasoner.bayesnet;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A snapshot of the model's estimates, in the model's property order.
 */
public class BNetEstimatesImpl implements BNetEstimates {
	private final int timeSlot;
	/**
	 * Insertion order keeps the model's property order for the names array and for toString.
	 */
	private final LinkedHashMap<String, Double> estimates = new LinkedHashMap<>();

	public BNetEstimatesImpl(BNetModel model) {
		timeSlot = model.getInference().getSlotCount();
		for (BNetPropertyNode prop : model.getProperties()) {
			estimates.put(prop.getName(), prop.getEstimate());
		}
	}

	@Override
	public String[] getPropertyNames() {
		return estimates.keySet().toArray(new String[0]);
	}

	@Override
	public double getEstimate(String propertyName) {
		// A name the snapshot lacks gives null from the map, and unboxing that null throws
		// NullPointerException.
		return estimates.get(propertyName);
	}

	@Override
	public int getTimeSlot() {
		return timeSlot;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Slot " + timeSlot + ":");
		for (Map.Entry<String, Double> entry : estimates.entrySet()) {
			// Each entry adds four decimals, for example "Slot 3: P1=0.6667 P2=0.7000".
			builder.append(String.format(" %s=%.4f", entry.getKey(), entry.getValue()));
		}
		return builder.toString();
	}
}
