package welnetec.reasoner.bayesnet;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * A Bayesian network model: its properties, in insertion order, the inference that runs it and
 * its slot period.
 */
public class BNetModel {
	private final BNetInference inference;
	private final LinkedHashMap<String, BNetPropertyNode> properties = new LinkedHashMap<>();
	private long slotPeriod;

	public BNetModel(BNetInference inference) {
		this.inference = inference;
	}

	public BNetInference getInference() {
		return inference;
	}

	public Collection<BNetPropertyNode> getProperties() {
		return properties.values();
	}

	/**
	 * @return the property, or null when the model has none of that name
	 */
	public BNetPropertyNode getProperty(String name) {
		return properties.get(name);
	}

	public void addProperty(BNetPropertyNode property) {
		properties.put(property.getName(), property);
	}

	/**
	 * @return the slot period in milliseconds
	 */
	public long getSlotPeriod() {
		return slotPeriod;
	}

	public void setSlotPeriod(long slotPeriod) {
		this.slotPeriod = slotPeriod;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("Slot period: " + slotPeriod + " ms");
		for (BNetPropertyNode prop : properties.values()) {
			builder.append("\n  ").append(prop);
		}
		return builder.toString();
	}
}
