/*
 * Exercises the MDMA tree table and its Add Channel, Add Request, Delete and Move buttons against
 * the loaded service, checking both the visible rows and the request values the service holds.
 * Each row is read as its cells joined by "|". A channel row comes first, followed by its ranked
 * requests. The loaded data gives channel 0 three requests and channel 1 two, so rows 0-6 hold
 * both expanded channels.
 */
package com.st.microxplorer.plugins.ip.mdma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

// The jobs of the tree table and its buttons
class MdmaTopPanelTest extends MdmaTestSupport {

	@Test
	void listsTheMdmaRequestSetsAsExpandedChannelsWithRankedRequests() {
		// Channel settings (list type, priority) show only on channel rows, while the request and
		// its trigger mode show only on request rows; ranks restart at 1 under each channel.
		assertEquals(List.of("MDMA_Channel0|MDMA_Channel0|Normal|||Low",
				"1|||SW|Buffer Transfer|",
				"2|||DMA1 Stream0 TC: USART1_RX|Full Transfer|",
				"3|||LTDC Line|Block Transfer|",
				"MDMA_Channel1|MDMA_Channel1|Circular|||High",
				"1|||SDMMC1 End Data|Repeat Block Transfer|",
				"2|||SW|Full Transfer|"), rows());
	}

	@Test
	void channelRowsEditChannelListTypeAndPriorityAndRequestRowsRequestAndTriggerMode() {
		NoRootTreeTableModel model = (NoRootTreeTableModel) treeTable.getTreeTableModel();
		StringBuilder editable = new StringBuilder();
		for (int row : new int[] { 0, 1 }) {
			for (int column = 0; column < model.getColumnCount(); column++)
				editable.append(model.isCellEditable(treeTable.getPathForRow(row).getLastPathComponent(), column) ? 1 : 0);
		}
		// Six columns per row: the channel row allows editing in columns 1, 2 and 5, and the
		// request row only in columns 3 and 4.
		assertEquals("011001" + "000110", editable.toString());
	}

	@Test
	void buttonsFollowTheSelectionAndTheCompletionOfChannels() throws Exception {
		MdmaTopPanel topPanel = panel.topPanel;
		// Row 1 is a request of channel 0, so both buttons apply; a selection mixing a channel and
		// a request disables both, and two requests allow only Delete.
		select(1);
		assertTrue(topPanel.jButtonAddRequest.isEnabled() && topPanel.jButtonDelete.isEnabled());
		select(0, 1);
		assertFalse(topPanel.jButtonAddRequest.isEnabled() || topPanel.jButtonDelete.isEnabled());
		select(1, 2);
		assertTrue(!topPanel.jButtonAddRequest.isEnabled() && topPanel.jButtonDelete.isEnabled());
		select();
		assertFalse(topPanel.jButtonAddRequest.isEnabled() || topPanel.jButtonDelete.isEnabled());

		// The new channel appears at row 7 with its first request at row 8, and Add Channel stays
		// off until both the instance and the request are chosen.
		click("Add Channel");
		assertFalse(topPanel.jButtonAddChannel.isEnabled());
		select(7);
		assertFalse(topPanel.jButtonAddRequest.isEnabled());
		choose(7, 1, "MDMA_Channel3");
		assertFalse(topPanel.jButtonAddChannel.isEnabled());
		choose(8, 3, "DMA2D TC");
		assertTrue(topPanel.jButtonAddChannel.isEnabled());
	}

	@Test
	void addChannelWritesTheChosenChannelIntoModelAndService() throws Exception {
		click("Add Channel");
		// A fresh channel starts at Normal and Low, and its request at Buffer Transfer, with
		// nothing chosen yet.
		assertEquals(List.of("Select|Select|Normal|||Low", "1|||Select|Buffer Transfer|"), rows().subList(7, 9));
		choose(7, 1, "MDMA_Channel3");
		choose(7, 2, "Circular");
		choose(7, 5, "High");
		// The service still holds two MDMA sets here: the new channel is written only once its
		// request is chosen.
		assertEquals(2, requestSets("MDMA").size());
		choose(8, 3, "LTDC Line");
		choose(8, 4, "Block Transfer");

		assertEquals(List.of("MDMA_Channel3|MDMA_Channel3|Circular|||High", "1|||LTDC Line|Block Transfer|"), rows().subList(7, 9));
		// Index 2 is the new, third set; Circular is stored as ENABLE and High as
		// MDMA_PRIORITY_HIGH.
		assertEquals(List.of("MDMA_Channel3"), values("MDMA", "Instance").get(2));
		assertEquals(List.of("ENABLE"), values("MDMA", "CircularMode").get(2));
		assertEquals(List.of("MDMA_PRIORITY_HIGH"), values("MDMA", "Priority").get(2));
		assertEquals(List.of("MDMA_REQUEST_LTDC_LINE_IT"), values("MDMA", "Request").get(2));
		assertEquals(List.of("MDMA_BLOCK_TRANSFER"), values("MDMA", "TransferTriggerMode").get(2));
	}

