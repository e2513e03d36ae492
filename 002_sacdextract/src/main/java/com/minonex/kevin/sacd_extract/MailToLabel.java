/*
 * Label styled as a mail link: blue, bold and underlined, red under the pointer, and purple once
 * opening succeeds. A click passes the URI to the desktop browser and retries once if the first
 * attempt throws IOException.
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
public class MailToLabel extends JLabel {

	private URI link;

	private Color linkColor = Color.BLUE;
	private final Color visitedColor = new Color(128, 0, 128);
	private final Color mouseOverColor = Color.RED;
	
	public class MailToMouseAdapter extends MouseAdapter {
		
		@Override
		public void mouseClicked(MouseEvent me) {
			
			try {
			    Desktop.getDesktop().browse(link); // open or browse links
			    linkColor = visitedColor;
				setForeground(linkColor);
			} catch (IOException e1) {
			    // try once more
				try {
					// If only the retry succeeds, the link opens but linkColor is unchanged, so
					// the label goes back to blue when the pointer leaves.
					Desktop.getDesktop().browse(link); // open or browse links
				} catch (IOException e2) {
					e2.printStackTrace();
				}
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
	
	public MailToLabel(String text, URI link) {
		super(text); // call the JLabel constructor
		this.link = link;
	
		setForeground(linkColor);

		setCursor(new Cursor(Cursor.HAND_CURSOR));
		
		// underline the font
		@SuppressWarnings({ "unchecked", "rawtypes" }) Map<TextAttribute, Object> map = new Hashtable(); // underlined link
		map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		Font f = getFont();

		// Bolding comes first and the underline map is applied to that derived font, so both
		// styles stack.
		f = f.deriveFont(Font.BOLD);
		f = f.deriveFont(map);

		setFont(f);
	
		this.addMouseListener(new MailToMouseAdapter());
	}
	
	public void setLink(URI link){
		this.link = link;
	}
}
