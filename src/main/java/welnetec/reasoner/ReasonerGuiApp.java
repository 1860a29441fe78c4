/*
 * Shows a JavaFX window with a console tab and one line-chart tab per model property. start reads
 * the raw launch parameters, initializes the interpreter, builds the tabs from the model's
 * properties, sends each line typed into the text field to the interpreter, shows the window and
 * then starts a WelnetecObservationTest fed by the interpreter's feedbackHandler. The interpreter
 * subclass moves output onto the JavaFX thread: printed text goes to the text area, and each
 * reported value is scaled to a percentage and appended to its property's series, which is kept at
 * most chartXlength points long. The xlen command changes that length and trims the existing
 * series. stop stops the test and then finishes the interpreter.
 */
package welnetec.reasoner;

import java.util.HashMap;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Data;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import welnetec.reasoner.bayesnet.BNetModelExecutor;
import welnetec.reasoner.bayesnet.BNetPropertyNode;

/**
 * Graphical user interface application class
 * 
 * Console: welnetec.reasoner.ReasonerGuiApp OPTIONS
 */
public class ReasonerGuiApp extends Application
{
	/**
	 * Number of points each chart keeps before the oldest is dropped; the xlen command changes it
	 * while running.
	 */
	private static final int DEFAULT_CHART_X_LEN = 60;
	
	// Attributes
	private TextArea 						textArea  			= new TextArea();
	private TextField 						textField 			= new TextField();
	private TabPane 						tabpane 			= new TabPane();
	/**
	 * Built when the application object is created, but only initialized with the model arguments
	 * in start.
	 */
	private ReasonerInterpImpl  			reasonerInterp 		= new ReasonerInterpImpl();
	private int 							chartXlength 		= DEFAULT_CHART_X_LEN;
	/**
	 * Maps a property name, which is also its tab title, to the series drawn in that tab; filled
	 * by createPropertyTab and read by updateChart and xlen.
	 */
	private HashMap<String, Series<Number, Number>> charts 		= new HashMap<>();
	
	/**
	 * Created in start once the interpreter is initialized, and started only after the window is
	 * shown.
	 */
	private WelnetecObservationTest test;
	
	@Override
	public void start(Stage stage)
	{
		try
		{			
			// Raw parameters alternate name and value; the List overload of mapOf lowercases the
			// keys and types enabledds and periodms values.
			List<String> params = getParameters().getRaw();
			reasonerInterp.init(ReasonerArgs.mapOf(params));
			// The test is given the interpreter's feedbackHandler.
			test = new WelnetecObservationTest(reasonerInterp.feedbackHandler);
			
			// Create a tab for console
			createConsoleTab(tabpane);

			// Create one tab for each property
			for (BNetPropertyNode prop : reasonerInterp.getModelExecutor().getModel().getProperties())
				createPropertyTab(tabpane, prop.getName());
			
			textField.setOnAction(new EventHandler<ActionEvent>() {
				@Override public void handle(ActionEvent event) {
					// The field is cleared only after execute returns, so a command that throws
					// leaves its text in the field.
					reasonerInterp.execute(textField.getText()); textField.setText("");
				}});
			
			// Compose the GUI
			tabpane.setMinSize(620, 350);
			// No explicit scene size is given, so the scene takes its size from the tab pane's
			// minimum of 620 by 350.
			Scene scene = new Scene(tabpane);
			stage.setScene(scene);
			stage.setTitle("WelneTec Reasoner");
			stage.show();
			test.start();
		}
		catch (Exception e) 
		{ 
			e.printStackTrace();
			// Without a window JavaFX would keep running, so the program ends here.
			Platform.exit();
		}
	}
	
	@Override
	public void stop()
	{
		try 
		{
			super.stop();
			// null when start failed before creating it
			if (test != null)
				test.stop();
			// The interpreter is finished after the test is stopped.
			reasonerInterp.finish();
		}
		catch (Exception e) 
		{ e.printStackTrace(); }
	}

