/*
 * Finds the first occurrence of a fixed byte key in a byte array or ByteBuffer, using a
 * Boyer-Moore-style bad-character skip table built once from the key. The table covers only
 * 0x00-0x7F, so the key must be ASCII; text bytes of 0x80 or above are stepped over one position
 * at a time. Both indexOf variants run the same loop and differ only in how bytes are read, and
 * main prints a small demonstration.
 */
package com.ibm.takmi.impl.std.idx.idtodoc;

import com.ibm.takmi.util.ByteBuffer;

/**
 * Text search algorithms : Boyer-Moore algorithm
 */
public class SearchByteBM {
	
	/** 見つからなかった場合の値. */
	private static final int NOT_FOUND = -1;

	/** skip. */
	private final int[] skip = new int[0x80];

	/** key. */
	private byte[] key;

	/**
	 * コンストラクタ。
	 * @param key キー。
	 */
	public SearchByteBM(byte[] key) {
		// The key is copied, so later changes to the caller's array do not affect searches.
		this.key = new byte[key.length];
		System.arraycopy(key, 0, this.key, 0, this.key.length);
		calcSkip ();
	}

	/**
	 * @param text text
	 * @return int
	 */
	public final int indexOf(byte[] text) {
		return indexOf(text, 0);
	}

	/**
	 * @param text text
	 * @param fromIndex fromIndex
	 * @return int
	 */
	final public int indexOf(byte[] text, int fromIndex) {
		int keyLength = key.length;
		int textLength = text.length;
		
		// Returns -1 when the text is shorter than the key or fromIndex is at or past its end.
		if(textLength < keyLength || textLength <= fromIndex) {
			return NOT_FOUND;
		}
		
		// pos is the text position aligned with the key's last byte; a candidate is verified right
		// to left from there.
		int pos = fromIndex + keyLength - 1;
		while (pos < textLength) {
			if(text[pos] < 0) {
				pos++;
				continue;
			}

			if(text[pos] == key[keyLength - 1]) {
				int p = pos - 1;
				int k = keyLength - 2;

				while (k >= 0) {
					if(text[p] != key[k]) break;
					--p;
					--k;
				}

				if(k < 0) {
					// p stopped one before the first matched byte, so p + 1 is the match start.
					return p + 1;
				}
			}
			// The text byte under the key's last position picks the shift, letting the key jump
			// past positions where it cannot match.
			pos += skip[text[pos]];
		}
        return NOT_FOUND;
	}

	/**
	 * @param text text
	 * @return int
	 */
	public final int indexOf(ByteBuffer text) {
		return indexOf(text, 0);
	}

	/**
	 * @param text text
	 * @param fromIndex fromIndex
	 * @return int
	 */
	final public int indexOf(ByteBuffer text, int fromIndex) {
		int keyLength = key.length;
		int textLength = text.getSize();
		
		if(textLength < keyLength || textLength <= fromIndex) {
			return NOT_FOUND;
		}
		
		int pos = fromIndex + keyLength - 1;
		while (pos < textLength) {
			byte c = text.byteAt(pos);
			
			if(c < 0) {
				pos++;
				continue;
			}

			if(c == key[keyLength - 1]) {
				int p = pos - 1;
				int k = keyLength - 2;

				while (k >= 0) {
					if(text.byteAt(p) != key[k]) break;
					--p;
					--k;
				}

				if(k < 0) {
					return p + 1;
				}
			}
			pos += skip[c];
		}
        return NOT_FOUND;
	}
	
	/**
	 * calcSkip.
	 */
	private void calcSkip() {
		// Every byte shifts by the key length unless it occurs before the key's last position;
		// then it shifts by its distance from the end, and the last byte's own occurrence is
		// excluded. For "</doc>": '<' 5, '/' 4, 'd' 3, 'o' 2, 'c' 1, and others, including '>', 6.
		int length = key.length;

		for(int i = 0x00; i <= 0x7f; i++) {
			skip[i] = length;
		}
		
		byte lastIndex = (byte)(length - 1);
		
		for(byte i = 0; i < lastIndex; i++) {
			skip[key[i]] = length -1 - i;
		}
	}
	
	/**
	 * main.
	 * @param args args
	 * @throws Exception Exception
	 */
	public static void main(String[] args) throws Exception {
		// With key "oc" the search checks pos 1 ('/', shift 2), then pos 3 ('o', shift 1), then
		// pos 4 ('c'), confirms 'o' before it and returns 3. Each byte prints as two hex digits,
		// so two spaces per index line the key up under its match.
		byte[] key  = "oc".getBytes("ascii");
		byte[] text = "</doc> <doc ".getBytes("ascii");

		SearchByteBM search = new SearchByteBM(key);

		int foundIndex = search.indexOf(text, 0);

		for(int count = 0; count < text.length; count++) {
			System.out.print(Integer.toHexString(text[count]));
		}
		System.out.println();
		
		if(foundIndex != NOT_FOUND) {
			for(int count = 0; count < foundIndex; count++) {
				System.out.print("  ");
			}
			for(int count = 0; count < key.length; count++) {
				System.out.print(Integer.toHexString(key[count]));
			}
			System.out.println();
			for(int count = 0; count < foundIndex; count++) {
				System.out.print("  ");
			}
			System.out.println("^ ");
		} else {
			System.out.println("Not found.");
		}
	}
}
