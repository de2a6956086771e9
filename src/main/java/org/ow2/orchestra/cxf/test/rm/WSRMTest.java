/*
 * Two remote tests of WS-ReliableMessaging (2005/02) with WS-Addressing (2004/08) headers on the
 * helloworld BPEL process. testHelloworldWithRM walks one full sequence over the same endpoint: a
 * plain call that must fault, then CreateSequence to obtain a sequence identifier. Messages 1 and
 * 2 follow, both carrying that identifier and the second flagged LastMessage, and
 * TerminateSequence closes the sequence. testInvokerWithRM deploys the invoker process next to
 * helloworld and calls only the invoker endpoint. Both tests check replies through checkReturn,
 * which expects the submitted name echoed back unchanged inside submit/st.
 */
package org.ow2.orchestra.cxf.test.rm;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;

import junit.framework.Assert;

import org.ow2.orchestra.facade.exception.OrchestraRuntimeException;
import org.ow2.orchestra.test.remote.RemoteTestCase;
import org.ow2.orchestra.util.Misc;
import org.ow2.orchestra.util.SOAPUtil;
import org.ow2.orchestra.util.XmlUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * RM test cases
 */
public class WSRMTest extends RemoteTestCase {

	/**
	 * WS-Addressing anonymous address, used for ReplyTo, From and AcksTo so replies and
	 * acknowledgements come back on the same HTTP exchange instead of going to a separate
	 * endpoint.
	 */
	private static final String WS_ADD_2004_ANONYMOUS = "http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous";

	private final String helloProcessName = "helloworld";

	/**
	 * Namespace of the submit payload and of the reply that checkReturn verifies.
	 */
	private final String helloProcessNamespace = "http://orchestra.ow2.org/cxf/test/wsrm";

	private final String invokerProcessName = "invoker";

	private final String invokerProcessNamespace = "http://orchestra.ow2.org/cxf/test/wsrm/invoker";

	private static final String WS_RM_NS_URI = "http://schemas.xmlsoap.org/ws/2005/02/rm";

