package com.st.microxplorer.plugins.ip.mdma;

import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMARequestSet;
import com.st.microxplorer.mcu.MDMAService;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableModel;

/**
 * Non-hierarchical view of the MDMA requests of the peripherals other than MDMA: one row per
 * request, with its request and its channel. Selection changes are told to the listeners as
 * property changes.
 */
public class MdmaTable extends JTable {
	private final List<MDMARequest> requestList = new ArrayList<MDMARequest>();

	public MdmaTable(MDMAService mdmaService, String controllerName) {
		DefaultTableModel tableModel = new DefaultTableModel(new Object[] { "Request", "Channel" }, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		for (MDMARequestSet mdmaRequestSet : mdmaService.getMdmaControllerRequestSets(controllerName)) {
			// Sets of the MDMA peripheral itself are the channels of the tree table, so this view
			// leaves them out.
			if (!mdmaRequestSet.getPeripheral().equals("MDMA")) {
				for (MDMARequest mdmaRequest : mdmaRequestSet.getRequests()) {
					requestList.add(mdmaRequest);
					// Rows and requestList are filled together, so row i of the model is
					// requestList element i.
					tableModel.addRow(new Object[] { mdmaRequest.getRequestName(), mdmaRequest.getRequestParameterComment("Instance") });
				}
			}
		}
		setModel(tableModel);
	}

	private MDMARequest getRequest(int row) {
		// The row is -1 when nothing is selected. That row, like any row out of range, gives null.
		return row >= 0 && row < requestList.size() ? requestList.get(row) : null;
	}

	public MDMARequest getSelectedRequest() {
		return getRequest(getSelectedRow());
	}

	public MDMARequest getLastSelectedRequest() {
		int row = getSelectionModel().getLeadSelectionIndex();
		// The lead index can remain on a row that was just deselected, so it counts only while
		// that row is still selected.
		return isRowSelected(row) ? getRequest(row) : null;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		super.valueChanged(e);
		// Not yet built, or the selection is still moving
		if (requestList == null || e.getValueIsAdjusting())
			return;
		int[] rows = getSelectedRows();
		if (rows.length == 0)
			firePropertyChange("NoSelection", null, null);
		else if (rows.length == 1)
			firePropertyChange("SingleLineSelection", null, Integer.valueOf(rows[0]));
		else
			firePropertyChange("MultipleLineSelection", null, Integer.valueOf(rows.length));
	}
}
