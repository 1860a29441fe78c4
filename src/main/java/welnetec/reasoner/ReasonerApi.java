package welnetec.reasoner;

import java.util.Map;

import welnetec.reasoner.bayesnet.BNetEstimates;
import welnetec.reasoner.bayesnet.BNetModelExecutor;

/**
 * The reasoner API
 */
public class ReasonerApi
{
	// Default values
	private static final boolean DEFAULT_ENABLE_VERBOSE			= true;
	private static final boolean DEFAULT_ENABLE_DDS				= true;

	// Attributes
	private Map<String, Object> reasonerArgs;
	private ReasonerInterpImpl  reasonerInterp;
	private String  			csvFolderPath;
	private boolean 			verbose;
	private boolean 			started = false;
	
	/**
	 * Constructor
	 * 
	 * @param modelPath 	json model path
	 */
	public ReasonerApi(String modelPath)
	{
		this(modelPath, null, DEFAULT_ENABLE_VERBOSE, DEFAULT_ENABLE_DDS);
	}
	
	/**
	 * Constructor
	 * 
	 * @param modelPath 	json model path
	 * @param csvFolderPath	csv folder path where the results are saving in csv format
	 */
	public ReasonerApi(String modelPath, String csvFolderPath)
	{
		this(modelPath, csvFolderPath, DEFAULT_ENABLE_VERBOSE, DEFAULT_ENABLE_DDS);
	}
	
	/**
	 * Constructor
	 * 
	 * @param modelPath 	json model path
	 * @param csvFolderPath	csv folder path where the results are saving in csv format
	 * @param verbose		if true, it prints relevant messages on console
	 * @param enabledds		if true, it loads the DDS module
	 */
	public ReasonerApi(String modelPath, String csvFolderPath, boolean verbose, boolean enabledds)
	{
		this.csvFolderPath 	= csvFolderPath;
		this.verbose 		= verbose;
		// Only the DDS flag and model path go in, so no period key reaches init. mapOf turns the
		// "enabledds" text back into a Boolean.
		this.reasonerArgs 	= ReasonerArgs.mapOf(new String[] {
					ReasonerArgs.PARAM_KEY_ENABLE_DDS, String.valueOf(enabledds), 
					ReasonerArgs.PARAM_KEY_MODEL_PATH, modelPath });
	}
	
	/**
	 * Constructor
	 * 
	 * @param modelPath 	json model path
	 * @param csvFolderPath	csv folder path where the results are saving in csv format
	 * @param verbose		if true, it prints relevant messages on console
	 * @param enabledds		if true, it loads the DDS module
	 * @param period		period between probabilistic estimates
	 */
	public ReasonerApi(String modelPath, String csvFolderPath, boolean verbose, boolean enabledds, long period)
	{
		this.csvFolderPath 	= csvFolderPath;
		this.verbose 		= verbose;
		// The period travels as text and mapOf turns it back into a Long. It is not checked here,
		// although ReasonerArgs.CheckArgument rejects values that are not greater than zero.
		this.reasonerArgs 	= ReasonerArgs.mapOf(new String[] {
					ReasonerArgs.PARAM_KEY_ENABLE_DDS, String.valueOf(enabledds), 
					ReasonerArgs.PARAM_KEY_MODEL_PATH, modelPath,
					ReasonerArgs.PARAM_KEY_PERIOD_MS, String.valueOf(period) });
	}
	
	/**
	 * Starts the reasoner
	 * 
	 * @return true if the reasoner starts
	 */
	public boolean start()
	{
		boolean result = false;
		if (!started)
		{
			try
			{
				reasonerInterp = new ReasonerInterpImpl();
				reasonerInterp.	init(reasonerArgs);
				
				// Sent either way, since init turns the interpreter's verbose mode on.
				reasonerInterp.execute("verbose " + String.valueOf(verbose));
				
				if (csvFolderPath != null)
					reasonerInterp.execute("csv " + csvFolderPath);
				
				// Sent last, so the verbose and csv settings are already applied when the executor
				// starts.
				reasonerInterp.execute("start");
				// Both flags are set only when every step above returned without throwing. After a
				// failure started stays false, so a later start() builds a fresh interpreter and
				// tries again.
				started 	= true; result = true;
			}
			catch (Exception e)
			{ e.printStackTrace(); }
		}
		return result;
	}
	
