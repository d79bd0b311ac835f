/*
 * Tests of the panel that edits one MDMA request, each starting from the view that MdmaTestSupport
 * opens on the example data. A test selects a row, types into a field or picks a combo item on the
 * event thread, and then checks the value written into the matching MDMARequest and the choices
 * refilled in the other combo boxes. In the tree table, row 0 is the first channel and rows 1 to 3
 * are its requests; row 4 is the second channel. One test opens an edited copy of the data file,
 * and the last one pairs the panel with the flat table instead of the tree.
 */
package com.st.microxplorer.plugins.ip.mdma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.microxplorer.mcu.MDMARequest;

import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

// The jobs of the bottom panel, under the tree table and under the flat table
class MdmaBottomPanelTest extends MdmaTestSupport {

	/**
	 * The index of the set counts only the controller's sets of that peripheral, so
	 * request("MDMA", 0, 0) is the first request of the first MDMA set, shown at row 1.
	 */
	MDMARequest request(String peripheral, int set, int index) {
		return requestSets(peripheral).get(set).get(index);
	}

	/**
	 * Lengths are kept as typed, so "0x4" is stored as hexadecimal text. A length of 4 allows
	 * bursts up to 4 beats, and a length of 2 allows up to 2 beats.
	 */
	@Test
	void bufferTransferLengthIsRangeCheckedAndRefillsTheBurstSizes() throws Exception {
		MdmaBottomPanel bottomPanel = panel.bottomPanel;
		JTextField length = bottomPanel.jTextFieldTransferLength;
		MDMARequest request = request("MDMA", 0, 0);
		select(1);
		assertEquals("64", length.getText());

		enter(length, "0x4");
		assertEquals("0x4", request.getRequestParameterValue("BufferTransferLength"));
		assertEquals(List.of("Single", "2 Beats", "4 Beats"), items(bottomPanel.jComboBoxSourceBurstSize));
		assertEquals(List.of("Single", "2 Beats", "4 Beats"), items(bottomPanel.jComboBoxDestinationBurstSize));
		choose(bottomPanel.jComboBoxSourceBurstSize, "4 Beats");
		choose(bottomPanel.jComboBoxDestinationBurstSize, "2 Beats");
		assertEquals("MDMA_SOURCE_BURST_4BEATS", request.getRequestParameterValue("SourceBurst"));

		// A burst size that the shorter length no longer allows is set back
		enter(length, "2");
		// The source burst of 4 beats is over the new limit and falls back to Single, while the
		// destination's 2 beats still fit and are kept.
		assertEquals(List.of("Single", "2 Beats"), items(bottomPanel.jComboBoxSourceBurstSize));
		assertEquals("MDMA_SOURCE_BURST_SINGLE", request.getRequestParameterValue("SourceBurst"));
		assertEquals("MDMA_DEST_BURST_2BEATS", request.getRequestParameterValue("DestBurst"));

		// 200 is above the upper bound of 128, so a dialog is shown and nothing is written.
		assertEquals("Value \"200\" not in allowed range [1 .. 128] for \"Buffer Transfer Length\"!", enterWarned(length, "200"));
		assertTrue(enterWarned(length, "0xZZ").startsWith("Incorrect input string: \"ZZ\""));
		// After both rejected inputs, the field shows the last accepted length again.
		assertEquals("2", length.getText());
		// A hexadecimal prefix being typed is no error yet
		assertNull(dialog(() -> {
			length.setText("0x");
			bottomPanel.keyReleased(new KeyEvent(length, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_X, 'x'));
		}));
		// dialog gives null when no dialog appears within its polling time, about 100 checks 25 ms
		// apart.
		assertEquals("2", request.getRequestParameterValue("BufferTransferLength"));
	}

