/*
 * Deploys the helloworld BPEL process with a camel-context.xml whose two file endpoint
 * placeholders are filled with fresh temporary in and out directories. The test then drives the
 * process only through files: each callService writes a SOAP request into the in directory, waits
 * for a reply file in the out directory and checks its body. Both calls share these directories,
 * so each call must leave the out directory empty for the next one.
 */
package org.ow2.orchestra.cxf.test.camel.receive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBodyElement;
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
 * Camel receive test cases
 */
public class CamelReceiveTest extends RemoteTestCase {

	/**
	 * Used both as the BPEL resource name (helloworld.bpel) and as the local part of the QName
	 * undeployed at the end.
	 */
	private final String processName = "helloworld";

	private final String processNamespace = "http://example.com/helloworld";

	public void testCamelFileHelloworld() {
		try {
			QName processQName = new QName(processNamespace, processName);

			// createTempFile only yields a unique path; deleting it and calling mkdir turns that
			// path into a directory.
			File tmpDir = Misc.createTempFile("orchCamel", null, null);
			tmpDir.delete();
			tmpDir.mkdir();

			File inDir = new File(tmpDir, "in");
			inDir.mkdir();
			File outDir = new File(tmpDir, "out");
			outDir.mkdir();

			byte[] camelContextXml = Misc.getAllContentFrom(getClass()
					.getResource("camel-context.xml"));
			// The noop=true option keeps Camel from moving or deleting consumed request files,
			// which is why callService deletes them itself.
			camelContextXml = (new String(camelContextXml)).replace(
					"${fileUrl}",
					"file://" + inDir.getAbsolutePath() + "?noop=true")
					.getBytes();
			camelContextXml = (new String(camelContextXml)).replace(
					"${outFileUrl}",
					"file://" + outDir.getAbsolutePath()).getBytes();
			Map<String, byte[]> resources = new HashMap<String, byte[]>();
			resources.put("camel-context.xml", camelContextXml);

			deploy(getClass().getResource(processName + ".bpel"), null, resources);

			callService(tmpDir, inDir, outDir, "Dupont");
			callService(tmpDir, inDir, outDir, "Toto");

			outDir.delete();
			inDir.delete();
			tmpDir.delete();

			undeploy(processQName);
		} catch (Exception e) {
			throw new OrchestraRuntimeException(e);
		}
	}

	private void callService(File tmpDir, File inDir, File outDir, String name)
			throws Exception {
		String part = "<submit xmlns='" + processNamespace + "'><st>" + name
				+ "</st></submit>";
		SOAPMessage request = SOAPUtil.buildDocumentSOAPMessage(
				"http://orchestra.ow2.org/helloworld/submit", part);
		File inFile = new File(inDir, "request-" + name);
		FileOutputStream outputStream = new FileOutputStream(inFile);
		request.writeTo(outputStream);
		outputStream.close();

		// polling
		while (outDir.listFiles().length == 0) {
			Thread.sleep(200);
		}
		// The extra second gives the reply file time to be fully written before it is parsed.
		Thread.sleep(1000);

		File[] outFiles = outDir.listFiles();
		// Exactly one reply is expected, which relies on the previous call having deleted its own
		// reply file.
		Assert.assertEquals(1, outFiles.length);
		FileInputStream fileInputStream = new FileInputStream(outFiles[0]);
		SOAPMessage response = MessageFactory.newInstance().createMessage(null,
				fileInputStream);
		fileInputStream.close();

		if (response != null) {
			final SOAPBodyElement result = getSOAPBodyElement(response);
			checkReturn(result, name);
		} else {
			Assert.assertTrue("No return available", false);
		}

		// Removing both files resets the directories for the next call, e.g. the Toto call after
		// Dupont.
		outFiles[0].delete();
		inFile.delete();
	}

	/**
	 * The reply body must be submit in the process namespace, whose first element st holds the
	 * text "hello " plus name, e.g. "hello Dupont".
	 */
	private void checkReturn(SOAPBodyElement result, String name) {
		Assert.assertNotNull(result);
		Assert.assertEquals(XmlUtil.toString(result), "submit", result
				.getElementName().getLocalName());
		Assert.assertEquals(XmlUtil.toString(result), processNamespace, result
				.getElementName().getURI());

		Assert.assertNotNull(XmlUtil.toString(result), result.getFirstChild());
		Assert.assertNotNull(XmlUtil.element(result));

		final Element st = XmlUtil.element(result);
		Assert.assertEquals("st", st.getLocalName());
		Assert.assertEquals(XmlUtil.toString(st), processNamespace, st
				.getNamespaceURI());
		Assert.assertNotNull(st.getFirstChild());
		Assert.assertTrue(st.getFirstChild() instanceof Text);

		final Text text = (Text) st.getFirstChild();
		Assert.assertEquals("hello " + name, text.getData());
	}
}
