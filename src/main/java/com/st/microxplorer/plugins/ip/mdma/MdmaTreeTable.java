package com.st.microxplorer.plugins.ip.mdma;

import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMARequestSet;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.mcu.RefParameter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;

/**
 * Tree table of the MDMA channels with their requests. Each Channel of the model is paired with
 * its MDMARequestSet in the service and each Request with its MDMARequest; the cells are edited
 * with a combo box per row, and a choice is written into the model and the service. Selection
 * changes and refreshes are told to the listeners as property changes.
 */
public class MdmaTreeTable extends JXTreeTable {

	// Reference parameter edited in each column of NoRootTreeTableModel
	private static final String[] COLUMN_PARAMETERS = { null, "Instance", "CircularMode", "Request", "TransferTriggerMode", "Priority" };

	private final MDMAService mdmaService;
	private final String controllerName;
	private final OpenEachRowEditor eachRowEditor;
	private final Map<Channel, MDMARequestSet> requestSetMap = new HashMap<Channel, MDMARequestSet>();
	/**
	 * Both maps are keyed by object identity, because Channel and Request keep Object's equals.
	 * updateRequestMap rebuilds them.
	 */
	private final Map<Request, MDMARequest> requestMap = new HashMap<Request, MDMARequest>();

	public MdmaTreeTable(NoRootTreeTableModel treeTableModel, MDMAService mdmaService, String controllerName) {
		super(treeTableModel);
		this.mdmaService = mdmaService;
		this.controllerName = controllerName;
		// Set before the request map is built. valueChanged checks this field for null because the
		// superclass constructor can fire selection events first.
		eachRowEditor = new OpenEachRowEditor("MdmaTreeTable", this);
		// The per-row editors follow the model's column order
		getTableHeader().setReorderingAllowed(false);
		updateRequestMap();
		// The rows move when a channel is expanded or collapsed: the editors follow them once the
		// view has its new rows
		addTreeExpansionListener(new TreeExpansionListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				// The events come before the view has its new rows. Deferring update lets it build
				// one editor row for each row shown.
				SwingUtilities.invokeLater(() -> update());
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				SwingUtilities.invokeLater(() -> update());
			}
		});
	}

	private NoRootTreeTableModel getNoRootModel() {
		return (NoRootTreeTableModel) getTreeTableModel();
	}

	private Object getNode(int row) {
		TreePath path = getPathForRow(row);
		return path == null ? null : path.getLastPathComponent();
	}

	// The channel of a channel row, or the channel of a request row
	private Channel getChannel(int row) {
		TreePath path = getPathForRow(row);
		// The row must exist: a row with no path throws here. A request row's channel is its
		// parent node.
		return (Channel) (path.getLastPathComponent() instanceof Channel ? path : path.getParentPath()).getLastPathComponent();
	}

	/**
	 * Pairs the channels with the MDMA request sets of the controller, and the requests of each
	 * channel with the requests of its set, in order.
	 */
	public void updateRequestMap() {
		requestSetMap.clear();
		requestMap.clear();
		int channelIndex = 0;
		List<Channel> channelList = getNoRootModel().getChannelList();
		for (MDMARequestSet mdmaRequestSet : mdmaService.getMdmaControllerRequestSets(controllerName)) {
			// Pairing is by order: the k-th MDMA set goes with the k-th channel. With 3 MDMA sets
			// and 2 channels, the third set stays unpaired.
			if (mdmaRequestSet.getPeripheral().equals("MDMA") && channelIndex < channelList.size()) {
				Channel channel = channelList.get(channelIndex++);
				requestSetMap.put(channel, mdmaRequestSet);
				List<MDMARequest> mdmaRequests = mdmaRequestSet.getRequests();
				// Only the shorter list is paired. With 3 requests and 2 MDMA requests, the third
				// request has no MDMARequest until setValueAt creates it.
				for (int i = 0; i < channel.getRequestList().size() && i < mdmaRequests.size(); i++)
					requestMap.put(channel.getRequest(i), mdmaRequests.get(i));
			}
		}
	}

	// The request set of a channel row, else null
	public MDMARequestSet getMdmaRequestSet(int row) {
		Object node = getNode(row);
		return node instanceof Channel ? requestSetMap.get(node) : null;
	}

	// The request of a request row, else null
	public MDMARequest getMdmaRequest(int row) {
		Object node = getNode(row);
		return node instanceof Request ? requestMap.get(node) : null;
	}

	// The request of a request row, or the first request of a channel row's set
	public MDMARequest getSelectedRequest(int row) {
		MDMARequestSet mdmaRequestSet = getMdmaRequestSet(row);
		if (mdmaRequestSet != null)
			return mdmaRequestSet.getRequests().isEmpty() ? null : mdmaRequestSet.getRequests().get(0);
		return getMdmaRequest(row);
	}

	public MDMARequest getSelectedRequest() {
		return getSelectedRequest(getSelectedRow());
	}

	public MDMARequest getLastSelectedRequest() {
		int row = getSelectionModel().getLeadSelectionIndex();
		return isRowSelected(row) ? getSelectedRequest(row) : null;
	}

	public boolean isChannelSelected() {
		return getNode(getSelectedRow()) instanceof Channel;
	}

	// The rows are all channels or all requests
	public boolean coherentSelection(int[] rows) {
		for (int row : rows) {
			// Every row is compared with the first. An empty array returns true without reading
			// rows[0].
			if ((getNode(row) instanceof Channel) != (getNode(rows[0]) instanceof Channel))
				return false;
		}
		return true;
	}

	// No channel and no request is still to be chosen
	public boolean isComplete() {
		for (Channel channel : getNoRootModel().getChannelList()) {
			if (!channel.isComplete())
				return false;
		}
		return true;
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		super.valueChanged(e);
		// Not yet built, or the selection is still moving
		if (eachRowEditor == null || e.getValueIsAdjusting())
			return;
		int[] rows = getSelectedRows();
		if (rows.length == 0)
			firePropertyChange("EmptySelection", null, null);
		else if (rows.length == 1)
			firePropertyChange("SingleLineSelection", null, Integer.valueOf(rows[0]));
		else if (coherentSelection(rows))
			firePropertyChange("MultipleLineSelection", null, Integer.valueOf(rows.length));
		else
			firePropertyChange("IncoherentMultipleLineSelection", null, Integer.valueOf(rows.length));
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		// Column 0 has no reference parameter (its entry is null), so it keeps the tree's own
		// editor.
		if (column == getHierarchicalColumn())
			return super.getCellEditor(row, column);
		return eachRowEditor;
	}

	/**
	 * Writes a choice into the model and the service: a channel's into each request of its set, a
	 * request's into its MDMARequest. A channel with its instance and first request chosen gets
	 * its request set, and a request chosen in a channel with a set gets its MDMARequest.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		Object node = getNode(row);
		Channel channel = getChannel(row);
		super.setValueAt(value, row, column);
		// Reordering is disabled, but the model index is still what COLUMN_PARAMETERS is laid out
		// by.
		String param = COLUMN_PARAMETERS[convertColumnIndexToModel(column)];
		MDMARequestSet mdmaRequestSet = requestSetMap.get(channel);
		// A channel choice such as priority goes to every request of its set, so they all agree.
		if (node instanceof Channel && mdmaRequestSet != null) {
			for (MDMARequest mdmaRequest : mdmaRequestSet.getRequests())
				setParameter(mdmaRequest, param, (String) value);
		} else if (requestMap.containsKey(node)) {
			setParameter(requestMap.get(node), param, (String) value);
		} else if (mdmaRequestSet != null) {
			createRequest(channel, (Request) node);
		} else if (!channel.getName().equals(Channel.SELECT) && !channel.getRequest(0).getName().equals(Channel.SELECT)) {
			requestSetMap.put(channel, mdmaService.addMdmaRequestSet(controllerName));
			createRequest(channel, channel.getRequest(0));
		}
		// The editors of every row, the channel lists among them, are built again
		refresh();
	}

	private void createRequest(Channel channel, Request request) {
		// A request that is still to be chosen gets no MDMARequest.
		if (request.getName().equals(Channel.SELECT))
			return;
		MDMARequest mdmaRequest = mdmaService.addMdmaRequest(requestSetMap.get(channel));
		setParameter(mdmaRequest, "Instance", channel.getName());
		setParameter(mdmaRequest, "CircularMode", channel.getCircularList());
		setParameter(mdmaRequest, "Priority", channel.getPriority());
		setParameter(mdmaRequest, "Request", request.getName());
		setParameter(mdmaRequest, "TransferTriggerMode", request.getTriggerMode());
		requestMap.put(request, mdmaRequest);
	}

	// Sets the value whose comment is given
	private void setParameter(MDMARequest mdmaRequest, String param, String comment) {
		// A comment with no match leaves the parameter as it was. If several values match, the
		// last one wins.
		for (RefParameter.ParamValue paramValue : mdmaService.getLastRefParameter(param).getPossibleValues()) {
			if (paramValue.getComment().equals(comment))
				mdmaRequest.setRequestParameterValue(param, paramValue.getValue());
		}
	}

	private String getDefaultComment(String param) {
		RefParameter refParam = mdmaService.getLastRefParameter(param);
		for (RefParameter.ParamValue paramValue : refParam.getPossibleValues()) {
			if (paramValue.getValue().equals(refParam.getDefaultValue()))
				return paramValue.getComment();
		}
		// If no possible value equals the default, the raw default value is shown instead of a
		// comment.
		return refParam.getDefaultValue();
	}

	// The instance is the name of a channel other than the given one
	private boolean isUsedInstance(String instance, Channel channel) {
		for (Channel otherChannel : getNoRootModel().getChannelList()) {
			// With a null channel every channel counts as another, so any instance in use counts.
			if (otherChannel != channel && otherChannel.getName().equals(instance))
				return true;
		}
		return false;
	}

	/**
	 * The editor of a cell: a combo box of the comments of its parameter's values, the instances
	 * that no other channel uses for the channel column; null for a cell that is not editable.
	 */
	private JComboBox<String> createComboBox(Object node, int column) {
		if (!getNoRootModel().isCellEditable(node, column))
			return null;
		JComboBox<String> comboBox = new JComboBox<String>();
		String value = String.valueOf(getNoRootModel().getValueAt(node, column));
		for (RefParameter.ParamValue paramValue : mdmaService.getLastRefParameter(COLUMN_PARAMETERS[column]).getPossibleValues()) {
			// A request shown with its DMA request keeps that name, so that its editor opens on it
			if (column != 1 || !isUsedInstance(paramValue.getComment(), (Channel) node))
				comboBox.addItem(value.startsWith(paramValue.getComment() + ": ") ? value : paramValue.getComment());
		}
		return comboBox;
	}

	// Appends a channel to choose, with a request to choose; false while a channel is incomplete
	// or when no instance is free
	public boolean addMdmaChannel() {
		boolean freeInstance = false;
		// True as soon as at least one instance is not used by any channel.
		for (RefParameter.ParamValue paramValue : mdmaService.getLastRefParameter("Instance").getPossibleValues())
			freeInstance |= !isUsedInstance(paramValue.getComment(), null);
		if (!isComplete() || !freeInstance)
			return false;
		List<Request> requestList = new ArrayList<Request>();
		requestList.add(new Request(1, Channel.SELECT, getDefaultComment("TransferTriggerMode")));
		Channel channel = new Channel(Channel.SELECT, getDefaultComment("CircularMode"), getDefaultComment("Priority"), requestList);
		getNoRootModel().addChannel(channel);
		// The view must know the new channel before its path can be expanded. The editors are then
		// built for the rows that now exist.
		treeChanged();
		expandPath(new TreePath(new Object[] { getTreeTableModel().getRoot(), channel }));
		update();
		return true;
	}

	// Appends a request to choose to the channel of the selected row
	public void addMdmaRequest() {
		// A row must be selected: with none, getSelectedRow gives -1 and there is no path.
		List<Request> requestList = getChannel(getSelectedRow()).getRequestList();
		// The new request's rank is one past the current count, so ranks stay 1..n.
		requestList.add(new Request(requestList.size() + 1, Channel.SELECT, getDefaultComment("TransferTriggerMode")));
		treeChanged();
		update();
	}

	/**
	 * Removes from the service the request set or the request of a row, rows being as they were
	 * before the deletion began.
	 */
	public void removeRow(int row) {
		Object node = getNode(row);
		clearSelection();
		// Only the service changes here. Removing the channel or request from the model, and
		// refreshing the view, are left to the caller.
		MDMARequestSet mdmaRequestSet = requestSetMap.get(getChannel(row));
		// A channel without a set, or a request without an MDMARequest, has nothing in the service
		// to remove.
		if (node instanceof Channel && mdmaRequestSet != null) {
			mdmaService.removeMdmaRequestSet(controllerName, mdmaRequestSet);
		} else if (requestMap.containsKey(node) && mdmaRequestSet != null) {
			mdmaService.removeMdmaRequest(mdmaRequestSet, requestMap.get(node));
		}
	}

	/**
	 * The view reads the structure of the model again, the rows expanded as they were. It sends no
	 * model event, whose delayed table update would clear a selection made after it.
	 */
	public void treeChanged() {
		updateUI();
	}

	// Refreshes the instances that each channel can choose
	public void updateChannelListModes() {
		ArrayList<ArrayList<Component>> components = eachRowEditor.getComponents();
		// Rows follow the current view rows. Only the Instance column of channel rows is built
		// again.
		for (int row = 0; row < components.size(); row++) {
			if (getNode(row) instanceof Channel)
				components.get(row).set(1, createComboBox(getNode(row), 1));
		}
	}

	// Rebuilds the pairing with the service and the editors of each row
	public void update() {
		updateRequestMap();
		ArrayList<ArrayList<Component>> components = eachRowEditor.getComponents();
		components.clear();
		for (int row = 0; row < getRowCount(); row++) {
			ArrayList<Component> rowComponents = new ArrayList<Component>();
			for (int column = 0; column < COLUMN_PARAMETERS.length; column++)
				rowComponents.add(createComboBox(getNode(row), column));
			components.add(rowComponents);
		}
		repaint();
	}

	public void refresh() {
		update();
		// Fired after the rebuild, so listeners see the new pairing and editors.
		firePropertyChange("RefreshDone", null, null);
	}
}
