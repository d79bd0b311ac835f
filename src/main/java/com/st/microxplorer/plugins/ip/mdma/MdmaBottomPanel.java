/*
 * Swing panel that edits the settings of the MDMA request selected in an MdmaTreeTable or
 * MdmaTable. It reads and writes those settings through MDMARequest and fills its choices from the
 * MDMAService reference parameters. A table's selection events reach propertyChange, which enables
 * the request or channel widget group and calls refresh; refresh reloads each combo box through
 * setComboboxPossibleValues and each text field through setTextValue. User edits arrive through
 * actionPerformed and keyReleased, which both go to doAction; it validates the value, writes it to
 * the request, then recomputes dependent parameters such as burst sizes, data alignment, increment
 * modes and mask data. The shared refreshInProgress flag keeps the events Swing fires while the
 * panel rewrites its own widgets from being taken as user edits.
 */
package com.st.microxplorer.plugins.ip.mdma;

import com.st.components.swing.GuiUtils;
import com.st.microxplorer.mcu.MDMARequest;
import com.st.microxplorer.mcu.MDMAService;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.util.MXGuiUtils;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Acts as the listener for its own widgets (action, focus and key events) and as the
 * PropertyChangeListener for a table's selection events; propertyChange only reacts to events
 * whose source is an MdmaTreeTable or MdmaTable.
 */
public class MdmaBottomPanel extends JPanel implements ActionListener, PropertyChangeListener, FocusListener, KeyListener {

    
    /**
     * Request-level widgets. The ones initialised to null are only created when their display flag
     * is set, so any code touching them must check that flag or test for null.
     */
    JLabel jLabelTransferLength;
    JTextField jTextFieldTransferLength;
    JLabel jLabelDataAlignment;
    JComboBox jComboBoxDataAlignment = null;
    JLabel jLabelMaskAddress = null;
    JTextField jTextFieldMaskAddress = null;
    JLabel jLabelMaskData = null;
    JTextField jTextFieldMaskData = null;
    
    /**
     * Source and destination pairs: each such parameter has one widget for the source side and one
     * for the destination side, placed in the same grid row.
     */
    JLabel jLabelSource;
    JLabel jLabelDestination;
    JLabel jLabelIncrementMode;
    JComboBox jComboBoxIncrementSrcAddr;
    JComboBox jComboBoxIncrementDestAddr;
    JLabel jLabelDataWidth = null;
    JComboBox jComboBoxSourceDataWidth = null;
    JComboBox jComboBoxDestinationDataWidth = null;
    JLabel jLabelBurstSize = null;
    JComboBox jComboBoxSourceBurstSize = null;
    JComboBox jComboBoxDestinationBurstSize = null;
    JLabel jLabelBlockAddressOffset = null;
    JTextField jTextFieldSrcBlockAddrOffset = null;
    JTextField jTextFieldDestBlockAddrOffset = null;

    JSeparator jSeparatorVertical;
    JSeparator jSeparatorHorizontal;

    JLabel jLabelEndianness = null;
    JComboBox jComboBoxEndianness = null;

    /**
     * The constructor sets at most one of treeTable and table. getSelectedRequest asks whichever
     * is set, and with the service-only constructor neither is set, so no request is ever
     * selected.
     */
    private MdmaTreeTable treeTable = null;
    private MdmaTable table = null;
    MDMAService mdma;
    /**
     * True while the panel itself rewrites widget contents. doAction returns at once while it is
     * set, so the ActionEvents fired by removeAllItems, addItem or setSelectedIndex are not
     * written back into the request; refresh also uses it to refuse re-entry.
     */
    boolean refreshInProgress = false;
    /**
     * Set while an error dialog is being shown, so that a further validation failure during that
     * time does not open a second dialog.
     */
    boolean errorInProgress = false;

    /**
     * Maps the parameter name used by MDMARequest and RefParameter to the widget that edits it.
     * Widgets that were not created are stored as null, and the instanceof checks in setTextValue,
     * getTextValue and setComboboxPossibleValues then skip them.
     */
    private Map <String, JComponent> parameterComponentMap;

    private final int hGap = 10;
    private final int vGap = 10;

    static final Logger log = Logger.getLogger(MdmaBottomPanel.class.getName());

    /**
     * Burst sizes captured when the transfer-length field gains focus. While keys are being typed,
     * doAction passes them back as preferred values, so each rebuild of the burst combos returns
     * to the earlier choice whenever it is still offered.
     */
    String initialSourceBurstSize = "";
    String initialDestinationBurstSize = "";


	/* Parameters for Linux device tree display */
    private boolean displayDataAlignment = true;
    private boolean displayDataWidth = true;
    private boolean displayAddressDataMask = true;
    private boolean displayBurstSize = true;
    private boolean displayBlockAddressOffset = true;
    private boolean displayEndianness = true;
    /**
     * All display flags start true and are cleared together by setLinuxDeviceTreeDisplay before
     * any widget is built. So they decide which optional widgets exist, and displayAllRows decides
     * whether grid rows 2 to 6 are laid out at all.
     */
    private boolean displayAllRows = true;

    /**
     * Hold the last state passed to enableRequestComponents and enableChannelComponents. isUsed
     * hides the panel when both are false, and setTextValue uses the request flag to decide
     * whether a non-fixed field becomes editable.
     */
    private boolean isChannelComponentsEnabled = false;
    private boolean isRequestComponentsEnabled = false;

    /**
     * With no table attached, getSelectedRequest always returns null, so doAction and both
     * setValue methods do nothing.
     */
    public MdmaBottomPanel (MDMAService mdmaService) {
        mdma = mdmaService;
        addComponents();
    }

    public MdmaBottomPanel (MdmaTreeTable treeTable, MDMAService mdmaService) {
        this.treeTable = treeTable;
        mdma = mdmaService;
        addComponents();
    }

    public MdmaBottomPanel (MdmaTable table, MDMAService mdmaService) {
        this.table = table;
        mdma = mdmaService;
        addComponents();
    }
    
