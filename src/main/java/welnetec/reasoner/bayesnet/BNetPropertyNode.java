package welnetec.reasoner.bayesnet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

/**
 * A property of the model with its observations. The belief is the inference's probability that
 * the property holds; the estimate is what the model puts out, the belief through the optional
 * belief to estimate map.
 */
public class BNetPropertyNode {
	private final String name;
	private final double priorPr;
	/**
	 * transitionPr[0] = P(true next slot | false now), transitionPr[1] = P(true next slot | true now)
	 */
	private final double[] transitionPr;
	private final DoubleUnaryOperator beliefToEstimate;
	private final LinkedHashMap<String, BNetObservationNode> observations = new LinkedHashMap<>();
	private Double belief;
	private double estimate;

	public BNetPropertyNode(String name, double priorPr, double[] transitionPr) {
		this(name, priorPr, transitionPr, null);
	}

	public BNetPropertyNode(String name, double priorPr, DoubleUnaryOperator beliefToEstimate) {
		this(name, priorPr, null, beliefToEstimate);
	}

	public BNetPropertyNode(String name, double priorPr, double[] transitionPr, DoubleUnaryOperator beliefToEstimate) {
		this.name = name;
		this.priorPr = priorPr;
		this.transitionPr = transitionPr;
		this.beliefToEstimate = beliefToEstimate;
		this.estimate = priorPr;
	}

	public String getName() {
		return name;
	}

	public double getPriorPr(boolean value) {
		return value ? priorPr : 1.0 - priorPr;
	}

	/**
	 * One-slot chance of being 'to' in the next slot when being 'from' now.
	 */
	public double getTransitionPr(boolean to, boolean from) {
		double pr = transitionPr[from ? 1 : 0];
		return to ? pr : 1.0 - pr;
	}

	/**
	 * @return the belief, or null before the first setBelief
	 */
	public Double getBelief() {
		return belief;
	}

	public void setBelief(double belief) {
		this.belief = belief;
		estimate = beliefToEstimate == null ? belief : beliefToEstimate.applyAsDouble(belief);
	}

	public double getEstimate() {
		return estimate;
	}

	public void setEstimate(double estimate) {
		this.estimate = estimate;
	}

	public void addObservation(BNetObservationNode observation) {
		observations.put(observation.getName(), observation);
	}

	public BNetObservationNode getObservation(String name) {
		return observations.get(name);
	}

	/**
	 * @return the observations of this property named in the evidence, once for each time they are named
	 */
	public List<BNetObservationNode> getObservations(String[] evidence) {
		List<BNetObservationNode> result = new ArrayList<>();
		for (String ev : evidence) {
			BNetObservationNode obs = observations.get(ev);
			if (obs != null) {
				result.add(obs);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(String.format("%s (prior %.4f)", name, priorPr));
		for (BNetObservationNode obs : observations.values()) {
			builder.append("\n    ").append(obs);
		}
		return builder.toString();
	}
}
