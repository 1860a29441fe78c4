/*
 * Launches the JavaFX application on a thread of its own and drives it by typing into the console
 * tab's text field. It then reads the charts and the console text back. All scene access goes
 * through onFxThread, which runs the work on the FX application thread and waits for its result. A
 * second test starts and stops the scripted observation feed twice and times each stop.
 */
package welnetec.reasoner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

class ReasonerGuiAppTest {

	/**
	 * The FutureTask carries the callable's result or exception back to the waiting caller, and
	 * get throws TimeoutException after ten seconds.
	 */
	private static <T> T onFxThread(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<>(task);
		Platform.runLater(future);
		return future.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Makes up to 200 tries, 100 ms apart, to find the first open window that already has a scene.
	 */
	private static Stage awaitStage() throws Exception {
		for (int tries = 0; tries < 200; tries++) {
			try {
				Stage stage = onFxThread(() -> (Stage) Window.getWindows().stream().findFirst().orElse(null));
				if (stage != null && stage.getScene() != null)
					return stage;
			} catch (IllegalStateException toolkitNotStartedYet) {
			}
			Thread.sleep(100);
		}
		throw new AssertionError("The window did not open");
	}

	private static void type(TextField field, String command) throws Exception {
		// Setting the text and firing an ActionEvent mimics entering the command in the field.
		onFxThread(() -> { field.setText(command); field.fireEvent(new ActionEvent()); return null; });
	}

	private static List<XYChart.Data<Number, Number>> points(TabPane tabs, int tab) throws Exception {
		// Copies the points of the first series of the chart in the given tab, so the list stays
		// fixed while it is read off the FX thread.
		return onFxThread(() -> List.copyOf(((LineChart<Number, Number>) tabs.getTabs().get(tab).getContent()).getData().get(0).getData()));
	}

	@Test
	void typedCommandsDriveOneChartPerProperty() throws Exception {
		// Application.launch blocks until the application exits, so it runs on a separate thread
		// that is joined at the end.
		Thread app = new Thread(() -> Application.launch(ReasonerGuiApp.class, "enabledds", "false", "periodms", "50"));
		app.start();
		Stage stage = awaitStage();
		TabPane tabs = (TabPane) stage.getScene().getRoot();
		VBox console = (VBox) tabs.getTabs().get(0).getContent();
		TextArea text = (TextArea) console.getChildren().get(0);
		TextField field = (TextField) console.getChildren().get(1);

		assertEquals("WelneTec Reasoner", stage.getTitle());
		// Tab 0 holds the console, and one tab per property follows it.
		assertEquals(List.of("Console", "P1", "P2"), tabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList()));
		for (String command : new String[] { "start", "obs O13" }) {
			type(field, command);
		}
		Thread.sleep(500);
		List<XYChart.Data<Number, Number>> p1 = points(tabs, 1);
		assertTrue(p1.size() >= 5);
		// O13 reinforces P1: its chart, in percent, moves well above the reference of 50
		assertTrue(p1.stream().anyMatch(point -> point.getYValue().intValue() > 80));
		// P2 gets no evidence, so every point sits at its reference of 70 percent.
		assertTrue(points(tabs, 2).stream().allMatch(point -> point.getYValue().intValue() == 70));

		for (String command : new String[] { "xlen 5", "xlen 0", "xlen abc", "nonsense" }) {
			type(field, command);
		}
		Thread.sleep(300);
		// After "xlen 5" both charts hold five points. "xlen 0" and "xlen abc" are the two
		// failures counted below, and "nonsense" brings up the help text.
		assertEquals(5, points(tabs, 1).size());
		assertEquals(5, points(tabs, 2).size());
		String shown = onFxThread(text::getText);
		assertTrue(shown.contains("Slot "));
		assertEquals(2, shown.split("failed", -1).length - 1);
		assertTrue(shown.contains("Command not recognized") && shown.contains("-- HELP --") && shown.contains("xlen INT"));

		// closing the window ends the application
		onFxThread(() -> { stage.close(); return null; });
		app.join(5000);
		assertFalse(app.isAlive());
	}

	@Test
	void scriptedFeedStopsAtOnceAndStartsAgain() throws Exception {
		WelnetecObservationTest feed = new WelnetecObservationTest(null);
		for (int run = 0; run < 2; run++) {
			feed.start();
			assertTrue(feed.thread.isAlive());
			long begin = System.nanoTime();
			feed.stop();
			// Each stop must end the thread in under a second, and the second run proves the feed
			// can start again after a stop.
			assertTrue(System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(1));
			assertFalse(feed.thread.isAlive());
		}
	}
}