	@Test
	void dataWidthsRefillAlignmentAndIncrementModesWhichAreWritten() throws Exception {
		MdmaBottomPanel bottomPanel = panel.bottomPanel;
		// Row 3 shows the third request of the first set, which has only two alignment choices at
		// first.
		MDMARequest request = request("MDMA", 0, 2);
		select(3);
		assertEquals(List.of("Pack", "Right aligned, padded with 0"), items(bottomPanel.jComboBoxDataAlignment));

		choose(bottomPanel.jComboBoxDestinationDataWidth, "Word");
		assertEquals("MDMA_DEST_DATASIZE_WORD", request.getRequestParameterValue("DestDataSize"));
		// A Word destination width brings the alignment choices from 2 to 4.
		assertEquals(4, items(bottomPanel.jComboBoxDataAlignment).size());
		assertEquals(List.of("No increment", "Word", "Double Word"), items(bottomPanel.jComboBoxIncrementDestAddr));
		assertEquals("MDMA_DEST_INC_DISABLE", request.getRequestParameterValue("DestinationInc"));

		choose(bottomPanel.jComboBoxDataAlignment, "Left aligned, padded with 0");
		choose(bottomPanel.jComboBoxIncrementSrcAddr, "No increment");
		// Offsets are stored as typed, with their sign or hexadecimal prefix.
		enter(bottomPanel.jTextFieldSrcBlockAddrOffset, "-16");
		enter(bottomPanel.jTextFieldDestBlockAddrOffset, "0x10");
		assertEquals("MDMA_DATAALIGN_LEFT", request.getRequestParameterValue("DataAlignment"));
		assertEquals("MDMA_SRC_INC_DISABLE", request.getRequestParameterValue("SourceInc"));
		assertEquals("-16", request.getRequestParameterValue("SourceBlockAddressOffset"));
		assertEquals("0x10", request.getRequestParameterValue("DestBlockAddressOffset"));
	}

	@Test
	void dataMaskNeedsAnAddressMaskAndMasksAreGreyedForTheSoftwareRequest() throws Exception {
		MdmaBottomPanel bottomPanel = panel.bottomPanel;
		MDMARequest request = request("MDMA", 0, 1);
		select(2);
		assertEquals("0x40020008", bottomPanel.jTextFieldMaskAddress.getText());
		assertTrue(bottomPanel.jTextFieldMaskData.isEnabled());
		enter(bottomPanel.jTextFieldMaskData, "0xFF");
		assertEquals("0xFF", request.getRequestParameterValue("MaskData"));

		// A mask address of 0 greys the data mask and sets MaskData back to "0".
		enter(bottomPanel.jTextFieldMaskAddress, "0");
		assertFalse(bottomPanel.jTextFieldMaskData.isEnabled());
		assertEquals("0", request.getRequestParameterValue("MaskData"));
		// A mask field loses the focus after the click that selects another row
		select(1);
		// The enabled states checked here are those of the row just selected, even though the
		// focus is lost afterwards.
		edt(() -> bottomPanel.focusLost(new FocusEvent(bottomPanel.jTextFieldMaskAddress, FocusEvent.FOCUS_LOST)));
		assertFalse(bottomPanel.jTextFieldMaskData.isEnabled() || bottomPanel.jTextFieldMaskAddress.isEnabled());
		select(3);
		edt(() -> bottomPanel.focusLost(new FocusEvent(bottomPanel.jTextFieldMaskData, FocusEvent.FOCUS_LOST)));
		assertTrue(!bottomPanel.jTextFieldMaskData.isEnabled() && bottomPanel.jTextFieldMaskAddress.isEnabled());
	}

	@Test
	void onAChannelRowOnlyEndiannessIsEnabledAndWrittenToTheRequest() throws Exception {
		MdmaBottomPanel bottomPanel = panel.bottomPanel;
		// Row 4 is the second channel, so its edits go to the first request of the second MDMA
		// set.
		select(4);
		// A field loses the focus after the click that selects the channel row
		edt(() -> bottomPanel.focusLost(new FocusEvent(bottomPanel.jTextFieldTransferLength, FocusEvent.FOCUS_LOST)));
		assertTrue(bottomPanel.jComboBoxEndianness.isEnabled() && bottomPanel.isVisible());
		assertFalse(bottomPanel.jTextFieldTransferLength.isEnabled() || bottomPanel.jComboBoxSourceDataWidth.isEnabled());
		choose(bottomPanel.jComboBoxEndianness, "Byte endianness exchange");
		assertEquals("MDMA_LITTLE_BYTE_ENDIANNESS_EXCHANGE", request("MDMA", 1, 0).getRequestParameterValue("Endianness"));
	}

