/*
 * Creates one DDS domain participant per instance, with a provider loaded through this class's
 * class loader, for subclasses to build topics, publishers and subscribers on. Runtime failures on
 * creating or closing it become WelnetecDDSException.
 */
package welnetec.dds;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantFactory;

/**
 * A participant of the DDS domain, from the provider that the system property
 * org.omg.dds.serviceClassName names.
 */
abstract class WelnetecDDSParticipant {
	protected final DomainParticipant participant;

	protected WelnetecDDSParticipant() throws WelnetecDDSException {
		try {
			// The class loader given here is the one the service environment uses to load the
			// provider class.
			ServiceEnvironment env = ServiceEnvironment.createInstance(WelnetecDDSParticipant.class.getClassLoader());
			participant = DomainParticipantFactory.getInstance(env).createParticipant();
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