	/**
	 * Stops and finishes de reasoner
	 * 
	 * @return true if the reasoner stops
	 */
	public boolean stop()
	{
		boolean result = false;
		if (started)
		{
			try
			{
				reasonerInterp.execute("stop");
				reasonerInterp.finish();
				started = false; result = true;
			}
			catch (Exception e)
			{ e.printStackTrace(); }
		}
		return result;
	}
	
	/**
	 * Inserts a new observation in the model
	 * 
	 * @param obs 	name
	 * 
	 * @return true is it was successful
	 */
	public boolean newEvidence(String obs)
	{
		boolean result = false;
		if (started)
		{
			// The name is appended to an "obs" command line. The result only says that the
			// reasoner was started and the command was issued.
			reasonerInterp.execute("obs " + obs); result = true;
		}
		return result;
	}
	
	/**
	 * Get the last estimates
	 * 
	 * @return the last estimates, or null if the reasoner is not started
	 */
	public BNetEstimates query()
	{
		BNetEstimates result = null;
		if (started)
		{
			result = reasonerInterp.getModelExecutor().query();
		}
		return result;
	}
	
	/**
	 * Interpreter behind the API. It has no help, model or query commands, prints to standard
	 * output and ignores chart updates.
	 */
	protected class ReasonerInterpImpl extends ReasonerInterpreter
	{
		private Command[] commands 	= new Command[] 
			{
				new Command() {
					@Override public String getName() { return "start"; }
					@Override public String getDescription() 
					{ return "It starts the reasoner"; }
					@Override public boolean run(BNetModelExecutor modelExecutor, String... args) 
					{
						boolean result = false;
						// A running executor is not restarted, and the command then returns false.
						if (!modelExecutor.isRunning())
							result = modelExecutor.start();
						
						return result;
					}
				},
				new Command() {
					@Override public String getName() { return "stop"; }
					@Override public String getDescription() 
					{ return "It stops the reasoner"; }
					@Override public boolean run(BNetModelExecutor modelExecutor, String... args) 
					{
						boolean result = false;
						if (modelExecutor.isRunning())
							result = modelExecutor.stop();
						
						return result;
					}
				},
				new Command() {
					@Override public String getName() { return "csv"; }
					@Override public String getSyntax() { return "csv OUTPUT_FOLDER_PATH"; }
					@Override public String getDescription() 
					{ return "It saves the results in csv file"; }
					@Override public boolean run(BNetModelExecutor modelExecutor, String... args) 
					{
						boolean result = false;
						// Without a folder argument the command returns false and csv saving is
						// left as it was.
						if (args.length > 0)
							result = setCsvSaving(args[0]);
						
						return result;
					}
				},
				new Command() {
					@Override public String getName() { return "obs"; }
					@Override public String getSyntax() { return "obs NAME"; }
					@Override public String getDescription() 
					{ return "It simulates a new observation"; }
					@Override public boolean run(BNetModelExecutor modelExecutor, String... args) 
					{
						boolean result;
						// The assignment records whether a name was given. Only the first argument
						// is used as the evidence name.
						if (result = (args.length >= 1))
							modelExecutor.newEvidence(args[0]);
						
						return result;
					}
				},
				new Command() {
					@Override public String getName() { return "verbose"; }
					@Override public String getSyntax() { return "verbose (true|false)"; }
					@Override public String getDescription() 
					{ return "It de/activates the verbose mode"; }
					@Override public boolean run(BNetModelExecutor modelExecutor, String... args) 
					{
						boolean result = false;
						// Only "true" or "false" in any case is accepted. Anything else leaves
						// verbose mode unchanged and returns false.
						if (args.length > 0 && 
							(args[0].equalsIgnoreCase("true") || args[0].equalsIgnoreCase("false")))
							result = setVerbose(Boolean.valueOf(args[0]));
						
						return result;
					}
				} 
			};

		@Override protected Command[] getCommands() { return commands; }
		@Override protected void print(String msg) { System.out.println(msg); }
		@Override protected void updateChart(int timeSlot, String name, double value) {}
	}
}
