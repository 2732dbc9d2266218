package com.priterex.booklib;

import java.io.Serializable;

/**
 * The Media column of a book or page: two bits for each media, in the order of MediaTypes. The
 * low bit marks a media that is there and read, the high bit one that is there and unread, so
 * doubling a value of read media (as a data update does for new text) marks each of them unread.
 */
public class MediaInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	int Val;
	public boolean HasText, HasAudio, HasVideo, HasApp;

	public MediaInfo(int Val) {
		this.Val = Val;
		HasText = Has(MediaTypes.TEXT);
		HasAudio = Has(MediaTypes.AUDIO);
		HasVideo = Has(MediaTypes.VIDEO);
		HasApp = Has(MediaTypes.APP);
	}

	boolean Has(MediaTypes Type) {
		return ((Val >> (2 * Type.ordinal())) & 3) != 0;
	}

	public boolean HasUnread(MediaTypes Type) {
		return ((Val >> (2 * Type.ordinal() + 1)) & 1) != 0;
	}

	public void ClearUnread(MediaTypes Type) {
		if (HasUnread(Type))
			Val = (Val & ~(3 << (2 * Type.ordinal()))) | (1 << (2 * Type.ordinal()));
	}

	public boolean HasMoreThanOneMedia() {
		return (HasText ? 1 : 0) + (HasAudio ? 1 : 0) + (HasVideo ? 1 : 0) + (HasApp ? 1 : 0) > 1;
	}

	public int packed() {
		return Val;
	}
}
