/*
 * Loads the whole file into a little-endian buffer, checks the leading magic number, then walks
 * records. '#' records carry a type id and, for the three kinds used, a check number; '$' records
 * carry a check number and a data block. The check numbers then link each kind to its block: the
 * offsets are 32-bit ints, the titles are length-prefixed UTF-16LE strings, and the content block
 * lists the checks of deflated blocks, which are inflated in order and decoded together. A short
 * read, a bad length or a corrupt deflate stream comes out as IOException. read appends to the
 * lists, so a second call adds to the first call's entries.
 */
package com.branelin.format.umd;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A UMD text book: its chapter titles, the chapters' offsets and the whole text, which the file
 * keeps as zlib-deflated UTF-16LE blocks.
 */
public class UMDFile {
	private static final int MAGIC = 0xDE9A9B89;
	private static final int CONTENT = 0x81;
	private static final int CHAPTER_OFFSETS = 0x83;
	private static final int CHAPTER_TITLES = 0x84;

	private final List<String> chapters = new ArrayList<>();
	private final List<Integer> offsets = new ArrayList<>();
	private String text = "";

	public void read(String path) throws IOException {
		ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
		// the check of the '$' block that holds each kind of data, and the '$' blocks by check
		Map<Integer, Integer> checks = new HashMap<>();
		Map<Integer, ByteBuffer> blocks = new HashMap<>();
		try {
			if (in.getInt() != MAGIC) {
				throw new IOException("Not a UMD file: " + path);
			}
			while (in.hasRemaining()) {
				byte kind = in.get();
				if (kind == '#') {
					// A '#' header is the kind byte, a 2-byte id, one skipped byte and a 1-byte
					// length that counts these 5 bytes, so a length of 9 leaves 4 data bytes.
					int id = in.getShort() & 0xFFFF;
					in.get();
					ByteBuffer data = slice(in, (in.get() & 0xFF) - 5);
					if (id == CONTENT || id == CHAPTER_OFFSETS || id == CHAPTER_TITLES) {
						checks.put(id, data.getInt());
					}
				} else if (kind == '$') {
					int check = in.getInt();
					// A '$' header is the kind byte, a 4-byte check and a 4-byte length that
					// counts these 9 bytes.
					blocks.put(check, slice(in, in.getInt() - 9));
				} else {
					throw new IOException("Broken UMD file: " + path);
				}
			}
			ByteBuffer offsetData = block(blocks, checks.get(CHAPTER_OFFSETS));
			while (offsetData.hasRemaining()) {
				offsets.add(offsetData.getInt());
			}
			ByteBuffer titleData = block(blocks, checks.get(CHAPTER_TITLES));
			while (titleData.hasRemaining()) {
				ByteBuffer title = slice(titleData, titleData.get() & 0xFF);
				chapters.add(StandardCharsets.UTF_16LE.decode(title).toString());
			}
			ByteBuffer contentList = block(blocks, checks.get(CONTENT));
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			while (contentList.hasRemaining()) {
				inflate(block(blocks, contentList.getInt()), content);
			}
			text = new String(content.toByteArray(), StandardCharsets.UTF_16LE);
		} catch (BufferUnderflowException | IllegalArgumentException | DataFormatException e) {
			throw new IOException("Broken UMD file: " + path, e);
		}
	}

	private static ByteBuffer slice(ByteBuffer in, int length) {
		ByteBuffer part = in.slice().order(ByteOrder.LITTLE_ENDIAN);
		// A negative length, or one past the end, makes limit or position throw
		// IllegalArgumentException, which read turns into IOException.
		part.limit(length);
		in.position(in.position() + length);
		return part;
	}

	private static ByteBuffer block(Map<Integer, ByteBuffer> blocks, Integer check) throws IOException {
		// check is null when the file had no '#' record of that kind.
		ByteBuffer block = check == null ? null : blocks.get(check);
		if (block == null) {
			throw new IOException("No such block in the UMD file: " + check);
		}
		return block;
	}

	private static void inflate(ByteBuffer block, ByteArrayOutputStream out) throws DataFormatException {
		byte[] data = new byte[block.remaining()];
		block.get(data);
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		byte[] buf = new byte[32 * 1024];
		// Stops when the deflate stream ends or its input is used up.
		while (!inflater.finished() && !inflater.needsInput()) {
			out.write(buf, 0, inflater.inflate(buf));
		}
		inflater.end();
	}

	public int getChapterSize() {
		return chapters.size();
	}

	public List<String> getChapters() {
		return chapters;
	}

	/**
	 * The chapter's text, from its offset to the next chapter's, each paragraph ending in '\n'.
	 */
	public String getChapterContent(int index) {
		// Offsets count bytes of UTF-16 text, so halving one gives a char index: offset 200 gives
		// 100. index must be below offsets.size(), which need not match the number of titles.
		int start = Math.min(offsets.get(index) / 2, text.length());
		int end = index + 1 < offsets.size() ? Math.min(offsets.get(index + 1) / 2, text.length()) : text.length();
		// Math.max keeps substring from throwing when offsets run backwards; U+2029 paragraph
		// separators become '\n'.
		return text.substring(start, Math.max(start, end)).replace('\u2029', '\n');
	}
}
