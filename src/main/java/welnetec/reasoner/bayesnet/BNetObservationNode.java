package welnetec.reasoner.bayesnet;

/**
 * An observation that reinforces or undermines its property.
 * conditionalPr[1] is P(observed | property true) and conditionalPr[0] is P(observed | property false).
 */
public class BNetObservationNode {
	private final String name;
	private final double[] conditionalPr;
	/**
	 * Decay rate of the observation's evidence, per millisecond (0: no decay).
	 */
	private final double lambda;

	public BNetObservationNode(String name, double[] conditionalPr) {
		this(name, conditionalPr, 0.0);
	}

	public BNetObservationNode(String name, double[] conditionalPr, double lambda) {
		this.name = name;
		this.conditionalPr = conditionalPr;
		this.lambda = lambda;
	}

	public String getName() {
		return name;
	}

	public double getLambda() {
		return lambda;
	}

	/**
	 * P(observed | property), where false stands for the complementary event.
	 */
	public double getConditionalPr(boolean observed, boolean property) {
		double pr = conditionalPr[property ? 1 : 0];
		return observed ? pr : 1.0 - pr;
	}

	@Override
	public String toString() {
		return String.format("%s: P(obs|true)=%.4f P(obs|false)=%.4f", name, conditionalPr[1], conditionalPr[0]);
	}
}
