/*
 * A named, indexed code section whose bytes ScriptFile reads into chunk arrays.
 */
package script;

public class ScriptSection {
	String name;
	short index;
	byte[][] chunks;

	public ScriptSection() {
	}
}
