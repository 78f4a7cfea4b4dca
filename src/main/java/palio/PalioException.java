package palio;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * The general exception for <b>Palio</b> applications.
 * Construct with a code and core and possibly <code>Throwable</code>.
 * Then use instance of this exception instead of the core <code>Throwable</code>.
 * The code of exception can be retrieved at <code>getCode()</code>
 * method. The core <code>Throwable</code> you can get by calling <code>getCause()</code> method.
 * @see #getCode()
 * @see #getCause()
 */
public class PalioException extends Exception {

	static final long serialVersionUID = 6652050254724587414L;

	public static final int DEDICATED_RECONNECT = 1;
	
	private int code;
	private String core;
	private Object extension;
	private String logger;
	
	// ------------------------------------------------------------------------
	// Static encapsulation methods
	// ------------------------------------------------------------------------
	
	/**
	 * Transforms any <code>throwable</code> into <code>PalioException</code>
	 */
	public static PalioException putException(Throwable exception) {
		// An existing PalioException is returned as is, never wrapped a second time, so callers
		// can call this on anything they catch.
		if (exception instanceof PalioException)
			return (PalioException)exception;
		else
			return new PalioException(null, exception);
	}
	
	/**
	 * Transforms any <code>throwable</code> into <code>PalioException</code> with logger
	 */
	public static PalioException putException(Throwable exception, String logger) {
		// This changes the logger on the caller's own instance and overwrites any earlier value,
		// even with null.
		if (exception instanceof PalioException)
		{
			((PalioException)exception).setLogger(logger);
			return (PalioException)exception;
		}
		else
			return new PalioException(null, exception, logger);
	}

	/**
	 * Creates <code>PalioException</code> from any <code>throwable</code>, but sets a core
	 */
	public static PalioException putException(String core, Throwable exception) {
		// The core is dropped when the exception is already a PalioException; its existing message
		// stays.
		if (exception instanceof PalioException)
			return (PalioException)exception;
		else
			return new PalioException(core, exception);
	}

	/**
	 * Creates <code>PalioException</code> from any <code>throwable</code>, but sets a core with logger
	 */
	public static PalioException putException(String core, Throwable exception, String logger) {
		if (exception instanceof PalioException)
		{
			((PalioException)exception).setLogger(logger);
			return  (PalioException)exception;
		}
		else
			return new PalioException(core, exception, logger);
	}

	// ------------------------------------------------------------------------
	// Constructors
	// ------------------------------------------------------------------------
	
	/**
	 * Creates Palio exception without parameters.
	 */
	public PalioException() {
	};
	
	/**
	 * Creates Palio exception with specified throwable.
	 */
	public PalioException(Throwable exception) {
		this(null, exception);
	}

	/**
	 * Creates Palio exception with specified exception as its cause.
	 */
	public PalioException(Exception exception) {
		this(null, exception);
	}

	/**
	 * No cause is passed to the superclass, so getMessage shows only the core.
	 */
	public PalioException(String core) {
		this.core = core;
	}

	/**
	 * Creates Palio exception with specified message core and throwable.
	 */
	public PalioException(String core, Throwable exception) {
		super(exception);
		this.core = core;
	}

	public PalioException(String core, Throwable exception, String logger) {
		super(exception);
		this.core = core;
		this.logger = logger;
	}
	
	/**
	 * Creates PalioException with text core and object, which can be attached
	 * to the message via <code>toString</code> method.
	 * @param core text core of exception's message.
	 * @param extension object, which can specify exception and is used in 
	 * <code>toString</code> method.
	 */
	public PalioException(String core, Object extension) {
		this.core = core;
		this.extension = extension;
	}
	
	public PalioException(int code) {
		this.code = code;
	}
	
	public PalioException(int code, String core) {
		this.code = code;
		this.core = core;
	}
	
	public PalioException(int code, Throwable exception) {
		super(exception);
		this.code = code;
		this.core = null;
		this.extension = null;
	}
	
	public PalioException(int code, String core, Throwable exception) {
		super(exception);
		this.code = code;
		this.core = core;
	}


	// ------------------------------------------------------------------------
	// Accessors - getter methods
	// ------------------------------------------------------------------------
	
	public final int getCode() {
		return code;
	}

	public final String getCore()
	{
		return core;
	}

	public final Object getExtension() {
		return extension;
	}

	public final Throwable getException() {
		return super.getCause();
	}
	
	/**
	 * The message is built as core, a space and the extension, then " | " and the cause. For a
	 * SQLException its vendor code comes first. Example: core "Load failed" and a SQLException
	 * with error code 942 give "Load failed | 942 : java.sql.SQLException: ...". Any part may be
	 * missing; the result is empty, never null, when all are null.
	 */
	public final String getMessage() {
		// This is only the starting capacity; the builder grows if the code or separators need
		// more room.
		int len = 20; // enough text for "|" and error code
		String extensionString = null;
		String exceptionString = null;
		
		if(core != null)
			len += core.length();

		if(extension != null) {
			// The extension's toString is called once and reused, so the length and the appended
			// text come from the same string.
			extensionString = extension.toString();
			len += extensionString.length();
		}
		
		Throwable cause = getCause();
		if(cause != null) {
			exceptionString = cause.toString();
			len += exceptionString.length();
		}
		
		StringBuilder message = new StringBuilder(len);
    
		if(core != null)
			message.append(core);
        
		if(extension != null)
            message.append(' ').append(extensionString);

		if(cause != null) {
			message.append(" | ");
			
            if(cause instanceof SQLException)
                message.append(((SQLException)cause).getErrorCode()).append(" : ");

			message.append(exceptionString);
		}
			
		return message.toString();
	}
	
	/**
	 * Returns this so a caught exception can be reworded and rethrown in one expression.
	 */
	public final PalioException setMessage(String core, Object extension)
	{
		this.core = core;
		this.extension = extension;
		return this;
	}
	
	/**
	 * The extension is cleared too, so no earlier extension stays attached to a new core.
	 */
	public final PalioException setMessage(String core)
	{
		this.core = core;
		this.extension = null;
		return this;
	}

	public final String getLocalizedMessage()
	{
		return getMessage();
	}
	
	/**
	 * With a cause present, callers see the frames where the cause was thrown, not where this
	 * wrapper was created.
	 */
	public final StackTraceElement[] getStackTrace() {
		return (getCause() != null) ? getCause().getStackTrace() : super.getStackTrace();
	}

	public void printStackTrace(PrintStream s) {
		// Locking the stream keeps the message line and the cause's trace together when other
		// threads print to it.
		synchronized(s) {
			if(getCause() != null) {
				// The wrapper's own frames are not printed; the message line stands in for them.
				s.println(getMessage());
				getCause().printStackTrace(s);
			} else
				super.printStackTrace(s);
		}
	}

	public void printStackTrace(PrintWriter s) {
		synchronized(s) {
			if(getCause() != null){
				s.println(getMessage());
				getCause().printStackTrace(s);
			} else
				super.printStackTrace(s);
		}
	}

	/**
	 * The frames set here are hidden by getStackTrace whenever a cause exists.
	 */
	public void setStackTrace(StackTraceElement[] stackTrace) {
		super.setStackTrace(stackTrace);
	}

	/**
	 * The class name is left out, so toString gives the same text as getMessage.
	 */
	public final String toString() {
		return getMessage();
	}

	public final String getLogger()
	{
		return logger;
	}

	public final void setLogger(String log)
	{
		logger = log;
	}

}
