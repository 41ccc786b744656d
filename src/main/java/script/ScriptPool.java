/*
 * Keeps fixed pools of loaded script files (50 slots) and script runners (200 slots) in static
 * arrays with parallel in-use flags, plus a name-keyed table of listeners. createHandle and
 * getHandle load or reuse a file slot, take a runner slot and bind the two through the runner's
 * frame base and module index. releaseHandle frees the runner slot, and frees the file slot once
 * its count reaches zero. pumpHandles steps each live runner once per call and wakes threads
 * waiting on a runner that is back at its saved position. The singleton constructor allocates the
 * static arrays, so getInstance must run before the static methods.
 */
package script;

import java.util.Hashtable;

public final class ScriptPool {
	private boolean paused;
	private boolean frozen = false;
	private Thread thread;
	/**
	 * Read by the constructor to size the file arrays; every file scan loops up to it.
	 */
	public static int entryCount = 50;
	public static boolean[] entryInUse;
	public static ScriptFile[] entries;
	public static int handleCount = 200;
	public static boolean[] handleInUse;
	public static ScriptRunner[] handles;
	static ScriptPool instance;
	Hashtable listeners;

	public static ScriptPool getInstance() {
		if (instance == null) {
			instance = new ScriptPool();
		}
		return instance;
	}

	private ScriptPool() {
		entries = new ScriptFile[entryCount];
		entryInUse = new boolean[entryCount];

		for (int i = 0; i < entryCount; i++) {
			// Placeholders with a null path, so path lookups skip them until acquireEntry replaces
			// them.
			entries[i] = new ScriptFile();

		}

		handles = new ScriptRunner[handleCount];
		handleInUse = new boolean[handleCount];
		for (int i = 0; i < handleCount; i++) {
			handleInUse[i] = false;
			handles[i] = null;
		}
		listeners = new Hashtable();
	}

	public void addListener(ScriptListener listener, String name) {
		listeners.put(name, listener);
	}

	public void removeListener(String name) {
		listeners.remove(name);
	}

	/**
	 * An event for a name with no registered listener is dropped.
	 */
	public void dispatch(ScriptRunner runner, String name, String param) {
		ScriptListener handleListener = (ScriptListener) listeners.get(name);
		if (handleListener != null)
			handleListener.onEvent(runner, param);
	}

	public ScriptRunner createHandle(String name, ScriptListener listener) {
		return newHandle(acquireEntry(name), findFreeHandle(), listener);
	}

	public void pause() {
		this.paused = true;
	}

	public void resume() {
		// Clears both flags, so resume also undoes freeze.
		this.paused = false;
		this.frozen = false;
	}

	public void freeze() {
		this.frozen = true;
	}

	public void reset() {
		// Setting paused makes pumpHandles skip every pass until resume.
		this.paused = true;
		this.thread = null;
	}

	/**
	 * Paused or frozen skips the whole pass. Each in-use runner advances one step per call, in slot
	 * order.
	 */
	public void pumpHandles() {
		if (this.frozen || this.paused) {
			return;
		}

		for (int i = 0; i < handleCount; i++) {
			if (handleInUse[i] && handles[i] != null) {
				handles[i].step();

				// wake any thread waiting on this runner once it is back at the saved position
				if ((handles[i].waitingForResume) && (handles[i].savedModuleIndex == handles[i].currentModuleIndex) && (handles[i].savedFunctionIndex == handles[i].currentFunctionIndex)
						&& (handles[i].savedInstructionIndex == handles[i].instructionIndex)) {
					handles[i].waitingForResume = false;
					// notifyAll requires holding the lock's monitor, hence the synchronized block.
					synchronized (handles[i].lock) {
						handles[i].lock.notifyAll();
					}

				}

			}

		}

	}

