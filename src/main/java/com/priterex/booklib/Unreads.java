package com.priterex.booklib;

import java.io.Serializable;

/**
 * The unread page counts of a book per medium, kept in bookinfo.Unreads as "text,audio,video,app".
 */
public class Unreads implements Serializable {
	private static final long serialVersionUID = 1L;

	public int text, audio, video, app;

	public Unreads() {
	}

	public Unreads(int Val) {
		text = audio = video = app = Val;
	}

	public Unreads(byte[] Packed) {
		String[] Vals = new String(Packed).split(",");
		try {
			text = Integer.parseInt(Vals[0].trim());
			audio = Integer.parseInt(Vals[1].trim());
			video = Integer.parseInt(Vals[2].trim());
			app = Integer.parseInt(Vals[3].trim());
		} catch (Exception e) {
			// A short or empty value leaves the rest at 0.
		}
	}

	public String Str() {
		return text + "," + audio + "," + video + "," + app;
	}

	public int All() {
		return text + audio + video + app;
	}

	public int GetUnreadVal(MediaTypes Type) {
		if (Type == MediaTypes.TEXT) return text;
		if (Type == MediaTypes.AUDIO) return audio;
		if (Type == MediaTypes.VIDEO) return video;
		if (Type == MediaTypes.APP) return app;
		return 0;
	}

	public void MinusUnreads(int Val, MediaTypes Type) {
		if (Type == MediaTypes.TEXT) text -= Val;
		if (Type == MediaTypes.AUDIO) audio -= Val;
		if (Type == MediaTypes.VIDEO) video -= Val;
		if (Type == MediaTypes.APP) app -= Val;
	}
}