    /**
     * Builds every widget in the disabled state, places the widgets in the grid, then fills the
     * combos and text fields with reference defaults. The display flags must be settled first,
     * because they decide which widgets are created, and parameterComponentMap is built from
     * whichever fields exist afterwards.
     */
    private void addComponents() {
        
        // When the service reports isSplittable, every optional widget is skipped. Only the
        // transfer length, the source and destination headers and the two increment-mode combos
        // remain.
        if(mdma.isSplittable()) {
        	setLinuxDeviceTreeDisplay();
        }

        setLayout(new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder("MDMA Request Settings"));

        jLabelTransferLength = new JLabel("Buffer Transfer Length", JLabel.LEFT);
        jLabelTransferLength.setEnabled(false);
        jTextFieldTransferLength = new JTextField("1");
        // Each text field gets three listeners. Enter fires actionPerformed for strict handling,
        // every key release runs doAction in lenient mode, and focus changes either snapshot the
        // burst sizes or redisplay the field through setTextValue.
        jTextFieldTransferLength.addActionListener(this);
        // focusGained and focusLost compare this name literally, so it must stay the same as the
        // strings used there; the same holds for the other text field names.
        jTextFieldTransferLength.setName("Buffer Transfer Length");
        jTextFieldTransferLength.setEnabled(false);
        jTextFieldTransferLength.addKeyListener(this);
        jTextFieldTransferLength.addFocusListener(this);

        // Every cell gets a 5-pixel margin on each side.
        Insets insets = new Insets(5, 5, 5, 5);

        if (displayDataAlignment) {
            jLabelDataAlignment = new JLabel("Data Alignment", JLabel.LEFT);
            jLabelDataAlignment.setEnabled(false);
    
            jComboBoxDataAlignment = new JComboBox();
            jComboBoxDataAlignment.addActionListener(this);
            jComboBoxDataAlignment.setName("Data Alignment");
            jComboBoxDataAlignment.setEnabled(false);
        }

	if (displayAddressDataMask) {
            jLabelMaskAddress = new JLabel("Address Mask", JLabel.LEFT);
            jLabelMaskAddress.setEnabled(false);
    
            jTextFieldMaskAddress = new JTextField("0");
            jTextFieldMaskAddress.addActionListener(this);
            jTextFieldMaskAddress.setName("Address Mask");
            jTextFieldMaskAddress.setEnabled(false);
            jTextFieldMaskAddress.addKeyListener(this);
            jTextFieldMaskAddress.addFocusListener(this);

            jLabelMaskData = new JLabel("Data Mask", JLabel.LEFT);
            jLabelMaskData.setEnabled(false);
    
            jTextFieldMaskData = new JTextField("0");
            jTextFieldMaskData.addActionListener(this);
            jTextFieldMaskData.setName("Data Mask");
            jTextFieldMaskData.setEnabled(false);
            jTextFieldMaskData.addKeyListener(this);
            jTextFieldMaskData.addFocusListener(this);
        }

        jLabelSource = new JLabel("Source", JLabel.CENTER);
        jLabelSource.setEnabled(false);

        jLabelDestination = new JLabel("Destination", JLabel.CENTER);
        jLabelDestination.setEnabled(false);

        jLabelIncrementMode = new JLabel("Increment Mode", JLabel.LEFT);
        jLabelIncrementMode.setEnabled(false); 

        jComboBoxIncrementSrcAddr = new JComboBox();
        jComboBoxIncrementSrcAddr.addActionListener(this);
        jComboBoxIncrementSrcAddr.setName("Increment Source Address");
        jComboBoxIncrementSrcAddr.setEnabled(false);

        jComboBoxIncrementDestAddr = new JComboBox();
        jComboBoxIncrementDestAddr.addActionListener(this);
        jComboBoxIncrementDestAddr.setName("Increment Destination Address");
        jComboBoxIncrementDestAddr.setEnabled(false);
	
	if (displayDataWidth) {
            jLabelDataWidth = new JLabel("Data Width", JLabel.LEFT);
            jLabelDataWidth.setEnabled(false);
    
            jComboBoxSourceDataWidth = new JComboBox();
            jComboBoxSourceDataWidth.addActionListener(this);
            jComboBoxSourceDataWidth.setName("Source Data Width");
            jComboBoxSourceDataWidth.setEnabled(false);
    
            jComboBoxDestinationDataWidth = new JComboBox();
            jComboBoxDestinationDataWidth.addActionListener(this);
            jComboBoxDestinationDataWidth.setName("Destination Data Width");
            jComboBoxDestinationDataWidth.setEnabled(false);
        }

        if (displayBurstSize) {
            jLabelBurstSize = new JLabel("Burst Size", JLabel.LEFT);
            jLabelBurstSize.setEnabled(false);
    
            jComboBoxSourceBurstSize = new JComboBox();
            jComboBoxSourceBurstSize.addActionListener(this);
            jComboBoxSourceBurstSize.setName("Source Burst Size");
            jComboBoxSourceBurstSize.setEnabled(false);
    
            jComboBoxDestinationBurstSize = new JComboBox();
            jComboBoxDestinationBurstSize.addActionListener(this);
            jComboBoxDestinationBurstSize.setName("Destination Burst Size");
            jComboBoxDestinationBurstSize.setEnabled(false);
        }

	if (displayBlockAddressOffset) {
            jLabelBlockAddressOffset = new JLabel("Block Address Offset", JLabel.LEFT);
            jLabelBlockAddressOffset.setEnabled(false);
    
            jTextFieldSrcBlockAddrOffset = new JTextField("0");
            jTextFieldSrcBlockAddrOffset.addActionListener(this);
            jTextFieldSrcBlockAddrOffset.setName("Source Block Address Offset");
            jTextFieldSrcBlockAddrOffset.setEnabled(false);
            jTextFieldSrcBlockAddrOffset.addKeyListener(this);
            jTextFieldSrcBlockAddrOffset.addFocusListener(this);

            jTextFieldDestBlockAddrOffset = new JTextField("0");
            jTextFieldDestBlockAddrOffset.addActionListener(this);
            jTextFieldDestBlockAddrOffset.setName("Destination Block Address Offset");
            jTextFieldDestBlockAddrOffset.setEnabled(false);
            jTextFieldDestBlockAddrOffset.addKeyListener(this);
            jTextFieldDestBlockAddrOffset.addFocusListener(this);
        }

        if (displayEndianness) {
            jLabelEndianness = new JLabel("Endianness", JLabel.LEFT);
            jLabelEndianness.setEnabled(false);
    
            jComboBoxEndianness = new JComboBox();
            jComboBoxEndianness.addActionListener(this);
            jComboBoxEndianness.setName("Endianness");
            jComboBoxEndianness.setEnabled(false);
        }

        jSeparatorVertical = new JSeparator(SwingConstants.VERTICAL);
        jSeparatorHorizontal = new JSeparator(SwingConstants.HORIZONTAL);

        // Columns 0 and 1 hold the label and field of a single-valued parameter and column 2 the
        // label of a source and destination pair. Columns 3 and 5 hold the pair's source and
        // destination widgets, on either side of the vertical separator in column 4, which spans
        // the five rows from the header down.
        try {
            MdmaTopPanel.addComponent(this, jLabelSource, 3, 0, 1, 1, 1, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER, insets);
            MdmaTopPanel.addComponent(this, jSeparatorVertical, 4, 0, 1, 5, 0, 1, GridBagConstraints.VERTICAL, GridBagConstraints.CENTER, insets);
            MdmaTopPanel.addComponent(this, jLabelDestination, 5, 0, 1, 1, 1, 0, GridBagConstraints.NONE, GridBagConstraints.CENTER, insets);

            MdmaTopPanel.addComponent(this, jLabelTransferLength, 0, 1, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);
            MdmaTopPanel.addComponent(this, jTextFieldTransferLength, 1, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);
            MdmaTopPanel.addComponent(this, jLabelIncrementMode, 2, 1, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);
            MdmaTopPanel.addComponent(this, jComboBoxIncrementSrcAddr, 3, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);
            MdmaTopPanel.addComponent(this, jComboBoxIncrementDestAddr, 5, 1, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);

            // In the split layout only the header row and row 1 are added. The optional widgets
            // are null then, so they never reach the layout.
            if (displayAllRows) {
            	MdmaTopPanel.addComponent(this, jLabelDataAlignment, 0, 2, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);
            	MdmaTopPanel.addComponent(this, jComboBoxDataAlignment, 1, 2, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);
            	MdmaTopPanel.addComponent(this, jLabelDataWidth, 2, 2, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);
            	MdmaTopPanel.addComponent(this, jComboBoxSourceDataWidth, 3, 2, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);
            	MdmaTopPanel.addComponent(this, jComboBoxDestinationDataWidth, 5, 2, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);

            	MdmaTopPanel.addComponent(this, jLabelMaskAddress, 0, 3, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);
            	MdmaTopPanel.addComponent(this, jTextFieldMaskAddress, 1, 3, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);
            	MdmaTopPanel.addComponent(this, jLabelBurstSize, 2, 3, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);
            	MdmaTopPanel.addComponent(this, jComboBoxSourceBurstSize, 3, 3, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);
            	MdmaTopPanel.addComponent(this, jComboBoxDestinationBurstSize, 5, 3, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);

            	MdmaTopPanel.addComponent(this, jLabelMaskData, 0, 4, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);
            	MdmaTopPanel.addComponent(this, jTextFieldMaskData, 1, 4, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);
            	MdmaTopPanel.addComponent(this, jLabelBlockAddressOffset, 2, 4, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);
            	MdmaTopPanel.addComponent(this, jTextFieldSrcBlockAddrOffset, 3, 4, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);
            	MdmaTopPanel.addComponent(this, jTextFieldDestBlockAddrOffset, 5, 4, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);

            	// The horizontal separator spans all six columns below row 4, and the endianness
            	// row sits under it in row 6.
            	MdmaTopPanel.addComponent(this, jSeparatorHorizontal, 0, 5, 6, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, insets);

            	MdmaTopPanel.addComponent(this, jLabelEndianness, 0, 6, 1, 1, 0, 0, GridBagConstraints.NONE, GridBagConstraints.LINE_START, insets);
            	MdmaTopPanel.addComponent(this, jComboBoxEndianness, 1, 6, 1, 1, 1, 0, GridBagConstraints.HORIZONTAL, GridBagConstraints.LINE_START, insets);
            }
        } catch (Exception e) {e.printStackTrace(); }

        initializeParameterComponentMap();
        initializeParameterComponents();
    }

