/*
 * Parses key=value text, one pair per line, into a Hashtable and answers typed lookups with
 * defaults. Input can come as a byte array, a classpath resource or any stream, and all three
 * paths end in loadStream. loadStream clears old data and then calls readLine until it returns
 * null. readLine picks the text encoding from the first byte it reads after each clear and keeps
 * that encoding for the remaining lines.
 */
package RenroNex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class ConfigReader {

	private static final boolean verbose = false;

	/**
	 * Maps trimmed keys to trimmed String values; a later line with the same key replaces the
	 * earlier entry.
	 */
	Hashtable properties;

	private static final byte MODE_PLAIN = 0;
	private static final byte MODE_UNICODE = 1;
	private static final byte MODE_END = 2;
	private static final byte MODE_UNSET = -1;

	/**
	 * Set by readLine on the first byte it reads after clear(): MODE_UNICODE if that byte is 0xFF,
	 * otherwise MODE_PLAIN.
	 */
	int encodingMode;

	public ConfigReader() {
		properties = new Hashtable();
		encodingMode = MODE_UNSET;
	}

	public ConfigReader(String filename, byte[] configData) {
		this();

		// Null or empty bytes fall back to reading the named classpath resource.
		if (configData == null || configData.length < 1) {
			loadResource(filename);
		} else {
			loadBytes(configData);
		}
	}

	public void clear() {
		properties.clear();
		encodingMode = MODE_UNSET;
	}

	public boolean loadStream(InputStream stream) {
		clear();

		if (stream == null) {
			return false;
		}

		try {
			String line;
			while (true) {
				line = readLine(stream);
				if (line == null) {
					break;
				}
				// Empty lines and lines starting with ';' are skipped, and a line with no '=' is
				// ignored.
				if (line.equals("")) {
					continue;
				}
				if (line.charAt(0) == ';') {
					continue;
				}
				int delimiterIndex;
				// Splits at the first '=', so " a = b=c " gives key "a" and value "b=c".
				if ((delimiterIndex = line.indexOf("=")) != -1) {
					String key = line.substring(0, delimiterIndex);
					String value = line.substring(delimiterIndex + 1,
							line.length());
					key = key.trim();
					value = value.trim();
					properties.put(key, value);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean loadBytes(byte[] configData) {
		if (configData == null) {
			return false;
		}

		ByteArrayInputStream inputStream = new ByteArrayInputStream(configData);

		if (inputStream == null) {
			return false;
		}

		boolean result = loadStream(inputStream);

		try {
			inputStream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public boolean loadResource(String resourcePath) {
		InputStream inputStream = getClass().getResourceAsStream(resourcePath);

		if (inputStream == null) {
			return false;
		}

		boolean result = loadStream(inputStream);

		try {
			inputStream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns null only when the stream is already at its end, so a last line with no terminator
	 * is still returned. Plain mode turns each byte into one char. Unicode mode builds each char
	 * low byte first, so the bytes 0x41 0x00 give 'A', and a CR char ends the line with the next
	 * two bytes skipped.
	 */
	private String readLine(InputStream reader) throws IOException {
		StringBuffer buffer = new StringBuffer();
		int byteValue = reader.read(); // low
		int highByte = 0;
		if (byteValue == -1) {
			return null;
		}

		if (encodingMode == MODE_UNSET) {
			if (byteValue == '\u00FF') {
				reader.skip(1L); // skip the rest of the byte-order mark
				byteValue = reader.read();
				highByte = reader.read();
				encodingMode = MODE_UNICODE;
			} else {
				encodingMode = MODE_PLAIN;
			}
		} else if (encodingMode == MODE_UNICODE) {
			highByte = reader.read();
		}

		switch (encodingMode) {
		case MODE_PLAIN:
			while (byteValue != -1) {
				// A carriage return ends the line and the byte after it is skipped, so a CR LF
				// pair is consumed whole.
				if (byteValue == '\r') {
					reader.skip(1L);
					break;
				}

				buffer.append((char) byteValue);
				byteValue = reader.read();
			}
			break;
		case MODE_UNICODE:
			while ((byteValue != -1) && (highByte != -1)) {
				if ((byteValue == '\r') && (highByte == '\000')) {
					reader.skip(2L);
					break;
				}
				buffer.append((char) ((byteValue & 255) | ((highByte & 255) << 8)));
				byteValue = reader.read(); // low
				highByte = reader.read(); // high
			}
			break;
		case MODE_END:
			break;
		default:
			return null;
		}

		return buffer.toString();
	}

	public int getInt(String key, int defaultValue) {
		String value = (String) properties.get(key);
		if (value == null) {
			return defaultValue;
		}
		// A value that is not a decimal integer throws NumberFormatException instead of returning
		// the default.
		return Integer.parseInt(value);
	}

	public String getString(String key, String defaultValue) {
		String value = (String) properties.get(key);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	public int getHexInt(String key, int defaultValue) {
		String value = (String) properties.get(key);
		if (value == null) {
			return defaultValue;
		}
		// Parsing as a long and masking to 32 bits lets eight-digit values above 7FFFFFFF wrap:
		// "FFFFFFFF" gives -1, which Integer.parseInt would reject.
		return (int) (Long.parseLong(value, 16) & 4294967295L);
	}
}
