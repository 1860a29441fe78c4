/*
 * Runs an interactive text session. start turns the execution arguments into a typed map and
 * initializes the interpreter with it, then sends each standard-input line to the interpreter
 * until "bye" or the end of input, and then calls finish. The inner interpreter subclass supplies
 * the command table, sends all printed text to standard output and ignores chart updates. The
 * start and stop commands check isRunning first, so repeating either one returns false and leaves
 * the executor alone.
 */
package welnetec.reasoner;

import java.util.Scanner;

import welnetec.reasoner.bayesnet.BNetModelExecutor;

/**
 * The reasoner console application
 */
public class ReasonerConsoleApp
{
	// Attributes
	private ReasonerInterpImpl reasonerInterp;
	
	/**
	 * Constructor
	 */
	public ReasonerConsoleApp()
	{
		// The interpreter is only built here; it gets the model arguments from init in start, so
		// start must run before any command is executed.
		reasonerInterp = new ReasonerInterpImpl();
	}
	
	/**
	 * Start the app
	 * 
	 * @param args execution parameters
	 */
	public void start(String... args)
	{
		try 
		{
			// A String array selects the String overload of mapOf, which lowercases keys and types
			// values: "modelPath m.json periodMs 500" gives modelpath="m.json" and periodms=500L.
			// A period that is not a whole number makes Long.valueOf throw, which lands in the
			// catch below before the banner is printed.
			reasonerInterp.init(ReasonerArgs.mapOf(args));
			
			System.out.println("------------------------------------------");
			System.out.println("WelneTec Reasoner");
			System.out.println("------------------------------------------\n");
			System.out.println("To exit, please type \"bye\"");
			System.out.println("To show more options, please type \"help\"\n");

			// Closing this scanner at the end of the session also closes System.in.
			Scanner scanner = new Scanner(System.in);
			String commandLine;
			// Every line except "bye" (any case) is sent to the interpreter. The end of input ends
			// the session as "bye" does.
			while (scanner.hasNextLine() && !(commandLine=scanner.nextLine()).equalsIgnoreCase("bye"))
				reasonerInterp.execute(commandLine);
			scanner.close();
			
			// Runs after "bye" or the end of input.
			reasonerInterp.finish();
		}
		catch (Exception e) 
		{ e.printStackTrace(); }
	}
	
	protected class ReasonerInterpImpl extends ReasonerInterpreter
	{
		/**
		 * Returned by getCommands; each entry pairs a name, optional syntax and help text with a
		 * run method that receives the model executor and the command's arguments and reports
		 * success as a boolean.
		 */
		private Command[] commands 	= new Command[] 
			{
				new Command() {
					@Override public String getName() { return "help"; }
					@Override public String getDescription() 
					{ return "It shows the program options"; }
					@Override public boolean run(BNetModelExecutor modelExecutor, String... args) 
					{
						printHelp();
						return true;
					}
				},
				new Command() {
					@Override public String getName() { return "start"; }
					@Override public String getDescription() 
					{ return "It starts the reasoner"; }
					@Override public boolean run(BNetModelExecutor modelExecutor, String... args) 
					{
						boolean result = false;
						// On a running executor nothing is called and the command reports false.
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
					@Override public String getName() { return "model"; }
					@Override public String getDescription() 
					{ return "It shows model info"; }
					@Override public boolean run(BNetModelExecutor modelExecutor, String... args) 
					{
						// The model's toString is sent through printMessage, so it appears on
						// standard output via print below.
						printMessage(modelExecutor.getModel().toString());
						return true;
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
						// Only "true" or "false" in any case is accepted; "yes" or no argument
						// returns false and keeps the current mode.
						if (args.length > 0 && 
							(args[0].equalsIgnoreCase("true") || args[0].equalsIgnoreCase("false")))
							result = setVerbose(Boolean.valueOf(args[0]));
						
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
						// Only the first argument is used as the folder; any further words are
						// ignored.
						if (args.length > 0)
							result = setCsvSaving(args[0]);
						
						return result;
					}
				},
				new Command() {
					@Override public String getName() { return "query"; }
					@Override public String getDescription() 
					{ return "It shows the last estimate"; }
					@Override public boolean run(BNetModelExecutor modelExecutor, String... args) 
					{
						printMessage(modelExecutor.query().toString());
						return true;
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
						// The assignment makes the result true exactly when a name is given, and
						// the evidence is posted only then; extra arguments are ignored.
						if (result = (args.length >= 1))
							modelExecutor.newEvidence(args[0]);
						
						return result;
					}
				} 
			};
			
		@Override protected Command[] getCommands() { return commands; }
		@Override protected void print(String msg) { System.out.println(msg); }
		/**
		 * The console has no charts, so the values the interpreter reports here are discarded.
		 */
		@Override protected void updateChart(int timeSlot, String name, double value) {}
	}
}