	public void testHelloworldWithRM() {
		try {
			QName processQName = new QName(helloProcessNamespace,
					helloProcessName);

			// Deploy
			deploy(helloProcessName);

			// Build the message
			String part ="<submit xmlns='"
					+ helloProcessNamespace + "'><st>Dupont</st></submit>";
			// This first request carries no WS-Addressing or WS-RM headers at all.
			SOAPMessage request = SOAPUtil
					.buildDocumentSOAPMessage(
							"http://orchestra.ow2.org/cxf/test/wsrm/helloworldPT/submitRequest",
							part);
			// The endpoint is also written into wsa:To of every later message.
			String endpoint = getDefaultEndpoint("helloworldPort");
			SOAPMessage response = SOAPUtil.call(request, endpoint);

			if (response != null) {
				final SOAPBodyElement result = getSOAPBodyElement(response);
				// Without a sequence the service must answer with a SOAPFault, not with a submit
				// reply.
				Assert.assertTrue(result instanceof SOAPFault);
			} else {
				Assert.assertTrue("No return available", false);
			}
			
			// RM Sequence creation
			part = "<wsrm:CreateSequence xmlns:wsrm='http://schemas.xmlsoap.org/ws/2005/02/rm' xmlns:wsa='http://schemas.xmlsoap.org/ws/2004/08/addressing'>"+
				"<wsrm:AcksTo><wsa:Address>"+WS_ADD_2004_ANONYMOUS+"</wsa:Address></wsrm:AcksTo>"+
				"<wsrm:Offer><wsrm:Identifier>"+ Misc.getRandomString(22)+"</wsrm:Identifier></wsrm:Offer>"+
				"</wsrm:CreateSequence>";
			
			// CreateSequence asks for acknowledgements at the anonymous address and offers a
			// 22-character random identifier for a sequence in the reply direction.
			request = SOAPUtil.buildDocumentSOAPMessage(
					"http://schemas.xmlsoap.org/ws/2005/02/rm/CreateSequence",
					part);
			
			// The wsa prefix is declared on the header first because addChildElement(name, prefix)
			// has to resolve the prefix to a namespace.
			request.getSOAPHeader().addNamespaceDeclaration("wsa", "http://schemas.xmlsoap.org/ws/2004/08/addressing");
			request.getSOAPHeader().addChildElement("To", "wsa")
				.addTextNode(endpoint);
			request.getSOAPHeader().addChildElement("ReplyTo", "wsa")
				.addChildElement("Address", "wsa")
				.addTextNode(WS_ADD_2004_ANONYMOUS);
			request.getSOAPHeader().addChildElement("From", "wsa")
			.addChildElement("Address", "wsa")
			.addTextNode(WS_ADD_2004_ANONYMOUS);
			SOAPElement wsaAction = request.getSOAPHeader().addChildElement("Action", "wsa");
			wsaAction.addTextNode("http://schemas.xmlsoap.org/ws/2005/02/rm/CreateSequence");
			// A 42-character random MessageID keeps each message's id distinct; the same pattern
			// repeats for every later request.
			SOAPElement wsaMessageId = request.getSOAPHeader().addChildElement("MessageID", "wsa");
			wsaMessageId.addTextNode(Misc.getRandomString(42));
			
			// saveChanges pushes the header edits into the message before it is sent.
			request.saveChanges();
			response = SOAPUtil.call(request, endpoint);
			String sequenceIdentifier = null;
			if (response != null) {
				final SOAPBodyElement result = getSOAPBodyElement(response);
				Assert.assertNotNull(result);
				Assert.assertEquals(XmlUtil.toString(result), "CreateSequenceResponse", result
						.getElementName().getLocalName());
				Assert.assertEquals(XmlUtil.toString(result), "http://schemas.xmlsoap.org/ws/2005/02/rm", result
						.getElementName().getURI());
				// The Identifier returned in CreateSequenceResponse ties the later Sequence
				// headers and TerminateSequence to this sequence.
				sequenceIdentifier = XmlUtil.element(result, "http://schemas.xmlsoap.org/ws/2005/02/rm", "Identifier").getTextContent();
			} else {
				Assert.assertTrue("No return available", false);
			}
			
			// Call process with good message number
			part = "<submit xmlns='"
				+ helloProcessNamespace + "'><st>Toto</st></submit>";
			request = SOAPUtil.buildDocumentSOAPMessage(
					"http://orchestra.ow2.org/cxf/test/wsrm/helloworldPT/submitRequest",
					part);
			request.getSOAPHeader().addNamespaceDeclaration("wsa", "http://schemas.xmlsoap.org/ws/2004/08/addressing");
			// Application messages also need the wsrm prefix for their Sequence header.
			request.getSOAPHeader().addNamespaceDeclaration("wsrm", "http://schemas.xmlsoap.org/ws/2005/02/rm");
			
			request.getSOAPHeader().addChildElement("To", "wsa")
				.addTextNode(endpoint);
			request.getSOAPHeader().addChildElement("ReplyTo", "wsa")
				.addChildElement("Address", "wsa")
				.addTextNode(WS_ADD_2004_ANONYMOUS);
			request.getSOAPHeader().addChildElement("From", "wsa")
			.addChildElement("Address", "wsa")
			.addTextNode(WS_ADD_2004_ANONYMOUS);
			wsaAction = request.getSOAPHeader().addChildElement("Action", "wsa");
			wsaAction.addTextNode("http://orchestra.ow2.org/cxf/test/wsrm/helloworldPT/submitRequest");
			wsaMessageId = request.getSOAPHeader().addChildElement("MessageID", "wsa");
			wsaMessageId.addTextNode(Misc.getRandomString(42));
			// Sequence header: the identifier from CreateSequence plus MessageNumber 1, the first
			// message of the sequence.
			SOAPElement rmSequence = request.getSOAPHeader().addChildElement("Sequence", "wsrm");
			rmSequence.addChildElement("Identifier", "wsrm").addTextNode(sequenceIdentifier);
			rmSequence.addChildElement("MessageNumber", "wsrm").addTextNode("1");
			request.saveChanges();
			
			response = SOAPUtil.call(request, endpoint);

			if (response != null) {
				// Here the first child element of the reply body is taken as the result.
				final SOAPBodyElement result = (SOAPBodyElement) response.getSOAPBody().getChildElements().next();
				
				// The reply must echo "Toto" exactly, without any prefix.
				checkReturn(result, "Toto");
			} else {
				Assert.assertTrue("No return available", false);
			}
			
			// Call process with last message flag
			part = "<submit xmlns='" + helloProcessNamespace + "'><st>Titi</st></submit>";
			request = SOAPUtil.buildDocumentSOAPMessage(
					"http://orchestra.ow2.org/cxf/test/wsrm/helloworldPT/submitRequest",
					part);
			request.getSOAPHeader().addNamespaceDeclaration("wsa", "http://schemas.xmlsoap.org/ws/2004/08/addressing");
			request.getSOAPHeader().addNamespaceDeclaration("wsrm", "http://schemas.xmlsoap.org/ws/2005/02/rm");
			
			request.getSOAPHeader().addChildElement("To", "wsa")
				.addTextNode(endpoint);
			request.getSOAPHeader().addChildElement("ReplyTo", "wsa")
				.addChildElement("Address", "wsa")
				.addTextNode(WS_ADD_2004_ANONYMOUS);
			request.getSOAPHeader().addChildElement("From", "wsa")
			.addChildElement("Address", "wsa")
			.addTextNode(WS_ADD_2004_ANONYMOUS);
			wsaAction = request.getSOAPHeader().addChildElement("Action", "wsa");
			wsaAction.addTextNode("http://orchestra.ow2.org/cxf/test/wsrm/helloworldPT/submitRequest");
			wsaMessageId = request.getSOAPHeader().addChildElement("MessageID", "wsa");
			wsaMessageId.addTextNode(Misc.getRandomString(42));
			
			rmSequence = request.getSOAPHeader().addChildElement("Sequence", "wsrm");
			rmSequence.addChildElement("Identifier", "wsrm").addTextNode(sequenceIdentifier);
			// MessageNumber 2 follows the earlier 1 in the same sequence.
			rmSequence.addChildElement("MessageNumber", "wsrm").addTextNode("2");
			// The empty LastMessage element marks message 2 as the final one of the sequence.
			rmSequence.addChildElement("LastMessage", "wsrm");
			
			request.saveChanges();
			
			response = SOAPUtil.call(request, endpoint);

			if (response != null) {
				final SOAPBodyElement result = (SOAPBodyElement) response.getSOAPBody().getChildElements().next();
				
				checkReturn(result, "Titi");
			} else {
				Assert.assertTrue("No return available", false);
			}
			// Close the sequence

			part ="<wsrm:TerminateSequence xmlns:wsrm='http://schemas.xmlsoap.org/ws/2005/02/rm' >"+
				"<wsrm:Identifier>"+sequenceIdentifier+"</wsrm:Identifier>"+
				"</wsrm:TerminateSequence>";
			
			// TerminateSequence names the same identifier to close the sequence once both messages
			// have gone through.
			request = SOAPUtil.buildDocumentSOAPMessage(
					"http://schemas.xmlsoap.org/ws/2005/02/rm/TerminateSequence",
					part);
			
			// Only wsa is declared here since this message has no wsrm header.
			request.getSOAPHeader().addNamespaceDeclaration("wsa", "http://schemas.xmlsoap.org/ws/2004/08/addressing");
			request.getSOAPHeader().addChildElement("To", "wsa")
				.addTextNode(endpoint);
			request.getSOAPHeader().addChildElement("ReplyTo", "wsa")
				.addChildElement("Address", "wsa")
				.addTextNode(WS_ADD_2004_ANONYMOUS);
			request.getSOAPHeader().addChildElement("From", "wsa")
			.addChildElement("Address", "wsa")
			.addTextNode(WS_ADD_2004_ANONYMOUS);
			wsaAction = request.getSOAPHeader().addChildElement("Action", "wsa");
			wsaAction.addTextNode("http://schemas.xmlsoap.org/ws/2005/02/rm/TerminateSequence");
			wsaMessageId = request.getSOAPHeader().addChildElement("MessageID", "wsa");
			wsaMessageId.addTextNode(Misc.getRandomString(42));
			request.saveChanges();
			// Runs before undeploy, so the sequence is closed while the process is still deployed.
			response = SOAPUtil.call(request, endpoint);
			// Undeploy
			undeploy(processQName);
		} catch (Exception e) {
			// Any checked failure is rethrown unchecked, so the test fails with the original
			// exception as cause.
			throw new OrchestraRuntimeException(e);
		}
	}

