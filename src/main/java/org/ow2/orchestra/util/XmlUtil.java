package org.ow2.orchestra.util;

import java.io.StringWriter;
import java.util.Objects;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ow2.orchestra.facade.exception.OrchestraRuntimeException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML utilities
 */
public final class XmlUtil {

	private XmlUtil() {
	}

	public static String toString(Node node) {
		StringWriter writer = new StringWriter();
		try {
			// This is an identity transform, so the node is written unchanged with the
			// transformer's default output settings.
			TransformerFactory.newInstance().newTransformer().transform(
					new DOMSource(node), new StreamResult(writer));
		} catch (TransformerException e) {
			// A TransformerException is checked, so it is rethrown unchecked to keep the signature
			// free of it.
			throw new OrchestraRuntimeException(e);
		}
		return writer.toString();
	}

	/**
	 * @return the first child element, or null
	 */
	public static Element element(Element parent) {
		return element(parent, null, null);
	}

	/**
	 * @return the first child element of that name (any when localName is
	 *         null; a null namespaceURI is no namespace), or null
	 */
	public static Element element(Element parent, String namespaceURI,
			String localName) {
		// Only direct children are searched, not deeper descendants.
		for (Node child = parent.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			// Because && binds tighter than ||, a null localName also skips the namespace check,
			// so any first child element matches.
			if (child instanceof Element
					&& (localName == null || localName.equals(child.getLocalName())
							&& Objects.equals(namespaceURI, child.getNamespaceURI()))) {
				return (Element) child;
			}
		}
		return null;
	}

}
