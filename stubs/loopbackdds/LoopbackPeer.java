// Stand-in for the other programs of the DDS domain: publishes each of its arguments as a
// WelnetecObservation, then prints every WelnetecEstimate it receives ("name value", a line each)
// until it is stopped.
package loopbackdds;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.Time;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.pub.DataWriter;

import welnetec.dds.WelnetecDDSListener;
import welnetec.reasoner.WelnetecDDSTopics.WelnetecEstimate;
import welnetec.reasoner.WelnetecDDSTopics.WelnetecObservation;

public class LoopbackPeer {
	public static void main(String[] args) throws Exception {
		ServiceEnvironment env = ServiceEnvironment.createInstance(LoopbackPeer.class.getClassLoader());
		DomainParticipant participant = DomainParticipantFactory.getInstance(env).createParticipant();
		participant.createSubscriber()
				.createDataReader(participant.createTopic(WelnetecEstimate.class.getSimpleName(), WelnetecEstimate.class))
				.setListener(new WelnetecDDSListener<WelnetecEstimate>() {
					@Override
					public void onDataAvailable(WelnetecEstimate estimate, Time sourceTimestamp) {
						System.out.println(estimate.name + " " + estimate.value);
					}
				});
		DataWriter<WelnetecObservation> writer = participant.createPublisher()
				.createDataWriter(participant.createTopic(WelnetecObservation.class.getSimpleName(), WelnetecObservation.class));
		for (String name : args) {
			WelnetecObservation observation = new WelnetecObservation();
			observation.name = name;
			writer.write(observation);
		}
		Thread.currentThread().join();
	}
}
