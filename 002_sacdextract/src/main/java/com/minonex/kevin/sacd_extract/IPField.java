/*
 * Builds one input row for an IPv4 address and optional port: four narrow octet fields with dot
 * labels between them, then a colon and a wider port field. Each octet field clamps its value to
 * 0..255 when focus leaves and hands focus on once the caret reaches the third character. getIP
 * and getIPAddressPort join the fields into a string, and setIP and setPort fill them. The
 * constructor runs init first, so the fields exist before any other call.
 */
package com.minonex.kevin.sacd_extract;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.Document;
import javax.swing.text.NavigationFilter;
import javax.swing.text.Position;

public class IPField extends JPanel {

	private JFormattedTextField octetOneField;
	private JFormattedTextField octetTwoField;
	private JFormattedTextField octetThreeField;
	private JFormattedTextField octetFourField;
	private JFormattedTextField portField;
		
	/**
	 * The panel takes the border of a fresh formatted field while each inner field gets an empty
	 * border, so the row looks like one input box.
	 */
	public IPField() {
		init();
		this.setBackground(Color.WHITE);
		this.setBorder(new JFormattedTextField().getBorder());
	}

	/**
	 * Standalone demo that shows one field in a window and exits the application when the window
	 * closes.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		JPanel panel = new JPanel();
		panel.add(new IPField());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(panel);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Styles an octet field bold and centred and adds three things: a verifier that clamps on
	 * focus loss, a document built with bounds 0 and 999, and a filter that moves focus after
	 * three characters.
	 */
	private void formatField(final JFormattedTextField field) {
		field.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		field.setFont(Font.decode("monospaced").deriveFont(Font.BOLD, 12));
		field.setHorizontalAlignment(SwingConstants.CENTER);
		
		InputVerifier verifier = new InputVerifier() {
			
			@Override
			public boolean verify(JComponent input) {

				final JFormattedTextField field = (JFormattedTextField) input;
				
				// An emptied field becomes zero rather than staying blank.
				if (field.getText().isEmpty()) {
					field.setText("0");
					return true;
				}

				// clamp the octet to 0..255
				int i = Integer.parseInt(field.getText().trim());  
				// Out-of-range values are rewritten, not rejected: leaving the field with 300
				// turns it into 255.
				if(i < 0) {  
					field.setText("0");
					
				}else if (i > 255){  
					field.setText("255");  
				}

				// Always true, so focus is never held back.
				return true;
				
			}
		};
		field.setInputVerifier(verifier);
		Document document = new IntegerRangeDocument(0, 999);
		field.setDocument(document);

		// move on to the next field automatically
		NavigationFilter filter = new NavigationFilter() {

			/**
			 * Pass focus to the next field once the caret goes past the third character
			 */
			@Override
			public void moveDot(FilterBypass fb, int dot, Position.Bias bias) {
				// If the caret would reach offset 3 or later, as after the third digit of 192, it
				// goes back to 0 and focus passes to the next component.
				if (dot >= 3) {
					fb.setDot(0, bias);
					field.transferFocus();
				} else {
					fb.moveDot(dot, bias);
				}
			}

			/**
			 * Pass focus to the next field once the caret is set past the third character
			 */
			@Override
			public void setDot(FilterBypass fb, int dot, Position.Bias bias) {
				if (dot >= 3) {
					fb.setDot(0, bias);
					field.transferFocus();
				} else {
					fb.setDot(dot, bias);
				}
			}
		};
		field.setNavigationFilter(filter);
	}
	
	
	/**
	 * Port version of formatField: plain font, a limit of 65535, document bounds 0 and 99999, and
	 * no navigation filter, so focus never jumps on its own.
	 */
	private void formatPortField(final JFormattedTextField field) {
		field.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		field.setFont(Font.decode("monospaced").deriveFont(12));
		field.setHorizontalAlignment(SwingConstants.CENTER);
		
		InputVerifier verifier = new InputVerifier() {
			
			@Override
			public boolean verify(JComponent input) {

				final JFormattedTextField field = (JFormattedTextField) input;
				
				if (field.getText().isEmpty()) {
					field.setText("0");
					return true;
				}

				int i = Integer.parseInt(field.getText().trim());  
				// Clamps like the octets: 70000 becomes 65535.
				if(i < 0) {  
					field.setText("0");
					
				}else if (i > 65535){  
					field.setText("65535");  
				}

				return true;
				
			}
		};
		field.setInputVerifier(verifier);
		Document document = new IntegerRangeDocument(0, 99999);
		field.setDocument(document);
	}


	public String getIP() {	
		
		if (octetOneField.getText().isEmpty()) {
			octetOneField.setText("0");
		}
		
		if (octetTwoField.getText().isEmpty()) {
			octetTwoField.setText("0");
		}
		
		if (octetThreeField.getText().isEmpty()) {
			octetThreeField.setText("0");
		}
		
		if (octetFourField.getText().isEmpty()) {
			octetFourField.setText("0");
		}
		
		return octetOneField.getText() + "." + octetTwoField.getText() + "." + octetThreeField.getText() + "." + octetFourField.getText();		
	}
	
	
	public String getIPAddressPort() {	
		if (portField.getText().isEmpty()) {
			return getIP();
		}else {
			return getIP() + ":" + portField.getText();
		}
	
	}
	

	private void init() {
		
		// setup the text boxes for ip
		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		octetOneField = new JFormattedTextField();
		octetOneField.setHorizontalAlignment(JTextField.CENTER);
		formatField(octetOneField);
		this.add(octetOneField);
		octetOneField.setColumns(4);
		JLabel periodLabel = new JLabel(".");
		this.add(periodLabel);

		octetTwoField = new JFormattedTextField();
		octetTwoField.setHorizontalAlignment(JTextField.CENTER);
		formatField(octetTwoField);
		this.add(octetTwoField);
		octetTwoField.setColumns(4);
		JLabel periodLabel2 = new JLabel(".");
		this.add(periodLabel2);

		octetThreeField = new JFormattedTextField();
		octetThreeField.setHorizontalAlignment(JTextField.CENTER);
		formatField(octetThreeField);
		this.add(octetThreeField);
		octetThreeField.setColumns(4);
		JLabel periodLabel3 = new JLabel(".");
		this.add(periodLabel3);

		octetFourField = new JFormattedTextField();
		octetFourField.setHorizontalAlignment(JTextField.CENTER);
		formatField(octetFourField);
		this.add(octetFourField);
		octetFourField.setColumns(4);
		
		// setup the port
		JLabel colonLabel = new JLabel(":");
		this.add(colonLabel);
		
		portField = new JFormattedTextField();
		formatPortField(portField);
		this.add(portField);
		portField.setColumns(6);
	}
	

	public void setPort(String Port) {
		portField.setText(Port);
		
	}


	/**
	 * Splits on literal dots and copies the first four parts. With fewer than four parts, an
	 * ArrayIndexOutOfBoundsException is thrown once the parts run out. Extra parts are ignored.
	 */
	public void setIP(String IP) {
		
		String[] ip = IP.split("\\.");
		
		octetOneField.setText(ip[0]);
		octetTwoField.setText(ip[1]);
		octetThreeField.setText(ip[2]);
		octetFourField.setText(ip[3]);
		
	}

	

}
