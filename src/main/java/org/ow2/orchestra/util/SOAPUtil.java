package org.ow2.orchestra.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;

import org.xml.sax.InputSource;

/**
 * SOAP utilities
 */
public final class SOAPUtil {

	private SOAPUtil() {
	}

	/**
	 * @return a SOAP 1.1 message whose body holds the given XML part
	 */
	public static SOAPMessage buildDocumentSOAPMessage(String soapAction,
			String xmlPart) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without this, the parsed part would carry no namespace URIs into the SOAP body.
		factory.setNamespaceAware(true);
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		message.getSOAPBody().addDocument(
				factory.newDocumentBuilder().parse(
						new InputSource(new StringReader(xmlPart))));
		// The SOAP 1.1 SOAPAction header is a quoted string, so urn:op is sent as "urn:op".
		message.getMimeHeaders().setHeader("SOAPAction", "\"" + soapAction + "\"");
		// Writes the header and body changes into the message before it is sent.
		message.saveChanges();
		return message;
	}

	/**
	 * @return the answer, or null when the endpoint answers with no body
	 */
	public static SOAPMessage call(SOAPMessage request, String endpoint)
			throws Exception {
		SOAPConnection connection = SOAPConnectionFactory.newInstance()
				.createConnection();
		try {
			return connection.call(request, endpoint);
		} finally {
			// The connection is closed whether the call returns or throws.
			connection.close();
		}
	}

}
