package com.priterex.booklib;

import java.io.Serializable;

/**
 * Counts of unread pages for each media, in the order of MediaTypes. Str() gives the form the
 * bookinfo.Unreads column and a folder's text hold, counts joined by commas, e.g. "3,1,0,0,0".
 */
public class Unreads implements Serializable {
	private static final long serialVersionUID = 1L;
	int[] Vals = new int[MediaTypes.values().length];

	public Unreads() {
	}

	/** Each media starts at the given count. */
	public Unreads(int Val) {
		for (int i = 0; i < Vals.length; i++) Vals[i] = Val;
	}

	/** Reads what Str() wrote; a value it cannot read holds none. */
	public Unreads(byte[] Packed) {
		String[] Parts = new String(Packed).split(",");
		try {
			for (int i = 0; i < Parts.length && i < Vals.length; i++) Vals[i] = Integer.parseInt(Parts[i].trim());
		} catch (NumberFormatException e) {
			Vals = new int[Vals.length];
		}
	}

	public int GetUnreadVal(MediaTypes Type) {
		return Vals[Type.ordinal()];
	}

	/** Adds Num (negative to lower) to a media's count, never going below zero. */
	public void Add(MediaTypes Type, int Num) {
		Vals[Type.ordinal()] = Math.max(0, Vals[Type.ordinal()] + Num);
	}

	public int All() {
		int Sum = 0;
		for (int V : Vals) Sum += V;
		return Sum;
	}

	public String Str() {
		StringBuilder sb = new StringBuilder();
		for (int V : Vals) sb.append(sb.length() == 0 ? "" : ",").append(V);
		return sb.toString();
	}

	@Override
	public String toString() {
		return Str();
	}
}
