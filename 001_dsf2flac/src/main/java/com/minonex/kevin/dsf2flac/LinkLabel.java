package com.minonex.kevin.dsf2flac;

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

/**
 * A Java {@link JLabel} that functions as a hyperlink element similar to those found in web browsers. The label text
 * is bold and underlined. The default color is blue, it turns red while the cursor is over it, and changes to purple
 * when clicked.
 */
public class LinkLabel extends JLabel {

    /**
     * Stored hyper link URI address.
     */
    private URI link;

    /**
     * Convenience class to override mouse events. Used to set the style on mouse enter/exit and click events.
     */
    public class LinkMouseAdapter extends MouseAdapter {

        @Override
        public void mouseClicked(final MouseEvent me) {
            try {
                Desktop.getDesktop().browse(link);
                linkColor = visitedColor;
                setForeground(linkColor);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void mouseEntered(final MouseEvent me) {
            setForeground(mouseOverColor);
        }

        @Override
        public void mouseExited(final MouseEvent me) {
            setForeground(linkColor);
        }
    }

    /**
     * Current color.
     */
    private Color linkColor = Color.BLUE;

    /**
     * Color the link is changed when it has been visited.
     */
    private final Color visitedColor = new Color(128, 0, 128);

    /**
     * The color to change the text to when the cursor moves over the label.
     */
    private final Color mouseOverColor = Color.RED;

    /**
     * Create a LinkLabel.
     *
     * @param text
     *            The text to display as the label.
     * @param link
     *            A URI object to the target site.
     */
    public LinkLabel(final String text, final URI link) {
        super(text);
        this.link = link;
        setForeground(linkColor);
        setCursor(new Cursor(Cursor.HAND_CURSOR));

        final Map<TextAttribute, Object> map = new Hashtable<TextAttribute, Object>();
        map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        Font f = getFont();
        f = f.deriveFont(Font.BOLD).deriveFont(map);
        setFont(f);

        addMouseListener(new LinkMouseAdapter());
    }

    /**
     * Set the target URI link.
     *
     * @param link
     *            A URI object to the target site.
     */
    public void setLink(final URI link) {
        this.link = link;
    }

}
