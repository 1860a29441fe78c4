/*
 * Runs the reasoner so that it reads observations from DDS and writes estimates to it, and talks
 * to it through a second participant on the same provider. That peer writes observations on the
 * WelnetecObservation topic and collects every estimate from the WelnetecEstimate topic into a
 * queue. The test passes once a P1 estimate above 0.8 arrives after O13 is sent.
 */
package welnetec.reasoner;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.Time;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.pub.DataWriter;

import welnetec.dds.WelnetecDDSListener;
import welnetec.reasoner.WelnetecDDSTopics.WelnetecEstimate;
import welnetec.reasoner.WelnetecDDSTopics.WelnetecObservation;

class ReasonerDDSTest {

	@Test
	void observationsReadFromDDSMoveTheEstimatesWrittenToDDS() throws Exception {
		ReasonerApi reasoner = new ReasonerApi(null, null, false, true, 50);
		DomainParticipant peer = DomainParticipantFactory
				.getInstance(ServiceEnvironment.createInstance(getClass().getClassLoader())).createParticipant();
		try {
			// The listener is called on a middleware thread, so a blocking queue hands estimates
			// to the test thread.
			BlockingQueue<WelnetecEstimate> estimates = new LinkedBlockingQueue<>();
			peer.createSubscriber()
					.createDataReader(peer.createTopic("WelnetecEstimate", WelnetecEstimate.class))
					.setListener(new WelnetecDDSListener<WelnetecEstimate>() {
						@Override
						public void onDataAvailable(WelnetecEstimate estimate, Time sourceTimestamp) {
							estimates.add(estimate);
						}
					});
			DataWriter<WelnetecObservation> observations = peer.createPublisher()
					.createDataWriter(peer.createTopic("WelnetecObservation", WelnetecObservation.class));
			assertTrue(reasoner.start());
			// A first estimate shows the reasoner is already publishing before the observation is
			// written.
			assertNotNull(estimates.poll(5, TimeUnit.SECONDS));

			WelnetecObservation observation = new WelnetecObservation();
			observation.name = "O13";
			observations.write(observation);
			// O13 strongly reinforces P1, whose reference is 0.5
			boolean moved = false;
			// Polls until a P1 estimate above 0.8 arrives, or until five seconds pass with no
			// estimate at all. Estimates for other properties or below the threshold are skipped.
			for (WelnetecEstimate estimate; !moved && (estimate = estimates.poll(5, TimeUnit.SECONDS)) != null;)
				moved = estimate.name.equals("P1") && estimate.value > 0.8;
			assertTrue(moved);
		} finally {
			// Stop and close run even when an assertion fails, so neither the slot thread nor the
			// peer outlives the test.
			reasoner.stop();
			peer.close();
		}
	}
}
