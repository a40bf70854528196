// Stand-in for the host platform: a logger. Errors go to System.err, everything else is dropped.
package kd.bos.logging;

public class Log {
	private final String name;

	Log(String name) {
		this.name = name;
	}

	public void debug(String msg) {
	}

	public void debug(String msg, Object... args) {
	}

	public void info(String msg) {
	}

	public void info(String msg, Object... args) {
	}

	public void info(String msg, Throwable e) {
	}

	public void warn(String msg) {
	}

	public void warn(String msg, Object... args) {
	}

	public void warn(String msg, Throwable e) {
	}

	public void error(String msg) {
		System.err.println("ERROR " + name + " - " + msg);
	}

	/** "{}" placeholders take the arguments in turn; a trailing Throwable is printed too. */
	public void error(String msg, Object... args) {
		String m = String.valueOf(msg);
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int i = 0;
		int at;
		while (args != null && i < args.length && (at = m.indexOf("{}", from)) >= 0) {
			sb.append(m, from, at).append(args[i++]);
			from = at + 2;
		}
		error(sb.append(m.substring(from)).toString());
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			((Throwable) args[args.length - 1]).printStackTrace();
		}
	}

	public void error(String msg, Throwable e) {
		error(msg);
		if (e != null) {
			e.printStackTrace();
		}
	}
}
