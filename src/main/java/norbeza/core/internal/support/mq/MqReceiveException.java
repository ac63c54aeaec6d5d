/*
 * Unchecked error for a package that cannot be received or parsed; the parser raises it on syntax
 * errors.
 */
package norbeza.core.internal.support.mq;

public class MqReceiveException extends RuntimeException {

	private static final long serialVersionUID = 4166018233651853520L;

	public MqReceiveException(Throwable t) {
		super(t);
	}

	public MqReceiveException(String msg) {
		super(msg);
	}
}
