/*
 * Runs deployed BPEL processes inside this JVM. deploy parses the process and its imported WSDLs,
 * publishes a CXF endpoint for each myRole partner link and builds a payload Dispatch for each
 * partner role; undeploy stops and closes them. Each request replays the top-level sequence.
 */
package org.ow2.orchestra.stub;

import java.io.Closeable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceProvider;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.camel.CamelContext;
import org.apache.camel.component.cxf.transport.CamelTransportFactory;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxws.EndpointImpl;
import org.ow2.orchestra.util.XmlUtil;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Orchestra BPEL engine, which is not rebuilt here. It runs
 * the test cases' processes in this JVM on CXF, and on Camel when a
 * camel-context.xml is deployed with them: only receive, assign/copy, invoke
 * and reply in the process's top-level sequence, on single-part
 * document/literal messages.
 */
public class StandInEngine {

	private static final String BPEL_NS = "http://docs.oasis-open.org/wsbpel/2.0/process/executable";

	private static final String PLNK_NS = "http://docs.oasis-open.org/wsbpel/2.0/plnktype";

	private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";

	private final Map<QName, Process> processes = new HashMap<QName, Process>();

	public void deploy(URL bpelUrl, Map<String, byte[]> resources)
			throws Exception {
		Element bpel = parse(bpelUrl.toString());
		Process process = new Process(XmlUtil.element(bpel, BPEL_NS, "sequence"));
		processes.put(new QName(bpel.getAttribute("targetNamespace"), bpel
				.getAttribute("name")), process);
		if (resources != null && resources.containsKey("camel-context.xml")) {
			process.camel = new GenericXmlApplicationContext(
					new ByteArrayResource(resources.get("camel-context.xml")));
			BusFactory.getDefaultBus().getExtension(CamelTransportFactory.class)
					.setCamelContext(process.camel.getBean(CamelContext.class));
		}
		List<Element> wsdls = new ArrayList<Element>();
		for (Element bpelImport : elements(bpel, BPEL_NS, "import")) {
			wsdls.add(parse(new URL(bpelUrl, bpelImport.getAttribute("location"))
					.toString()));
		}
		for (Element partnerLink : elements(bpel, BPEL_NS, "partnerLink")) {
			boolean myRole = partnerLink.hasAttribute("myRole");
			for (Element wsdl : wsdls) {
				Element type = find(wsdl, PLNK_NS, "partnerLinkType", "name",
						partnerLink.getAttribute("partnerLinkType"));
				if (type == null) {
					continue;
				}
				Element role = find(type, PLNK_NS, "role", "name", partnerLink
						.getAttribute(myRole ? "myRole" : "partnerRole"));
				Element binding = find(wsdl, WSDL_NS, "binding", "type", role
						.getAttribute("portType"));
				Element port = find(wsdl, WSDL_NS, "port", "binding", binding
						.getAttribute("name"));
				String namespace = wsdl.getAttribute("targetNamespace");
				QName service = new QName(namespace, ((Element) port
						.getParentNode()).getAttribute("name"));
				QName portName = new QName(namespace, port.getAttribute("name"));
				String wsdlLocation = wsdl.getOwnerDocument().getDocumentURI();
				if (myRole) {
					EndpointImpl endpoint = new EndpointImpl(process);
					endpoint.setWsdlLocation(wsdlLocation);
					endpoint.setServiceName(service);
					endpoint.setEndpointName(portName);
					endpoint.publish(XmlUtil.element(port).getAttribute("location"));
					process.endpoints.add(endpoint);
				} else {
					process.partners.put(partnerLink.getAttribute("name"), Service
							.create(new URL(wsdlLocation), service).createDispatch(
									portName, Source.class, Service.Mode.PAYLOAD));
				}
			}
		}
	}

	public void undeploy(QName processQName) throws Exception {
		Process process = processes.remove(processQName);
		for (EndpointImpl endpoint : process.endpoints) {
			endpoint.stop();
		}
		for (Dispatch<Source> partner : process.partners.values()) {
			((Closeable) partner).close();
		}
		if (process.camel != null) {
			process.camel.close();
		}
	}

