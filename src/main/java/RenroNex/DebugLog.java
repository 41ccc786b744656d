/*
 * Prints debug text to standard output with the prefix "Debug:". The private constructor, when
 * run, forces a garbage collection and prints the used heap in kilobytes.
 */
package RenroNex;

public class DebugLog {
	private DebugLog() {
		System.gc();
		long usedMemory = (Runtime.getRuntime().totalMemory() - Runtime
				.getRuntime().freeMemory());
		System.out
				.println(new StringBuffer().append("kdebug() useMemory:")
						.append(usedMemory / 1024).toString());
	}

	public static final void logMessage(String message) {
		System.out.println(new StringBuffer().append("Debug:").append(message)
				.toString());
	}

	public static final void logValue(int value) {
		System.out.println(new StringBuffer().append("Debug:").append(value)
				.toString());
	}
}