    /**
     * The keys are the parameter names used by the request and the reference parameters; doAction
     * and the refresh methods use the same names as literals.
     */
    private void initializeParameterComponentMap() {
    	parameterComponentMap = new HashMap<String, JComponent>();
    	parameterComponentMap.put("DataAlignment", jComboBoxDataAlignment);
    	parameterComponentMap.put("SourceInc", jComboBoxIncrementSrcAddr);
    	parameterComponentMap.put("DestinationInc", jComboBoxIncrementDestAddr);
    	parameterComponentMap.put("SourceDataSize", jComboBoxSourceDataWidth);
    	parameterComponentMap.put("DestDataSize", jComboBoxDestinationDataWidth);
    	parameterComponentMap.put("SourceBurst", jComboBoxSourceBurstSize);
    	parameterComponentMap.put("DestBurst", jComboBoxDestinationBurstSize);
    	parameterComponentMap.put("Endianness", jComboBoxEndianness);
    	parameterComponentMap.put("BufferTransferLength", jTextFieldTransferLength);
    	parameterComponentMap.put("MaskAddress", jTextFieldMaskAddress);
    	parameterComponentMap.put("MaskData", jTextFieldMaskData);
    	parameterComponentMap.put("SourceBlockAddressOffset", jTextFieldSrcBlockAddrOffset);
    	parameterComponentMap.put("DestBlockAddressOffset", jTextFieldDestBlockAddrOffset);

    }

    private void initializeParameterComponents() {
    	// Initialize all parameter components, channel ones included
    	final boolean requestOnly = false;
    	initializeParameterComponents(requestOnly);
    }

    /**
     * Fills the widgets with reference defaults rather than with any request's values. Combos get
     * the comment of every possible value with no filtering, and text fields get the default
     * value. With requestOnly set, the Endianness combo is left alone so that a channel refresh
     * can fill it from the request afterwards. refreshInProgress is raised for the whole loop, so
     * the items added do not reach doAction.
     */
    private void initializeParameterComponents(boolean requestOnly) {
        refreshInProgress = true;

        for (RefParameter refParam : mdma.getAllLastRefParameters()) {
        	// Names that have no case are ignored. The increment combos and the transfer-length
        	// field are always created, so their cases skip the null check.
        	switch(refParam.getName()) {
        	case "DataAlignment":
        	    if (jComboBoxDataAlignment != null) {
        		List<RefParameter.ParamValue> paramValueList = refParam.getPossibleValues();
        		jComboBoxDataAlignment.removeAllItems();
        		for (RefParameter.ParamValue paramValue : paramValueList) {
        		    // The items are each value's comment (its display text), not the value itself;
        		    // getStringValue maps a selected comment back to its value.
        		    jComboBoxDataAlignment.addItem(paramValue.getComment());
        		}
        	    }
        	    break;
        	case "SourceInc":
        	    {
        		List<RefParameter.ParamValue> paramValueList = refParam.getPossibleValues();
        		jComboBoxIncrementSrcAddr.removeAllItems();
        		for (RefParameter.ParamValue paramValue : paramValueList) {
        		    jComboBoxIncrementSrcAddr.addItem(paramValue.getComment());            
        		}
        	    }
        	    break;
        	case "DestinationInc":
        	    {
        		List<RefParameter.ParamValue> paramValueList = refParam.getPossibleValues();
        		jComboBoxIncrementDestAddr.removeAllItems();
        		for (RefParameter.ParamValue paramValue : paramValueList) {
        		    jComboBoxIncrementDestAddr.addItem(paramValue.getComment());
        		}
        	    }
        	    break;
        	case "SourceDataSize":
        	    if (jComboBoxSourceDataWidth != null) {
        		List<RefParameter.ParamValue> paramValueList = refParam.getPossibleValues();
        		jComboBoxSourceDataWidth.removeAllItems();
        		for (RefParameter.ParamValue paramValue : paramValueList) {
        		    jComboBoxSourceDataWidth.addItem(paramValue.getComment());
        		}
        	    }
        	    break;
        	case "DestDataSize":
        	    if (jComboBoxDestinationDataWidth != null) {
        		List<RefParameter.ParamValue> paramValueList = refParam.getPossibleValues();
        		jComboBoxDestinationDataWidth.removeAllItems();
        		for (RefParameter.ParamValue paramValue : paramValueList) {
        		    jComboBoxDestinationDataWidth.addItem(paramValue.getComment());
        		}
        	    }
        	    break;
        	case "SourceBurst":
        	    if (jComboBoxSourceBurstSize != null) {
        		List<RefParameter.ParamValue> paramValueList = refParam.getPossibleValues();
        		jComboBoxSourceBurstSize.removeAllItems();
        		for (RefParameter.ParamValue paramValue : paramValueList) {
        		    jComboBoxSourceBurstSize.addItem(paramValue.getComment());
        		}
        	    }
        	    break;
        	case "DestBurst":	            
        	    if (jComboBoxDestinationBurstSize != null) {
        		List<RefParameter.ParamValue> paramValueList = refParam.getPossibleValues();
        		jComboBoxDestinationBurstSize.removeAllItems();
        		for (RefParameter.ParamValue paramValue : paramValueList) {
        		    jComboBoxDestinationBurstSize.addItem(paramValue.getComment());
        		}
        	    }
        	    break;
        	case "Endianness":
        	    if (jComboBoxEndianness != null && !requestOnly) {
        		List<RefParameter.ParamValue> paramValueList = refParam.getPossibleValues();
        		jComboBoxEndianness.removeAllItems();
        		for (RefParameter.ParamValue paramValue : paramValueList) {
        		    jComboBoxEndianness.addItem(paramValue.getComment());
        		}
        	    }
        	    break;
        	case "BufferTransferLength":
        	    {
        		String defaultValue = refParam.getDefaultValue();
        		jTextFieldTransferLength.setText(defaultValue);
        	    }
        	    break;
        	case "MaskAddress":
        	    if (jTextFieldMaskAddress != null) {
        		String defaultValue = refParam.getDefaultValue();
        		jTextFieldMaskAddress.setText(defaultValue);
        	    }
        	    break;
        	case "MaskData":
        	    if (jTextFieldMaskData != null) {
        		String defaultValue = refParam.getDefaultValue();
        		jTextFieldMaskData.setText(defaultValue);
        	    }
        	    break;
        	case "SourceBlockAddressOffset":
        	    if (jTextFieldSrcBlockAddrOffset != null) {
        		String defaultValue = refParam.getDefaultValue();
        		jTextFieldSrcBlockAddrOffset.setText(defaultValue);
        	    }
        	    break;
        	case "DestBlockAddressOffset":
        	    if (jTextFieldDestBlockAddrOffset != null) {
        		String defaultValue = refParam.getDefaultValue();
        		jTextFieldDestBlockAddrOffset.setText(defaultValue);
        	    }
        	    break;
        	default:
        	    break;
        	}
        }
        refreshInProgress = false;
    }