	/**
	 * Create an tab for console content
	 * 
	 * @param tabpane 	container
	 */
	private void createConsoleTab(TabPane tabpane)
	{
		VBox vbox = new VBox();

		// Text field
		textField.setPromptText("Type here");

		// Text area
		textArea.setPrefColumnCount(20);
		textArea.autosize();
		textArea.setEditable(false);
		// The binding makes the text area take the VBox's height, with the input field below it.
		textArea.prefHeightProperty().bind(vbox.heightProperty());
		
		vbox.getChildren().addAll(textArea, textField);
		vbox.setStyle("-fx-padding: 10;");

		Tab tab = new Tab("Console");
		tab.setContent(vbox);
		tab.setClosable(false);
		tabpane.getTabs().add(tab);
	}

	/**
	 * Create a tab for a property
	 * 
	 * @param tabpane 	container
	 * @param title		tab title
	 */
	private void createPropertyTab(TabPane tabpane, String title)
	{		
		// Axes
		final NumberAxis xAxis = new NumberAxis();
		final NumberAxis yAxis = new NumberAxis();
		xAxis.setAnimated(false);
		xAxis.setLabel("Tick");
		// Without this the axis would always include zero; here it follows the sliding window of
		// recent tick numbers.
		xAxis.setForceZeroInRange(false);
		yAxis.setAnimated(false);
		yAxis.setLabel("Value %");
		// The fixed 0 to 100 range matches updateChart, which stores each value multiplied by 100.
		yAxis.setAutoRanging(false); yAxis.setLowerBound(0); yAxis.setUpperBound(100);

		// Series
		Series<Number, Number> series = new Series<>();
		// If two properties share a name, the later series replaces the earlier one in the map and
		// only its tab receives updates.
		charts.put(title, series); series.setName("Values");

		// Chart
		LineChart<Number, Number> chart = new LineChart<>(xAxis, yAxis);
		chart.setAnimated(false);
		chart.getData().add(series);
		
		Tab tab = new Tab(title);
		tab.setContent(chart);
		tab.setClosable(false);
		tabpane.getTabs().add(tab);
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
								if (args.length > 0)
									result = setCsvSaving(args[0]);
								
								return result;
							}
						},
						new Command() {
							@Override public String getName() { return "xlen"; }
							@Override public String getSyntax() { return "xlen INT"; }
							@Override public String getDescription() 
							{ return "It sets the length of the X axis in displayed charts"; }
							@Override public boolean run(BNetModelExecutor modelExecutor, String... args) 
							{
								boolean result = false;
								if (args.length >= 1)
								{
									try
									{
										// A non-numeric argument throws NumberFormatException,
										// which the catch below turns into a false result; zero or
										// a negative value also returns false and keeps the
										// length.
										int xlen = Integer.valueOf(args[0]);
										if (xlen > 0)
										{
											// Only shrinking trims data: with a length of 60 and
											// "xlen 20", a series holding 45 points has points 0
											// to 24 removed, leaving the newest 20. Growing just
											// raises the limit.
											if (chartXlength > xlen)
												for (Series<Number,Number> series : charts.values())
												{
													int len;
													if ((len = series.getData().size()) > xlen)
														series.getData().remove(0, len-xlen);
												}
											chartXlength = xlen; result = true;
										}
									}
									catch (NumberFormatException e) {}
								}
								return result;
							}
						},
						new Command() {
							@Override public String getName() { return "query"; }
							@Override public String getDescription() 
							{ return "It shows the last estimate"; }
							@Override public boolean run(BNetModelExecutor modelExecutor, String... args) 
							{
								// The last estimate's toString goes to printMessage and so to the
								// console tab.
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
								if (result = (args.length >= 1))
									modelExecutor.newEvidence(args[0]);
								
								return result;
							}
						} 
					};

		@Override	
		protected Command[] getCommands() { return commands; }
		
		@Override
		protected void print(String msg) 
		{ 
			// The reasoner's own thread prints too, and the text area belongs to the scene graph,
			// so the text is appended on the JavaFX application thread, as in updateChart.
			Platform.runLater(() -> textArea.appendText(msg + "\n")); 
		}
		
		@Override 
		protected void updateChart(final int timeSlot, final String name, final double value) 
		{
			Platform.runLater(() -> {
				// Values for names without a chart tab are dropped.
				if (charts.containsKey(name))
				{
					ObservableList<Data<Number, Number>> data = charts.get(name).getData();
					
					// Remove the oldest value
					if (data.size() >= chartXlength)
						data.remove(0);
					
					// Add the new value
					data.add(new XYChart.Data<Number, Number>(timeSlot, (int)(value*100)));
				}
			});
		}
	}
}
