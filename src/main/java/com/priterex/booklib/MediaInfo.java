package com.priterex.booklib;

import java.io.Serializable;

/**
 * The media of a book or a page, packed as one decimal digit per medium: thousands text, hundreds
 * audio, tens video, ones app. A digit 1 means the medium is there, 2 that it is there and unread
 * (MediaTypes.getPureUnread is the unread digit of each medium).
 */
public class MediaInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean HasText, HasAudio, HasVideo, HasApp;
	int Packed;

	public MediaInfo(int Packed) {
		this.Packed = Packed;
		HasText = Digit(MediaTypes.TEXT) > 0;
		HasAudio = Digit(MediaTypes.AUDIO) > 0;
		HasVideo = Digit(MediaTypes.VIDEO) > 0;
		HasApp = Digit(MediaTypes.APP) > 0;
	}

	int Digit(MediaTypes Type) {
		int Unit = Type.getPureUnread() / 2;
		return Unit == 0 ? 0 : Packed / Unit % 10;
	}

	public boolean HasUnread(MediaTypes Type) {
		return Digit(Type) == 2;
	}

	public void ClearUnread(MediaTypes Type) {
		if (HasUnread(Type))
			Packed -= Type.getPureUnread() / 2;
	}

	public boolean HasMoreThanOnMedia() {
		return (HasText ? 1 : 0) + (HasAudio ? 1 : 0) + (HasVideo ? 1 : 0) + (HasApp ? 1 : 0) > 1;
	}

	public int packed() {
		return Packed;
	}
}