    /**
     * Reverses the display mapping by returning the value whose comment equals the selected text
     * exactly, or null when none matches. setValue treats null as nothing to store. If two values
     * share a comment, the first one wins.
     */
    private String getStringValue(RefParameter refParam, String comment) {
        for (RefParameter.ParamValue val : refParam.getPossibleValues()) {
            if (val.getComment().equals(comment)) {
                return val.getValue();
            }
        }
        return null;
    }

    /**
     * Walks up the parent chain to the nearest enclosing JDialog and uses it as the dialog's
     * parent; if there is none, the loop ends with null and null is passed.
     */
    private void error(String message) {
	if (errorInProgress) {
	    return;
	}
	errorInProgress = true;
	Container container = this;
	while (container != null && ! (container instanceof JDialog)) {
	    container = container.getParent();
	}
	GuiUtils.showOptionDialog(container, message, "Error",
		JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
		MXGuiUtils.getApplicationIcon() );
	// The guard is cleared only after showOptionDialog returns.
	errorInProgress = false;
    }
    
    /**
     * Matches only the exact two-character prefix; "0x1" is not a bare prefix.
     */
    private static boolean isStandardHexaPrefix(String value) {
    	return value.equals("0x") || value.equals("0X");
    }

    /**
     * Example: "0x" for any parameter, or "0" for BufferTransferLength, returns true. "0" for
     * MaskAddress returns false and is then parsed as an ordinary zero.
     */
    private static boolean isHexaPrefix(String param, String value) {
    	// A bare hexadecimal prefix, or "0" for the buffer transfer length,
    	//  is treated as an entry still being typed
    	if (isStandardHexaPrefix(value)) {
    		return true;
    	} else if (param.equals("BufferTransferLength") && value.equals("0")) {
    		return true;
    	}
    	return false;
    }
    
    private boolean isCorrectIntegerValue(RefParameter refParam, String value) {
    	return isCorrectIntegerValue(refParam, value, false);
    }
    /**
     * Parses the text as hexadecimal after a 0x or 0X prefix and as decimal otherwise, then checks
     * it against the reference min and max. With keyReleased set, a bare prefix, a lone "0"
     * transfer length or an empty field is accepted unchecked so that typing can continue. On
     * Enter the same text is validated strictly. Any failure shows one error dialog and returns
     * false.
     */
    private boolean isCorrectIntegerValue(RefParameter refParam, String value, boolean keyReleased) {
	// Return true if no exception and no error message
		long lValue;
		try {
			// The keyReleased test comes second, so on Enter a bare "0x" falls through to parsing
			// an empty string and is rejected.
			if (isHexaPrefix(refParam.getName(), value) && keyReleased) {
				return true;
			} else if (value.startsWith("0x") || value.startsWith("0X")) {
				lValue = Long.parseLong(value.substring(2), 16);
			} else {
				lValue = Long.parseLong(value, 10);
			}
		} catch(NumberFormatException nfe) {
			if (value.isEmpty() && keyReleased) {
				// Intermediate case: the value does not have to
				// be corrected yet
				return true;
			}
			// The standard parse message is reworded. For example, decimal text "12a" gives 'For
			// input string: "12a"', which becomes 'Incorrect input string: "12a" for
			// "<comment>"!'.
			error(nfe.getMessage().replace("For", "Incorrect") + " for \"" + refParam.getComment() + "\"!");
			return false;
		} catch(Exception e) {
			error("Not a correct number!");
			return false;
		}

		// The range check is inclusive. With min 1 and max 65535, "0x1" (1) passes and "0x10000"
		// (65536) is rejected.
		long min = (long) refParam.getMin();
		long max = (long) refParam.getMax();

		if (lValue < min || lValue > max) {
			error("Value \""+value+"\" not in allowed range [" + min + " .. " + max + "] for \"" + refParam.getComment() + "\"!");
			return false;
		}
	return true;
    }


    private String getValue(MDMARequest request, String param, String comment) {
    	return getValue(request, param, comment, false);
    }
    /**
     * An integer parameter keeps the typed text itself as its value, so hexadecimal entries are
     * stored as hexadecimal text, for example "0x20". Other parameters translate the combo comment
     * into its value. Returns null when the input is rejected.
     */
    private String getValue(MDMARequest request, String param, String comment, boolean keyReleased) {
	RefParameter refParam = request.getRequestParameter(param);
	if ( refParam.getType().equals("integer") ) {
	    if (isCorrectIntegerValue(refParam, comment, keyReleased)) {
			return comment;
	    } else {
			return null;
	    }
	} else {
	    return getStringValue(refParam, comment);
	}
    }

    /**
     * Writes the combo's selected value into the selected request only when it differs from the
     * current value, and returns true only in that case. Returns false when there is no request,
     * no selection or no matching comment.
     */
    private boolean setValue(String param, JComboBox combo) {
	MDMARequest request = getSelectedRequest();
	if (request == null || combo.getSelectedItem() == null) {
	    return false;
	}
	String value = getValue(request, param, (String) combo.getSelectedItem());
	if (value == null) {
	    return false;
	}
	String currentValue = request.getRequestParameterValue(param);
	if (! currentValue.equals(value)) {
	    request.setRequestParameterValue(param, value);
	    return true;
	}
	return false;
    }

    /**
     * Unlike the combo variant, this returns true whenever the text passes validation, even if
     * nothing is stored. It returns false only on rejection, which makes doAction restore the
     * field from the request. Example: typing "0x" in Address Mask returns true and leaves the
     * stored mask unchanged, while pressing Enter on "0x" fails parsing, returns false and resets
     * the field text.
     */
    private boolean setValue(String param, JTextField textfield, boolean keyReleased) {
	MDMARequest request = getSelectedRequest();
	if (request == null || textfield.getText() == null) {
	    return false;
	}
	String value = getValue(request, param, textfield.getText(), keyReleased);
	if (value == null) {
	    return false;
	} else if ((! value.isEmpty()) && ! isHexaPrefix(param, value)) {
	    String currentValue = request.getRequestParameterValue(param);
	    if (! currentValue.equals(value)) {
	    	request.setRequestParameterValue(param, value);
	    }
	}
	return true;
    }

