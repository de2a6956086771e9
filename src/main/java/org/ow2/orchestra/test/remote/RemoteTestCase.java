package org.ow2.orchestra.test.remote;

import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPMessage;

import junit.framework.TestCase;

import org.ow2.orchestra.stub.StandInEngine;

/**
 * Base of the test cases that deploy processes into the engine and call them
 */
public abstract class RemoteTestCase extends TestCase {

	/**
	 * This is static, so every test case in the JVM deploys into and undeploys from one shared
	 * engine.
	 */
	private static final StandInEngine ENGINE = new StandInEngine();

	/**
	 * Deploys the process file processName.bpel found beside the test class.
	 */
	public void deploy(String processName) throws Exception {
		// The name is resolved against the test class's package, so the .bpel file must sit beside
		// the class.
		deploy(getClass().getResource(processName + ".bpel"), null, null);
	}

	/**
	 * @param wsdlUrls
	 *            not read: the engine finds the WSDLs through the BPEL imports
	 * @param resources
	 *            other deployment files by name, such as camel-context.xml
	 */
	public void deploy(URL bpelUrl, URL[] wsdlUrls,
			Map<String, byte[]> resources) throws Exception {
		ENGINE.deploy(bpelUrl, resources);
	}

	public void undeploy(QName processQName) throws Exception {
		ENGINE.undeploy(processQName);
	}

	/**
	 * This only builds the URL; nothing checks that a port of that name is deployed there.
	 */
	public String getDefaultEndpoint(String portName) {
		return "http://localhost:8080/orchestra/services/" + portName;
	}

	public SOAPBodyElement getSOAPBodyElement(SOAPMessage message)
			throws Exception {
		// The children can include text nodes such as whitespace, which are skipped; a body with
		// no element gives null.
		Iterator<?> children = message.getSOAPBody().getChildElements();
		while (children.hasNext()) {
			Object child = children.next();
			if (child instanceof SOAPBodyElement) {
				return (SOAPBodyElement) child;
			}
		}
		return null;
	}

}