	@Test
	void addChannelIsRefusedWhileAChannelIsIncompleteOrNoInstanceIsFree() throws Exception {
		click("Add Channel");
		// Forcing the button back on does not get round the incomplete channel: 7 loaded rows plus
		// the 2 new ones make 9.
		edt(() -> panel.topPanel.jButtonAddChannel.setEnabled(true));
		click("Add Channel");
		assertEquals(9, treeTable.getRowCount());

		// After reloading from a different data file, a click leaves the 7 rows as they are while
		// the button stays enabled.
		open(dataFile("value;Instance;MDMA_Channel[2-7];MDMA_Channel[2-7]\n", ""));
		click("Add Channel");
		assertEquals(7, treeTable.getRowCount());
		assertTrue(panel.topPanel.jButtonAddChannel.isEnabled());
	}

	@Test
	void addRequestAppendsTheChosenRequestToTheChannelSet() throws Exception {
		// Row 5 is channel 1's first request, so the new request becomes rank 3 at row 7, after
		// rows 5 and 6.
		select(5);
		click("Add Request");
		assertEquals("3|||Select|Buffer Transfer|", rows().get(7));
		choose(7, 3, "DMA2D TC");

		assertEquals(List.of("MDMA_REQUEST_SDMMC1_END_DATA", "MDMA_REQUEST_SW", "MDMA_REQUEST_DMA2D_TC"), values("MDMA", "Request").get(1));
		assertEquals(List.of("MDMA_Channel1", "MDMA_Channel1", "MDMA_Channel1"), values("MDMA", "Instance").get(1));
		// The new request takes the channel's Circular setting, stored as ENABLE.
		assertEquals("ENABLE", requestSets("MDMA").get(1).get(2).getRequestParameterValue("CircularMode"));
	}

	@Test
	void editedCellsAreWrittenToTheChannelRequestsOrTheRequest() throws Exception {
		// An editor left without a choice keeps the request with its DMA request
		edt(() -> {
			// Stopping the editor without a choice keeps row 2's DMA-triggered request unchanged.
			treeTable.editCellAt(2, 3);
			treeTable.getCellEditor().stopCellEditing();
		});
		assertEquals("2|||DMA1 Stream0 TC: USART1_RX|Full Transfer|", rows().get(2));
		choose(0, 2, "Circular");
		choose(0, 5, "Very High");
		choose(2, 3, "DMA2D TC");
		choose(2, 4, "Buffer Transfer");

		// Channel-level edits on row 0 are copied to each of channel 0's three requests.
		assertEquals(List.of("ENABLE", "ENABLE", "ENABLE"), values("MDMA", "CircularMode").get(0));
		assertEquals(List.of("MDMA_PRIORITY_VERY_HIGH", "MDMA_PRIORITY_VERY_HIGH", "MDMA_PRIORITY_VERY_HIGH"), values("MDMA", "Priority").get(0));
		assertEquals("MDMA_REQUEST_DMA2D_TC", requestSets("MDMA").get(0).get(1).getRequestParameterValue("Request"));
		assertEquals("MDMA_BUFFER_TRANSFER", requestSets("MDMA").get(0).get(1).getRequestParameterValue("TransferTriggerMode"));
		assertEquals(List.of("MDMA_Channel0|MDMA_Channel0|Circular|||Very High", "1|||SW|Buffer Transfer|",
				"2|||DMA2D TC|Buffer Transfer|"), rows().subList(0, 3));

		// The editors follow the rows when a channel is collapsed
		edt(() -> treeTable.collapseRow(0));
		// With channel 0 collapsed, channel 1 sits at row 1, and the edit still reaches both of
		// its requests.
		choose(1, 1, "MDMA_Channel4");
		assertEquals(List.of("MDMA_Channel4", "MDMA_Channel4"), values("MDMA", "Instance").get(1));
	}

