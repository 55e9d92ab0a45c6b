// Stand-in for the host platform: a logger; "{}" in a message takes the next argument.
package kd.bos.logging;

public interface Log {

	void info(String msg);

	void info(String format, Object... args);

	void error(String msg);

	void error(Throwable t);

	void error(String msg, Throwable t);

	/** A Throwable left over after the "{}" are filled is printed with its stack trace. */
	void error(String format, Object... args);
}
