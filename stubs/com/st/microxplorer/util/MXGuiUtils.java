package com.st.microxplorer.util;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Stand-in for the host application's GUI utilities: the host's art is missing, so the
 * application icon is a blank placeholder.
 */
public class MXGuiUtils {

	public static Icon getApplicationIcon() {
		return new ImageIcon(new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB));
	}
}
