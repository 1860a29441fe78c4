// Stand-in for a DDS implementation: a domain participant that sends each sample written, tagged
// with its topic name and encoded with Gson, to every port of a small range on 127.0.0.1, and, once
// it has a reader, binds the first free port of that range and hands what arrives to its readers.
package loopbackdds;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.omg.dds.core.ServiceEnvironment;
import org.omg.dds.core.Time;
import org.omg.dds.core.event.DataAvailableEvent;
import org.omg.dds.core.status.DataAvailableStatus;
import org.omg.dds.domain.DomainParticipant;
import org.omg.dds.pub.DataWriter;
import org.omg.dds.pub.Publisher;
import org.omg.dds.sub.DataReader;
import org.omg.dds.sub.DataReaderListener;
import org.omg.dds.sub.Sample;
import org.omg.dds.sub.Subscriber;
import org.omg.dds.topic.Topic;
import org.omg.dds.topic.TopicDescription;

public class LoopbackParticipant {
	static final int FIRST_PORT = 7400;
	static final int PORT_COUNT = 16;

	private static final Gson GSON = new Gson();
	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private final ServiceEnvironment environment;
	private final Map<String, Class<?>> topicTypes = new HashMap<>();
	private final List<Reader> readers = new ArrayList<>();
	private DatagramSocket receiver;
	private DatagramSocket sender;
	private Thread receiverThread;

	LoopbackParticipant(ServiceEnvironment environment) {
		this.environment = environment;
	}

	DomainParticipant asParticipant() {
		return LoopbackServiceEnvironment.proxy(DomainParticipant.class, this);
	}

	public synchronized Topic<?> createTopic(String name, Class<?> type) {
		topicTypes.put(name, type);
		return LoopbackServiceEnvironment.proxy(Topic.class, new TopicName(name));
	}

	/**
	 * The participant also serves as its publisher and subscriber
	 */
	public Publisher createPublisher() {
		return LoopbackServiceEnvironment.proxy(Publisher.class, this);
	}

	public Subscriber createSubscriber() {
		return LoopbackServiceEnvironment.proxy(Subscriber.class, this);
	}

	public synchronized DataWriter<?> createDataWriter(Topic<?> topic) throws SocketException {
		if (sender == null) {
			sender = new DatagramSocket();
		}
		return LoopbackServiceEnvironment.proxy(DataWriter.class, new Writer(topic.getName()));
	}

	public synchronized DataReader<?> createDataReader(TopicDescription<?> topic) {
		if (receiver == null) {
			receiver = bindFirstFreePort();
			receiverThread = new Thread(this::receive, "loopback-dds-" + receiver.getLocalPort());
			receiverThread.setDaemon(true);
			receiverThread.start();
		}
		Reader reader = new Reader(topic.getName(), topicTypes.get(topic.getName()));
		readers.add(reader);
		return reader.self;
	}

	public void close() {
		Thread thread;
		synchronized (this) {
			if (receiver != null) {
				receiver.close();
			}
			if (sender != null) {
				sender.close();
			}
			thread = receiverThread;
		}
		try {
			if (thread != null && thread != Thread.currentThread()) {
				thread.join();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private DatagramSocket bindFirstFreePort() {
		for (int port = FIRST_PORT; port < FIRST_PORT + PORT_COUNT; port++) {
			try {
				return new DatagramSocket(port, loopback);
			} catch (SocketException e) {
				// taken: try the next one
			}
		}
		throw new IllegalStateException("No free UDP port in " + FIRST_PORT + "-" + (FIRST_PORT + PORT_COUNT - 1));
	}

	private void receive() {
		byte[] buffer = new byte[65507];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				receiver.receive(packet);
				JsonObject message = JsonParser.parseString(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)).getAsJsonObject();
				String topic = message.get("topic").getAsString();
				List<Reader> matching = new ArrayList<>();
				synchronized (this) {
					for (Reader reader : readers) {
						if (reader.topic.equals(topic)) {
							matching.add(reader);
						}
					}
				}
				for (Reader reader : matching) {
					reader.deliver(GSON.fromJson(message.get("data"), reader.type), message.get("time").getAsLong());
				}
			}
		} catch (IOException e) {
			// the socket was closed: the participant is closed
		}
	}

	public static class TopicName {
		private final String name;

		TopicName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	public class Writer {
		private final String topic;

		Writer(String topic) {
			this.topic = topic;
		}

		public void write(Object data) throws IOException {
			JsonObject message = new JsonObject();
			message.addProperty("topic", topic);
			message.addProperty("time", System.currentTimeMillis());
			message.add("data", GSON.toJsonTree(data));
			byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
			for (int port = FIRST_PORT; port < FIRST_PORT + PORT_COUNT; port++) {
				sender.send(new DatagramPacket(bytes, bytes.length, loopback, port));
			}
		}
	}

	public class Reader {
		private final String topic;
		private final Class<?> type;
		private final ConcurrentLinkedQueue<Sample<?>> arrived = new ConcurrentLinkedQueue<>();
		private final DataReader<?> self = LoopbackServiceEnvironment.proxy(DataReader.class, this);
		private volatile DataReaderListener<Object> listener;

		Reader(String topic, Class<?> type) {
			this.topic = topic;
			this.type = type;
		}

		@SuppressWarnings("unchecked")
		public void setListener(EventListener listener) {
			this.listener = (DataReaderListener<Object>) listener;
		}

		/**
		 * Moves the samples that have arrived into the given list
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public List take(List samples) {
			samples.clear();
			for (Sample<?> sample; (sample = arrived.poll()) != null;) {
				samples.add(sample);
			}
			return samples;
		}

		@SuppressWarnings("unchecked")
		void deliver(Object data, long millis) {
			// Every sample is queued until take empties the queue. DDS readers keep only the last
			// sample per instance under the default KEEP_LAST history of depth 1.
			arrived.add(LoopbackServiceEnvironment.proxy(Sample.class, new Arrival(data, new LoopbackServiceEnvironment.LoopbackTime(millis, environment))));
			DataReaderListener<Object> current = listener;
			if (current != null) {
				current.onDataAvailable(new DataAvailable((DataReader<Object>) self));
			}
		}
	}

	public static class Arrival {
		private final Object data;
		private final Time sourceTimestamp;

		Arrival(Object data, Time sourceTimestamp) {
			this.data = data;
			this.sourceTimestamp = sourceTimestamp;
		}

		public Object getData() {
			return data;
		}

		public Time getSourceTimestamp() {
			return sourceTimestamp;
		}
	}

	private class DataAvailable extends DataAvailableEvent<Object> {
		private static final long serialVersionUID = 1L;

		DataAvailable(DataReader<Object> reader) {
			super(reader);
		}

		@Override
		@SuppressWarnings("unchecked")
		public DataReader<Object> getSource() {
			return (DataReader<Object>) source;
		}

		@Override
		public DataAvailableStatus getStatus() {
			// Throws here, where a DDS implementation returns the reader's data-available status.
			throw new UnsupportedOperationException();
		}

		@Override
		public DataAvailableEvent<Object> clone() {
			return new DataAvailable(getSource());
		}

		@Override
		public ServiceEnvironment getEnvironment() {
			return environment;
		}
	}
}
