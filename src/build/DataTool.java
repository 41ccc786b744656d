/*
 * DataTool: a BUILD TOOL, not part of the MIDlet. Maven runs it in process-resources as
 *   java src/build/DataTool.java src/main/data target/classes
 * It turns every text file under the source folder into the binary file the game reads, at the
 * same relative path under the output folder with the extension swapped:
 *   .sa -> .s   .dbt -> .db   .sett -> .set   .layt -> .lay   .evet -> .eve   .midt -> .mid
 * Any other file there is an error. Plain text resources (ini, sprite and map definitions) and
 * PNGs live in src/main/resources and never come here. Errors print as file:line: message and
 * the exit code is 1.
 *
 * .sa  script assembly -> .s (read by script/ScriptFile, run by script/ScriptRunner).
 *   One instruction per line; ';' or '#' starts a comment; commas are optional separators.
 *     section NAME [locals N]   starts a section; its locals are L0..L(N-1)
 *     NAME:                 label (per section, on a line of its own), a jump target
 *   Operands: 12, -1 int; "text" string (escapes \n \t \" \\ and
 *   4-hex-digit \u0005 style codes, e.g. \u0005 line break, \u0007 option separator);
 *   A B C registers (host results land in C); L0 local.
 *     mov/add/sub/div DST SRC   DST = DST op SRC (add joins strings)
 *     inc DST   push SRC   jmp LABEL   ret
 *     jeq/jne/jgt/jlt/jge X Y LABEL   jump if X op Y (ints)
 *     call HOSTCMD ARG...   pushes the args left to right, then calls the host command, so write
 *                           the args in the reverse of the order the host command pops them
 *     gosub SECTION         calls a section of this file
 *   A section that does not end in ret (or has a label at its end) gets one appended.
 *   Strings and host names go to the fifth table (ScriptFile.strings); the includes, the globals
 *   and the fourth table (moduleNames) are written empty, the entry point as 0.
 *     section main
 *     	call main_toDialogue "Hello\u0005there" 0 0 "" 0
 *     	call main_getSelect
 *     	jne C 1 skip
 *     	call main_toState 2
 *     skip:
 *     	ret
 *
 * .dbt  table -> .db (read by RenroNex/DataTable). Lines starting with '#' are comments. The
 *   first line lists the columns as "TYPE name" (TYPE int or str), each other line is a row;
 *   cells are separated by '|' (write \| inside text; escapes as above). Column 0 is the key.
 *   Written big-endian, UTF-16.
 *     int id | str name | int price
 *     6 | Herb | 50
 *
 * .sett  tileset -> .set (read by tilemap/TileLayer). '#' comments. First line: tileWidth
 *   tileHeight columns. Then lines "N* solid slip hazard water climb": the next N tile ids
 *   (1, 2, ...) get these five flags. solid 1 = walkable.
 *     16 16 4
 *     3* 1 0 0 0 0
 *     1* 0 0 0 0 0
 *
 * .layt  layer grid -> .lay (read by tilemap/TileGrid). '#' comments. First line: tileWidth
 *   tileHeight. Then one line per row of cells: "." or 0 empty, N tile N (1..511) of tileset 1.
 *     16 16
 *     1 1 2
 *     1 . 1
 *
 * .evet  object list -> .eve (read by tilemap/TileImage). '#' comments. One line per object:
 *   x y type path, written as sourceX, sourceY, sourceWidth and the path string.
 *     32 48 0 npc/oldman.s
 *
 * .midt  tune -> .mid, a standard MIDI file (type 0) for app/menu/MusicPlayer. '#' comments.
 *   Every word is one note, key:ticks, played one after another on channel 0 at 120 beats a
 *   minute, 24 ticks a beat; key is a MIDI key number (60 = middle C) or 0 for a rest. Lines
 *   only group the notes; the tune ends after the last note or rest.
 *     60:12 64:12 67:12 72:24 0:24
 */

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class DataTool {
	static final Map<String, String> TARGETS = Map.of("sa", "s", "dbt", "db", "sett", "set", "layt", "lay", "evet", "eve", "midt", "mid");
	static int lineNo;

	public static void main(String[] args) throws IOException {
		Path src = Paths.get(args[0]), out = Paths.get(args[1]);
		if (!Files.isDirectory(src)) {
			System.out.println("DataTool: no " + src + ", nothing to do");
			return;
		}
		List<Path> files;
		try (Stream<Path> s = Files.walk(src)) {
			files = s.filter(Files::isRegularFile).sorted().toList();
		}
		int errors = 0;
		for (Path f : files) {
			String rel = src.relativize(f).toString();
			int dot = rel.lastIndexOf('.');
			String ext = dot < 0 ? "" : rel.substring(dot + 1);
			lineNo = 0;
			try {
				if (!TARGETS.containsKey(ext))
					throw new IllegalArgumentException("unknown source type '." + ext + "'");
				List<String> lines = Files.readAllLines(f, StandardCharsets.UTF_8);
				byte[] data = switch (ext) {
					case "sa" -> script(lines);
					case "dbt" -> table(lines);
					case "sett" -> tileset(lines);
					case "layt" -> layer(lines);
					case "midt" -> tune(lines);
					default -> objects(lines);
				};
				Path o = out.resolve(rel.substring(0, dot + 1) + TARGETS.get(ext));
				Files.createDirectories(o.getParent());
				Files.write(o, data);
			} catch (RuntimeException e) {
				System.err.println(f + (lineNo > 0 ? ":" + lineNo : "") + ": " + e.getMessage());
				errors++;
			}
		}
		System.out.println("DataTool: " + (files.size() - errors) + " file(s) written to " + out);
		if (errors > 0)
			System.exit(1);
	}

	/** Byte writer: DataOutputStream's big-endian writes plus little-endian ones. */
	static class Bin extends DataOutputStream {
		Bin() {
			super(new ByteArrayOutputStream());
		}

		void le16(int v) throws IOException {
			if (v < 0 || v > 0xFFFF)
				throw new IllegalArgumentException("value " + v + " does not fit 16 bits");
			write(v);
			write(v >> 8);
		}

		void le32(int v) throws IOException {
			write(v);
			write(v >> 8);
			write(v >> 16);
			write(v >> 24);
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a number: '" + s + "'");
		}
	}

	static int num(String s, int min, int max) {
		int v = num(s);
		if (v < min || v > max)
			throw new IllegalArgumentException(s + " is out of range " + min + ".." + max);
		return v;
	}

	/** Appends the escape that starts at s[i] (a backslash) to b; returns the index of its last char. */
	static int escape(String s, int i, StringBuilder b) {
		if (++i >= s.length())
			throw new IllegalArgumentException("lone backslash");
		char c = s.charAt(i);
		if (c == 'u') {
			if (i + 5 > s.length())
				throw new IllegalArgumentException("bad \\u escape");
			b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
			return i + 4;
		}
		b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c);
		return i;
	}

	static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\\')
				i = escape(s, i, b);
			else
				b.append(s.charAt(i));
		}
		return b.toString();
	}

	/** Splits a line into words; a string literal becomes one word starting with '"', unescaped. */
	static List<String> words(String line) {
		List<String> t = new ArrayList<>();
		int i = 0, n = line.length();
		while (i < n) {
			char c = line.charAt(i);
			if (c == ';' || c == '#')
				break;
			if (Character.isWhitespace(c) || c == ',') {
				i++;
			} else if (c == '"') {
				StringBuilder b = new StringBuilder("\"");
				for (i++; i < n && line.charAt(i) != '"'; i++) {
					if (line.charAt(i) == '\\')
						i = escape(line, i, b);
					else
						b.append(line.charAt(i));
				}
				if (i >= n)
					throw new IllegalArgumentException("unclosed string");
				t.add(b.toString());
				i++;
			} else {
				int j = i;
				while (j < n && !Character.isWhitespace(line.charAt(j)) && ",;#\"".indexOf(line.charAt(j)) < 0)
					j++;
				t.add(line.substring(i, j));
				i = j;
			}
		}
		return t;
	}

	// ---- scripts ----

	static class Section {
		String name;
		int locals;
		List<List<String>> code = new ArrayList<>();
		List<Integer> lines = new ArrayList<>();
		Map<String, Integer> labels = new HashMap<>();
		int chunks;
	}

	static final Map<String, Integer> OPS = Map.of("mov", 0, "add", 1, "sub", 2, "div", 4, "inc", 8, "push", 26);
	static final List<String> JUMPS = List.of("jeq", "jne", "jgt", "jlt", "jge");

	static byte[] script(List<String> text) throws IOException {
		List<Section> sections = new ArrayList<>();
		Map<String, Integer> sectionIndex = new HashMap<>();
		Section cur = null;
		// Pass 1: sections, labels and the chunk count of every instruction.
		for (lineNo = 1; lineNo <= text.size(); lineNo++) {
			List<String> w = words(text.get(lineNo - 1));
			if (w.size() == 1 && w.get(0).endsWith(":") && !w.get(0).startsWith("\"")) {
				String label = w.get(0);
				if (cur == null || cur.labels.put(label.substring(0, label.length() - 1), cur.chunks) != null)
					throw new IllegalArgumentException("label outside a section or twice: " + label);
				continue;
			}
			if (w.isEmpty())
				continue;
			String op = w.get(0);
			if (op.equals("section") && (w.size() == 2 || w.size() == 4 && w.get(2).equals("locals"))) {
				cur = new Section();
				cur.name = w.get(1);
				cur.locals = w.size() == 4 ? num(w.get(3), 0, 50) : 0;
				if (sectionIndex.put(cur.name, sections.size()) != null)
					throw new IllegalArgumentException("section " + cur.name + " twice");
				sections.add(cur);
			} else if (cur == null) {
				throw new IllegalArgumentException("instruction outside a section");
			} else {
				cur.code.add(w);
				cur.lines.add(lineNo);
				cur.chunks += op.equals("call") ? w.size() - 1 : 1;
			}
		}
		// Pass 2: encode.
		Map<String, Integer> strings = new LinkedHashMap<>();
		Bin f = new Bin();
		// No includes, no globals, entry point 0, no module names.
		f.writeInt(0);
		f.writeInt(0);
		f.writeInt(0);
		f.writeInt(0);
		List<byte[]> body = new ArrayList<>();
		for (Section s : sections) {
			List<byte[]> chunks = new ArrayList<>();
			for (int k = 0; k < s.code.size(); k++) {
				lineNo = s.lines.get(k);
				List<String> w = s.code.get(k);
				String op = w.get(0);
				int argc = w.size() - 1;
				Bin c = new Bin();
				if (op.equals("call") && argc >= 1) {
					for (String a : w.subList(2, w.size())) {
						Bin p = new Bin();
						p.write(26);
						operand(p, a, false, s, strings);
						chunks.add(p.bytes());
					}
					c.write(30);
					c.write(0x12);
					c.writeInt(str(strings, w.get(1)));
				} else if (op.equals("gosub") && argc == 1) {
					Integer target = sectionIndex.get(w.get(1));
					if (target == null)
						throw new IllegalArgumentException("no section " + w.get(1));
					c.write(28);
					c.write(0x0C);
					c.writeInt(target);
				} else if (op.equals("ret") && argc == 0) {
					c.write(29);
				} else if (op.equals("jmp") && argc == 1) {
					c.write(19);
					label(c, w.get(1), s);
				} else if (JUMPS.contains(op) && argc == 3) {
					c.write(20 + JUMPS.indexOf(op));
					operand(c, w.get(1), false, s, strings);
					operand(c, w.get(2), false, s, strings);
					label(c, w.get(3), s);
				} else if (OPS.containsKey(op)) {
					int code = OPS.get(op);
					boolean two = code <= 4, store = code != 26;
					if (argc != (two ? 2 : 1))
						throw new IllegalArgumentException(op + " takes " + (two ? 2 : 1) + " operand(s)");
					c.write(code);
					operand(c, w.get(1), store, s, strings);
					if (two)
						operand(c, w.get(2), false, s, strings);
				} else {
					throw new IllegalArgumentException("unknown instruction or wrong operand count: " + op);
				}
				chunks.add(c.bytes());
			}
			if (chunks.isEmpty() || chunks.get(chunks.size() - 1)[0] != 29 || s.labels.containsValue(chunks.size()))
				chunks.add(new byte[] { 29 });
			Bin b = new Bin();
			b.writeUTF(s.name);
			b.writeInt(s.locals);
			b.writeInt(chunks.size());
			for (byte[] ch : chunks) {
				b.writeInt(ch.length);
				b.write(ch);
			}
			body.add(b.bytes());
		}
		f.writeInt(strings.size());
		for (String t : strings.keySet())
			f.writeUTF(t);
		f.writeInt(sections.size());
		for (byte[] b : body)
			f.write(b);
		return f.bytes();
	}

	static int str(Map<String, Integer> strings, String s) {
		return strings.computeIfAbsent(s, k -> strings.size());
	}

	static void label(Bin c, String name, Section s) throws IOException {
		Integer target = s.labels.get(name);
		if (target == null)
			throw new IllegalArgumentException("no label " + name + " in section " + s.name);
		c.write(0x13);
		c.writeInt(target);
	}

	/** Writes one operand, as script/ScriptRunner reads it: type byte and value. Ints are always type 0x01. */
	static void operand(Bin c, String w, boolean store, Section s, Map<String, Integer> strings) throws IOException {
		int type, value = 0;
		if (w.startsWith("\"")) {
			type = 0x03;
			value = str(strings, w.substring(1));
		} else if (w.matches("-?\\d+")) {
			type = 0x01;
			value = num(w);
		} else if (w.matches("[ABC]")) {
			type = 0x0F + w.charAt(0) - 'A';
		} else if (w.matches("L\\d+")) {
			type = 0x08;
			value = num(w.substring(1));
			if (value >= s.locals)
				throw new IllegalArgumentException(w + ": section " + s.name + " has " + s.locals + " locals");
		} else {
			throw new IllegalArgumentException("unknown operand " + w);
		}
		if (store && (type == 0x01 || type == 0x03))
			throw new IllegalArgumentException("cannot store into " + w);
		c.write(type);
		if (type < 0x0F)
			c.writeInt(value);
	}

	// ---- tables, tilesets, layers, objects ----

	/** The lines that carry data, with comments and blank lines dropped; lineNo follows. */
	static List<String[]> rows(List<String> text, boolean table) {
		List<String[]> r = new ArrayList<>();
		for (int i = 0; i < text.size(); i++) {
			String l = text.get(i).trim();
			if (!table && l.indexOf('#') >= 0)
				l = l.substring(0, l.indexOf('#')).trim();
			if (l.isEmpty() || l.startsWith("#"))
				continue;
			r.add(new String[] { String.valueOf(i + 1), l });
		}
		return r;
	}

	static List<String> cells(String l) {
		List<String> c = new ArrayList<>();
		int start = 0;
		for (int i = 0; i <= l.length(); i++) {
			if (i < l.length() && l.charAt(i) == '\\') {
				i++;
			} else if (i == l.length() || l.charAt(i) == '|') {
				c.add(unescape(l.substring(start, i).trim()));
				start = i + 1;
			}
		}
		return c;
	}

	static byte[] table(List<String> text) throws IOException {
		List<String[]> rows = rows(text, true);
		if (rows.isEmpty())
			throw new IllegalArgumentException("no column line");
		List<Integer> types = new ArrayList<>();
		List<String> names = new ArrayList<>();
		lineNo = Integer.parseInt(rows.get(0)[0]);
		for (String col : cells(rows.get(0)[1])) {
			String[] p = col.split("\\s+", 2);
			if (p.length != 2 || !p[0].equals("int") && !p[0].equals("str"))
				throw new IllegalArgumentException("column is int NAME or str NAME, not " + col);
			types.add(p[0].equals("int") ? 3 : 4); // DataTable's type codes
			names.add(p[1]);
		}
		if (types.size() > 255 || rows.size() - 1 > 0xFFFF)
			throw new IllegalArgumentException("too many columns or rows");
		Bin f = new Bin();
		f.writeShort(0x4442);
		f.write(1);
		f.write(0x01);
		f.writeInt(0);
		f.write(0);
		f.write(types.size());
		f.writeShort(rows.size() - 1);
		for (int i = 0; i < types.size(); i++) {
			f.write(types.get(i));
			utf16(f, names.get(i));
		}
		for (String[] row : rows.subList(1, rows.size())) {
			lineNo = Integer.parseInt(row[0]);
			List<String> c = cells(row[1]);
			if (c.size() != types.size())
				throw new IllegalArgumentException(c.size() + " cells, the table has " + types.size() + " columns");
			for (int i = 0; i < c.size(); i++) {
				if (types.get(i) == 3)
					f.writeInt(num(c.get(i)));
				else
					utf16(f, c.get(i));
			}
		}
		return f.bytes();
	}

	static void utf16(Bin f, String s) throws IOException {
		f.writeShort(s.length() * 2);
		f.writeChars(s);
	}

	static byte[] tileset(List<String> text) throws IOException {
		List<String[]> rows = rows(text, false);
		if (rows.isEmpty())
			throw new IllegalArgumentException("no header line");
		lineNo = Integer.parseInt(rows.get(0)[0]);
		String[] h = rows.get(0)[1].split("\\s+");
		if (h.length != 3)
			throw new IllegalArgumentException("header is: tileWidth tileHeight columns");
		Bin entries = new Bin();
		int count = 0;
		for (String[] row : rows.subList(1, rows.size())) {
			lineNo = Integer.parseInt(row[0]);
			String[] w = row[1].split("\\s+");
			if (w.length != 6 || !w[0].endsWith("*"))
				throw new IllegalArgumentException("entry is: N* solid slip hazard water climb");
			int times = num(w[0].substring(0, w[0].length() - 1), 1, 511);
			for (int t = 0; t < times; t++, count++) {
				for (int i = 1; i < 6; i++)
					entries.write(num(w[i], 0, 255));
				entries.write(0); // no animation frames
			}
		}
		lineNo = Integer.parseInt(rows.get(0)[0]);
		Bin f = new Bin();
		f.writeInt(0x42534554);
		f.write(1);
		for (int i = 0; i < 3; i++)
			f.le16(num(h[i]));
		f.le16(0); // layerId
		f.le32(count);
		f.write(entries.bytes());
		return f.bytes();
	}

	static byte[] layer(List<String> text) throws IOException {
		List<String[]> rows = rows(text, false);
		if (rows.size() < 2)
			throw new IllegalArgumentException("need a header line and at least one row");
		lineNo = Integer.parseInt(rows.get(0)[0]);
		String[] h = rows.get(0)[1].split("\\s+");
		if (h.length != 2)
			throw new IllegalArgumentException("header is: tileWidth tileHeight");
		int cols = rows.get(1)[1].split("\\s+").length;
		Bin cells = new Bin();
		for (String[] row : rows.subList(1, rows.size())) {
			lineNo = Integer.parseInt(row[0]);
			String[] w = row[1].split("\\s+");
			if (w.length != cols)
				throw new IllegalArgumentException(w.length + " cells, the first row has " + cols);
			for (String cell : w) {
				if (!cell.matches("\\.|\\d+"))
					throw new IllegalArgumentException("cell is ., 0 or N, not " + cell);
				int id = cell.equals(".") ? 0 : num(cell, 0, 511);
				cells.le16(id == 0 ? 0 : 1 << 12 | id); // tileset 1, no transform
			}
		}
		Bin f = new Bin();
		f.writeInt(0x424C4159);
		f.write(3);
		f.le16(num(h[0]));
		f.le16(num(h[1]));
		f.le16(cols);
		f.le16(rows.size() - 1);
		f.write(cells.bytes());
		return f.bytes();
	}

	static byte[] objects(List<String> text) throws IOException {
		List<String[]> rows = rows(text, false);
		Bin f = new Bin();
		f.writeInt(0x42455645);
		f.write(1);
		f.le16(rows.size());
		for (String[] row : rows) {
			lineNo = Integer.parseInt(row[0]);
			String[] w = row[1].split("\\s+", 4);
			if (w.length != 4 || w[3].length() > 255)
				throw new IllegalArgumentException("object is: x y type path (path up to 255 chars)");
			for (int i = 0; i < 3; i++)
				f.le16(num(w[i]));
			f.write(w[3].length());
			for (char ch : w[3].toCharArray())
				f.le16(ch);
		}
		return f.bytes();
	}

	// ---- tunes ----

	static byte[] tune(List<String> text) throws IOException {
		try {
			Sequence seq = new Sequence(Sequence.PPQ, 24);
			Track t = seq.createTrack();
			long at = 0;
			for (String[] row : rows(text, false)) {
				lineNo = Integer.parseInt(row[0]);
				for (String w : row[1].split("\\s+")) {
					String[] n = w.split(":");
					if (n.length != 2)
						throw new IllegalArgumentException("note is key:ticks, not " + w);
					int key = num(n[0], 0, 127), len = num(n[1], 1, 0xFFFF);
					if (key > 0) {
						t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 80), at));
						t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), at + len));
					}
					at += len;
				}
			}
			t.add(new MidiEvent(new MetaMessage(0x2F, new byte[0], 0), at));
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			MidiSystem.write(seq, 0, o);
			return o.toByteArray();
		} catch (InvalidMidiDataException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}
}
