package com.priterex.booklib;

// Following class defines 'return codes' for activities to show which activity called by 'startActivityForResult'
public enum ActivityResult
{
	/**
	 * Each code must stay distinct, because callers tell the returning activity apart only by this
	 * number.
	 */
	FROM_MAIN_INDEX(41),
	FROM_MEDIA_SELECT(42),
	FROM_BOOK_INDEX(70),
	FROM_SETTINGS(121),
	FROM_APPLIST(110),
	FROM_MEDIADOWNLOADEDLIST(0),
	FROM_PARSILIBAPP(1919);
	
	
	private int val;
	 
    private ActivityResult(int val) 
    {
        this.val = val;
    }
 
    public int value() 
    {
        return val;
    }
    

}
