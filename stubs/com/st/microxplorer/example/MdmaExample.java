package com.st.microxplorer.example;

import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.plugins.ip.mdma.MdmaBottomPanel;
import com.st.microxplorer.plugins.ip.mdma.MdmaPanel;
import com.st.microxplorer.plugins.ip.mdma.MdmaTable;

import java.awt.BorderLayout;
import java.io.IOException;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Example that stands in for the host application: it loads a data file (the first argument, else
 * the shipped one) into the service and shows, for the first controller of the file, the MDMA
 * view and the flat table of the requests of the other peripherals with its own bottom panel.
 */
public class MdmaExample {
	static final String DATA_FILE = "stubs/mdma-example.txt";

	public static void main(String[] args) throws IOException {
		MDMAService mdmaService = MDMAService.load(Paths.get(args.length > 0 ? args[0] : DATA_FILE));
		String controllerName = mdmaService.getControllerNames().get(0);
		SwingUtilities.invokeLater(() -> {
			JFrame frame = new JFrame("MDMA configuration - " + controllerName);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			MdmaTable table = new MdmaTable(mdmaService, controllerName);
			MdmaBottomPanel tableBottomPanel = new MdmaBottomPanel(table, mdmaService);
			table.addPropertyChangeListener(tableBottomPanel);
			JPanel flatPanel = new JPanel(new BorderLayout());
			flatPanel.add(new JScrollPane(table), BorderLayout.CENTER);
			flatPanel.add(tableBottomPanel, BorderLayout.SOUTH);
			JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new MdmaPanel(mdmaService, controllerName), flatPanel);
			frame.add(splitPane);
			frame.setSize(1000, 900);
			frame.setVisible(true);
			splitPane.setDividerLocation(0.5);
		});
	}
}