	/**
	 * WS-RM test through Invoker activity test
	 */
	public void testInvokerWithRM() {
		try {
			QName helloProcessQName = new QName(helloProcessNamespace,
					helloProcessName);
			QName invokerProcessQName = new QName(invokerProcessNamespace,
					invokerProcessName);

			// Deploy
			deploy(helloProcessName);
			// The invoker process is deployed after helloworld and undeployed before it.
			deploy(invokerProcessName);

			// Build the message
			String part = "<submit xmlns='"
					+ helloProcessNamespace + "'><st>Dupont</st></submit>";
			// The SOAP action names the invoker port type while the body stays in the helloworld
			// namespace.
			SOAPMessage request = SOAPUtil
					.buildDocumentSOAPMessage(
							"http://orchestra.ow2.org/cxf/test/wsrm/invoker/invokerPT/submitRequest",
							"<submit xmlns='"
									+ helloProcessNamespace + "'><st>Dupont</st></submit>");
			// Only the invoker endpoint is called, and the test adds no RM headers itself.
			String endpoint = getDefaultEndpoint("invokerPort");
			SOAPMessage response = SOAPUtil.call(request, endpoint);
			if (response != null) {
				final SOAPBodyElement result = getSOAPBodyElement(response);
				// The reply must be the helloworld-shaped submit/st with Dupont echoed back
				// unchanged.
				checkReturn(result, "Dupont");
			} else {
				Assert.assertTrue("No return available", false);
			}

			// Undeploy
			undeploy(invokerProcessQName);
			undeploy(helloProcessQName);
		} catch (Exception e) {
			throw new OrchestraRuntimeException(e);
		}
	}

	/**
	 * Asserts that the reply body element is submit in helloProcessNamespace and that its first
	 * element child is st in the same namespace. It also asserts that the first child of st is a
	 * Text equal to name, with nothing prepended.
	 */
	private void checkReturn(SOAPBodyElement result, String name) {
		Assert.assertNotNull(result);
		Assert.assertEquals(XmlUtil.toString(result), "submit", result
				.getElementName().getLocalName());
		Assert.assertEquals(XmlUtil.toString(result), helloProcessNamespace, result
				.getElementName().getURI());

		Assert.assertNotNull(XmlUtil.toString(result), result.getFirstChild());
		Assert.assertNotNull(XmlUtil.element(result));

		final Element st = XmlUtil.element(result);
		Assert.assertEquals("st", st.getLocalName());
		Assert.assertEquals(XmlUtil.toString(st), helloProcessNamespace, st
				.getNamespaceURI());
		Assert.assertNotNull(st.getFirstChild());
		Assert.assertTrue(st.getFirstChild() instanceof Text);

		final Text text = (Text) st.getFirstChild();
		Assert.assertEquals(name, text.getData());
	}
}
