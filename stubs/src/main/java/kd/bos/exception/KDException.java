// Stand-in for the host platform: a checked platform error.
package kd.bos.exception;

public class KDException extends Exception {
	private static final long serialVersionUID = 1L;

	public KDException(String message) {
		super(message);
	}
}
