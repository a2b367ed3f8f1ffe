/*
 * Loads grid settings from stset.cfg and looks up named entries in a data file grouped by first
 * letter, then turns a chosen entry's cell code into map coordinates. Calls must run readSection,
 * parseEntries, search, moveToMatch in that order: readSection sets entryCount, parseEntries sizes
 * names, cells and matches by it, search fills matches and matchCount, and moveToMatch reads one
 * match to set moveX and moveY.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

public final class MapData {
	public String[] names;
	public String[] cells;
	private int entryCount;
	public int moveX;
	public int moveY;
	public int[] matches;
	public int matchCount;
	/**
	 * Cell size and offset read from stset.cfg; with scale they set the grid origin and the
	 * distance between cells.
	 */
	private int cellWidth;
	private int cellHeight;
	private int offsetX;
	private int offsetY;
	private double scale;
	private int originX;
	private int originY;

	public MapData() {
		this.entryCount = 15;
		this.moveX = 0;
		this.moveY = 0;
		this.matchCount = 0;
		this.cellWidth = 0;
		this.cellHeight = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.scale = 6.478;
		this.loadConfig(this.readResource("stset.cfg"));
		// The cast comes before the division: cellWidth 100 and offsetX 50 give (int) 647.8 = 647,
		// then 647 / 2 = 323, so originX is 373.
		this.originX = this.offsetX + (int) (this.cellWidth * this.scale) / 2;
		this.originY = this.offsetY - (int) (this.cellHeight * this.scale) / 2;
		System.out.println(new StringBuffer().append("racsorigix= ").append(this.originX).toString());
		System.out.println(new StringBuffer().append("racsorigoy= ").append(this.originY).toString());
	}

	// Reads the block of lines that start with the given letter or its accented pair.
	public final String readSection(final String fileName, final char startChar) {
		StringBuffer sb = null;
		// prevChar starts as 'z', not a newline, so the file's first line never begins a capture.
		char prevChar = 'z';
		boolean capturing = false;
		final char altChar = MapData.toggleAccent(startChar);
		System.err.println(new StringBuffer().append("A kezdőbetű párja:").append(altChar).toString());
		this.entryCount = 0;
		try {
			InputStream in;
			if ((in = this.getClass().getResourceAsStream(fileName)) == null) {
				throw new Exception("File Does Not Exist");
			}
			final InputStreamReader fin = new InputStreamReader(in);
			sb = new StringBuffer();
			// The leading newline gives the first captured line the same newline prefix as the
			// others, which parseEntries relies on.
			sb.append('\n');
			while (true){
				int temp;
				if ((temp = fin.read()) <= -1) {
					break;
				}
				// Capture starts at a line whose first character is the letter or its pair, and
				// reading stops at the first later line that begins with anything else, so the
				// lines for one letter must be contiguous.
				if (prevChar == '\n' && ((char) temp == startChar || (char) temp == altChar)) {
					capturing = true;
				}
				if (prevChar == '\n' && (char) temp != startChar && (char) temp != altChar) {
					if (capturing) {
						break;
					}
					capturing = false;
				}
				if (capturing) {
					sb.append((char) temp);
					// A captured line's closing newline is still appended, since capture only
					// changes at the next line's first character, so entryCount equals the number
					// of captured lines.
					if ((char) temp == '\n') {
						++this.entryCount;
					}
				}
				prevChar = (char) temp;
			}
			System.out.println(new StringBuffer().append("ÚTCASZÁM:").append(this.entryCount).toString());
			sb.append('\n');
			sb.append('\n');
			fin.close();
		} catch (Exception e) {
			System.out.println(e);
		}
		System.out.println("Fájl beolvasva");
		return sb.toString();
	}

	/**
	 * Maps a vowel to its accented pair and back through the two parallel strings; the second test
	 * checks the input, not the first result, so a character is converted once. Characters in
	 * neither string come back unchanged.
	 */
	private static char toggleAccent(final char c) {
		final String plain = "AEIOÖUÜ";
		final String accented = "ÁÉÍÓŐÚŰ";
		char result = c;
		if (plain.indexOf(c) != -1) {
			result = accented.charAt(plain.indexOf(c));
		}
		if (accented.indexOf(c) != -1) {
			result = plain.charAt(accented.indexOf(c));
		}
		return result;
	}

	/**
	 * Reads the whole resource as characters using InputStreamReader's default encoding.
	 */
	private String readResource(final String resourceName) {
		StringBuffer sb = null;
		try {
			InputStream in;
			if ((in = this.getClass().getResourceAsStream(resourceName)) == null) {
				throw new Exception("File Does Not Exist");
			}
			final InputStreamReader fin = new InputStreamReader(in);
			sb = new StringBuffer();
			while (true) {
				final int temp;
				if ((temp = fin.read()) <= -1) {
					break;
				}
				sb.append((char) temp);
			}
			fin.close();
		} catch (Exception e) {
			System.out.println(e);
		}
		System.out.println("Fájl beolvasva");
		return sb.toString();
	}

	/**
	 * Splits the text from readSection into entryCount lines, each starting at its newline. For
	 * newline + "Main Road B3" the name is "Main Road " with its trailing space and the cell is
	 * "B3".
	 */
	public final void parseEntries(String data) {
		this.names = new String[this.entryCount];
		this.cells = new String[this.entryCount];
		this.matches = new int[this.entryCount];
		int prevIdx = 0;
		for (int i = 0; i < this.entryCount; ++i) {
			int lineStart = prevIdx;
			prevIdx = data.indexOf("\n", prevIdx + 1);
			final String line = data.substring(lineStart, prevIdx);
			this.names[i] = line.substring(1, lastIndexAfter(line, " "));
			this.cells[i] = line.substring(lastIndexAfter(line, " "));
		}
	}

	private void loadConfig(final String rawConfig) {
		int prevIdx = 0;
		System.out.println(new StringBuffer().append("kapott string: ").append(rawConfig).toString());
		for (int i = 0; i < 6; ++i) {
			int lineStart = prevIdx;
			prevIdx = rawConfig.indexOf("\n", prevIdx + 1);
			final String line = rawConfig.substring(lineStart, prevIdx);
			System.out.println(new StringBuffer().append(i).append(".-ik temp:").append(line).append("k").toString());
			final String value = line.substring(1).trim();
			if (i == 1) {
				this.entryCount = Integer.parseInt(value);
			}
			if (i == 2) {
				this.cellWidth = Integer.parseInt(value);
			}
			if (i == 3) {
				this.cellHeight = Integer.parseInt(value);
			}
			if (i == 4) {
				this.offsetX = Integer.parseInt(value);
			}
			if (i == 5) {
				this.offsetY = Integer.parseInt(value);
			}
			System.out.println(new StringBuffer().append(this.entryCount).append(",").append(this.cellHeight)
					.append(",").append(this.cellWidth).append(",").append(this.offsetX).append(",")
					.append(this.offsetY).toString());
		}
	}

	/**
	 * Case-insensitive substring match over the parsed names, storing matching indices in order;
	 * an empty query matches every entry.
	 */
	public final void search(final String query) {
		int matchCount = 0;
		for (int i = 0; i < this.entryCount; ++i) {
			if (this.names[i].toUpperCase().indexOf(query.toUpperCase()) != -1) {
				this.matches[matchCount++] = i;
			}
		}
		this.matchCount = matchCount;
		System.out.println(matchCount);
	}

	/**
	 * The cell code is a column letter then a row number. With cellWidth and cellHeight 100,
	 * deltaX is 647 and deltaY is -647, so "C4" gives moveX = originX + 2 * 647 and moveY =
	 * originY - 3 * 647.
	 */
	public final void moveToMatch(final int matchIndex) {
		final int deltaY = (int) (-1.0 * this.scale * this.cellHeight);
		final int deltaX = (int) (this.scale * this.cellWidth);
		final String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		final String cellCoord = this.cells[this.matches[matchIndex]];
		final String colLetter = cellCoord.substring(0, 1);
		final String rowNumber = cellCoord.substring(1).trim();
		this.moveX = this.originX + letters.indexOf(colLetter) * deltaX;
		this.moveY = this.originY + (Integer.parseInt(rowNumber) - 1) * deltaY;
		System.out.println(new StringBuffer().append("movex: ").append(this.moveX).append("movey: ").append(this.moveY)
				.toString());
	}

	/**
	 * Returns the index just after the last occurrence of token, searching from index 1, so an
	 * occurrence at index 0 is ignored and no occurrence returns 1. Each pass moves pos to the
	 * next occurrence, and there are fewer occurrences than characters.
	 */
	private static int lastIndexAfter(final String s, final String token) {
		int pos = 0;
		for (int i = 0; i < s.length(); ++i) {
			if (s.indexOf(token, pos + 1) != -1) {
				pos = s.indexOf(token, pos + 1);
			}
		}
		return pos + 1;
	}

}
