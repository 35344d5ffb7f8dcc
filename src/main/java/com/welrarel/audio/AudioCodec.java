/*
 * Picks one codec for the whole process through the static mode, which is also written as the RTP
 * payload type. It then routes 16-bit little-endian PCM frames through the matching AudioInterface
 * encoder or decoder. getPayloadSize and getFrameSize give the encoded and raw byte sizes per
 * frame for the current mode, and callers size their buffers from them, so the mode should be set
 * before those buffers are built. Unknown modes encode and decode to empty arrays.
 */
package com.welrarel.audio;

import com.welrarel.dialer.AudioInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class AudioCodec 
{
	public String[] labels = {"", "", "", ""};
	public int[] values = {};
	
	/**
	 * Encoded bytes per frame for each mode. Any other mode gives 0.
	 */
	public static int   getPayloadSize() { return ( mode == 18 ) ? 20 : ( mode == 3 ) ? 33 : ( mode == 0 ) ? 160 : ( mode == 97 ) ? 50 : 0; }
	/**
	 * Raw PCM bytes per frame: 320 bytes is 160 samples, and mode 97 uses 480 bytes, which is 240
	 * samples.
	 */
	public static int   getFrameSize()   { return ( mode == 18 ) ? 320 : ( mode == 3 ) ? 320 : ( mode == 0 ) ? 320 : ( mode == 97 ) ? 320+160 : 0; }
	
	private static int   mode     = 97;

	public static int   getMode() { return mode; }
	public static void  setMode( int value ) { mode = value; }

	private AudioInterface audioInterface;

	
	public AudioCodec()
	{
		audioInterface = new AudioInterface();
	}
	
	public final void openStream( int frameSize )
	{
		if (audioInterface != null)
		{
			audioInterface.openStream( frameSize );
		}
	}
	
	/**
	 * Passes the microphone frame and the speaker reference frame to the native processor and
	 * returns its output unchanged.
	 */
	public final short[] cancelEcho(short[] mic, short[] speaker, int frameSize) 
	{
		return audioInterface.processAudio( mic, speaker, frameSize );
	}
	
	public final byte[] encode(byte[] raw, int length) 
	{
		byte[] finalEncoded = null;
		
		if (mode == 18)
		{
			finalEncoded = audioInterface.encodeFrame( raw, length );
		}
		else if (mode == 3)
		{
			finalEncoded = audioInterface.encodeGsm( raw );
		}
		else if (mode == 0)
		{
			// Reinterprets the byte pairs as little-endian samples; an odd trailing byte has no
			// slot and is not read.
			short[] shortBuffer = new short[raw.length / 2]; 
		    ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortBuffer);
		    
		    short[] encoded = audioInterface.encodeG711( shortBuffer, length );
		    finalEncoded = new byte[encoded.length * 2];
		    ByteBuffer.wrap(finalEncoded).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(encoded);		    
		}
		else if (mode == 97)
		{
			// Only whole 480-byte frames are encoded, each into 50 bytes: 1000 raw bytes give
			// count 2 and 100 output bytes, and the last 40 bytes are ignored.
			int count = (raw.length / 480);
            finalEncoded = new byte[count * 50];
		     
            audioInterface.encodeilbc(raw, 0, count * 480, finalEncoded, 0);
		}
		else
		{
			// unsupported format
			finalEncoded = new byte[0];
		}
		
		return finalEncoded;
	}
	
	public final byte[] decode(byte[] encoded, int length, int plc) 
	{
		byte[] finalDecoded = null;
		
		if (mode == 18)
		{
			finalDecoded = audioInterface.decodeFrame( encoded, length, plc );
		}
		else if (mode == 3)
		{
			finalDecoded = audioInterface.decodeGsm( encoded, length );
		}
		else if (mode == 0 && plc == 0)
		{
			// Keeps at least one sample slot, so a one-byte payload still gets a buffer.
			short[] shortBuffer = new short[Math.max(encoded.length/2,1)]; 
			int count = 1;
			
			// A single-byte payload passes count 2 to the decoder instead of 1.
			if (encoded.length == 1)
			{
				count = 2;
			}
			else
			{
				count = 1;
			}
			
		    ByteBuffer.wrap(encoded).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shortBuffer);
		    short[] internalDecoded = audioInterface.decodeG711( shortBuffer, length/2, count );

		    finalDecoded = new byte[internalDecoded.length*2];
		    if( finalDecoded.length > 0 )
		    {
		    	ByteBuffer.wrap(finalDecoded).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(internalDecoded);
		    }
		}
		else if (mode == 97)
		{
			// Decodes whole 50-byte frames into 480 bytes each: 120 encoded bytes give count 2 and
			// 960 output bytes, and the 20 spare bytes are ignored.
			int count = (encoded.length / 50);
			finalDecoded = new byte[count * 480];
		     
			audioInterface.decodeilbc(encoded, 0, count * 50, finalDecoded, 0);
		}		
		else
		{
			// unsupported format
			finalDecoded = new byte[0];
		}
		
		return finalDecoded;
	}
}
