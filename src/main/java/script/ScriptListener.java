/*
 * Callback a runner's host receives for named events, plus a release hook.
 */
package script;

public abstract interface ScriptListener {
	public abstract void onEvent(ScriptRunner handle, String param);

	public abstract void release();
}
