package welnetec.reasoner.bayesnet.v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import welnetec.reasoner.bayesnet.BNetEstimates;
import welnetec.reasoner.bayesnet.BNetEstimatesImpl;
import welnetec.reasoner.bayesnet.BNetInference;
import welnetec.reasoner.bayesnet.BNetModel;
import welnetec.reasoner.bayesnet.BNetObservationNode;
import welnetec.reasoner.bayesnet.BNetPropertyNode;

/**
 * Keeps a per-property history of timestamped observations. The belief for each property is
 * recomputed from every entry that has not yet decayed to a likelihood ratio near 1.
 */
public class BNetInferenceImpl implements BNetInference {

    private int slotCount;
    /**
     * An entry is dropped once its ratio is within 0.01 of 1, because it would then change the
     * product by less than about 1%.
     */
    private final double LR_MARGIN_TO_DISCARD = 0.01;
    private HashMap<String, ArrayList<HistoryEntry>> history = new HashMap<>();

    @Override
    public void reset(BNetModel model) {
        // Slot numbering restarts here and the history is cleared with it, so stored slot stamps
        // always come from the current counter.
        slotCount = 0;
        // initialise the properties estimates
        for (BNetPropertyNode prop : model.getProperties())
            prop.setEstimate(prop.getPriorPr(true));
        // initialise the observation history
        history.clear();
    }

    @Override
    public int getSlotCount() {
        return slotCount;
    }

    /**
     * The counter advances before the properties are updated. New entries are therefore stamped
     * with this slot and have zero elapsed time in this call.
     */
    @Override
    public BNetEstimates update(BNetModel model, String[] evidence) {
        // advance the slot period
        slotCount++;
        // update the properties estimates
        for (BNetPropertyNode prop : model.getProperties())
            update(prop, evidence, model.getSlotPeriod());
        // return the current estimates
        return new BNetEstimatesImpl(model);
    }

    /**
     * Appends this slot's observations and then multiplies the ratios of all live entries. The
     * belief is set to 1 / (1 + product).
     */
    private void update(BNetPropertyNode property, String[] evidence, long slotPeriodInMillis) {
        // get the list of observations from the current evidence
        List<BNetObservationNode> observations = property.getObservations(evidence);
        // add the observations to the property observation history
        addEvidences(property.getName(), observations);

        // get the observation history for the current property
        ArrayList<HistoryEntry> propHist = history.get(property.getName());

        // initialise the observations likelihood ratio with the property prior odds
        double lr = property.getPriorPr(false) / property.getPriorPr(true);

        // multiply the likelihood ratio for all entries in the history which has not yet expired
        for (int i = 0; i < propHist.size(); ) {
            double entryLr = updateLR(propHist.get(i), slotPeriodInMillis);
            if (Math.abs(entryLr - 1) < LR_MARGIN_TO_DISCARD) { // has expired
                // The index is not advanced, because removal shifts the next entry into position
                // i.
                propHist.remove(i);
            } else { // if the history has not expired yet, integrate its evidence
                lr *= entryLr; // update the likelihood ratio
                i++;
            }
        }

        // set the current property estimate
        property.setBelief(1 / (1 + lr));
    }

    /**
     * Decays each conditional probability towards 0.5 as p(t) = 0.5 + (p - 0.5) * exp(-2 * lambda
     * * dt), where dt = elapsed slots * period in ms. Both branches reduce to this form. For
     * example, p = 0.667 with exp(...) = 0.5 gives 0.583. As dt grows, the ratio tends to 1.
     */
    private double updateLR(HistoryEntry entry, long slotPeriodInMillis) {
        double pObsWhenFalse, pObsWhenTrue;
        BNetObservationNode obs = entry.getObservation();
        double lambda = obs.getLambda();
        // determine the observation probabilities based on decay factor over time
        if (obs.getConditionalPr(false,false) > 0.5) {
            pObsWhenFalse = (obs.getConditionalPr(true, false) -0.5) *
                    Math.exp(-2 * (lambda) * ((slotCount - entry.getTimeSlot()) * slotPeriodInMillis)) + 0.5;
            pObsWhenTrue = (obs.getConditionalPr(true, true) - 0.5) *
                    Math.exp(-2 * (lambda) * ((slotCount - entry.getTimeSlot()) * slotPeriodInMillis)) + 0.5;
        } else {
            pObsWhenFalse =  0.5 - (0.5 - obs.getConditionalPr(true, false)) *
                            Math.exp(-2 * (lambda) * ((slotCount - entry.getTimeSlot()) * slotPeriodInMillis));
            pObsWhenTrue = 0.5 - (0.5 - obs.getConditionalPr(true, true)) *
                    Math.exp(-2 * (lambda) * ((slotCount - entry.getTimeSlot()) * slotPeriodInMillis));
        }

        // return the likelihood ratio, without the prior odds
        return pObsWhenFalse / pObsWhenTrue;
    }

    /**
     * Entries are appended in slot order. Repeated observations in one slot each get their own
     * entry, so each one multiplies the ratio.
     */
    private void addEvidences(String prop, List<BNetObservationNode> observations) {
        ArrayList<HistoryEntry> entry = history.get(prop);
        if (entry == null) {
            entry = new ArrayList<HistoryEntry>();
            history.put(prop, entry);
        }

        // store a new entry to the current property history
        for (BNetObservationNode obs : observations)
            entry.add(new HistoryEntry(slotCount, obs));
    }

    protected class HistoryEntry {
        private int timeSlot;
        private BNetObservationNode observation;

        public HistoryEntry(int timeSlot, BNetObservationNode observation) {
            this.timeSlot = timeSlot;
            this.observation = observation;
        }

        public int getTimeSlot() {
            return timeSlot;
        }

        public BNetObservationNode getObservation() {
            return observation;
        }

        @Override
        public String toString() {
            return "Entry (t = " + timeSlot + ", " + observation.getName() + ")";
        }
    }
}