	public static int acquireEntry(String key) {
		// An already loaded path returns its existing slot without touching its refCount; only
		// instantiate raises the count.
		if (hasEntry(key)) {
			for (int i = 0; i < entryCount; i++) {
				if ((entries[i] != null) && (entries[i].path != null) && (entries[i].path.equals(key)))
					return i;
			}
		}
		int i = findFreeEntry();
		if (i == -1) {
			return -1;
		}
		// The slot is marked in use before load, so includes loaded during load cannot take this
		// same slot.
		entries[i] = new ScriptFile();
		entries[i].index = (short) i;
		entryInUse[i] = true;
		entries[i].load(key);
		return i;
	}

	public static int findEntry(String name) {
		// Takes a bare name, so "intro" is looked up as "/intro.s"; only in-use slots are
		// compared.
		String path = new StringBuffer().append("/").append(name).append(".s").toString();
		for (int i = 0; i < entryCount; i++) {
			if ((entryInUse[i]) && (entries[i].path.equals(path))) {
				return i;
			}
		}
		return -1;
	}

	public static int findFreeEntry() {
		for (int i = 0; i < entryCount; i++) {
			if (entryInUse[i] == false)
				return i;
		}
		return -1;
	}

	public int findFreeHandle() {
		for (int i = 0; i < handleCount; i++) {
			if (handleInUse[i] == false)
				return i;
		}
		return -1;
	}

	public static boolean hasEntry(String key) {
		for (int i = 0; i < entryCount; i++) {
			if ((entries[i] != null) && (entries[i].path != null) && (entries[i].path.equals(key)))
				return true;
		}
		return false;
	}

	/**
	 * The slot numbers are stored in the runner as frame base and module index. releaseHandle
	 * reads them back to free both slots. With no free file slot or runner slot (-1) the result is
	 * null and no runner slot is taken.
	 */
	public ScriptRunner newHandle(int entryIdx, int handleIdx, ScriptListener listener) {
		if (entryIdx == -1 || handleIdx == -1)
			return null;
		handleInUse[handleIdx] = true;
		handles[handleIdx] = entries[entryIdx].instantiate(listener);
		handles[handleIdx].setFrameBase(handleIdx);
		handles[handleIdx].setModuleIndex(entryIdx);
		return handles[handleIdx];
	}

	public static void releaseHandle(ScriptRunner runner) {
		releaseSlot(runner.getModuleIndex(), runner.getFrameBase());
	}

	private static void releaseSlot(int entryIdx, int handleIdx) {
		// Example: a file slot with refCount 2 loses one runner and stays loaded. On the second
		// release the count reaches 0 and the slot is cleared for findFreeEntry.
		handleInUse[handleIdx] = false;
		handles[handleIdx] = null;
		entries[entryIdx].decRef();
		if (entries[entryIdx].getRefCount() == 0) {
			entryInUse[entryIdx] = false;
			entries[entryIdx] = null;
		}
	}

	/**
	 * Reuses the slot of a runner already bound to this file and this host, replacing it with a
	 * fresh runner at the entry point. That branch skips instantiate, so neither refCount nor
	 * initValues is touched. Otherwise it takes the first free runner slot.
	 */
	public ScriptRunner getHandle(String key, ScriptListener listener) {
		int entryIdx = acquireEntry(key);
		int handleIdx = -1;
		if (entryIdx != -1) {
			for (int i = 0; i < handleCount; i++) {
				if ((handles[i] != null) && (handles[i].getFrameBase() == i) && (handles[i].getModuleIndex() == entryIdx) && (handles[i].host.equals(listener))) {
					handleInUse[i] = true;
					handles[i] = new ScriptRunner(listener);
					handles[i].name = key;
					handles[i].stackPointer = entries[entryIdx].entryPoint;
					handles[i].setFrameBase(i);
					handles[i].setModuleIndex(entryIdx);
					return handles[i];
				}
			}
		}

		for (int i = 0; i < handleCount; i++) {
			if (handleInUse[i] == false) {
				handleIdx = i;
				break;
			}
		}
		// If acquireEntry found no slot, entryIdx is -1 and newHandle returns null.
		return newHandle(entryIdx, handleIdx, listener);
	}
}
