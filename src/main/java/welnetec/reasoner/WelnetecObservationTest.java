/*
 * Feeds a fixed script of observation names into a FeedbackHandler from its own thread, as if they
 * had arrived over DDS. The groups follow waits of 7, 73, 36, 50 and 43 seconds, so the last group
 * arrives about 209 seconds after start. start launches at most one thread until stop interrupts
 * it and waits for it to end.
 */
package welnetec.reasoner;

public class WelnetecObservationTest implements Runnable {

	protected Thread thread = null;
	protected boolean started = false;
	protected boolean finish;
	/**
	 * Each call to onDataAvailable on this handler is dropped unless its executor is running.
	 */
	protected ReasonerInterpreter.FeedbackHandler handler;
	
	public WelnetecObservationTest(ReasonerInterpreter.FeedbackHandler handler) {
		this.handler = handler;
	}
	
	public void start() {
		if (!started) {
			thread = new Thread(this);
			thread.start();
			started = true;
		}
	}
	
	public void stop() {
		if (started) {
			finish = true;
			try {
				// The interrupt ends run()'s current wait, and with it the schedule.
				thread.interrupt();
				// If the calling thread is interrupted while joining, started stays true.
				thread.join();
				started = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void run() {
		try {
			Thread.sleep(7000);
			WelnetecDDSTopics.WelnetecObservation obs = new WelnetecDDSTopics.WelnetecObservation();
			obs.name = "O13";
			// Observations in a group are delivered back to back with a null timestamp, which
			// onDataAvailable never reads.
			handler.onDataAvailable(obs, null);
			obs = new WelnetecDDSTopics.WelnetecObservation();
			obs.name = "O7";
			handler.onDataAvailable(obs, null);
			
			Thread.sleep(73000);
			obs = new WelnetecDDSTopics.WelnetecObservation();
			obs.name = "O11";
			handler.onDataAvailable(obs, null);
			obs = new WelnetecDDSTopics.WelnetecObservation();
			obs.name = "O4";
			handler.onDataAvailable(obs, null);
			obs = new WelnetecDDSTopics.WelnetecObservation();
			obs.name = "O20";
			handler.onDataAvailable(obs, null);
			
			
			Thread.sleep(36000);
			obs = new WelnetecDDSTopics.WelnetecObservation();
			obs.name = "O11";
			handler.onDataAvailable(obs, null);
			obs = new WelnetecDDSTopics.WelnetecObservation();
			obs.name = "O4";
			handler.onDataAvailable(obs, null);
			obs = new WelnetecDDSTopics.WelnetecObservation();
			obs.name = "O19";
			handler.onDataAvailable(obs, null);
			
			Thread.sleep(50000);
			obs = new WelnetecDDSTopics.WelnetecObservation();
			obs.name = "O11";
			handler.onDataAvailable(obs, null);
			obs = new WelnetecDDSTopics.WelnetecObservation();
			obs.name = "O4";
			handler.onDataAvailable(obs, null);
			obs = new WelnetecDDSTopics.WelnetecObservation();
			obs.name = "O20";
			handler.onDataAvailable(obs, null);
			
			Thread.sleep(43000);
			obs = new WelnetecDDSTopics.WelnetecObservation();
			obs.name = "O9";
			handler.onDataAvailable(obs, null);
			obs = new WelnetecDDSTopics.WelnetecObservation();
			obs.name = "O2";
			handler.onDataAvailable(obs, null);
			
		} catch (InterruptedException e) {
			// stopped
		} catch (Exception e) {
			// Any other exception is printed, and the remaining groups are skipped.
			e.printStackTrace();
		}
	}
}
