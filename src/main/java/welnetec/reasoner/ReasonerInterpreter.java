/*
 * Loads a Bayesian network model, runs it in an executor, and routes each batch of estimates to
 * the console, a chart, an optional CSV file and an optional DDS writer. init must run first. It
 * builds the model, creates the executor, registers the inner FeedbackHandler as the executor's
 * observer and, with DDS enabled, passes that handler to the observation reader. Observations
 * enter through onDataAvailable as evidence, and the executor's estimate notifications come back
 * through update. Typed command lines are matched by name against the subclass's command table and
 * run against the executor. The CSV stream is shared by update and setCsvSaving under csvMutex.
 */
package welnetec.reasoner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.omg.dds.core.Time;

import welnetec.dds.WelnetecDDSException;
import welnetec.dds.WelnetecDDSListener;
import welnetec.dds.WelnetecEstimateWriter;
import welnetec.dds.WelnetecObservationReader;
import welnetec.reasoner.bayesnet.BNetEstimates;
import welnetec.reasoner.bayesnet.BNetModel;
import welnetec.reasoner.bayesnet.BNetModelBuilder;
import welnetec.reasoner.bayesnet.BNetModelExecutor;
import welnetec.reasoner.bayesnet.BNetPropertyNode;
import welnetec.reasoner.bayesnet.v3.BNetModelBuilderImpl;

/**
 * This class interprets the commands to create a Bayesian network model execution and manages its results.
 */
public abstract class ReasonerInterpreter {
	
	// Constants
	private final DateTimeFormatter CONSOLE_DATE_FORMAT = DateTimeFormatter.ofPattern("'['dd-MM-yyyy HH:mm:ss.SSS'] '");
	/**
	 * Used only inside setCsvSaving while csvMutex is held, so each file name carries the local
	 * time to the second.
	 */
	private final SimpleDateFormat FILENAME_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");
	/**
	 * Separates CSV columns, while CSV_OBS_SEPARATOR joins the evidence names inside the single
	 * last column so they cannot shift the columns.
	 */
	private final String CSV_COL_SEPARATOR = ",";
	private final String CSV_OBS_SEPARATOR = ":";
	
	// Fields
	private boolean initialized = false;
	private boolean verbose;
	private BNetModelExecutor modelExecutor;
	private WelnetecObservationReader observationReader;
	private WelnetecEstimateWriter estimateWriter;
	protected FeedbackHandler feedbackHandler;
	private File csvFile;
	private FileOutputStream csvFileOutputStream;
	/**
	 * Lock shared by update's row writes and setCsvSaving's close/reopen of csvFileOutputStream.
	 */
	private Object csvMutex = new Object();
	private BNetModelBuilder modelBuilder = new BNetModelBuilderImpl();
	
	/**
	 * Auxiliar inner class for DDS
	 */
	protected class FeedbackHandler extends WelnetecDDSListener<WelnetecDDSTopics.WelnetecObservation> implements Observer {
		
