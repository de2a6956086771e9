/*
 * Unchecked wrapper that carries a checked failure as its cause, such as XmlUtil's
 * TransformerException.
 */
package org.ow2.orchestra.facade.exception;

/**
 * Unchecked exception of Orchestra
 */
public class OrchestraRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OrchestraRuntimeException(Throwable cause) {
		super(cause);
	}

}