	@Test
	void deleteRemovesRequestsAndChannelsFromModelAndService() throws Exception {
		// Removing rows 1 and 2 leaves channel 0 with only LTDC, so 7 rows drop to 5.
		select(1, 2);
		click("Delete");
		assertEquals(List.of(List.of("MDMA_REQUEST_LTDC_LINE_IT"), List.of("MDMA_REQUEST_SDMMC1_END_DATA", "MDMA_REQUEST_SW")),
				values("MDMA", "Request"));
		assertEquals(5, treeTable.getRowCount());
		// The requests left are ranked 1..n again
		assertEquals("1|||LTDC Line|Block Transfer|", rows().get(1));
		// No row stays selected, and the bottom panel edits no deleted request
		assertFalse(treeTable.getSelectedRowCount() > 0 || panel.bottomPanel.isVisible());

		// The last request of a channel takes the channel with it
		select(1);
		// Row 1 is now channel 0's only request, so deleting it takes the whole channel out of the
		// view and the service.
		click("Delete");
		assertEquals(List.of("MDMA_Channel1|MDMA_Channel1|Circular|||High", "1|||SDMMC1 End Data|Repeat Block Transfer|",
				"2|||SW|Full Transfer|"), rows());
		assertEquals(1, requestSets("MDMA").size());

		select(0);
		// Deleting the last channel empties the MDMA sets but leaves the JPEG set alone.
		click("Delete");
		assertEquals(List.of(), rows());
		assertEquals(List.of(), requestSets("MDMA"));
		assertEquals(1, requestSets("JPEG").size());
	}

	@Test
	void deletingLeavesNoChannelWithOnlyARequestToChoose() throws Exception {
		// Row 6 is channel 1's second request; the request added after it stays unchosen at row 7.
		select(6);
		click("Add Request");
		select(5, 6);
		// Deleting both chosen requests would leave channel 1 with only the unchosen one, so the
		// channel goes too, leaving channel 0's 4 rows.
		click("Delete");
		assertEquals(4, treeTable.getRowCount());
		assertEquals(1, requestSets("MDMA").size());

		click("Add Channel");
		// Row 4 is the new channel's row; deleting it with its request brings the count back to 4
		// and frees Add Channel.
		select(4);
		click("Delete");
		assertEquals(4, treeTable.getRowCount());
		assertTrue(panel.topPanel.jButtonAddChannel.isEnabled());
	}

	@Test
	void moveChangesTheOrderInModelAndServiceAndTheSelectionFollows() throws Exception {
		// Row 3 (LTDC, rank 3) swaps with rank 2, and the selection moves with it to row 2.
		select(3);
		click("Move up");
		assertEquals(List.of("1|||SW|Buffer Transfer|", "2|||LTDC Line|Block Transfer|",
				"3|||DMA1 Stream0 TC: USART1_RX|Full Transfer|"), rows().subList(1, 4));
		assertEquals(List.of("MDMA_REQUEST_SW", "MDMA_REQUEST_LTDC_LINE_IT", "MDMA_REQUEST_DMA1_Stream0_TC"), values("MDMA", "Request").get(0));
		assertEquals(2, treeTable.getSelectedRow());

		click("Move down");
		assertEquals(List.of("MDMA_REQUEST_SW", "MDMA_REQUEST_DMA1_Stream0_TC", "MDMA_REQUEST_LTDC_LINE_IT"), values("MDMA", "Request").get(0));
		assertEquals("3|||LTDC Line|Block Transfer|", rows().get(3));
		assertEquals(3, treeTable.getSelectedRow());
	}

	@Test
	void refusedMovesWarnAndChangeNothing() throws Exception {
		// Snapshot of the rows, compared at the end to prove that no refused move changed
		// anything.
		List<String> rows = rows();
		select(1, 2);
		assertEquals("Transfer Down does not work with multiple selection! Please select one transfer.", clickWarned("Move down"));
		select();
		assertEquals("Please select the transfer to move up first!", clickWarned("Move up"));
		select(0);
		assertEquals("Channels can't be moved. Please select the transfer to move down first!", clickWarned("Move down"));
		select(3);
		assertEquals("Can't move down the last channel transfer!", clickWarned("Move down"));
		select(1);
		assertEquals("Can't move up the first channel transfer!", clickWarned("Move up"));
		// Rank 1 is the SW request and the next one is a Full Transfer DMA1 request, so the
		// software/hardware rule blocks the swap in both directions.
		assertEquals("Can't move down a transfer which has not the same software/hardware type as the next transfer which has full transfer trigger mode!",
				clickWarned("Move down"));
		select(2);
		assertEquals("Can't move up a transfer which has full transfer trigger mode and has not the same software/hardware type as the previous transfer!",
				clickWarned("Move up"));
		select(5);
		// The unchosen request added to channel 1 makes that channel incomplete, which blocks
		// moving even its other requests.
		click("Add Request");
		select(5);
		assertEquals("Can't move a transfer in an incomplete channel. Please choose the MDMA request from the Select Combo Box first!", clickWarned("Move down"));

		assertEquals(rows, rows().subList(0, 7));
		assertEquals(List.of(List.of("MDMA_REQUEST_SW", "MDMA_REQUEST_DMA1_Stream0_TC", "MDMA_REQUEST_LTDC_LINE_IT"),
				List.of("MDMA_REQUEST_SDMMC1_END_DATA", "MDMA_REQUEST_SW")), values("MDMA", "Request"));
	}
}
