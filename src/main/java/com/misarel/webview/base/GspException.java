/*
 * Exception that keeps its cause in its own field, which getCause returns. The two-argument
 * constructor also tries to register the cause through initCause by reflection and ignores any
 * failure. Each printStackTrace overload prints the standard trace; only when looking up
 * getStackTrace throws does it add a "Caused by:" line and the cause's trace itself.
 */
package com.misarel.webview.base;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;

public class GspException extends Exception {
	private static final long serialVersionUID = 3410405804822484476L;
	private final Throwable cause;

	public GspException() {
		this.cause = null;
	}

	public GspException(String pMessage) {
		super(pMessage);
		this.cause = null;
	}

	public GspException(String pMessage, Throwable pThrowable) {
		super(pMessage);
		cause = pThrowable;

		try {
			// Called reflectively so that a lookup or invocation failure is swallowed instead of
			// escaping the constructor.
			final Method initThrowableMethod = Throwable.class.getMethod("initCause", Throwable.class);
			initThrowableMethod.invoke(this, pThrowable);
		} catch (final Exception e) {
			/* Ignore. */
		}
	}

	@Override
	public Throwable getCause() {
		return this.cause;
	}

	@Override
	public void printStackTrace() {
		this.printStackTrace(System.err);
	}

	@Override
	public void printStackTrace(final PrintStream pPrintStream) {
		try {
			this.getClass().getMethod("getStackTrace");
			super.printStackTrace(pPrintStream);
		} catch (final Exception e) {
			super.printStackTrace(pPrintStream);

			if (this.cause != null) {
				pPrintStream.print("Caused by: ");
				this.cause.printStackTrace(pPrintStream);
			}
		}
	}

	@Override
	public void printStackTrace(final PrintWriter pPrintWriter) {
		try {
			this.getClass().getMethod("getStackTrace");
			super.printStackTrace(pPrintWriter);
		} catch (final Exception e) {
			super.printStackTrace(pPrintWriter);

			if (this.cause != null) {
				pPrintWriter.print("Caused by: ");
				this.cause.printStackTrace(pPrintWriter);
			}
		}
	}
	
}
