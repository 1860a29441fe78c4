package welnetec.dds;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.sub.DataReader;
import org.omg.dds.topic.Topic;

import welnetec.reasoner.WelnetecDDSTopics.WelnetecObservation;

/**
 * Reads the observations published on the DDS topic "WelnetecObservation" and hands them to a listener.
 */
public class WelnetecObservationReader {
	private DomainParticipant participant;

	public WelnetecObservationReader(WelnetecDDSListener<WelnetecObservation> listener) throws WelnetecDDSException {
		try {
			ServiceEnvironment env = ServiceEnvironment.createInstance(WelnetecObservationReader.class.getClassLoader());
			participant = DomainParticipantFactory.getInstance(env).createParticipant();
			Topic<WelnetecObservation> topic = participant.createTopic(WelnetecObservation.class.getSimpleName(), WelnetecObservation.class);
			DataReader<WelnetecObservation> reader = participant.createSubscriber().createDataReader(topic);
			reader.setListener(listener);
		} catch (RuntimeException e) {
			throw new WelnetecDDSException(e);
		}
	}

	public void close() throws WelnetecDDSException {
		try {
			participant.close();
		} catch (RuntimeException e) {
			throw new WelnetecDDSException(e);
		}
	}
}
