package com.priterex.booklib;

/**
 * One entry of a menu list, such as a medium in MediaSelectActivity.
 */
public class MyMenuItemInfo {
	MenuAction Action;
	String Text;
	String Desc;
	int IconResID;
	MediaTypes MediaType;

	MyMenuItemInfo(MenuAction Action, String Text, String Desc, int IconResID, MediaTypes MediaType) {
		this.Action = Action;
		this.Text = Text;
		this.Desc = Desc;
		this.IconResID = IconResID;
		this.MediaType = MediaType;
	}

	@Override
	public String toString() {
		return Text;
	}
}
