/*
 * Runs on its own thread and turns microphone input into encoded packets for the AudioEngine. It
 * shares the engine's recorder, its buffers and its stopping and toggleCount fields with the code
 * that drives the engine. Each pass fills one whole frame, then either silences it or removes
 * echo, then encodes it and passes it to the callback. Setting engine.stopping ends the loop; a
 * read error ends the task at once.
 */
package com.welrarel.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Records the microphone a frame at a time, encodes each frame and hands it to the engine's
 * callback until the engine stops.
 */
public final class CaptureTask implements Runnable
{
	private final AudioEngine engine;
	
	public CaptureTask( AudioEngine engine )
	{
		this.engine = engine;
	}
	
	@Override
	public final void run()
	{
		Thread.currentThread().setName("Audio Recorder");
		
		// The recorder must be set up before it is locked and started below.
		AudioEngine.initRecorder( engine );
		
		synchronized( engine.recorder )
		{
			engine.recorder.startRecording();
		}
		
		final byte[] frame = engine.captureBuffer;
		
		while( !engine.stopping )
		{
			int read = 0;
			
			// read() may return fewer bytes than asked for, so it is called again until the frame
			// is full or stopping is set.
			while( read < frame.length && !engine.stopping )
			{
				int n = engine.recorder.read( frame, read, frame.length - read );
				
				if( n < 0 )
				{
					return;
				}
				read += n;
			}
			
			// A frame cut short by a stop is dropped rather than encoded.
			if( engine.stopping )
			{
				break;
			}
			
			// Each toggle changes the parity of toggleCount, so an odd count means muted. For
			// example, after three toggles the microphone is muted.
			if( (engine.toggleCount % 2) != 0 )
			{
				// muted: send silence
				Arrays.fill( frame, (byte)0 );
			}
			else if( engine.echoSuppression )
			{
				cancelEcho( frame );
			}
			
			engine.callback.onPacket( engine.codec.encode( frame, 0 ) );
		}
	}
	
	// removes the echo of the last played audio from the recorded frame
	private void cancelEcho( byte[] frame )
	{
		// The frame is turned into little-endian 16-bit samples. inputSamples must not hold more
		// samples than the frame, or get() throws BufferUnderflowException.
		ByteBuffer.wrap( frame ).order( ByteOrder.LITTLE_ENDIAN ).asShortBuffer().get( engine.inputSamples );
		
		// Cleared first, so missing or shorter played audio counts as silence in the unfilled
		// part.
		Arrays.fill( engine.outputSamples, (short)0 );
		
		byte[] played = engine.pcmBuffer;
		if( played != null )
		{
			// Converts bytes to samples and never reads past either buffer. For example, 640
			// played bytes and a 320-byte frame give n = 160.
			int n = Math.min( played.length, frame.length ) / 2;
			ByteBuffer.wrap( played ).order( ByteOrder.LITTLE_ENDIAN ).asShortBuffer().get( engine.outputSamples, 0, n );
		}
		
		short[] clean = engine.codec.cancelEcho( engine.inputSamples, engine.outputSamples, engine.inputSamples.length );
		
		// A null result leaves the recorded frame as it was. Otherwise no more samples are written
		// than the frame holds.
		if( clean != null )
		{
			ByteBuffer.wrap( frame ).order( ByteOrder.LITTLE_ENDIAN ).asShortBuffer().put( clean, 0, Math.min( clean.length, engine.inputSamples.length ) );
		}
	}
}