	private static Element parse(String uri) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(uri).getDocumentElement();
	}

	private static List<Element> elements(Element scope, String namespace,
			String localName) {
		NodeList nodes = scope.getElementsByTagNameNS(namespace, localName);
		List<Element> elements = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			elements.add((Element) nodes.item(i));
		}
		return elements;
	}

	/**
	 * @return the element whose attribute names the given (prefixed) name
	 */
	private static Element find(Element scope, String namespace,
			String localName, String attribute, String name) {
		for (Element element : elements(scope, namespace, localName)) {
			if (localPart(element.getAttribute(attribute)).equals(localPart(name))) {
				return element;
			}
		}
		return null;
	}

	private static String localPart(String name) {
		return name.substring(name.indexOf(':') + 1);
	}

	private static Element toElement(Source source) throws Exception {
		DOMResult result = new DOMResult();
		TransformerFactory.newInstance().newTransformer().transform(source, result);
		return ((Document) result.getNode()).getDocumentElement();
	}

	/**
	 * A deployed process: each request to its endpoints runs its sequence
	 */
	@WebServiceProvider
	public static class Process implements Provider<Source> {

		private final Element sequence;

		private final Map<String, Dispatch<Source>> partners = new HashMap<String, Dispatch<Source>>();

		private final List<EndpointImpl> endpoints = new ArrayList<EndpointImpl>();

		private GenericXmlApplicationContext camel;

		Process(Element sequence) {
			this.sequence = sequence;
		}

		public Source invoke(Source request) {
			try {
				// Variables live for this one request only, so no process instance or correlation
				// carries state between calls.
				Map<String, Element> variables = new HashMap<String, Element>();
				Element reply = null;
				for (Node node = sequence.getFirstChild(); node != null; node = node
						.getNextSibling()) {
					if (!(node instanceof Element)) {
						continue;
					}
					Element activity = (Element) node;
					// Any activity other than these four, such as if, while or flow, is skipped
					// without error, where a BPEL engine would run it.
					switch (activity.getLocalName()) {
					case "receive":
						variables.put(activity.getAttribute("variable"), toElement(request));
						break;
					case "assign":
						for (Element copy : elements(activity, BPEL_NS, "copy")) {
							copy(copy, variables);
						}
						break;
					case "invoke":
						variables.put(activity.getAttribute("outputVariable"),
								toElement(partners.get(activity.getAttribute("partnerLink"))
										.invoke(new DOMSource(variables.get(activity
												.getAttribute("inputVariable"))))));
						break;
					case "reply":
						reply = variables.get(activity.getAttribute("variable"));
						break;
					}
				}
				return new DOMSource(reply);
			} catch (Exception e) {
				throw new WebServiceException(e);
			}
		}

		private void copy(Element copy, Map<String, Element> variables)
				throws Exception {
			Element from = XmlUtil.element(copy, BPEL_NS, "from");
			Element to = XmlUtil.element(copy, BPEL_NS, "to");
			Element literal = XmlUtil.element(from, BPEL_NS, "literal");
			if (literal != null) {
				// The literal's first child element becomes the whole variable and the to's query
				// is ignored, whereas BPEL copies into the node the to selects.
				variables.put(to.getAttribute("variable"), toElement(new DOMSource(
						XmlUtil.element(literal))));
			} else {
				// Only text is copied, so an element source loses its child elements and
				// attributes, which a BPEL element copy would carry over.
				select(to, variables).setTextContent(
						select(from, variables).getTextContent());
			}
		}

		/**
		 * @return the node of a from or to: its variable, or its query in it
		 */
		private Node select(Element spec, Map<String, Element> variables)
				throws Exception {
			Element variable = variables.get(spec.getAttribute("variable"));
			final Element query = XmlUtil.element(spec, BPEL_NS, "query");
			if (query == null) {
				return variable;
			}
			XPath xpath = XPathFactory.newInstance().newXPath();
			xpath.setNamespaceContext(new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					return query.lookupNamespaceURI(prefix);
				}

				public String getPrefix(String namespaceURI) {
					return null;
				}

				public Iterator<String> getPrefixes(String namespaceURI) {
					return null;
				}
			});
			return (Node) xpath.evaluate(query.getTextContent(), variable,
					XPathConstants.NODE);
		}

	}

}
