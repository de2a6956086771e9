/*
 * Camel processor that turns the inbound DOM body into the outbound one: call renames the first
 * argument element to result, prefixes its text with "hello ", and returns the same Document.
 */
package org.ow2.orchestra.cxf.test.camel.processor;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TestProcessor implements Processor {

	public Document call(Document input) {
		NodeList nl = input.getElementsByTagName("argument");
		Node node = nl.item(0);
		String text = node.getTextContent();
		// renameNode may return a new node rather than the one passed in, so the text is set on
		// the returned node.
		Node newNode = input.renameNode(node, null, "result");
		newNode.setTextContent("hello " + text);
		return input;
	}

	public void process(Exchange exchange) throws Exception {
		Document out = call(exchange.getIn().getBody(Document.class));
		exchange.getOut().setBody(out);
	}

}
