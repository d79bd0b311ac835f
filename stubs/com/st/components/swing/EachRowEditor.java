package com.st.components.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;

/**
 * Stand-in for the host application's EachRowEditor: a table cell editor with its own editor
 * component for each cell. A combo box or text field is edited in place, and its selected item
 * or text is the cell value; the edit stops as soon as an item is chosen or Enter is pressed.
 */
public class EachRowEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
	// For each row, the editor component of each column (null where a cell has none)
	protected ArrayList<ArrayList<Component>> components = new ArrayList<ArrayList<Component>>();
	private Component editorComponent;
	private boolean loading = false;

	// The name and the table identify the editor in the host
	public EachRowEditor(String name, JTable table) {
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		editorComponent = row < components.size() ? components.get(row).get(column) : null;
		loading = true;
		if (editorComponent instanceof JComboBox) {
			JComboBox<?> comboBox = (JComboBox<?>) editorComponent;
			comboBox.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
			comboBox.setSelectedItem(value);
			if (!Arrays.asList(comboBox.getActionListeners()).contains(this))
				comboBox.addActionListener(this);
		} else if (editorComponent instanceof JTextField) {
			JTextField textField = (JTextField) editorComponent;
			textField.setText(String.valueOf(value));
			if (!Arrays.asList(textField.getActionListeners()).contains(this))
				textField.addActionListener(this);
		}
		loading = false;
		return editorComponent;
	}

	@Override
	public Object getCellEditorValue() {
		if (editorComponent instanceof JComboBox)
			return ((JComboBox<?>) editorComponent).getSelectedItem();
		if (editorComponent instanceof JTextField)
			return ((JTextField) editorComponent).getText();
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!loading && e.getSource() == editorComponent)
			stopCellEditing();
	}
}