    /**
     * Returns the request from whichever table the constructor received, or null when there is no
     * table or the table returns none.
     */
    private MDMARequest getSelectedRequest() {
	if (treeTable != null) {
	    return treeTable.getSelectedRequest();
	} else if (table != null) {
	    return table.getSelectedRequest();
	} else {
	    return null;
	}
    }

    private MDMARequest getLastSelectedRequest() {
	if (treeTable != null) {
	    return treeTable.getLastSelectedRequest();
	} else if (table != null) {
	    return table.getLastSelectedRequest();
	} else {
	    return null;
	}
    }

    /**
     * Commits the address-mask text to the request if it validates, so that the mask-data rule
     * that follows reads the latest address.
     */
    private void updateMaskAddress(MDMARequest request) {
		getTextValue("MaskAddress", request);
    }

    /**
     * Mask data is editable only while the stored address mask is non-zero. Once the address
     * becomes zero, the data mask is forced back to "0" in both the request and the field.
     * Example: address "0x0" parses to 0, so data is disabled and reset; "0xFF" gives 255 and
     * enables it.
     */
    private void updateMaskData(MDMARequest request) {
	boolean maskDataEnable = getMaskAddressValue() != 0;
	enableMaskDataComponents(maskDataEnable);
	if (! maskDataEnable) {
		resetMaskData(request);
	}
    }

    /**
     * Does nothing in the split layout, where the data-mask field does not exist.
     */
    private void resetMaskData(MDMARequest request) {
		if (jTextFieldMaskData != null) {
			request.setRequestParameterValue("MaskData", "0");
			jTextFieldMaskData.setText("0");
		}
    }

    /**
     * Without a preferred value, the burst combo keeps the request's current burst if it is still
     * offered. The overload with a preferred value reselects that value and writes it back
     * whenever it is listed.
     */
    private void updateSourceBurstSize(MDMARequest request) {
		setComboboxPossibleValues("SourceBurst", request);
    }

    private void updateSourceBurstSize(MDMARequest request, String initialParamValue) {
		setComboboxPossibleValues("SourceBurst", request, initialParamValue);
    }

    private void updateDestinationBurstSize(MDMARequest request) {
		setComboboxPossibleValues("DestBurst", request);
    }

    private void updateDestinationBurstSize(MDMARequest request, String initialParamValue) {
		setComboboxPossibleValues("DestBurst", request, initialParamValue);
    }
    
    /**
     * Alignment choices are rebuilt after either data width changes, so both width handlers call
     * this.
     */
    private void updateDataAlignment(MDMARequest request) {
		setComboboxPossibleValues("DataAlignment", request);
    }

    /**
     * Block offsets are text fields, so they are redisplayed with setTextValue; an offset that
     * setFixedParameter pins becomes read-only.
     */
    private void updateSrcBlockAddrOffset(MDMARequest request) {
		setTextValue("SourceBlockAddressOffset", request);
    }

    private void updateDestBlockAddrOffset(MDMARequest request) {
		setTextValue("DestBlockAddressOffset", request);
    }
    
    /**
     * The increment mode from before the width change is passed as the preferred value, so it
     * survives when the new width still allows it.
     */
    private void updateSrcAddrIncrement(MDMARequest request, String sourceIncPreviousValue) {
		setComboboxPossibleValues("SourceInc", request, sourceIncPreviousValue);
    }

    private void updateDestAddrIncrement(MDMARequest request, String destinationIncPreviousValue) {
		setComboboxPossibleValues("DestinationInc", request, destinationIncPreviousValue);
    }

    private void updateEndianness(MDMARequest request) {
		setComboboxPossibleValues("Endianness", request);
   }

    /**
     * Enter in a text field and every combo selection change arrive here and are handled strictly,
     * unlike the lenient key-release path.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
    	final boolean keyReleased = false;
    	doAction(e.getSource(), keyReleased);
    }
    /**
     * Dispatches on the identity of the widget, stores the new value in the selected request, then
     * recomputes the parameters that depend on it. Does nothing when no request is selected or
     * while the panel is rewriting its own widgets. A text field whose value is rejected is reset
     * to the request's stored value, so the field always ends up showing what the request holds.
     */
    private void doAction(Object source, boolean keyReleased) {
	MDMARequest request = getSelectedRequest();
	if (request == null || refreshInProgress) {
	    return;
	}

        if (source == jTextFieldTransferLength) {
            boolean valueSet = setValue("BufferTransferLength", (JTextField)source, keyReleased);
                
            // Before the recomputation, the cached burst possible values for this request are
            // dropped, keyed as parameter name, hyphen and request name id. This happens even when
            // the new length is rejected.
            mdma.removeParameterValues("SourceBurst-" + request.getRequestNameId(), "");
            mdma.removeParameterValues("DestBurst-" + request.getRequestNameId(), "");

            if(valueSet == false) {
	            jTextFieldTransferLength.setText(request.getRequestParameterValue("BufferTransferLength"));
            } else {
        		// While typing, the burst combos prefer the values captured on focus gain, so an
        		// intermediate length that narrows the choices does not lose the earlier burst. On
        		// Enter the current bursts are kept only if they are still listed.
        		if(keyReleased)	{
                    updateSourceBurstSize(request, initialSourceBurstSize);
                    updateDestinationBurstSize(request, initialDestinationBurstSize);
            	} else {
                    updateSourceBurstSize(request);
                    updateDestinationBurstSize(request);
            	}
            }
        }
        else if (source == jComboBoxDataAlignment) {
            setValue("DataAlignment", (JComboBox)source);
        }
        else if (source == jTextFieldMaskAddress) {
            boolean valueSet = setValue("MaskAddress", (JTextField)source, keyReleased);
            if(valueSet == false) {
       	        jTextFieldMaskAddress.setText(request.getRequestParameterValue("MaskAddress"));
            } else {
                updateMaskData(request);
            }
        }
        else if (source == jTextFieldMaskData) {
            // The address text is committed first because the data mask depends on a non-zero
            // address. With a zero address the data mask is reset and the typed data is discarded.
            updateMaskAddress(request);
            boolean maskDataEnable = getMaskAddressValue() != 0;
            if (! maskDataEnable) {
                resetMaskData(request);
                return;
            }

            boolean valueSet = setValue("MaskData", (JTextField)source, keyReleased);
            if(valueSet == false) {
       	        jTextFieldMaskData.setText(request.getRequestParameterValue("MaskData"));
            }
        }
        else if (source == jComboBoxIncrementSrcAddr) { 
            // Changing the increment mode re-evaluates the block offset, which setFixedParameter
            // may pin to a single value and lock.
            setValue("SourceInc", (JComboBox)source);
            updateSrcBlockAddrOffset(request);
        }
        else if (source == jComboBoxSourceDataWidth) {
            // The increment mode is read before the width is stored, because the width change can
            // narrow the increment choices; passing it back lets the old mode survive when it is
            // still allowed.
            String sourceIncPreviousValue = request.getRequestParameterValue("SourceInc");
            setValue("SourceDataSize", (JComboBox)source);
            updateDataAlignment(request);
            updateSrcAddrIncrement(request, sourceIncPreviousValue);
        }
        else if (source == jComboBoxSourceBurstSize) {
            setValue("SourceBurst", (JComboBox)source);
        }
        else if (source == jTextFieldSrcBlockAddrOffset) {
            boolean valueSet =
            	setValue("SourceBlockAddressOffset", (JTextField)source, keyReleased);
            if(valueSet == false) {
      	    	jTextFieldSrcBlockAddrOffset.setText(request.getRequestParameterValue("SourceBlockAddressOffset"));
            } 
        }
        else if (source == jComboBoxIncrementDestAddr) {
            setValue("DestinationInc", (JComboBox)source);
            updateDestBlockAddrOffset(request);
        }
        else if (source == jComboBoxDestinationDataWidth) {
            String destinationIncPreviousValue = request.getRequestParameterValue("DestinationInc");
            setValue("DestDataSize", (JComboBox)source);
            updateDataAlignment(request);
		    updateDestAddrIncrement(request, destinationIncPreviousValue);

            // After a destination width change, endianness is only reloaded for requests whose
            // peripheral name is not "MDMA".
            if (! request.getPeripheralName().equals("MDMA")) {
                updateEndianness(request);
            }
        }
        else if (source == jComboBoxDestinationBurstSize) {
            setValue("DestBurst", (JComboBox)source);
        }
        else if (source == jTextFieldDestBlockAddrOffset) {
            boolean valueSet = setValue("DestBlockAddressOffset", (JTextField)source, keyReleased);
            if(valueSet == false) {
     	    	jTextFieldDestBlockAddrOffset.setText(request.getRequestParameterValue("DestBlockAddressOffset"));
            } 
        }
        else if (source == jComboBoxEndianness) {
            setValue("Endianness", (JComboBox)source);
        }
   }

