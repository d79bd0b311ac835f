package com.st.microxplorer.customgui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Stand-in for the host application's icon list: the host's art is missing, so each icon is a
 * plain placeholder triangle pointing the icon's way.
 */
public enum IconsList {
	MoveUp, MoveDown;

	public Icon getIcon(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics graphics = image.getGraphics();
		graphics.setColor(Color.DARK_GRAY);
		int top = this == MoveUp ? 2 : height - 3;
		int bottom = this == MoveUp ? height - 3 : 2;
		graphics.fillPolygon(new int[] { 1, width - 2, width / 2 }, new int[] { bottom, bottom, top }, 3);
		graphics.dispose();
		return new ImageIcon(image);
	}
}
