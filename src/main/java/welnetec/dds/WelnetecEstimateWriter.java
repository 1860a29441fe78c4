/*
 * Creates, on the inherited participant, a topic named after the simple name of the
 * WelnetecEstimate class and one data writer on a new publisher. Each call to write sends one
 * estimate through that writer. Any middleware failure, a write timeout included, becomes a
 * WelnetecDDSException.
 */
package welnetec.dds;

import java.util.concurrent.TimeoutException;

import org.omg.dds.pub.DataWriter;
import org.omg.dds.topic.Topic;

import welnetec.reasoner.WelnetecDDSTopics.WelnetecEstimate;

/**
 * Publishes the estimates on the DDS topic "WelnetecEstimate".
 */
public class WelnetecEstimateWriter extends WelnetecDDSParticipant {
	private DataWriter<WelnetecEstimate> writer;

	public WelnetecEstimateWriter() throws WelnetecDDSException {
		try {
			Topic<WelnetecEstimate> topic = participant.createTopic(WelnetecEstimate.class.getSimpleName(), WelnetecEstimate.class);
			writer = participant.createPublisher().createDataWriter(topic);
		} catch (RuntimeException e) {
			throw new WelnetecDDSException(e);
		}
	}

	public void write(WelnetecEstimate estimate) throws WelnetecDDSException {
		try {
			writer.write(estimate);
		} catch (TimeoutException | RuntimeException e) {
			throw new WelnetecDDSException(e);
		}
	}
}
