/*
 * Loads a compiled script from a classpath resource or a packed archive and keeps its tables:
 * includes, globals paired with named symbols, entry point, module names, strings and code
 * sections split into byte chunks. Both loaders read the same layout, each table as an int count
 * followed by its entries. After reading, each loader loads every include into ScriptPool, which
 * may load further files in turn. instantiate builds a counted runner at the entry point, and the
 * pool lowers the count on release and frees the slot at zero. The name lookups scan their tables
 * in order.
 */
package script;

import RenroNex.ResourceIndex;
import RenroNex.GameUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import app.menu.MapController;

/**
 * A parsed script file. refCount counts the runners made by instantiate. Read order: includes,
 * symbols, entry point, moduleNames, strings, sections.
 */
public class ScriptFile {
	/**
	 * A short counter, raised only by instantiate and lowered by decRef and decRefCheck.
	 */
	private short refCount = 0;
	public String path;
	private InputStream stream;
	private DataInputStream reader;
	public String[] includes;
	/**
	 * One value per symbol, each starting at kind 0 with int 0.
	 */
	public LazyValue[] globals;
	public SymbolEntry[] symbols;
	public short entryPoint;
	// Fourth table: module names of operands 10 and 11 ("/" + name + ".s"). Fifth table: strings, the
	// literals (operand 3), host command names (operand 18) and names in operands 10 and 11.
	public String[] moduleNames;
	public ScriptSection[] sections;
	public String[] strings;
	/**
	 * The slot number in ScriptPool.entries, set by acquireEntry before load; instantiate copies
	 * it into the runner's moduleIndex.
	 */
	public short index;
	private static ResourceIndex cachedLoader;
	private String pendingName = null;

	public String getPath() {
		return this.path;
	}

	public int getRefCount() {
		return this.refCount;
	}

	public void decRef() {
		this.refCount--;
	}

	/**
	 * A path with no second '/' (like "/intro.s") is read from "/ss.rc". Otherwise the archive is
	 * "/" + first piece from GameUtils.split + ".rc".
	 */
	public void loadFromArchive(String path) {
		this.path = path;
		ByteArrayInputStream inputstream = null;
		try {
			String archiveName = null;
			// The search starts at index 1 to skip the leading slash. "/intro.s" has no other
			// slash, so it maps to "/ss.rc", while "/maps/a.s" finds one at index 5.
			int slash = path.indexOf('/', 1);
			if (slash == -1) {
				archiveName = "/ss.rc";
			} else {
				String pieces[] = GameUtils.split(path, '/');
				archiveName = new StringBuffer().append("/").append(pieces[0]).append(".rc").toString();
			}
			ResourceIndex archive = null;
			// A failed open leaves archive null, which falls through to the not-found branch
			// below.
			try {
				archive = ResourceIndex.open(archiveName);
			} catch (Exception _ex) {
				archive = null;
			}
			if (archive != null) {
				// The entry key inside the archive is the full path, leading slash included.
				byte bytes[] = archive.readBytes(path);
				inputstream = new ByteArrayInputStream(bytes);
				archive.close();
			}
		} catch (Exception exception2) {
			exception2.printStackTrace();
		}
		try {
			// The reader is built even over a null stream; the null check comes next and returns
			// before any read.
			this.reader = new DataInputStream(inputstream);
			if (inputstream == null) {
				System.out.println(new StringBuffer().append("\u811A\u672C").append(path).append("\u6CA1\u6709\u627E\u5230").toString());
				// A missing script has no sections, so invoking it does nothing.
				this.sections = new ScriptSection[0];
				return;
			}
			// Every count is a 4-byte big-endian int and every name a DataInputStream UTF string
			// with a 2-byte length prefix.
			int i = this.reader.readInt();
			this.includes = new String[i];
			for (int j = 0; j < i; j++)
				this.includes[j] = this.reader.readUTF();

			i = this.reader.readInt();
			this.globals = new LazyValue[i];
			// globals and symbols are parallel arrays of the same length.
			this.symbols = new SymbolEntry[i];
			for (int j = 0; j < i; j++) {
				this.globals[j] = new LazyValue();
				this.symbols[j] = new SymbolEntry();
				this.symbols[j].name = this.reader.readUTF();
				// Indices are stored as ints and narrowed to short, so a value above 32767 wraps
				// negative.
				this.symbols[j].index = (short) this.reader.readInt();
			}

			// Becomes the starting stackPointer of every runner made by instantiate.
			this.entryPoint = (short) this.reader.readInt();
			i = this.reader.readInt();
			this.moduleNames = new String[i];
			for (int j = 0; j < i; j++)
				this.moduleNames[j] = this.reader.readUTF();

			i = this.reader.readInt();
			this.strings = new String[i];
			for (int j = 0; j < i; j++)
				this.strings[j] = this.reader.readUTF();

			i = this.reader.readInt();
			this.sections = new ScriptSection[i];
			for (int j = 0; j < i; j++) {
				this.sections[j] = new ScriptSection();
				this.sections[j].name = this.reader.readUTF();
				this.sections[j].index = (short) this.reader.readInt();
				// The chunk count, then each chunk as a length followed by that many single bytes.
				int l = this.reader.readInt();
				this.sections[j].chunks = new byte[l][];
				for (int k = 0; k < l; k++) {
					int i1 = this.reader.readInt();
					this.sections[j].chunks[k] = new byte[i1];
					for (int i2 = 0; i2 < i1; i2++)
						this.sections[j].chunks[k][i2] = this.reader.readByte();

				}

			}

			inputstream.close();
			this.reader = null;
			inputstream = null;
		} catch (Exception exception) {
			// A read error is only printed; tables read before it keep their contents.
			exception.printStackTrace();
		}
		// Each include becomes a pool path, e.g. "util" gives "/util.s". Because path was set
		// before reading, an include cycle finds this file already pooled instead of loading it
		// again.
		int size = this.includes.length;
		for (int c = 0; c < size; c++)
			ScriptPool.acquireEntry(new StringBuffer().append("/").append(this.includes[c]).append(".s").toString());

	}

