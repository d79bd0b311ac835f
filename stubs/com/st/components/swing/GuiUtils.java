package com.st.components.swing;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Stand-in for the host application's GUI utilities: shows a modal option dialog.
 */
public class GuiUtils {

	public static int showOptionDialog(Component parent, Object message, String title, int optionType, int messageType, Icon icon) {
		return JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, icon, null, null);
	}
}
