/*
 * Subclasses EachRowEditor only to expose its inherited components field to callers.
 */
package com.st.microxplorer.plugins.ip.mdma;

import com.st.components.swing.EachRowEditor;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JTable;

// Exposes the editor components of EachRowEditor
public class OpenEachRowEditor extends EachRowEditor {

	public OpenEachRowEditor(String name, JTable table) {
		super(name, table);
	}
	
	/**
	 * Returns the inherited list itself, not a copy, so caller changes alter the editor's own
	 * lists.
	 */
	public ArrayList<ArrayList<Component>> getComponents() {
		return components;
	}

}
