/*
 * Shows a clickable hyperlink label that opens its URI in the desktop browser. It starts blue,
 * bold and underlined and turns red while the pointer is over it. After a successful open it stays
 * purple, because mouseExited restores whatever linkColor holds.
 */
package com.minonex.kevin.sacd_extract;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.net.URI;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JLabel;

@SuppressWarnings("serial")
public class LinkLabel extends JLabel {

	private URI link;

	private Color linkColor = Color.BLUE;
	private final Color visitedColor = new Color(128, 0, 128);
	private final Color mouseOverColor = Color.RED;
	
	public class LinkMouseAdapter extends MouseAdapter {
		
		@Override
		public void mouseClicked(MouseEvent me) {
			try {
				Desktop.getDesktop().browse(link); // open or browse links
				// The visited colour is set only after browse returns, so an IOException leaves
				// the label blue.
				linkColor = visitedColor;
				setForeground(linkColor);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void mouseEntered(MouseEvent me) {
			setForeground(mouseOverColor);
		}

		@Override
		public void mouseExited(MouseEvent me) {
			setForeground(linkColor);
		}
	}
	
	public LinkLabel(String text, URI link) {
		super(text); // call the JLabel constructor
		this.link = link;
	
		setForeground(linkColor);

		setCursor(new Cursor(Cursor.HAND_CURSOR));
		
		// underline the font
		@SuppressWarnings({ "unchecked", "rawtypes" }) Map<TextAttribute, Object> map = new Hashtable(); // underlined link
		map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		Font f = getFont();

		f = f.deriveFont(Font.BOLD);
		f = f.deriveFont(map);

		setFont(f);
	
		this.addMouseListener(new LinkMouseAdapter());
	}
	
	/**
	 * Changes the target for later clicks without resetting the colour.
	 */
	public void setLink(URI link){
		this.link = link;
	}
}