		@Override
		public void update(Observable o, Object arg) {
			// Only estimate notifications from a model executor are handled; any other
			// notification is ignored.
			if (arg instanceof BNetEstimates && o instanceof BNetModelExecutor) {
				BNetEstimates bNetEstimates = (BNetEstimates)arg;
				BNetModelExecutor bNetModelExecutor = (BNetModelExecutor)o;
				// Print results
				if (verbose) {
					printMessage(bNetEstimates.toString());
				}
				// Create a WelnetecEstimate for each property and write in the DDS
				String[] propertyNames = bNetEstimates.getPropertyNames();
				for (int i = 0; i < propertyNames.length; i++) {
					WelnetecDDSTopics.WelnetecEstimate estimate = new WelnetecDDSTopics.WelnetecEstimate();
					estimate.name = propertyNames[i];
					estimate.value = bNetEstimates.getEstimate(propertyNames[i]);
					// Update chart
					updateChart(bNetEstimates.getTimeSlot(), estimate.name, estimate.value);
					// Also write to csv file
					if (csvFileOutputStream != null) {
						try {
							synchronized (csvMutex) {
								// A row is built across the loop: the first property prefixes the
								// slot, and the last one appends the evidence and the newline.
								// With properties A and B valued 0.2 and 0.7 at slot 5 and
								// evidence O1, O2, the writes are "5,0.2," then "0.7,O1:O2\n",
								// matching the header "slot,A,B,Observations". With no property
								// names, nothing is written.
								String row = (i == 0 ? String.valueOf(bNetEstimates.getTimeSlot()) + CSV_COL_SEPARATOR : "") 
									+ String.valueOf(estimate.value)
									+ CSV_COL_SEPARATOR
									+ (i < propertyNames.length-1
										? ""
										: formatObservationsForCsv(bNetModelExecutor.getLastEvidence()) + "\n");
								// Checked again under the lock, since setCsvSaving may have closed
								// and dropped the stream since the check above.
								if (csvFileOutputStream != null)
									csvFileOutputStream.write(row.getBytes("UTF-8"));
							}
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
					}
					// Try to write in the DDS
					try {
						// The writer is null when DDS is disabled or after finish, so estimates
						// then only reach the console, chart and CSV.
						if (estimateWriter != null)
							estimateWriter.write(estimate);
					} catch (WelnetecDDSException e) {
						// A failed DDS write is only printed, and the loop goes on with the next
						// property.
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onDataAvailable(WelnetecDDSTopics.WelnetecObservation observation, Time sourceTimestamp) {
			// Observations that arrive while the executor is stopped are dropped, not queued.
			if (modelExecutor.isRunning()) {
				if (verbose)
					printMessage("A new observation has been received: " + observation.name);
				// Only the observation name becomes evidence; sourceTimestamp is never read, so
				// callers may pass null.
				modelExecutor.newEvidence(observation.name);
			}
		}
		
		/**
		 * Joins evidence with ':', e.g. {"O13", "O7"} gives "O13:O7"; an empty array gives "".
		 */
		private String formatObservationsForCsv(String[] evidence) {
			StringBuilder builder = new StringBuilder();
			int i = 0;
			for (String ev : evidence) {
				if (i != 0)
					builder.append(CSV_OBS_SEPARATOR);
				builder.append(ev);
				i++;
			}
			return builder.toString();
		}
	}
		
	// Methods
	public boolean init(Map<String, Object> args) throws IOException, WelnetecDDSException {
		boolean result;
		// The assignment makes result true only on the first call; later calls return false and
		// change nothing until finish resets the flag.
		if (result = !initialized) {
			verbose = true;
			// Auxiliary objects
			feedbackHandler = new FeedbackHandler();
			// Read arguments
			Boolean enableDDS = (Boolean)args.getOrDefault("enabledds", ReasonerArgs.DEFAULT_ENABLE_DDS);
			// The casts require a Long and a String in the map; a value of any other type throws
			// ClassCastException.
			Long periodInMillis = (Long)args.get("periodms");
			String modelpath = (String)args.get("modelpath");
			// Create model
			if (modelpath != null) {
				modelBuilder.load(modelpath);
			} else {
				// Without a model path, the model is read from a resource bundled on the
				// classpath.
				modelBuilder.load(ReasonerInterpreter.class.getClassLoader().getResourceAsStream("roqmereasonermodel.json"));
			}
			// Without a period, the builder's own slot period is kept.
			if (periodInMillis != null) {
				modelBuilder.setSlotPeriod(periodInMillis);
			}
			BNetModel model = modelBuilder.build();
			// The executor must exist before the DDS reader is created, since the handler given to
			// the reader dereferences modelExecutor.
			modelExecutor = new BNetModelExecutor(model);
			modelExecutor.addObserver(feedbackHandler);
			// Initialize DDS
			if (enableDDS) {
				System.out.print("Initializing DDS...");
				observationReader = new WelnetecObservationReader(feedbackHandler);
				estimateWriter = new WelnetecEstimateWriter();
				System.out.print(" OK\n\n");
			}
			// Initialized
			initialized = true;
		}
		return result;
	}
	
	/**
	 * Does nothing unless initialized. It stops the executor, closes DDS and CSV, and clears the
	 * flag so init can rebuild everything.
	 */
	public void finish() throws WelnetecDDSException, IOException {
		if (initialized) {
			// Stop model running
			if (modelExecutor.isRunning()) {
				modelExecutor.stop();
			}
			// Dispose DDS components
			if (observationReader != null) {
				observationReader.close();
				observationReader = null;
			}
			if (estimateWriter != null) {
				estimateWriter.close();
				estimateWriter = null;
			}
			if (csvFileOutputStream != null) {
				csvFileOutputStream.close();
				csvFileOutputStream = null;
			}
			initialized = false;
		}
	}
	
	/**
	 * Enable or disable verbose mode (for cmd output)
	 * @param enabled
	 * @return true if the operation has success, false otherwise.
	 */
	public boolean setVerbose(boolean enabled) {
		// Always succeeds.
		verbose = enabled;
		return true;
	}
	
	/**
	 * Enable or disable saving results in a csv file.
	 * @param outputFolderPath
	 * The path to the output folder where the results will be saved.
	 * If this is null or empty, the save function will be disabled.
	 * If the folder indicated doesn't exist or is not a directory this function will not enable the
	 * saving function.
	 * @return
	 * True if the operation has success, false otherwise.
	 */
	public boolean setCsvSaving(String outputFolderPath) {
		// Stays false when the folder is missing or not a directory, in which case any open CSV
		// stream is left untouched, or when an IOException occurs.
		boolean result = false;
		synchronized (csvMutex) {
			try {
				if (outputFolderPath != null && !outputFolderPath.isEmpty()) {
					File outputFolder = new File(outputFolderPath);
					if (outputFolder.exists() && outputFolder.isDirectory()) {
						// Each successful call closes the previous file and starts a new one with
						// its own header row.
						if (csvFileOutputStream != null) {
							csvFileOutputStream.close();
							csvFileOutputStream = null;
						}
						// csv file name
						String filename = "results_" + FILENAME_DATE_FORMAT.format(new Date()) + ".csv";
						csvFile = outputFolder.toPath().resolve(filename).toFile();
						csvFileOutputStream = new FileOutputStream(csvFile);
						// Columns
						StringBuilder columnNames = new StringBuilder("slot" + CSV_COL_SEPARATOR);
						// Dereferences modelExecutor, so init must have run first.
						for (BNetPropertyNode prop : modelExecutor.getModel().getProperties()) {
							columnNames.append(prop.getName());
							columnNames.append(CSV_COL_SEPARATOR);
						}
						columnNames.append("Observations");
						columnNames.append("\n");
						csvFileOutputStream.write(columnNames.toString().getBytes("UTF-8"));
						result = true;
					}
				} else {
					// A null or empty path disables saving and reports success even if no file was
					// open.
					if (csvFileOutputStream != null) {
						csvFileOutputStream.close();
						csvFileOutputStream = null;
					}
					result = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	// Command execution
	protected abstract static class Command {
		public abstract String getName();
		public abstract String getDescription();
		public String getSyntax() {
			return getName();
		}
		/**
		 * Returns whether the action succeeded; exceptions are caught and reported by execute.
		 */
		public abstract boolean run(BNetModelExecutor model, String... args) throws Exception;
		@Override
		public String toString() {
			return getSyntax() + ":\n  " + getDescription();
		}
	}
	
	protected BNetModelExecutor getModelExecutor() {
		return modelExecutor;
	}
	
	protected abstract Command[] getCommands();
	
	/**
	 * Case-insensitive match where the first command with that name wins; returns null when none
	 * matches.
	 */
	protected Command selectCommand(String cmd) {
		Command result = null;
		boolean found = false;
		Command[] commands = getCommands();
		for (int i = 0; !found && i < commands.length; i++) {
			if (found = commands[i].getName().equalsIgnoreCase(cmd)) {
				result = commands[i];
			}
		}
		return result;
	}
	
	public void execute(String commandLine) {
		// An all-whitespace line splits into an empty array, hence the length check. A line with
		// leading spaces yields an empty first token that matches no command.
		String[] tokens = commandLine.split("\\s+");
		Command command;
		boolean executed = false;
		if (tokens.length >= 1 && (executed = (command = selectCommand(tokens[0])) != null)) {
			// With no arguments, run receives an empty varargs array.
			if (tokens.length == 1) {
				execute(command);
			} else {
				// Tokens after the name become the arguments, e.g. "cmd a b" calls run(executor,
				// "a", "b").
				execute(command, Arrays.copyOfRange(tokens, 1, tokens.length));
			}
		}
		// An unknown or empty line prints an error followed by the full command list.
		if (!executed) {
			printError("Command not recognized");
			printHelp();
		}
	}
	
	protected void execute(Command command, String... args) {
		try {
			printMessage("Executing \"" + command.getName() + "\"...");
			// Prints "ok" or "failed" from run's result; any exception is reported instead of
			// propagating to the caller.
			printMessage(command.run(modelExecutor, args) ? "ok" : "failed");
		} catch (Exception e) {
			printError("An error occurred executing \"" + command.getName() + "\"");
			e.printStackTrace();
		}
	}

	protected void printHelp() {
		print("-- HELP --");
		for (Command command : getCommands()) {
			print(command.toString());
		}
		print("");
	}
	
	protected void printMessage(String msg) {
		StringBuilder builder = new StringBuilder();
		builder.append("  ");
		// The pattern already ends with a space, so lines read "  [dd-MM-yyyy HH:mm:ss.SSS] msg".
		builder.append(CONSOLE_DATE_FORMAT.format(LocalDateTime.now()));
		builder.append(msg);
		print(builder.toString());
	}
	
	protected void printError(String error) {
		StringBuilder builder = new StringBuilder();
		// Error lines are preceded by a blank line.
		builder.append("\n  ");
		builder.append(CONSOLE_DATE_FORMAT.format(LocalDateTime.now()));
		builder.append(" Error: ");
		builder.append(error);
		print(builder.toString());
	}
	
	// Abstract methods
	protected abstract void print(String text);
	/**
	 * Called once per property for every estimate batch, with the batch's time slot.
	 */
	protected abstract void updateChart(int slot, String name, double value);
}