	public void load(String path) {
		// With archives on, the whole load goes through loadFromArchive, which sets path itself.
		if (MapController.useArchives) {
			loadFromArchive(path);
			return;
		}
		this.path = path;
		try {
			// getResourceAsStream yields null for an absent resource, handled just below.
			this.stream = getClass().getResourceAsStream(path);
			this.reader = new DataInputStream(this.stream);
			if (this.stream == null) {
				System.out.println(new StringBuffer().append("\u811A\u672C").append(path).append("\u6CA1\u6709\u627E\u5230").toString());
				// A missing script has no sections, so invoking it does nothing.
				this.sections = new ScriptSection[0];
				return;
			}
			int i = this.reader.readInt();
			this.includes = new String[i];
			for (int j = 0; j < i; j++)
				this.includes[j] = this.reader.readUTF();

			i = this.reader.readInt();
			this.globals = new LazyValue[i];
			this.symbols = new SymbolEntry[i];
			for (int l = 0; l < i; l++) {
				this.globals[l] = new LazyValue();
				this.symbols[l] = new SymbolEntry();
				this.symbols[l].name = this.reader.readUTF();
				this.symbols[l].index = (short) this.reader.readInt();
			}

			this.entryPoint = (short) this.reader.readInt();
			i = this.reader.readInt();
			this.moduleNames = new String[i];
			for (int j1 = 0; j1 < i; j1++)
				this.moduleNames[j1] = this.reader.readUTF();

			i = this.reader.readInt();
			this.strings = new String[i];
			for (int i1 = 0; i1 < i; i1++)
				this.strings[i1] = this.reader.readUTF();

			i = this.reader.readInt();
			this.sections = new ScriptSection[i];
			for (int j2 = 0; j2 < i; j2++) {
				this.sections[j2] = new ScriptSection();
				this.sections[j2].name = this.reader.readUTF();
				this.sections[j2].index = (short) this.reader.readInt();
				int k = this.reader.readInt();
				this.sections[j2].chunks = new byte[k][];
				for (int k2 = 0; k2 < k; k2++) {
					int i3 = this.reader.readInt();
					this.sections[j2].chunks[k2] = new byte[i3];
					for (int j3 = 0; j3 < i3; j3++)
						this.sections[j2].chunks[k2][j3] = this.reader.readByte();

				}

			}

			this.stream.close();
			this.reader = null;
			this.stream = null;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		int size = this.includes.length;
		for (int c = 0; c < size; c++)
			ScriptPool.acquireEntry(new StringBuffer().append("/").append(this.includes[c]).append(".s").toString());

	}

	/**
	 * Counts one more runner and starts it at entryPoint, with this file's pool slot as
	 * moduleIndex. initValues runs before stackPointer is set.
	 */
	public ScriptRunner instantiate(ScriptListener listener) {
		this.refCount++;
		ScriptRunner handle = new ScriptRunner(listener);
		handle.name = this.path;
		handle.moduleIndex = this.index;
		handle.initValues();
		handle.stackPointer = this.entryPoint;
		return handle;
	}

	public void decRefCheck() {
		this.refCount--;
		if (this.refCount < 1)
			;
	}

	public boolean hasDependency(String key) {
		int k = this.moduleNames.length;
		for (int i = 0; i < k; i++)
			if (this.moduleNames[i].equals(key))
				return true;

		return false;
	}

	/**
	 * Returns the array position, not the section's stored index, or -1 when absent.
	 */
	public int findSection(String key) {
		int k = this.sections.length;
		for (int i = 0; i < k; i++)
			if (this.sections[i].name.equals(key))
				return i;

		return -1;
	}

	/**
	 * Unlike findSection, returns the symbol's stored index rather than its position, or -1 when
	 * absent.
	 */
	public int findSymbol(String key) {
		int k = this.symbols.length;
		for (int i = 0; i < k; i++)
			if (this.symbols[i].name.equals(key))
				return this.symbols[i].index;

		return -1;
	}

	/**
	 * A name-to-index pair from the symbol table; as a non-static inner class, each entry holds
	 * its ScriptFile.
	 */
	public class SymbolEntry {
		public String name;
		public short index;

		public SymbolEntry() {
		}

	}

}
