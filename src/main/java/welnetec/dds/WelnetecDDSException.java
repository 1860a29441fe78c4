package welnetec.dds;

/**
 * A failure of the DDS middleware, wrapping its cause.
 */
public class WelnetecDDSException extends Exception {
	private static final long serialVersionUID = 1L;

	public WelnetecDDSException(Throwable cause) {
		super(cause);
	}
}
