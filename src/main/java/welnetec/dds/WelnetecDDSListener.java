package welnetec.dds;

import java.util.ArrayList;
import java.util.List;

import org.omg.dds.core.Time;
import org.omg.dds.core.event.DataAvailableEvent;
import org.omg.dds.sub.DataReaderAdapter;
import org.omg.dds.sub.Sample;

/**
 * A DDS reader listener that hands on the data of each sample taken.
 */
public abstract class WelnetecDDSListener<T> extends DataReaderAdapter<T> {

	@Override
	public void onDataAvailable(DataAvailableEvent<T> event) {
		List<Sample<T>> samples = event.getSource().take(new ArrayList<Sample<T>>());
		for (Sample<T> sample : samples) {
			// Samples with no data only tell of a change in an instance's state
			if (sample.getData() != null)
				onDataAvailable(sample.getData(), sample.getSourceTimestamp());
		}
	}

	public abstract void onDataAvailable(T data, Time sourceTimestamp);
}
