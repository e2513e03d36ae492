/*
 * Tests IPField's four octet fields and its port field through their documents, their input
 * verifiers and the field's getters.
 */
package com.minonex.kevin.sacd_extract;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFormattedTextField;

import org.junit.Test;

public class IPFieldTest {

	private final IPField ipField = new IPField();
	private final List<JFormattedTextField> fields = new ArrayList<>();

	public IPFieldTest() {
		// fields.add always returns true, so the negated test never matches. find therefore walks
		// every text field, collecting them in order: four octets, then the port.
		Components.find(ipField, JFormattedTextField.class, f -> !fields.add(f));
	}

	private String leave(JFormattedTextField field) {
		// Runs the verifier as losing focus would: 300 becomes 255 and an empty octet becomes 0.
		field.getInputVerifier().verify(field);
		return field.getText();
	}

	@Test
	public void octetsAreClampedAndBlankOctetsBecomeZero() {
		fields.get(0).setText("300");
		assertEquals("255", leave(fields.get(0)));
		assertEquals("0", leave(fields.get(1)));
		// A four-digit octet is refused while typing, so the field stays empty, yet getIP still
		// reports 0 for it.
		fields.get(2).setText("1000");
		assertEquals("", fields.get(2).getText());
		fields.get(3).setText("7");
		assertEquals("255.0.0.7", ipField.getIP());
	}

	@Test
	public void portFieldTakesWholeNumbersUpTo99999() throws Exception {
		JFormattedTextField port = fields.get(4);
		port.setText("9999");
		port.getDocument().insertString(4, "9", null);
		port.getDocument().insertString(5, "9", null);
		port.getDocument().insertString(0, "x", null);
		assertEquals("99999", port.getText());
		ipField.setIP("127.0.0.1");
		assertEquals("127.0.0.1:99999", ipField.getIPAddressPort());
	}
}