    /**
     * A request whose name is exactly "SW" counts as software, and enableMaskComponents keeps both
     * mask fields disabled for it.
     */
    private boolean isSoftwareRequest() {
        MDMARequest request = getSelectedRequest();
        if (request == null) {
        	assert false : "null request in isSoftwareRequest";
        	return false;
        }
    	return request.getRequestName().equals("SW");
    }

    /**
     * Reads the stored address mask rather than the field text. It parses hexadecimal after a 0x
     * or 0X prefix and decimal otherwise, and returns 0 when no request is selected. Example:
     * "0x1F" gives 31 and "16" gives 16.
     */
    private long getMaskAddressValue(){
    	long longValue = 0;
    	MDMARequest request = getSelectedRequest();
    	if (request != null) {
	    	String strValue = request.getRequestParameterValue("MaskAddress");
	    	if (strValue.matches("^0[xX].*")) {
	    		longValue = Long.parseLong(strValue.substring(2), 16);
	    	} else {
	    		longValue = Long.parseLong(strValue);
	    	}
    	}
    	return longValue;
    }


    /**
     * Toggles every request-level widget that exists and records the state for setTextValue and
     * isUsed. The mask widgets do not take enable directly; they follow the software-request and
     * non-zero-address rules in enableMaskComponents.
     */
    private void enableRequestComponents(boolean enable) {
        jLabelTransferLength.setEnabled(enable);
        jTextFieldTransferLength.setEnabled(enable);
	
        if (displayDataAlignment) {
            jLabelDataAlignment.setEnabled(enable);
            jComboBoxDataAlignment.setEnabled(enable);
        }

	    enableMaskComponents(enable);
	
	    jLabelSource.setEnabled(enable);
	    jLabelDestination.setEnabled(enable);    
	    jLabelIncrementMode.setEnabled(enable); 
	    jComboBoxIncrementSrcAddr.setEnabled(enable);
	    jComboBoxIncrementDestAddr.setEnabled(enable);
	    
        if (displayDataWidth) {
            jLabelDataWidth.setEnabled(enable);
            jComboBoxSourceDataWidth.setEnabled(enable);
            jComboBoxDestinationDataWidth.setEnabled(enable);
        }

        if (displayBurstSize) {
            jLabelBurstSize.setEnabled(enable);
            jComboBoxSourceBurstSize.setEnabled(enable);
            jComboBoxDestinationBurstSize.setEnabled(enable);
        }

        if (displayBlockAddressOffset) {
            jLabelBlockAddressOffset.setEnabled(enable);
            jTextFieldSrcBlockAddrOffset.setEnabled(enable);
            jTextFieldDestBlockAddrOffset.setEnabled(enable);
        }

        isRequestComponentsEnabled = enable;
    }
    
    /**
     * The address mask is enabled only when enable is true and the request is not a software
     * request; the data mask also needs a non-zero stored address. Because of short-circuiting,
     * the request is not consulted when enable is false. Example: a request named "SW" gets both
     * masks off, and another request with address "0" gets the address on and the data off.
     */
    private void enableMaskComponents(boolean enable) {
	    boolean maskAddressEnable = enable && ! isSoftwareRequest();
	    enableMaskAddressComponents(maskAddressEnable);
	
	    boolean maskDataEnable = maskAddressEnable && getMaskAddressValue() != 0;
	    enableMaskDataComponents(maskDataEnable);
    }

    /**
     * The label is set under the field's null check, which relies on the label and the field being
     * created together.
     */
    private void enableMaskAddressComponents(boolean enable) {
	    if (jTextFieldMaskAddress != null) {
	        jLabelMaskAddress.setEnabled(enable);
	        jTextFieldMaskAddress.setEnabled(enable);
	    }
    }

    private void enableMaskDataComponents(boolean enable) {
	    if (jTextFieldMaskData != null) {
    		jLabelMaskData.setEnabled(enable);
	        jTextFieldMaskData.setEnabled(enable);
        }
    }

    /**
     * Without an endianness combo, isChannelComponentsEnabled keeps its value, so in the split
     * layout only the request flag affects isUsed.
     */
    private void enableChannelComponents(boolean enable) {
	    if (jComboBoxEndianness != null) {
            jLabelEndianness.setEnabled(enable);
            jComboBoxEndianness.setEnabled(enable);
            isChannelComponentsEnabled = enable;
        }
    }

