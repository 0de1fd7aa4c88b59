/*
 * Reads an asset that packs many images: an unsigned 16-bit count, then for each image a
 * length-prefixed Cp1251 name and a big-endian 4-byte absolute offset, then the image bytes. The
 * constructor parses this header into the parallel arrays names, offsets and sizes. When individ
 * is true, it also loads all image bytes into raw_data. getImages turns names into indices with
 * get_noms, then decodes either from raw_data or by reopening the asset and reading it forward in
 * offset order. get_offsets_and_sizes uses the same lookup but returns raw positions instead of
 * bitmaps.
 */
package com.bradezo.futuretest;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PackIMG {

	/**
	 * Static, so every instance reopens its file through the AssetManager passed to the most
	 * recent constructor.
	 */
	private static AssetManager assets;
	private String filename;

	/**
	 * Holds the bytes from the end of the header onward, so its index 0 matches offsets[0]; it
	 * stays null unless individ was true, and then getImages reads from the file instead.
	 */
	private byte[] raw_data = null; // массив с изображениями
	private int[] offsets;
	private int[] sizes;
	private int col_img;
	private String[] names;

	public PackIMG(AssetManager asset, String filename, boolean individ) {
		try {
			assets = asset;
			this.filename = filename;
			InputStream is = assets.open(this.filename);
			DataInputStream map = new DataInputStream(is);
			// Taken before any read, so it is the whole asset length, which lets the last image's
			// size be length minus its offset.
			int available_bytes = map.available();

			col_img = map.readUnsignedShort();
			names = new String[col_img];
			offsets = new int[col_img];
			sizes = new int[col_img];
			byte[] temp = new byte[256];

			for (int i = 0; i < col_img; i++) {
				// The name length is one unsigned byte (at most 255), so the 256-byte temp buffer
				// always fits it.
				int len = map.readUnsignedByte();
				map.readFully(temp, 0, len);
				names[i] = new String(temp, 0, len, "Cp1251");
				map.readFully(temp, 0, 4);
				offsets[i] = bytesToInt(temp, 0);
				// Each size is the gap to the next offset, so entries must be stored in rising
				// offset order; e.g. offsets 10 and 60 give the first image size 50.
				if (i > 0) sizes[i - 1] = offsets[i] - offsets[i - 1];
			}
			sizes[col_img - 1] = available_bytes - offsets[col_img - 1];

			if (individ) {
				raw_data = new byte[available_bytes - offsets[0]];
				map.readFully(raw_data);
			}
			map.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns one {offset, size} pair per id, or {-1, -1} when the id is null or unknown.
	 */
	public int[][] get_offsets_and_sizes(String[] ids) {
		int[] noms = get_noms(ids);
		int[][] res = new int[ids.length][2];
		for (int i = 0; i < ids.length; i++) {
			if (noms[i] < 0) {
				res[i][0] = -1;
				res[i][1] = -1;
			} else {
				res[i][0] = offsets[noms[i]];
				res[i][1] = sizes[noms[i]];
			}
		}
		return res;
	}

	/**
	 * Linear search per id; the first matching name wins, and null or unmatched ids stay -1.
	 */
	private int[] get_noms(String[] ids) {
		int[] noms = new int[ids.length];
		for (int i = 0; i < noms.length; i++) noms[i] = -1;
		for (int i = 0; i < noms.length; i++) {
			if (ids[i] == null) continue;
			for (int i2 = 0; i2 < col_img; i2++) if (names[i2].equals(ids[i])) {
				noms[i] = i2;
				break;
			}
		}
		return noms;
	}

	public Bitmap[] getImages(String[] ids, boolean mutable) {
		int[] noms = get_noms(ids);
		Bitmap[] res;
		if (raw_data == null) {
			res = getImagesFromFile(noms, mutable);
		} else {
			res = getImagesFromMemory(noms, mutable);
		}
		return res;
	}

	private Bitmap[] getImagesFromMemory(int[] noms, boolean mutable) {
		Bitmap[] res = new Bitmap[noms.length];
		Bitmap tbmp, bmp;
		BitmapFactory.Options opts = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mutable) {
			opts = new BitmapFactory.Options();
			opts.inMutable = mutable;
		}
		for (int i = 0; i < noms.length; i++) {
			int tmp = noms[i];
			if (tmp < 0) continue;
			// A repeated id reuses the bitmap already decoded, so several result slots can share
			// one instance and recycling one recycles them all.
			for (int i2 = 0; i2 < i; i2++) if (tmp == noms[i2]) {
				res[i] = res[i2];
				break;
			}
			if (res[i] != null) continue;
			// Rebases the absolute file offset onto raw_data, which starts at offsets[0].
			int offs = offsets[tmp] - offsets[0];
			int sz = sizes[tmp];
			if (opts != null) {
				tbmp = BitmapFactory
						.decodeByteArray(raw_data, offs, sz, opts);
			} else {
				tbmp = BitmapFactory.decodeByteArray(raw_data, offs, sz);
			}
			// Before Honeycomb inMutable is unavailable, so a mutable ARGB_8888 copy replaces the
			// decoded bitmap and the original is recycled.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && mutable) {
				bmp = tbmp.copy(Bitmap.Config.ARGB_8888, true);
				tbmp.recycle();
				tbmp = bmp;
			}
			res[i] = tbmp;
		}
		return res;
	}

	private Bitmap[] getImagesFromFile(int[] noms, boolean mutable) {
		int len = noms.length;
		Bitmap[] res = new Bitmap[len];
		Bitmap bmp;
		BitmapFactory.Options opts = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mutable) {
			opts = new BitmapFactory.Options();
			opts.inMutable = mutable;
		}
		// Parallel arrays of absolute offset (-1 if unknown) and requesting index, sorted together
		// so the stream is read forward only once.
		int[] mass_offsets = new int[len], mass_offsets_ndx = new int[len];
		int max_size = 0;
		for (int i = 0; i < len; i++) {
			if (noms[i] > -1) {
				mass_offsets[i] = offsets[noms[i]];
				mass_offsets_ndx[i] = i;
				if (max_size < sizes[noms[i]]) {
					max_size = sizes[noms[i]];
				}
			} else {
				mass_offsets_ndx[i] = -1;
				mass_offsets[i] = -1;
			}
		}
		// Sized for the largest requested image so one buffer serves every read.
		byte[] buf = new byte[max_size + 1];
		// сортировка пузырьком
		try {
			for (int i = 0; i < len; i++) {
				// Stays true only when a pass made no swap, which ends the sort early.
				boolean swaped = true;
				for (int i2 = 0; i2 < len - 1; i2++) {
					if (mass_offsets[i2] > mass_offsets[i2 + 1]) {
						int rez = mass_offsets[i2];
						mass_offsets[i2] = mass_offsets[i2 + 1];
						mass_offsets[i2 + 1] = rez;
						rez = mass_offsets_ndx[i2];
						mass_offsets_ndx[i2] = mass_offsets_ndx[i2 + 1];
						mass_offsets_ndx[i2 + 1] = rez;
						swaped = false;
					}
				}
				if (swaped) break;
			}
			Bitmap tbmp;
			DataInputStream is = new DataInputStream(assets.open(filename));
			int skip = 0;
			for (int i = 0; i < mass_offsets.length; i++) {
				int ndx = mass_offsets_ndx[i];
				if (ndx < 0) continue;
				skip = mass_offsets[i];
				if (i > 0) {
					// Equal offsets mean the same image was requested twice, so the earlier bitmap
					// is reused.
					if (mass_offsets[i] == mass_offsets[i - 1]) {
						res[ndx] = res[mass_offsets_ndx[i - 1]];
						continue;
					} else if (mass_offsets[i - 1] > -1) {
						// The stream sits at the end of the previous image, so skip is current
						// offset minus previous offset and size; e.g. offsets 100 and 250 with a
						// 150-byte first image give 0. After a -1 entry the stream is still at 0,
						// so the whole offset is skipped.
						skip -= mass_offsets[i - 1];
						skip -= sizes[noms[mass_offsets_ndx[i - 1]]];
					}
				}
				is.skipBytes(skip);
				skip = sizes[noms[ndx]];
				is.readFully(buf, 0, skip);
				if (opts != null) {
					tbmp = BitmapFactory.decodeByteArray(buf, 0, skip, opts);
				} else {
					tbmp = BitmapFactory.decodeByteArray(buf, 0, skip);
				}
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && mutable) {
					bmp = tbmp.copy(Bitmap.Config.ARGB_8888, true);
					tbmp.recycle();
					tbmp = bmp;
				}
				res[ndx] = tbmp;
			}
			is.close();
			return res;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException, so the caller gets null instead of an array.
		return null;
	}

	/**
	 * Assembles a big-endian 32-bit int; the masks undo sign extension of negative bytes, e.g.
	 * bytes 00 00 01 FF give 511.
	 */
	public static int bytesToInt(byte[] bt, int offset) {
		return (bt[offset] << 24 & 0xFF000000) + (bt[offset + 1] << 16 & 0x00FF0000)
				+ (bt[offset + 2] << 8 & 0x0000FF00) + (bt[offset + 3] & 0x000000FF);
	}
}
