package welnetec.dds;

import org.omg.dds.sub.DataReader;
import org.omg.dds.topic.Topic;

import welnetec.reasoner.WelnetecDDSTopics.WelnetecObservation;

/**
 * Reads the observations published on the DDS topic "WelnetecObservation" and hands them to a listener.
 */
public class WelnetecObservationReader extends WelnetecDDSParticipant {

	public WelnetecObservationReader(WelnetecDDSListener<WelnetecObservation> listener) throws WelnetecDDSException {
		try {
			Topic<WelnetecObservation> topic = participant.createTopic(WelnetecObservation.class.getSimpleName(), WelnetecObservation.class);
			DataReader<WelnetecObservation> reader = participant.createSubscriber().createDataReader(topic);
			reader.setListener(listener);
		} catch (RuntimeException e) {
			throw new WelnetecDDSException(e);
		}
	}
}