    /**
     * One selected row enables the matching widget group and reloads it from the request. Any
     * other selection state disables both groups and resets the widgets to reference defaults. The
     * two tables use different event names for the no-selection cases. The panel's visibility is
     * updated last.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
	Object source = evt.getSource();
        if (source instanceof MdmaTreeTable){ 
            if (evt.getPropertyName().equals("SingleLineSelection")) {
                int row = treeTable.getSelectedRow();
                if (row >= 0) {
                    // In the tree, a row that has a request enables the request widgets only when
                    // its last path component is an instance of Request. A row with a request set
                    // enables the channel widgets instead, and any other row disables both.
                    if (treeTable.getMdmaRequest(row) != null) {
                        Object object = treeTable.getPathForRow(row).getLastPathComponent();
                        if (object instanceof Request) {
                            enableRequestComponents(true);
                            enableChannelComponents(false);
			    refresh();
                        }
                    } else if (treeTable.getMdmaRequestSet(row) != null) {
                        enableRequestComponents(false);
                        enableChannelComponents(true);
			    refresh();
                    } else {
                        enableRequestComponents(false);
                        enableChannelComponents(false);
			    setValues();
			    initializeParameterComponents();
                    }
                }
            }
            else if (evt.getPropertyName().equals("EmptySelection") || 
                     evt.getPropertyName().equals("MultipleLineSelection") ||
                     evt.getPropertyName().equals("IncoherentMultipleLineSelection")) {
                enableRequestComponents(false);
                enableChannelComponents(false);
		    setValues();
		    initializeParameterComponents();
            }
        }
	if (source instanceof MdmaTable) {
            if (evt.getPropertyName().equals("SingleLineSelection")) {
                int row = table.getSelectedRow();
		if (row >= 0) {
		    // In the flat table, a selected row enables both groups, and refresh then fills both
		    // for the same request.
		    enableRequestComponents(true);
		    enableChannelComponents(true);
		    refresh();
		}
            }
	    else if (evt.getPropertyName().equals("NoSelection") ||
		     evt.getPropertyName().equals("EmptyLineSelection") ||
		     evt.getPropertyName().equals("MultipleLineSelection")) {
		enableRequestComponents(false);
                enableChannelComponents(false);
		setValues();
		initializeParameterComponents();
	    }
	}
        // Hidden when neither group is enabled, so an empty or multiple selection hides the panel.
        if (! isUsed()) {
            setVisible(false);
        } else {
            setVisible(true);
        }
    }

    /**
     * Reloads the widgets from the selected request while refreshInProgress is raised, and returns
     * at once if a refresh is already running. With no request all widgets get reference defaults.
     * In the tree, when isChannelSelected the request widgets get defaults and the endianness
     * combo gets the request's choices; a request row reloads only the request widgets. The flat
     * table reloads both. updateUI then re-applies the current look and feel to the panel.
     */
    protected void refresh(){
        if (refreshInProgress) {
            return;
        }
        refreshInProgress = true;
		setValues();
        MDMARequest request = getSelectedRequest();
        if(request == null) {
        	initializeParameterComponents();
        } else if (treeTable != null) {
	        if (treeTable.isChannelSelected()) {
	        	final boolean requestOnly = true;
	        	initializeParameterComponents(requestOnly);
	        	refreshChannelComponents(request);
	        } else {
	        	refreshRequestComponents(request);
	        }
        } else { // MdmaTable (non-hierarchical view)
        	refreshChannelComponents(request);
        	refreshRequestComponents(request);
        }
        updateUI();
		refreshInProgress = false;
    }
    
    /**
     * Empty here. refresh and propertyChange call it before every reload, so a subclass can
     * override it to run first.
     */
    protected void setValues(){ 
    }

    private void refreshChannelComponents(MDMARequest request) {
		// Set the possible values and current value of the channel related parameters.
        setComboboxPossibleValues("Endianness", request);
    }
    
    /**
     * Each call goes through setFixedParameter first, so a parameter with one possible value, or
     * an integer with equal min and max, is written to the request and its widget disabled.
     */
    private void refreshRequestComponents(MDMARequest request) {
        setTextValue("BufferTransferLength", request);
        setComboboxPossibleValues("DataAlignment", request);
        setTextValue("MaskAddress", request);
        setTextValue("MaskData", request);
        setComboboxPossibleValues("SourceInc", request);
        setComboboxPossibleValues("SourceDataSize", request);
        setComboboxPossibleValues("SourceBurst", request);
        setTextValue("SourceBlockAddressOffset",request); 
        setComboboxPossibleValues("DestinationInc", request);
        setComboboxPossibleValues("DestDataSize", request);
        setComboboxPossibleValues("DestBurst", request);
        setTextValue("DestBlockAddressOffset",request);
    }

    private void getRequestComponentValues(MDMARequest request) {
	getTextValue("BufferTransferLength", request);

	if (displayAddressDataMask && jTextFieldMaskAddress.isEnabled()) {
	    getTextValue("MaskAddress", request);
	    updateMaskData(request);
	    getTextValue("MaskData", request);
	}
	getTextValue("SourceBlockAddressOffset", request);
	getTextValue("DestBlockAddressOffset", request);
    }
    
    /**
     * A parameter counts as fixed when the request offers exactly one possible value and
     * getWrongValue reports none, or when it is an integer whose min and max strings are equal;
     * the single value or the default is then written into the request. Example: possible values
     * ["X"] with no wrong value stores "X" and returns true. Callers disable the widget when this
     * returns true.
     */
    private boolean setFixedParameter(String param, MDMARequest request) {
        List<String> requestPossibleValues = request.getParameterPossibleValues(param);
        if(requestPossibleValues.size() == 1 && request.getWrongValue(param) == null) {
            request.setRequestParameterValue(param,requestPossibleValues.get(0));
            return true;
        }
        final RefParameter refParam = request.getRequestParameter(param);
        if ( refParam.getType().equals("integer") && 
                refParam.getMinString().equals(refParam.getMaxString()) ) {
                    request.setRequestParameterValue(param,refParam.getDefaultValue());
                    return true;
        }
    	return false;
}

    /**
     * Shows the request's value in the text field for param after pinning fixed parameters. If the
     * stored value is not among the request's possible values, the cached possible values for this
     * parameter and request are dropped, and the field shows the value read after that removal.
     */
    private void setTextValue(String param, MDMARequest request) {
        boolean fixedParameter = setFixedParameter(param, request);

	    JComponent component = parameterComponentMap.get(param);
        if (component instanceof JTextField) {
            JTextField textfield = (JTextField)component;
	        String value = request.getRequestParameterValue(param);
            if (! request.isPossibleValue(param, value)) {
                // Remove parameter possible values built with request 
                mdma.removeParameterValues(param + "-" + request.getRequestNameId(), "");
            }
            textfield.setText(request.getRequestParameterValue(param));
            
            if (fixedParameter) {
                textfield.setEnabled(false);
            } else {
                // A non-fixed field becomes editable only while the request group is enabled.
                textfield.setEnabled(isRequestComponentsEnabled);
            }
            // The mask fields follow the mask rule whatever path sets their text
            if (param.startsWith("Mask")) {
                enableMaskComponents(isRequestComponentsEnabled);
            }
        }
    }

    private void getTextValue(String param, MDMARequest request) {
	    JComponent component = parameterComponentMap.get(param);
	    if (component instanceof JTextField) {
	        JTextField textfield = (JTextField)component;
		    String value = textfield.getText();
		    RefParameter refParam = mdma.getLastRefParameter(param);
		    if (isCorrectIntegerValue(refParam, value)) {
                request.setRequestParameterValue(param, value);
		    }
	    }
    }

