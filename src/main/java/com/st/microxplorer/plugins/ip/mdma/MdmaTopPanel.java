package com.st.microxplorer.plugins.ip.mdma;

import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMARequestSet;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.stobjects.STScrollPane;

import java.awt.AWTException;
import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * Top panel of the MDMA view: a tree table of channels with their requests below it, and a row of
 * buttons that add, delete and reorder them.
 */
public class MdmaTopPanel extends JPanel implements ActionListener, PropertyChangeListener {
	protected MdmaTreeTable treeTable;
	private final int hGap = 10;
	private final int vGap = 10;
	
	private JButton jButtonDown;
	private JButton jButtonUp;
		
	JButton jButtonAddChannel;
	JButton jButtonAddRequest;
	JButton jButtonDelete;
	MDMAService mdmaService;
	/**
	 * Creates new form MdmaTopPanel
	 */
	public MdmaTopPanel(MDMAService mdmaService, String controllerName) {
		this.mdmaService = mdmaService;
		jButtonAddChannel = new JButton("Add Channel");
		jButtonAddChannel.setEnabled(true);
		jButtonAddChannel.addActionListener(this);
		jButtonAddRequest = new JButton("Add Request");
		jButtonAddRequest.setEnabled(false);
		jButtonAddRequest.addActionListener(this);
		jButtonDelete = new JButton("Delete");
		jButtonDelete.setEnabled(false);
		jButtonDelete.addActionListener(this);
		
		List<Channel> channelList = new ArrayList<Channel>();
		
		// Each request set whose peripheral is "MDMA" becomes one channel; request sets of any
		// other peripheral are skipped.
		for (MDMARequestSet mdmaRequestSet : mdmaService.getMdmaControllerRequestSets(controllerName)) {
			if (mdmaRequestSet.getPeripheral().equals("MDMA")) {
				String channelName = "";
				String circularMode = "";
				String priority = "";
				List<Request> requestList = new ArrayList<Request>();
				// Ranks are 1-based in set order, so the third request of a set gets rank 3.
				int rank = 0;
				boolean firstRequest = true;
				for (MDMARequest mdmaRequest : mdmaRequestSet.getRequests()) {
					rank++;
					// Channel name, circular mode and priority are taken only from the first
					// request; later requests' values for these parameters are ignored. A set with
					// no requests gives a channel with empty strings and an empty request list.
					if (firstRequest) {
						channelName = mdmaRequest.getRequestParameterComment("Instance");
						circularMode = mdmaRequest.getRequestParameterComment("CircularMode");
						priority = mdmaRequest.getRequestParameterComment("Priority");
					}
					firstRequest = false;
					String mdmaRequestName = mdmaRequest.getRequestParameterComment("Request");
					String associatedDmaRequest = mdmaRequest.associatedDMARequest();
					// A request linked to a DMA request shows both names, as "request:
					// dmaRequest"; an empty association leaves the name alone.
					if (!associatedDmaRequest.isEmpty())
						mdmaRequestName += ": " + associatedDmaRequest;
					Request request = new Request(rank, mdmaRequestName, mdmaRequest.getRequestParameterComment("TransferTriggerMode"));
					requestList.add(request);
				}
				Channel channel = new Channel(channelName, circularMode, priority, requestList);
				channelList.add(channel);
			}
		}
		
		NoRootTreeTableModel noRootTreeTableModel = new NoRootTreeTableModel(channelList);
		treeTable = new MdmaTreeTable(noRootTreeTableModel, mdmaService, controllerName);
		// The panel listens to the table's selection and refresh events to enable or grey out the
		// buttons.
		treeTable.addPropertyChangeListener(this);
		treeTable.expandAll();
		treeTable.update();
		
		// Main layout of the top panel is a borderLayout
		setLayout(new BorderLayout(hGap, vGap));  
		
		JPanel topPanel = new JPanel (new BorderLayout(hGap, vGap));
		add(topPanel);  
		topPanel.add(treeTable.getTableHeader(), BorderLayout.NORTH);
		topPanel.add(treeTable, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		
		//Create Interrupt Down and Up
		jButtonDown = new JButton();
        jButtonUp = new JButton();
        jButtonDown.setIcon(IconsList.MoveDown.getIcon(16, 16));
        jButtonDown.setToolTipText("Move down");
        jButtonDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDownActionPerformed(evt);
            }
        });

        jButtonUp.setIcon(IconsList.MoveUp.getIcon(16, 16));
        jButtonUp.setToolTipText("Move up");
        jButtonUp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUpActionPerformed(evt);
            }
        });        
		
        // Struts give fixed gaps between the buttons; the wider 40-pixel strut separates the
        // add/delete group from the move buttons.
        Insets zero_insets = new Insets(0, 0, 0, 0);
        Component buttonFiller = Box.createRigidArea(new Dimension(1, 1));
        Component horizontalStrut1 = Box.createHorizontalStrut(10);
        Component horizontalStrut2 = Box.createHorizontalStrut(10);
        Component horizontalStrut3 = Box.createHorizontalStrut(10);
        Component horizontalStrut4 = Box.createHorizontalStrut(40);
        Component horizontalStrut5 = Box.createHorizontalStrut(10);
        
		// addComponent throws only when the container's layout is not a GridBagLayout, and
		// buttonPanel is built with one, so the catch is not reached here.
		try {
			addComponent(buttonPanel, horizontalStrut1, 0,0,1,1,0.0, 0.0,
					GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
			addComponent(buttonPanel, jButtonAddChannel, 1,0,1,1,0.0, 0.0,
					GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);	
			addComponent(buttonPanel, horizontalStrut2, 2,0,1,1,0.0, 0.0,
					GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
			addComponent(buttonPanel, jButtonAddRequest, 3,0,1,1,0.0, 0.0,
					GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
			addComponent(buttonPanel, horizontalStrut3, 4,0,1,1,0.0, 0.0,
					GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
			addComponent(buttonPanel, jButtonDelete, 5,0,1,1,0.0, 0.0,
					GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
			addComponent(buttonPanel, horizontalStrut4, 6,0,1,1,0.0, 0.0,
					GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
			addComponent(buttonPanel, jButtonDown, 7,0,1,1,0.0, 0.0,
					GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
			addComponent(buttonPanel, horizontalStrut5, 8,0,1,1,0.0, 0.0,
					GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
			addComponent(buttonPanel, jButtonUp, 9,0,1,1,0.0, 0.0,
					GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
			// Only the filler has a horizontal weight, so it takes all extra width and keeps the
			// buttons packed on the left.
			addComponent(buttonPanel, buttonFiller, 10,0,1,1,1.0, 0.0,
		               	GridBagConstraints.NONE, GridBagConstraints.CENTER, zero_insets);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set after the layout pass so Delete takes the same preferred size as Add Channel.
		jButtonDelete.setPreferredSize(jButtonAddChannel.getPreferredSize());

		topPanel.add(buttonPanel, BorderLayout.SOUTH);
        
		setVisible(true);
	}
	
	// Adds a component to a GridBagLayout container with the given constraints
	public static void addComponent(Container container, 
			Component component,
			int gridx, int gridy,
			int gridwidth, int gridheight,
			double weightx, double weighty,
			int fill, int anchor,
			Insets insets) throws AWTException {
		LayoutManager lm = container.getLayout();
		if (!(lm instanceof GridBagLayout)) {
			throw new AWTException("Invalid layout " + lm); 
		}

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = gridx;
		gbc.gridy = gridy;
		gbc.gridwidth = gridwidth;
		gbc.gridheight = gridheight;
		gbc.weightx = weightx;
		gbc.weighty = weighty;
		gbc.fill = fill;
		gbc.anchor = anchor;
		gbc.insets = insets;

		((GridBagLayout)lm).setConstraints(component, gbc);
		container.add(component);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Manage single line selection
		// Can't add a request before the MDMA instance: grey the button if the first
		// request of the channel is not defined.
		if (evt.getPropertyName().equals("SingleLineSelection")) {
			// A row of -1 means no row, and then neither button changes.
			int row = ((Integer) evt.getNewValue()).intValue();
			if (row != -1) {
				// Add Request turns on only when the row maps to a request and the table reports
				// itself complete, else off; Delete turns on for any selected row.
				MDMARequest request = treeTable.getSelectedRequest(row);
				if (request != null && treeTable.isComplete())
					jButtonAddRequest.setEnabled(true);
				else
					jButtonAddRequest.setEnabled(false);
				jButtonDelete.setEnabled(true);
			}
		} else
			if (evt.getPropertyName().equals("MultipleLineSelection")) {
				jButtonAddRequest.setEnabled(false);
				jButtonDelete.setEnabled(true);
			} else
				if (evt.getPropertyName().equals("EmptySelection") || evt.getPropertyName().equals("IncoherentMultipleLineSelection")) {
					jButtonAddRequest.setEnabled(false);
					jButtonDelete.setEnabled(false);
				} else
					if (evt.getPropertyName().equals("RefreshDone")) {
						// Managing the "Add Channel" button:
						// can't add more channels if one incomplete channel exists
						if (treeTable.isComplete())
							jButtonAddChannel.setEnabled(true);
					}
	}

	public void actionPerformed(ActionEvent e) {        
		// Read before the branches; in the Delete branch it is overwritten with each selected row
		// in turn.
		int row = treeTable.getSelectedRow();

		if (e.getActionCommand().equals("Add Channel")) {
			// Add channel to System Architecture File:
			// - create the MDMA channel instance with mandatory parameters
			// - add the first request to the instance 
			// Managing the "Add Channel" button:
			// can't add more channels if one incomplete channel exists
			boolean added = treeTable.addMdmaChannel();
			// Add Channel and Add Request stay greyed after a channel is added; they come back
			// only through a later refresh or selection event.
			if (added) {
				// Grey out the Add Channel button
				jButtonAddChannel.setEnabled(false);
				// Grey out the Add Request button
				jButtonAddRequest.setEnabled(false);
			}
		} else
			if (e.getActionCommand().equals("Add Request")) {
				if (row >= 0) {
					treeTable.addMdmaRequest();
					// Grey out the Add Channel button
					jButtonAddChannel.setEnabled(false);
					// Grey out the Add Request button
					jButtonAddRequest.setEnabled(false);
				}
			} else
				if (e.getActionCommand().equals("Delete")) {
					int[] rows = treeTable.getSelectedRows();
					// Deletion goes ahead only for a non-empty selection that the table judges
					// coherent.
					if (rows.length > 0 && treeTable.coherentSelection(rows)) {
						boolean channelDeletion = false;
						NoRootTreeTableModel treeTableModel = (NoRootTreeTableModel) treeTable.getTreeTableModel();
						for (int i = 0; i < rows.length; i++) {
							row = rows[i];
							// Rows are used as reported by getSelectedRows while rows are being
							// removed from the table within this same loop.
							Object object = treeTable.getPathForRow(row).getLastPathComponent();
							if (object instanceof Channel) {
								Channel channel = (Channel) object;
								// remove channel from model (which removes all connected requests)
								treeTableModel.removeChannel(channel);
								channelDeletion = true;
								// Managing the "Add Channel" button:
								// deleting the incomplete channel allows adding channels again
							    if (channel.getName().equals("Select"))
							        jButtonAddChannel.setEnabled(true);
								// remove the row
							    treeTable.removeRow(row);
							}
							if (object instanceof Request) {
								// The owning channel is found by walking upward past request rows;
								// this assumes every request row sits below its channel row.
								int channelRow = row-1;
								while (treeTable.getPathForRow(channelRow).getLastPathComponent() instanceof Request)
									channelRow--;
								Channel channel = (Channel) treeTable.getPathForRow(channelRow).getLastPathComponent();
								Request request = (Request) object;
								// Remove request from model 
								if (channel.getRequestList().contains(request)) {
									channel.removeRequest(request);
									channel.renumberRequests();
									// remove the row
									treeTable.removeRow(row);

									// A channel left with no requests, or with only one
									// placeholder "Select" request, is removed along with its row.
									if (channel.getRequestList().isEmpty()) {
										// remove channel from model -> no more channel requests
										treeTableModel.removeChannel(channel);
										channelDeletion = true;
										// remove the Channel row which were managing the removed request
										treeTable.removeRow(channelRow);
									} else if ((channel.getRequestList().size() == 1) && (channel.getRequest(0).getName().equals("Select"))) {
										// remove channel from model -> no more incomplete channel requests
										treeTableModel.removeChannel(channel);
										channelDeletion = true;
										// remove the Channel row which were managing the removed requests
										treeTable.removeRow(channelRow);
									}
								}
							}
						}
						jButtonAddRequest.setEnabled(false);
						jButtonDelete.setEnabled(false);
						// After any channel removal the model is rebuilt from the same channel
						// list and the tree fully expanded; request-only deletions just signal a
						// tree change.
						if (channelDeletion) {
							// Full model update because of the deletion
							treeTableModel = new NoRootTreeTableModel(treeTableModel.getChannelList());
							treeTable.setTreeTableModel(treeTableModel);
						}
						treeTable.updateUI();
						if (channelDeletion)
							treeTable.expandAll();
						else
							treeTable.treeChanged();
						// Update requestMap
						treeTable.updateRequestMap();
						// Update channel list models
						treeTable.updateChannelListModes();
						// Reanaylze
						// Reupdate the treeTable
						treeTable.refresh();
					}
				}
	}

	void warning(String message, String title) {		
		JOptionPane.showOptionDialog(this, message, title,
				JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
				null, null, null);
	}
	
	/**
	 * Moves the single selected request one step down within its channel. Multiple selection, no
	 * selection, a channel row, the last request, an incomplete channel and a trigger-mode
	 * conflict each show a warning and change nothing.
	 */
	private void jButtonDownActionPerformed(ActionEvent evt) {
		int[] selectedRows = null;
		int nbOfSelectedRows = 0;
		String textToDisplay = null;  
		String title = "Interrupt Down warning";

		selectedRows = treeTable.getSelectedRows();
		nbOfSelectedRows = selectedRows.length;
		if (nbOfSelectedRows > 1) { //multiple selection
			// Mutliple selection is not allowed
			textToDisplay = "Transfer Down does not work with multiple selection! Please select one transfer.";
			warning(textToDisplay, title);
		} else {
			if (nbOfSelectedRows == 0) { // nothing selected
				// No selection, please make a selection first!
				textToDisplay = "Please select the transfer to move down first!";
				warning(textToDisplay, title);
			} else {
				int row = treeTable.getSelectedRow();
				if (treeTable.getPathForRow(row).getLastPathComponent() instanceof Request) {
					int channelRow = row-1;
					// Find channel attached
					while (treeTable.getPathForRow(channelRow).getLastPathComponent() instanceof Request)
						channelRow--;
					Channel channel = (Channel) treeTable.getPathForRow(channelRow).getLastPathComponent();
					Request request = (Request) treeTable.getPathForRow(row).getLastPathComponent();
					int position = channel.position(request);
					if (position == channel.getRequestList().size()-1) {
						textToDisplay = "Can't move down the last channel transfer!";
						warning(textToDisplay, title);
					} else 
						if (! channel.isComplete()) {
							textToDisplay = "Can't move a transfer in an incomplete channel. Please choose the MDMA request from the Select Combo Box first!";
							warning(textToDisplay, title);
						 } else {	
							 // A following transfer with full transfer trigger mode must have the same software/hardware type
							 Request followingRequest = (Request) treeTable.getPathForRow(row+1).getLastPathComponent();
							 if (followingRequest.hasFullTransferMode() && ! followingRequest.hasSameSwHwType(request)) {
								 textToDisplay = "Can't move down a transfer which has not the same software/hardware type as the next transfer which has full transfer trigger mode!";
								 warning(textToDisplay, title);
							 } else {
								 // Move down the corresponding MDMA request instance in the SAF
								 MDMARequestSet mdmaRequestSet = treeTable.getMdmaRequestSet(channelRow);
								 mdmaRequestSet.moveDown(treeTable.getMdmaRequest(row));
								 // Move down request within in model (no reanalyze required)
								 channel.moveDown(request);
								 // Update the request ranks within the channel
								 channel.renumberRequests();
								 // update view to reflect the move down
								 treeTable.updateUI();
								 treeTable.treeChanged();
								 // Reanaylze
								 // Reupdate the treeTable	
								 treeTable.refresh();
								 // The selection follows the moved request to its new row.
								 treeTable.setRowSelectionInterval(row+1, row+1);
							 }
						 }
				} else {
					// Interrupt request not selected
					textToDisplay = "Channels can't be moved. Please select the transfer to move down first!";
					warning(textToDisplay, title);
				}
			}
		}
	}

	/**
	 * Mirror of the move-down handler, for one step up. The first request cannot move up, and a
	 * full-trigger-mode request may only pass a preceding request of the same software/hardware
	 * type.
	 */
	private void jButtonUpActionPerformed(ActionEvent evt) {
		int[] selectedRows = null;
		int nbOfSelectedRows = 0;
		String textToDisplay = null;  
		String title = "Interrupt Up warning";

		selectedRows = treeTable.getSelectedRows();
		nbOfSelectedRows = selectedRows.length;
		if (nbOfSelectedRows > 1) { //multiple selection
			// Mutliple selection is not allowed
			textToDisplay = "Transfer Up does not work with multiple selection! Please select one transfer.";
			warning(textToDisplay, title);
		} else {
			if (nbOfSelectedRows == 0) { // nothing selected
				// No selection, please make a selection first!
				textToDisplay = "Please select the transfer to move up first!";
				warning(textToDisplay, title);
			} else {
				int row = treeTable.getSelectedRow();
				if (treeTable.getPathForRow(row).getLastPathComponent() instanceof Request) {
					int channelRow = row-1;
					// Find channel attached
					while (treeTable.getPathForRow(channelRow).getLastPathComponent() instanceof Request)
						channelRow--;
					Channel channel = (Channel) treeTable.getPathForRow(channelRow).getLastPathComponent();
					Request request = (Request) treeTable.getPathForRow(row).getLastPathComponent();
					int position = channel.position(request);
					if (position == 0) {
						textToDisplay = "Can't move up the first channel transfer!";
						JOptionPane.showOptionDialog(this, textToDisplay, title,
							JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
							null, null, null);
					} else 
						if (! channel.isComplete()) {
							textToDisplay = "Can't move a transfer in an incomplete channel. Please choose the MDMA request from the Select Combo Box first!";
							warning(textToDisplay, title);
						 } else {	
							 // A transfer with full transfer trigger mode can only move up past a transfer
							 // of the same software/hardware type
							 Request precedingRequest = (Request) treeTable.getPathForRow(row-1).getLastPathComponent();
							 if (request.hasFullTransferMode() && ! precedingRequest.hasSameSwHwType(request)) {
								 textToDisplay = "Can't move up a transfer which has full transfer trigger mode and has not the same software/hardware type as the previous transfer!";
								 warning(textToDisplay, title);
							 } else {
								 // Move up the corresponding MDMA request instance in the SAF
								 MDMARequestSet mdmaRequestSet = treeTable.getMdmaRequestSet(channelRow);
								 mdmaRequestSet.moveUp(treeTable.getMdmaRequest(row));
								 // Move up request within in model (no reanalyze required)
								 channel.moveUp(request);
								 // Update the request ranks within the channel
								 channel.renumberRequests();
								 // update view to reflect the move up
								 treeTable.updateUI();
								 treeTable.treeChanged();
								 // Reanaylze
								 // Reupdate the treeTable	
								 treeTable.refresh();
								 treeTable.setRowSelectionInterval(row-1, row-1);
							 }
						 }
				} else {
					// Interrupt request not selected
					textToDisplay = "Channels can't be moved. Please select the transfer to move up first!";
					warning(textToDisplay, title);
				}
			}
		}
	}

	/**
	 * Scrolls to the bottom on the next adjustment of the vertical bar, then removes its listener
	 * so it fires only once.
	 */
	static void scrollToBottom(STScrollPane scrollPane) {
		final JScrollBar verticalBar = scrollPane.getVerticalScrollBar();
		AdjustmentListener downScroller = new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				Adjustable adjustable = e.getAdjustable();
				adjustable.setValue(adjustable.getMaximum());
				verticalBar.removeAdjustmentListener(this);
			}
		};
		verticalBar.addAdjustmentListener(downScroller);
	}
}
