/*
 * Pairs a called script's runner with the caller runner it paused; its event and release hooks do
 * nothing.
 */
package script;

public class ScriptCall implements ScriptListener {
	public ScriptRunner script;
	public ScriptRunner handle;

	public void onEvent(ScriptRunner handle, String param) {

	}

	public void release() {
	}
}
