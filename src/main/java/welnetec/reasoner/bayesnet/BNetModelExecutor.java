package welnetec.reasoner.bayesnet;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs a model one slot every slot period, on a thread of its own, and notifies its observers of
 * the estimates of each slot.
 */
public class BNetModelExecutor extends Observable {
	private final BNetModel model;
	private final List<String> pendingEvidence = new ArrayList<>();
	private volatile String[] lastEvidence = new String[0];
	private ScheduledExecutorService slotTimer;

	public BNetModelExecutor(BNetModel model) {
		this.model = model;
	}

	public BNetModel getModel() {
		return model;
	}

	public synchronized boolean isRunning() {
		return slotTimer != null;
	}

	public synchronized boolean start() {
		if (slotTimer != null) {
			return false;
		}
		model.getInference().reset(model);
		slotTimer = Executors.newSingleThreadScheduledExecutor();
		slotTimer.scheduleAtFixedRate(this::runSlot, model.getSlotPeriod(), model.getSlotPeriod(), TimeUnit.MILLISECONDS);
		return true;
	}

	/**
	 * Ends the slots, waiting for a slot that is running to finish.
	 */
	public boolean stop() {
		ScheduledExecutorService timer;
		synchronized (this) {
			timer = slotTimer;
			slotTimer = null;
		}
		if (timer == null) {
			return false;
		}
		timer.shutdown();
		try {
			timer.awaitTermination(1, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

	/**
	 * Queues an observation for the next slot.
	 */
	public void newEvidence(String name) {
		synchronized (pendingEvidence) {
			pendingEvidence.add(name);
		}
	}

	/**
	 * @return the evidence of the last slot
	 */
	public String[] getLastEvidence() {
		return lastEvidence;
	}

	/**
	 * @return the current estimates: those of the last slot, or the priors before any
	 */
	public BNetEstimates query() {
		return new BNetEstimatesImpl(model);
	}

	private void runSlot() {
		String[] evidence;
		synchronized (pendingEvidence) {
			evidence = pendingEvidence.toArray(new String[0]);
			pendingEvidence.clear();
		}
		BNetEstimates estimates = model.getInference().update(model, evidence);
		lastEvidence = evidence;
		setChanged();
		notifyObservers(estimates);
	}
}
