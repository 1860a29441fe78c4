// Stand-in for a DDS implementation: a small provider of the OMG DDS Java 5 API that carries
// samples between the participants of this machine over loopback UDP. Only the members that the
// project calls work; every other one throws UnsupportedOperationException.
package loopbackdds;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.omg.dds.core.ModifiableTime;
import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.Time;
import org.omg.dds.core.status.Status;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.domain.DomainParticipantFactory;
import org.omg.dds.domain.DomainParticipantFactoryQos;
import org.omg.dds.domain.DomainParticipantListener;
import org.omg.dds.domain.DomainParticipantQos;

/**
 * The provider, selected by the system property org.omg.dds.serviceClassName.
 */
public class LoopbackServiceEnvironment extends ServiceEnvironment {
	private final ParticipantFactory participantFactory = new ParticipantFactory();
	private final ServiceProviderInterface spi = proxy(ServiceProviderInterface.class, this);

	public LoopbackServiceEnvironment(Map<String, Object> environment) {
	}

	@Override
	public ServiceProviderInterface getSPI() {
		return spi;
	}

	/**
	 * Called through the service provider interface
	 */
	public DomainParticipantFactory getParticipantFactory() {
		return participantFactory;
	}

	/**
	 * An instance of an OMG interface whose methods run the target's public methods of the same
	 * signature; the others throw UnsupportedOperationException.
	 */
	static <T> T proxy(Class<T> type, Object target) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Method implementation;
			try {
				implementation = target.getClass().getMethod(method.getName(), method.getParameterTypes());
			} catch (NoSuchMethodException e) {
				throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
			}
			try {
				return implementation.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
	}

	private class ParticipantFactory extends DomainParticipantFactory {
		@Override
		public DomainParticipant createParticipant() {
			return new LoopbackParticipant(LoopbackServiceEnvironment.this).asParticipant();
		}

		@Override
		public DomainParticipant createParticipant(int domainId) {
			// Only the no-argument form works here, and it puts every participant of the machine
			// on the same loopback ports. A DDS factory instead creates a participant on the given
			// domain.
			throw new UnsupportedOperationException();
		}

		@Override
		public DomainParticipant createParticipant(int domainId, DomainParticipantQos qos, DomainParticipantListener listener,
				Collection<Class<? extends Status>> statuses) {
			throw new UnsupportedOperationException();
		}

		@Override
		public DomainParticipant lookupParticipant(int domainId) {
			throw new UnsupportedOperationException();
		}

		@Override
		public DomainParticipantFactoryQos getQos() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setQos(DomainParticipantFactoryQos qos) {
			throw new UnsupportedOperationException();
		}

		@Override
		public DomainParticipantQos getDefaultParticipantQos() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void setDefaultParticipantQos(DomainParticipantQos qos) {
			throw new UnsupportedOperationException();
		}

		@Override
		public ServiceEnvironment getEnvironment() {
			return LoopbackServiceEnvironment.this;
		}
	}

	/**
	 * A sample's source timestamp, in milliseconds
	 */
	static class LoopbackTime extends Time {
		private static final long serialVersionUID = 1L;
		private final long millis;
		private final transient ServiceEnvironment environment;

		LoopbackTime(long millis, ServiceEnvironment environment) {
			this.millis = millis;
			this.environment = environment;
		}

		@Override
		public long getTime(TimeUnit unit) {
			return unit.convert(millis, TimeUnit.MILLISECONDS);
		}

		@Override
		public long getRemainder(TimeUnit unit, TimeUnit remainderUnit) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isValid() {
			// Always true here. A DDS Time reports false for an invalid timestamp.
			return true;
		}

		@Override
		public ModifiableTime modifiableCopy() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int compareTo(Time other) {
			return Long.compare(millis, other.getTime(TimeUnit.MILLISECONDS));
		}

		@Override
		public ServiceEnvironment getEnvironment() {
			return environment;
		}
	}
}
