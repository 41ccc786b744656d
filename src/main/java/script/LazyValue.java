/*
 * Holds one value as an int, short or string chosen by kind; getString converts it and keeps the
 * result as a string.
 */
package script;

public class LazyValue {
	byte kind;
	volatile int intValue;
	volatile short shortValue;
	volatile String stringValue;

	public String getString() {
		String s = "";
		if (this.kind == 0)
			s += this.intValue;
		else if (this.kind == 1)
			s += this.shortValue;
		else if (this.kind == 2)
			s += this.stringValue;
		this.kind = 2;
		this.stringValue = s;
		return s;
	}
}