    /**
     * An empty preferred value means there is none; the three-argument version tests it with
     * isEmpty.
     */
    private void setComboboxPossibleValues(String param, MDMARequest request) {
    	setComboboxPossibleValues(param, request, "");
    }
    /**
     * Rebuilds a combo from the reference list. It keeps only the values the request lists as
     * possible and for which checkErrorCondition on their error condition returns false, and
     * selects the entry that matches the request's current value. The running index counts only
     * kept entries, so it matches combo positions. Example: reference values A, B, C with B
     * filtered out and current value C gives items A and C and selects index 1.
     */
    private void setComboboxPossibleValues(String param, MDMARequest request, String initialParamValue) {
	try {
		if (request != null) {

			// Pinning runs before the possible and current values are read, so a parameter pinned
			// here is shown with its pinned value.
			boolean fixedParameter = setFixedParameter(param, request);
	
			List<String> possibleValues = request.getParameterPossibleValues(param);
			RefParameter refParam = request.getRequestParameter(param);
			String currentParamValue = request.getRequestParameterValue(param);
	
			JComponent component = parameterComponentMap.get(param);
			if (component instanceof JComboBox) {
			    // Guards doAction against the events that removeAllItems, addItem and
			    // setSelectedIndex fire; it is cleared at the end of this branch or on an error, and
			    // also by the outer refresh, which sets it again before calling here.
			    refreshInProgress = true;
		
			    log.debug("setComboboxPossibleValues " + param + " " + request.getName() + " "  + initialParamValue);
			    log.debug("setComboboxPossibleValues currentParamValue=" + currentParamValue);
		
			    JComboBox combobox = (JComboBox)component;
			    combobox.removeAllItems();
		
			    int index = -1;
			    int currentValueIndex = -1;
			    for (RefParameter.ParamValue paramValue : refParam.getPossibleValues()) {
						String condition = paramValue.getErrorCondition();
					if (possibleValues.contains(paramValue.getValue()) && ! request.checkErrorCondition(condition)) {
					    index++;
					    combobox.addItem(paramValue.getComment());
						if (paramValue.getValue().equals(currentParamValue)) {
						    currentValueIndex = index;
						}
					}
				
			    }
				// When the current value is not offered, the cached possible values for this
				// parameter and request are dropped and the current value is read again. It is
				// then looked up among the same kept entries; the items already added to the combo
				// stay as they are.
				if (currentValueIndex == -1) {
					// Remove parameter possible values built with request
					mdma.removeParameterValues(param + "-" + request.getRequestNameId(), "");
					currentParamValue = request.getRequestParameterValue(param);
			    	index = -1;
					for (RefParameter.ParamValue paramValue : refParam.getPossibleValues()) {
							String condition = paramValue.getErrorCondition();
						if (possibleValues.contains(paramValue.getValue()) && ! request.checkErrorCondition(condition)) {
						    index++;
							if (paramValue.getValue().equals(currentParamValue)) {
							    currentValueIndex = index;
							}
						}
					
				    }
				
				}			    
		    
			    // A non-empty preferred value overrides the selection and is also written into the
			    // request, but only if it is among the kept entries; otherwise the selection found
			    // above stands.
			    if (!initialParamValue.isEmpty()) {
		    		index = -1;
			    	for (RefParameter.ParamValue paramValue : refParam.getPossibleValues()) {
							String condition = paramValue.getErrorCondition();
						if (possibleValues.contains(paramValue.getValue()) && ! request.checkErrorCondition(condition)) {
						    index++;
							if (paramValue.getValue().equals(initialParamValue)) {
							    currentValueIndex = index;
							    request.setRequestParameterValue(param, initialParamValue);
							    log.debug("setRequestParameterValue " + param + " " + initialParamValue);
							}
						}
				    }			    
			    }
			    // With no match at all no index is set. JComboBox's default model selects the
			    // first item added, so that item is shown without being written to the request,
			    // because doAction is blocked by refreshInProgress.
			    if (currentValueIndex != -1) {
					combobox.setSelectedIndex(currentValueIndex);
			    }
		
			    // Unlike the text fields, a non-fixed combo is enabled whatever the request
			    // group's enable state.
			    if (fixedParameter) {
			        combobox.setEnabled(false);
			    } else {
			        combobox.setEnabled(true);
			    }
		
			    refreshInProgress = false;
			}
		}
	} catch (Exception e) {
		// Any failure is logged and the guard is cleared, so later user events are not ignored.
		log.error("setComboboxPossibleValues " + param, e);
		refreshInProgress = false;
	}
    }

    /**
     * Snapshots the request's burst sizes when the transfer-length field gains focus; key-release
     * edits of that field then prefer these values when the burst combos are rebuilt.
     */
    @Override
    public void focusGained(FocusEvent e) {
    	if (e.getSource() instanceof JTextField) {
    		JTextField textField = (JTextField) e.getSource();
    		MDMARequest focusGainedRequest = getSelectedRequest();
		    log.debug("focusGained " + focusGainedRequest.getName() + " " + "'" + textField.getName() + "'" + "=" + textField.getText()); 
    		if (textField.getName().equals("Buffer Transfer Length")) {
    			initialSourceBurstSize = focusGainedRequest.getRequestParameterValue("SourceBurst");
    			initialDestinationBurstSize = focusGainedRequest.getRequestParameterValue("DestBurst");
    			log.debug("focusGained initSrcBurstSize=" + initialSourceBurstSize + " initDestBurstSize=" + initialDestinationBurstSize);
    		}
    	}
    }

    /**
     * Leaving a text field redisplays the stored value for its parameter through setTextValue.
     * Text that was accepted but not stored while typing, such as a bare "0x", is therefore
     * replaced by the request's value.
     */
    @Override
    public void focusLost(FocusEvent e) {
    	if (e.getSource() instanceof JTextField) {
    		JTextField textField = (JTextField) e.getSource();
    		MDMARequest focusLostRequest = getSelectedRequest();
		    log.debug("focusLost " + focusLostRequest.getName() + " " + "'" + textField.getName() + "'" + "=" + textField.getText()); 
    		if (textField.getName().equals("Buffer Transfer Length")) {
   				setTextValue("BufferTransferLength", focusLostRequest);
    		}
    		else if (textField.getName().equals("Address Mask")) {
    			setTextValue("MaskAddress", focusLostRequest);
            }
    		else if (textField.getName().equals("Data Mask")) {
    			setTextValue("MaskData", focusLostRequest);
            }
    		else if (textField.getName().equals("Source Block Address Offset")) {
    			setTextValue("SourceBlockAddressOffset", focusLostRequest);
            }
    		else if (textField.getName().equals("Destination Block Address Offset")) {
    			setTextValue("DestBlockAddressOffset", focusLostRequest);
            }
    	}
    }

	@Override
	public void keyTyped(KeyEvent e) {
		log.debug("keyTyped " + e.getKeyChar());
		// Do nothing. See keyReleased.
	}

	@Override
	public void keyPressed(KeyEvent e) {
	    log.debug("keyPressed " + e.getKeyChar());
	}

	@Override
	public void keyReleased(KeyEvent e) {
        log.debug("keyReleased " + e.getKeyChar());
        
    	// The action is done after the key is released (as the possible values
        // of some text fields and combo boxes will change).
    	if (e.getSource() instanceof JTextField) {
    		// Only text fields register this listener in addComponents, and the instanceof check
    		// keeps any other source out.
    		boolean keyReleased = true;
    		doAction(e.getSource(), keyReleased);
    	}
	}

	/**
	 * Called before any widget is built, so the cleared flags keep the optional widgets null and
	 * make the layout and enabling code skip them.
	 */
	private void setLinuxDeviceTreeDisplay() {
		displayDataAlignment = false;
		displayDataWidth = false;
		displayAddressDataMask = false;
		displayBurstSize = false;
		displayBlockAddressOffset = false;
		displayEndianness = false;
		displayAllRows = false;
	}

	/**
	 * True when either widget group was last enabled; propertyChange hides the panel otherwise.
	 */
	private boolean isUsed() {
		return isRequestComponentsEnabled || isChannelComponentsEnabled;
	}
}
