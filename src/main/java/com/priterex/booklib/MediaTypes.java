package com.priterex.booklib;

import java.io.Serializable;

/**
 * The ids double as activity request codes; Construct maps any unknown id to TEXT.
 */
public enum MediaTypes implements Serializable {
	TEXT(0), AUDIO(1), VIDEO(2), APP(3), SEIR(4), DOWNAUDIO(5), DOWNVIDEO(6);

	public static MediaTypes Construct(int typeId) {
		
		if (typeId == 0)
			return TEXT;
		else if (typeId == 1)
			return AUDIO;
		else if (typeId == 2)
			return VIDEO;
		else if (typeId == 3)
			return APP;
		else if (typeId == 4)
			return SEIR;
		else if (typeId == 5)
			return DOWNAUDIO;
		else if (typeId == 6)
			return DOWNVIDEO;
		else
			return TEXT;
	}
	
	private final int id;
	private int pureUnread;
	
	/**
	 * pureUnread is 2000, 200, 20 and 2 for ids 0 to 3, and 0 for the rest. The setter changes it
	 * for every user of the constant.
	 */
	MediaTypes(int id) { this.id = id; pureUnread = 0;
	if (id == 0)
		setPureUnread(2000);
	if (id == 1)
		setPureUnread(200);
	if (id == 2)
		setPureUnread(20);
	if (id == 3)
		setPureUnread(2);
	}
	
	public int getPureUnread() {
		return pureUnread;
	}

	public void setPureUnread(int pureUnread) {
		this.pureUnread = pureUnread;
	}
	
	public int getId() { return id; }
}
