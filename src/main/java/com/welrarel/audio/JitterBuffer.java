/*
 * Keeps the newest accepted sequence number and a 64-bit mask covering it and the 63 numbers
 * before it. accept() either marks a number as seen or rejects it.
 */
package com.welrarel.audio;

/**
 * Drops duplicate and late RTP packets by their 16-bit sequence number.
 */
public final class JitterBuffer 
{
	// sequence numbers further behind the newest than this are too old
	private static final int WINDOW = 64;
	
	private int  newest = -1;
	// bit n set: newest - n was seen
	private long seen;
	
	/**
	 * @return true for a sequence number not seen before and not too old
	 */
	public final boolean accept( int seq )
	{
		seq &= 0xffff;
		
		if( newest < 0 )
		{
			newest = seq;
			seen   = 1;
			return true;
		}
		
		// signed distance from the newest, across the 16-bit wrap
		int delta = (short)(seq - newest);
		
		if( delta > 0 )
		{
			// A jump of 64 or more clears the history. Across the wrap, newest 65534 and seq 1
			// gives delta 3, so the mask shifts by 3.
			seen   = ( delta >= WINDOW ) ? 1 : ( seen << delta ) | 1;
			newest = seq;
			return true;
		}
		
		if( -delta >= WINDOW || ( seen & ( 1L << -delta ) ) != 0 )
		{
			return false;
		}
		
		seen |= 1L << -delta;
		return true;
	}
}
