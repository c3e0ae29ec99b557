/*
 * Static helpers for a pixel-art app: colours are ints packed as red, green, blue and alpha from
 * the top byte down, and text files are kept gzip-compressed. decodePack, readFile and
 * readFileDraw all go through decompress before parsing. readFile and readFileDraw fall back to
 * plain text when the bytes are not gzip. decodePack writes per-picture files plus a slot index
 * under pictures/. readFile turns a picture file into a PictureData of palette and pixels, while
 * readFileDraw marks the indices listed in a file.
 */
package com.garvovio.color.free.pixelart.Utility;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;
import com.garvovio.color.free.pixelart.L;
import com.garvovio.color.free.pixelart.MainClass;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Utility {

	public static final int DATA = 0x0;
	public static final int OLD_PICTURES = 0x1;
	public static final int NEW_PACKS = 0x2;

	/**
	 * Rotates the int left by 8 bits, so 0xAARRGGBB becomes 0xRRGGBBAA; the unsigned shift keeps
	 * the old alpha from sign-extending into other bytes.
	 */
	public static int ARGB_TO_RGBA(int color) {
		return (color << 8) | (color >>> 24);
	}

	/**
	 * Rotates right by 8 bits, undoing ARGB_TO_RGBA: 0xRRGGBBAA becomes 0xAARRGGBB.
	 */
	public static int RGBA_TO_ARGB(int color) {
		return (color >>> 8) | (color << 24);
	}

	/**
	 * Writes gray into the top three bytes and 255 into the lowest, the layout getIntColor builds,
	 * so 128 gives 0x808080FF; gray must stay within 0-255 or its bits spill into other channels.
	 */
	public static int GRAY_TO_ARGB(int gray) {
		return (255) | (gray << 8) | (gray << 16) | (gray << 24);
	}

	/**
	 * Payload decompresses to records split by "!0!", each "id.category!1!data". Each data part is
	 * stored gzip-compressed as pictures/data/<id>.<category>, and data_new.txt keeps one category
	 * per slot.
	 */
	public static boolean decodePack(byte[] packData) {

		// A decompress failure leaves s null, so it is logged and the pack is rejected before any
		// file is touched.
		String s = null;
		try {
			s = Utility.decompress(packData);
		} catch (IOException e) {
			L.ERROR(e.toString());
		}
		if (s == null) {
			L.ERROR("Str=null");
			return false;
		}
		try {
			IntArray slotCategories = new IntArray();
			// Load the existing index first so slots not in this pack keep their categories. An
			// existing but empty file fails parseInt and rejects the whole pack.
			if (Gdx.files.local("pictures/data_new.txt").exists()) {
				String[] savedCategories = Gdx.files.local("pictures/data_new.txt").readString().split("\\.");
				for (String value : savedCategories) {
					slotCategories.add(Integer.parseInt(value));
				}
			}
			// A record missing "!1!" or a dot in its key throws, and the catch rejects the pack;
			// files written for earlier records stay on disk, but the index is not rewritten.
			String[] records = s.split("!0!");
			for (String record : records) {
				String[] parts = record.split("!1!");
				// Save in local file
				String[] idCategory = parts[0].split("\\.");
				int id = Integer.parseInt(idCategory[0]);
				int category = Integer.parseInt(idCategory[1]);
				// The id's offset from 17028 is its slot, so id 17030 goes to slot 2.
				int index = id - 17028;
				Gdx.files.local("pictures/data/" + id + "." + category).writeBytes(compress(parts[1]), false);

				// Pads empty slots with -1: with size 3 and index 5, three -1 entries are added so
				// that slot 5 exists.
				if (index >= slotCategories.size) {
					while (index >= slotCategories.size) {
						slotCategories.add(-1);
					}
				}
				slotCategories.set(index, category);
			}
			// Each slot is written followed by a dot, e.g. "4.-1.7."; split drops the trailing
			// empty piece, so the next load parses cleanly.
			StringBuilder stringBuilder = new StringBuilder();
			for (int i = 0; i < slotCategories.size; i++) {
				stringBuilder.append(slotCategories.get(i));
				stringBuilder.append(".");
			}
			Gdx.files.local("pictures/data_new.txt").writeString(stringBuilder.toString(), false);
			return true;
		}
		catch (Exception e) {
			L.ERROR("Error decode pack: " + e.getMessage());
		}
		return false;
	}

	public static class Attribute {
		public static final String VIP = "vip";
	}

	/**
	 * Red 255, green 0, blue 0 gives 0xFF0000FF, with alpha fixed at 255.
	 */
	public static int getIntColor(int red, int green, int blue) {
		return (red << 24) | (green << 16) | (blue << 8) | 255;
	}

	/**
	 * Masking after each shift drops sign bits; the integer division truncates, so channels 10, 10
	 * and 11 average to 10.
	 */
	public static int getGray(int color){
		return (((color>>24)&255)+((color>>8)&255)+((color>>16)&255))/3;
	}

	public static int[] getRGB(int color){
		return new int[]{(color >> 24) & 255, (color >> 16) & 255, (color >> 8) & 255 };
	}

	/**
	 * Emits four bytes per pixel, highest byte first, which for this colour layout is R, G, B, A.
	 */
	public static byte[] pixelIntToByte(int[] value){
		byte[] result = new byte[value.length*4];
		for (int i=0;i<value.length;i++) {
			result[i * 4] = (byte) ((value[i] >> 24) & 255);
			result[i * 4 + 1] = (byte) ((value[i] >> 16) & 255);
			result[i * 4 + 2] = (byte) ((value[i] >> 8) & 255);
			result[i * 4 + 3] = (byte) (value[i] & 255);
		}
		return result;
	}

	public static void vibrate(){
        if (MainClass.vibration) {
            try {
                Gdx.input.vibrate(15);
            } catch (Exception e) {
                L.ERROR("vibrate exception=" + e.getMessage());
            }
        }
	}

	/**
	 * Format: an optional "*name=value*…#" attribute block, an optional 'v', the side length and
	 * "#", the palette count and "#", palette entries each ending in "#", then '%', then pixels as
	 * "n#" or runs as "n-c#". Any parse error returns null.
	 */
	public static PictureData readFile(FileHandle file) {
		if (file == null) return null;
		PictureData pictureData = new PictureData();

		int charIndex = 0;
		int inValue = 0;
		int index = 0;
		int inRun = 0;
		StringBuilder stringBuilder = new StringBuilder();
		StringBuilder attributes = new StringBuilder();
		String s;
		try {
			// Bytes that are not gzip are read as trimmed text, and the file is rewritten
			// compressed, so the next read takes the decompress path.
			s = decompress(file.readBytes());
		} catch (IOException ignored) {
			s = file.readString().trim();
			//compress file
			try {
				Gdx.files.local(file.path()).writeBytes(Utility.compress(s), false);
			} catch (Exception e) {
				L.ERROR(e.getMessage());
			}
		}
		char[] chars = s.toCharArray();

		if (chars.length == 0) {
			L.ERROR("readFile:" + file.path() + " pC=0");
			return null;
		}

		// A '*' opens an attribute and the next '*' commits its name and value; only vip=true is
		// acted on. Text "*vip=true*#" sets vip, and the loop stops at '#'.
		if (chars[charIndex] == '*') {
			//read attributes
			byte attributesType = 0;
			while (charIndex < chars.length && chars[charIndex] != '#') {
				if (chars[charIndex] == '*') {
					if (attributesType == 0) {
						attributesType = 1;
					} else {
						String attributeSaved = String.valueOf(stringBuilder);
						String attributeValue = String.valueOf(attributes);
						if (Attribute.VIP.equals(attributeSaved) && attributeValue.equals("true")){
							pictureData.vip = true;
						}
						//reset
						stringBuilder = new StringBuilder();
						attributes = new StringBuilder();
						attributesType = 0;
						inValue = 0;
					}
				} else {
					if (chars[charIndex] == '=') {
						inValue = 1;
					} else {
						if (inValue == 0) stringBuilder.append(chars[charIndex]);
						else attributes.append(chars[charIndex]);
					}
				}
				charIndex += 1;
			}
			// Steps over the '#' that ends the attribute block.
			charIndex += 1;
			stringBuilder = new StringBuilder();
		}
		if (charIndex < chars.length && chars[charIndex] == 'v') {
			L.ERROR("Find v=" + file.path());
			charIndex += 1;// remove verse
		}
		while (charIndex < chars.length) {
			if (chars[charIndex] != '#') {
				stringBuilder.append(chars[charIndex]);
			} else {
				try {
					// The value is the picture's side, so 16 allocates 256 pixels; the long
					// product catches sizes whose square would overflow an int.
					int size = Integer.parseInt(stringBuilder.toString());
					long count = (long) size * size;
					if (size < 0 || count > Integer.MAX_VALUE) {
						L.ERROR("readFile:" + file.path() + " size:" + size);
						return null;
					}
					pictureData.pixels = new int[(int) count];
				} catch (Exception e) {
					L.ERROR("readFile:" + file.path() + " size:" + e.getMessage());
					return null;
				}
				stringBuilder = new StringBuilder();
				charIndex += 1;
				break;
			}
			charIndex += 1;
		}
		while (charIndex < chars.length) {
			if (chars[charIndex] != '#') {
				stringBuilder.append(chars[charIndex]);
			} else {
				try {
					// A negative or non-numeric count throws, and the catch returns null.
					pictureData.colorPalette = new int[(Integer.parseInt(stringBuilder.toString()))];
				} catch (Exception e) {
					L.ERROR("readFile:" + file.path() + " sizeColor:" + e.getMessage());
					return null;
				}
				stringBuilder = new StringBuilder();
				charIndex += 1;
				break;
			}
			charIndex += 1;
		}
		while (charIndex < chars.length) {
			// '%' ends the palette; index then counts pixels.
			if (chars[charIndex] == '%') {
				charIndex += 1;
				index = 0;
				break;
			}
			if (chars[charIndex] != '#') {
				stringBuilder.append(chars[charIndex]);
				charIndex += 1;
			} else {
				try {
					// More entries than the declared palette count throw an index error, which the
					// catch turns into a null result.
					pictureData.colorPalette[index] = Integer.parseInt(stringBuilder.toString());
				} catch (Exception e) {
					L.ERROR("readFile:" + file.path() + " color:" + e.getMessage());
					return null;
				}
				stringBuilder = new StringBuilder();
				charIndex += 1;
				index += 1;
			}
		}
		// "5#" stores one pixel, and "5-3#" stores pixel 5 and repeats it three more times,
		// filling four cells.
		while (charIndex < chars.length) {
			if (chars[charIndex] != '#') {
				if (chars[charIndex] == '-') {
					try {
						// If no size line was read, pixels is null, and the throw here is caught
						// as a parse failure.
						pictureData.pixels[index] = Integer.parseInt(stringBuilder.toString());
					} catch (Exception e) {
						L.ERROR("readFile:" + file.path() + " pixel:" + e.getMessage());
						return null;
					}
					stringBuilder = new StringBuilder();
					inRun = 1;
				} else {
					stringBuilder.append(chars[charIndex]);
				}
			} else {
				if (inRun == 1) {
					int c;
					try {
						c = Integer.parseInt(stringBuilder.toString());
					} catch (Exception e) {
						L.ERROR("readFile:" + file.path() + " pixel:" + e.getMessage());
						return null;
					}
					// A run must end inside the array: with length 16 and index 10, c may be at most
					// 5.
					if (pictureData.pixels == null || index >= pictureData.pixels.length
							|| c < 0 || c > pictureData.pixels.length - 1 - index) {
						L.ERROR("readFile:" + file.path() + " pixel:" + c);
						return null;
					}
					// repeat the last pixel c more times
					for (int i = 1 + index; i <= index + c; i++) {
						pictureData.pixels[i] = pictureData.pixels[index];
					}
					stringBuilder = new StringBuilder();
					// Skips the first pixel and its c copies, landing on the next free cell.
					index += 1 + c;
					inRun = 0;
				} else {
					try {
						// A pixel past the end of the array throws and is caught, so trailing data
						// yields null, not a truncated picture.
						pictureData.pixels[index] = Integer.parseInt(stringBuilder.toString());
					} catch (Exception e) {
						L.ERROR("readFile:" + file.path() + " pixels:" + e.getMessage());
						return null;
					}
					stringBuilder = new StringBuilder();
					index += 1;
				}
			}
			charIndex += 1;
		}
		return pictureData;
	}

	/**
	 * Marks each "n#" value as 1 in array and, when intArray is given, appends it; non-numeric or
	 * out-of-range values are skipped. Returns true only when the file was gzip, and false when
	 * the first read fails. An error raised while re-reading as text propagates.
	 */
	public static boolean readFileDraw(String filename, short[] array, IntArray intArray) throws GdxRuntimeException {
		int i = 0;
		String s;
		StringBuilder stringBuilder = new StringBuilder();
		FileHandle fileHandle = Gdx.files.local(filename);
		boolean compressed = true;
		try {
			s = decompress(fileHandle.readBytes());
		} catch (IOException e) {
			s = fileHandle.readString().trim();
			compressed = false;
		} catch (GdxRuntimeException ex){
			L.ERROR(ex.getMessage());
			return false;
		}
		char[] chars = s.toCharArray();
		while (i < chars.length) {
			if (chars[i] != '#') {
				stringBuilder.append(chars[i]);
			} else {
				int value;
				try {
					value = Integer.parseInt(String.valueOf(stringBuilder));
				} catch (Exception e) {
					value = -1;
				}
				if (value < array.length && value > -1) {
					array[value] = 1;
					if (intArray != null) {
						intArray.add(value);
					}
				}
				stringBuilder = new StringBuilder();
			}
			i++;
		}
		return compressed;
	}

	public static byte[] compress(String inputStr) throws IOException {
		// getBytes and the reader in decompress both use the platform default charset, so a round
		// trip keeps the text only when the charset does not change between runs.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(inputStr.length());
		OutputStream out = new GZIPOutputStream(byteArrayOutputStream);
		out.write(inputStr.getBytes());
		out.close();
		byte[] bytes= byteArrayOutputStream.toByteArray();
		byteArrayOutputStream.close();
		return bytes;
	}

	public static String decompress(byte[] bytes) throws IOException {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
		GZIPInputStream gin = new GZIPInputStream(byteArrayInputStream);
		BufferedReader bf = new BufferedReader(new InputStreamReader(gin));
		StringBuilder stringBuilder = new StringBuilder();
		String line;
		// readLine drops line terminators, so "a\nb" comes back as "ab"; the parsers above rely on
		// '#' separators, not newlines.
		while ((line = bf.readLine()) != null) {
			stringBuilder.append(line);
		}

		bf.close();
		gin.close();
		byteArrayInputStream.close();
		return stringBuilder.toString();
	}

	public static float ScreenToView(float value) {
		// Scales a screen coordinate by the ratio of MainClass.height to the backbuffer height,
		// converting screen pixels into view units.
		return (value * (MainClass.height / Gdx.graphics.getHeight()));
	}

}
