package welnetec.reasoner;

/**
 * The types of the DDS topics the reasoner reads and writes.
 */
public class WelnetecDDSTopics {
	/**
	 * An observation, by name, read from the DDS
	 */
	public static class WelnetecObservation {
		public String name;
	}

	/**
	 * A property's estimate, written to the DDS every slot
	 */
	public static class WelnetecEstimate {
		public String name;
		public double value;
	}
}
