package com.st.microxplorer.plugins.ip.mdma;

import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMAService;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;

// Opens the shipped example data in the view as the host does, and drives it on the event thread
abstract class MdmaTestSupport {
	static final Path DATA_FILE = Paths.get("stubs/mdma-example.txt");

	MDMAService service;
	MdmaPanel panel;
	MdmaTreeTable treeTable;

	@BeforeEach
	void openView() throws Exception {
		open(DATA_FILE);
	}

	void open(Path dataFile) throws Exception {
		service = MDMAService.load(dataFile);
		// Swing components are built on the event thread. invokeAndWait returns only after panel
		// is set.
		edt(() -> panel = new MdmaPanel(service, "MDMA"));
		treeTable = panel.topPanel.treeTable;
	}

	// A copy of the shipped data file with the texts that match a pattern replaced
	static Path dataFile(String regex, String replacement) throws Exception {
		Path file = Files.createTempFile("mdma", ".txt");
		// The copy is deleted when the JVM exits, not after the test.
		file.toFile().deleteOnExit();
		// The pattern is a regular expression, so special characters in it must be escaped.
		return Files.writeString(file, Files.readString(DATA_FILE).replaceAll(regex, replacement));
	}

	static void edt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	// Runs the action and closes the modal dialog that it shows; gives the dialog's message
	static String dialog(Runnable action) throws Exception {
		AtomicReference<String> message = new AtomicReference<String>();
		// The modal dialog blocks the event thread inside the action, so another thread has to
		// find and close it. It polls up to 100 times 25 ms, about 2.5 s, and gives null if no
		// dialog shows.
		Thread closer = new Thread(() -> {
			for (int i = 0; i < 100 && message.get() == null; i++) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						// The message is read from the option pane, which is taken to be the
						// dialog's first content component.
						JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
						message.set(String.valueOf(pane.getMessage()));
						// Disposing on the event thread ends the modal loop, so invokeAndWait in
						// edt can return.
						SwingUtilities.invokeLater(window::dispose);
					}
				}
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.start();
		edt(action);
		// With no dialog, this waits for the whole polling time before null is returned.
		closer.join();
		return message.get();
	}

	// The button of the view with that text or tool tip
	JButton button(Container container, String name) {
		for (Component component : container.getComponents()) {
			if (component instanceof JButton && (name.equals(((JButton) component).getText()) || name.equals(((JButton) component).getToolTipText())))
				return (JButton) component;
			if (component instanceof Container && button((Container) component, name) != null)
				return button((Container) component, name);
		}
		return null;
	}

	void click(String name) throws Exception {
		edt(() -> button(panel, name).doClick());
	}

	// Clicks a button that shows a warning; gives the warning's message
	String clickWarned(String name) throws Exception {
		return dialog(() -> button(panel, name).doClick());
	}

	void select(int... rows) throws Exception {
		edt(() -> {
			// Clearing first leaves exactly the given rows selected. Each added row fires its own
			// selection event.
			treeTable.clearSelection();
			for (int row : rows)
				treeTable.addRowSelectionInterval(row, row);
		});
	}

	// Chooses an item in the combo box that edits the cell, as a user does
	void choose(int row, int column, String item) throws Exception {
		edt(() -> {
			treeTable.editCellAt(row, column);
			((JComboBox<?>) treeTable.getEditorComponent()).setSelectedItem(item);
		});
	}

	static void choose(JComboBox<?> comboBox, String item) throws Exception {
		edt(() -> comboBox.setSelectedItem(item));
	}

	// Types a text into a field and presses Enter
	static void enter(JTextField textField, String text) throws Exception {
		edt(() -> type(textField, text));
	}

	// Enters a wrong text; gives the message of the error dialog
	static String enterWarned(JTextField textField, String text) throws Exception {
		return dialog(() -> type(textField, text));
	}

	private static void type(JTextField textField, String text) {
		textField.setText(text);
		// This fires the action listeners just as pressing Enter would.
		textField.postActionEvent();
	}

	static List<String> items(JComboBox<?> comboBox) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < comboBox.getItemCount(); i++)
			items.add(String.valueOf(comboBox.getItemAt(i)));
		return items;
	}

	// The rows of the tree table, their cells joined by "|"
	List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int row = 0; row < treeTable.getRowCount(); row++) {
			StringBuilder text = new StringBuilder(String.valueOf(treeTable.getValueAt(row, 0)));
			for (int column = 1; column < treeTable.getColumnCount(); column++)
				text.append("|").append(treeTable.getValueAt(row, column));
			rows.add(text.toString());
		}
		return rows;
	}

	// The requests of the controller's request sets of one peripheral, set by set
	List<List<MDMARequest>> requestSets(String peripheral) {
		List<List<MDMARequest>> requestSets = new ArrayList<List<MDMARequest>>();
		// Only the "MDMA" controller's sets are read, the controller that open shows.
		service.getMdmaControllerRequestSets("MDMA").forEach(set -> {
			if (set.getPeripheral().equals(peripheral))
				requestSets.add(set.getRequests());
		});
		return requestSets;
	}

	// One parameter of each request of one peripheral's sets, set by set
	List<List<String>> values(String peripheral, String param) {
		List<List<String>> values = new ArrayList<List<String>>();
		for (List<MDMARequest> requests : requestSets(peripheral)) {
			List<String> setValues = new ArrayList<String>();
			requests.forEach(request -> setValues.add(request.getRequestParameterValue(param)));
			values.add(setValues);
		}
		return values;
	}
}
