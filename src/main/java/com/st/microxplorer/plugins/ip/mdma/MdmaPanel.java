package com.st.microxplorer.plugins.ip.mdma;

import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.stobjects.STScrollPane;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The MDMA view that the host shows: the tree table of the channels with its buttons, above the
 * panel that edits the selected request.
 */
public class MdmaPanel extends JPanel {
	final MdmaTopPanel topPanel;
	final MdmaBottomPanel bottomPanel;

	public MdmaPanel(MDMAService mdmaService, String controllerName) {
		super(new BorderLayout());
		topPanel = new MdmaTopPanel(mdmaService, controllerName);
		bottomPanel = new MdmaBottomPanel(topPanel.treeTable, mdmaService);
		// Without this listener the bottom panel never hears of selection changes or refreshes in
		// the tree table.
		topPanel.treeTable.addPropertyChangeListener(bottomPanel);
		STScrollPane scrollPane = new STScrollPane(topPanel);
		// After Add Channel, the new channel is scrolled into view
		topPanel.jButtonAddChannel.addActionListener(e -> MdmaTopPanel.scrollToBottom(scrollPane));
		// The scroll pane holds only the top panel, so the editing panel below it stays in view.
		add(scrollPane, BorderLayout.CENTER);
		add(bottomPanel, BorderLayout.SOUTH);
	}
}
