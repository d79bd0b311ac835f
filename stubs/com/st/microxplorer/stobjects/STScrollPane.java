package com.st.microxplorer.stobjects;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * Stand-in for the host application's scroll pane: a plain JScrollPane.
 */
public class STScrollPane extends JScrollPane {

	public STScrollPane(Component view) {
		super(view);
	}
}
