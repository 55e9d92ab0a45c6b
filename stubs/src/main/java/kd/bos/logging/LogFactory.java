// Stand-in for the host platform: loggers that write to the console (info to stdout, errors to stderr).
package kd.bos.logging;

import java.io.PrintStream;
import java.time.LocalDateTime;

public class LogFactory {

	public static Log getLog(Class<?> c) {
		String name = c == null ? "" : c.getName();
		return new Log() {
			@Override
			public void info(String msg) {
				write(System.out, "INFO", msg, null);
			}

			@Override
			public void info(String format, Object... args) {
				write(System.out, "INFO", format, args);
			}

			@Override
			public void error(String msg) {
				write(System.err, "ERROR", msg, null);
			}

			@Override
			public void error(Throwable t) {
				write(System.err, "ERROR", String.valueOf(t), new Object[] {t});
			}

			@Override
			public void error(String msg, Throwable t) {
				write(System.err, "ERROR", msg, new Object[] {t});
			}

			@Override
			public void error(String format, Object... args) {
				write(System.err, "ERROR", format, args);
			}

			private void write(PrintStream out, String level, String format, Object[] args) {
				StringBuilder text = new StringBuilder(LocalDateTime.now() + " " + level + " " + name + " - ");
				int used = 0;
				String f = String.valueOf(format);
				int from = 0;
				for (int at = f.indexOf("{}"); at >= 0 && args != null && used < args.length; at = f.indexOf("{}", from)) {
					text.append(f, from, at).append(args[used++]);
					from = at + 2;
				}
				text.append(f.substring(from));
				Throwable t = args != null && used < args.length && args[args.length - 1] instanceof Throwable th ? th : null;
				synchronized (out) {
					out.println(text);
					if (t != null) {
						t.printStackTrace(out);
					}
				}
			}
		};
	}
}
