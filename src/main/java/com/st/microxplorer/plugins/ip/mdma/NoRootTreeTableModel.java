package com.st.microxplorer.plugins.ip.mdma;

import java.util.List;

import org.jdesktop.swingx.treetable.AbstractTreeTableModel;

// Tree-table model whose hidden root holds the list of MDMA channels
public class NoRootTreeTableModel extends AbstractTreeTableModel {

	// Names of the columns.
	static private final String[] COLUMN_NAMES = { "Tree", "Channel", "List Type", "MDMA Request", "Trigger Mode", "Priority" };

	// Types of the columns.
	@SuppressWarnings("rawtypes")
	private Class[] types = new Class[] { String.class, Object.class, Object.class, Object.class, Object.class, Object.class };

	public List<Channel> channelList;

	/**
	 * The root is a bare placeholder object; every non-channel parent is treated as the root whose
	 * children are the channels.
	 */
	public NoRootTreeTableModel(List<Channel> channelList) {
        super(new Object());
        this.channelList = channelList;
        
    }

	// Number of columns
	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	// Column names
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	// Column Classes
	public Class<?> getColumnClass(int column) {
		return types[column];
	}

	// A channel can edit its name, list type and priority; a request can edit
	// its name and trigger mode; empty cells are never editable
	public boolean isCellEditable(Object node, int column) {
		// Column indexes follow COLUMN_NAMES: 1 Channel, 2 List Type, 3 MDMA Request, 4 Trigger
		// Mode, 5 Priority.
		if (node instanceof Channel && column !=1 && column !=2 && column!= 5)
			return false;
		if (node instanceof Request && (column <= 2 || column >= 5) )
			return false;
		// getValueAt must not return null for a Channel or Request node here, or this equals call
		// throws.
		if (getValueAt(node, column).equals(""))
			return false;
		return true; 
	}

	// A channel is not a leaf, but a Request is a leaf
	@Override
	public boolean isLeaf(Object node) {
		return node instanceof Request ;
	}

	// The requests of a channel, or the channels below the root
	@Override
	public int getChildCount(Object parent) {
		if(parent instanceof Channel) {
			Channel channel = (Channel)parent;
			return channel.getRequestList().size();
		}
		else { 
			return channelList.size();
		}
	}

	// The requests of a channel, or the channels below the root
	@Override
	public Object getChild(Object parent, int index) {
		if(parent instanceof Channel) {
			Channel channel = (Channel)parent;
			return channel.getRequestList().get(index);}
		else {
			return channelList.get(index);}
	}

	// Index of a request within its channel, or of a channel below the root
	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (!(parent instanceof Channel))
			return channelList.indexOf(child);
		Channel channel = (Channel)parent;
		Request request = (Request)child;
		return channel.getRequestList().indexOf(request);
	}

	@Override
	public Object getValueAt(Object node, int column) {
		if (node instanceof Channel) {
			Channel channel = (Channel) node;
			switch (column) {
			case 0:	
				return channel.getId();
			case 1:
				return channel.getName();
			case 2:
				return channel.getCircularList();
            case 5:
            	return channel.getPriority();
			default:
				return "";
			}
		} else
			if (node instanceof Request) {
				Request request = (Request) node;
				switch (column) {
				case 0:	
					return request.getId();
				case 2:
					return "";
				case 3:
					return request.getName();
				case 4:
					return request.getTriggerMode();
				default:
					return "";
				}
			} else {
				return null;
			}
	}

	@Override
	public void setValueAt(Object value, Object node, int column) {
		// Model fields are written only for the editable columns; writes to other columns leave
		// the model unchanged.
		super.setValueAt(value, node, column);
		if (node instanceof Channel) {
			if (column == 1)
				((Channel)node).setName((String)value);
			if (column == 2)
				((Channel)node).setCircularList((String)value);
            if (column == 5)
            	((Channel)node).setPriority((String)value);
		}
		
		if (node instanceof Request) {
			if (column == 3)
				((Request)node).setName((String)value);
			if (column == 4)
				((Request)node).setTriggerMode((String)value);
		}
	}

	protected List<Channel> getChannelList() {
		return channelList;
	}
	
	protected Channel getLastChannel() {
		if (channelList.isEmpty())
			return null;
		else
			return channelList.get(channelList.size() - 1);
	}
	
	protected void addChannel(Channel channel) {
		channelList.add(channel);
	}
	
	/**
	 * Requests are detached one at a time, always taking the first, until the list is empty; only
	 * then is the channel dropped from the list.
	 */
	protected void removeChannel(Channel channel) {
		// Remove the channel and his list of requests.
		while (!channel.getRequestList().isEmpty())
			channel.removeRequest(channel.getRequestList().get(0));
		channelList.remove(channel);
	}
}
