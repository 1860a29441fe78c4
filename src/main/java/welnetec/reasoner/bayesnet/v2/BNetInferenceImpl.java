/*
 * Tracks, one time slot per update call, the belief that each property of a model holds. Each
 * update moves a property's previous belief one slot forward through its transition probabilities.
 * It then weighs the result by the observations matching the evidence with Bayes rule, treating
 * them as independent.
 */
package welnetec.reasoner.bayesnet.v2;

import java.util.List;

import welnetec.reasoner.bayesnet.BNetEstimates;
import welnetec.reasoner.bayesnet.BNetEstimatesImpl;
import welnetec.reasoner.bayesnet.BNetInference;
import welnetec.reasoner.bayesnet.BNetModel;
import welnetec.reasoner.bayesnet.BNetObservationNode;
import welnetec.reasoner.bayesnet.BNetPropertyNode;

public class BNetInferenceImpl implements BNetInference {
	private int slotCount;

	@Override
	public void reset(BNetModel model) {
		slotCount = 0;
		for (BNetPropertyNode prop : model.getProperties()) {
			prop.setEstimate( prop.getPriorPr(true) );
		}
	}

	@Override
	public BNetEstimates update(BNetModel model, String[] evidence) {
		slotCount++;
		for (BNetPropertyNode prop : model.getProperties()) {
			update(prop, evidence);
		}
		return new BNetEstimatesImpl(model);
	}

	@Override
	public int getSlotCount() {
		return slotCount;
	}

	private void update(BNetPropertyNode property, String[] evidence) {
		Double prev_belief = property.getBelief();
		// A property with no belief yet takes its prior and ignores this slot's evidence.
		if (prev_belief == null) {
			// Initial prior
			// P(p) = property.getPriorPr(true);
			property.setBelief( property.getPriorPr(true) );
		}
		else {
			// Evolve the previous belief due to time
			// P(p_k+1) = p_k*trP(p_k->p_k) + (1-p_k)*trP(~p_k->p_k) 
			double pr_prop = prev_belief * property.getTransitionPr(true, true) +
					(1.0 - prev_belief) * property.getTransitionPr(true, false); 
			
			// Bayesian network and update with evidences
			double pr_ev_noprop = 1.0;
			double pr_ev_prop = 1.0;
			List<BNetObservationNode> observations = property.getObservations(evidence);
			// With no matching observation both products stay 1.0, so the belief is just the
			// time-evolved prediction; e.g. prediction 0.5 with products 2/3 and 1/3 gives
			// 0.5*(2/3)/(0.5*(2/3)+0.5*(1/3)) = 0.667.
			for (BNetObservationNode obs : observations ) {
				pr_ev_noprop *= obs.getConditionalPr(true, false);
				pr_ev_prop *= obs.getConditionalPr(true, true);
			}
			// Update probabilities
			pr_prop = pr_prop*pr_ev_prop/(pr_prop*pr_ev_prop + (1.0-pr_prop) * pr_ev_noprop);
			property.setBelief(pr_prop);
		}
	}
}