	@Test
	void splittableServiceBuildsOnlyTransferLengthAndIncrementModes() throws Exception {
		// In this copy of the data file the matched text is replaced. The panel then builds no
		// alignment, width, burst, mask, offset or endianness fields, so those fields stay null.
		open(dataFile("splittable;false", "splittable;true"));
		MdmaBottomPanel bottomPanel = panel.bottomPanel;
		assertNull(bottomPanel.jComboBoxDataAlignment);
		assertNull(bottomPanel.jComboBoxSourceDataWidth);
		assertNull(bottomPanel.jComboBoxSourceBurstSize);
		assertNull(bottomPanel.jTextFieldMaskAddress);
		assertNull(bottomPanel.jTextFieldSrcBlockAddrOffset);
		assertNull(bottomPanel.jComboBoxEndianness);
		select(1);
		// getComponents lists only the panel's direct children, in the order they were added, so
		// the expected list also fixes their order.
		assertEquals(List.of(bottomPanel.jTextFieldTransferLength, bottomPanel.jComboBoxIncrementSrcAddr, bottomPanel.jComboBoxIncrementDestAddr),
				List.of(bottomPanel.getComponents()).stream().filter(component -> component.isEnabled() && (component instanceof JTextField || component instanceof JComboBox)).toList());
		assertEquals("64", bottomPanel.jTextFieldTransferLength.getText());
		choose(bottomPanel.jComboBoxIncrementSrcAddr, "Double Word");
		assertEquals("MDMA_SRC_INC_DOUBLEWORD", request("MDMA", 0, 0).getRequestParameterValue("SourceInc"));
	}

	@Test
	void flatTableOfOtherPeripheralsEditsTheSelectedRequest() throws Exception {
		// Arrays of one element hold what is built inside the event-thread lambda, because a
		// lambda can only capture locals that never change.
		MdmaTable[] table = new MdmaTable[1];
		MdmaBottomPanel[] panels = new MdmaBottomPanel[1];
		edt(() -> {
			table[0] = new MdmaTable(service, "MDMA");
			panels[0] = new MdmaBottomPanel(table[0], service);
			table[0].addPropertyChangeListener(panels[0]);
		});
		MdmaBottomPanel bottomPanel = panels[0];
		MDMARequest request = request("JPEG", 0, 1);
		// The flat table leaves out the MDMA peripheral's sets. With only two rows, row 1 being
		// the second request of the first JPEG set means both rows come from that set.
		assertEquals(2, table[0].getRowCount());
		assertEquals("JPEG Output FIFO Threshold|MDMA_Channel7", table[0].getValueAt(1, 0) + "|" + table[0].getValueAt(1, 1));

		edt(() -> table[0].setRowSelectionInterval(1, 1));
		assertTrue(bottomPanel.jTextFieldTransferLength.isEnabled() && bottomPanel.jComboBoxEndianness.isEnabled());
		choose(bottomPanel.jComboBoxEndianness, "Half word endianness exchange");
		enter(bottomPanel.jTextFieldTransferLength, "32");
		assertEquals("MDMA_LITTLE_HALFWORD_ENDIANNESS_EXCHANGE", request.getRequestParameterValue("Endianness"));
		assertEquals("32", request.getRequestParameterValue("BufferTransferLength"));
		// A narrower destination leaves fewer endianness choices
		choose(bottomPanel.jComboBoxDestinationDataWidth, "Byte");
		assertEquals(List.of("Little endianness preserved"), items(bottomPanel.jComboBoxEndianness));

		edt(() -> table[0].clearSelection());
		// Clearing the selection fires NoSelection, which hides the panel and disables its fields.
		assertFalse(bottomPanel.jTextFieldTransferLength.isEnabled() || bottomPanel.isVisible());
	}
}
