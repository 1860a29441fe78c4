package welnetec.reasoner;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;

/**
 * This class parses the arguments indicated in the console and check them.
 * If they are correct, also select which app needs to be executed and the use of the GUI.
 */
public class ReasonerLauncher {
	
	// Constants
	private static final String OPT_KEY_DDS_DISABLED = "-nodds";
	private static final String OPT_KEY_GUI_ENABLED = "-gui";
	private static final String OPT_KEY_MODEL_PATH = "-model";
	private static final String OPT_KEY_PERIOD_MS = "-period";
	
	public static void main(String[] args) {
		// Parse arguments
		List<String> arguments = new ArrayList<>();
		boolean enableGui = false;
		// Options are case-insensitive, and unknown ones are ignored. A -model or -period given as
		// the last argument, with no value, is ignored.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase(OPT_KEY_DDS_DISABLED)) {
				arguments.add("enabledds");
				arguments.add("false");
			} else if (args[i].equalsIgnoreCase(OPT_KEY_GUI_ENABLED)) {
				enableGui = true;
			} else if (args[i].equalsIgnoreCase(OPT_KEY_MODEL_PATH)) {
				if (i+1 < args.length) {
					String modelPath = args[++i];
					arguments.add("modelpath");
					arguments.add(modelPath);
				}
			} else if (args[i].equalsIgnoreCase(OPT_KEY_PERIOD_MS)) {
				if (i+1 < args.length) {
					String period = args[++i];
					arguments.add("periodms");
					arguments.add(period);
				}
			}
		}
		// Nothing is launched unless every collected pair validates.
		if (ReasonerArgs.validate(arguments)) {
			String[] appArgs = new String[arguments.size()];
			arguments.toArray(appArgs);
			// Launch the application
			if (enableGui) {
				Application.launch(ReasonerGuiApp.class, appArgs);
			} else {
				new ReasonerConsoleApp().start(appArgs);
			}
		} else {
			System.err.println("One or more arguments are invalid");
		}
	}
}
