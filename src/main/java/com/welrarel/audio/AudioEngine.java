/*
 * Ties together capture, encoding and playback for a call. The constructor sizes its sample and
 * packet buffers from the current codec mode, pre-fills the outgoing buffer with encoded silence,
 * reads call settings from AccountInfo and creates a voice-call AudioTrack. Received payloads go
 * through handlePacket, which decodes them into a JitterBuffer; that buffer is created on first
 * use together with a PlaybackThread, and the thread drains the buffer into player. start launches
 * a CaptureTask thread, startPlayback starts the track, and stop tears down the playback thread,
 * player and recorder while ignoring their exceptions.
 */
package com.welrarel.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.welrarel.callback.PacketSink;
import com.welrarel.sip.AccountInfo;
import com.welrarel.utils.CodecUtils;
import com.welrarel.utils.JitterBuffer;

@SuppressLint("InlinedApi")
public final class AudioEngine 
{	
	final int packetDuration = CodecUtils.getPacketDuration();
	int bufferSize = 0;
	int payloadSize = AudioCodec.getPayloadSize();
	AudioCodec codec;

	byte[] pcmBuffer;
	short[] inputSamples;
	short[] outputSamples;
	final int frameSize;
	
	byte[] captureBuffer;
	byte[] encodedBuffer;
	
	private Thread captureThread = null;
	AudioRecord recorder;
	AudioTrack player;
	
	boolean running = false;
	boolean active  = false;
	boolean stopping = false;
	boolean ready   = false;
	boolean silenceSuppression;
	boolean echoSuppression;
	
	/**
	 * The parity of this count is the mute state: even means unmuted and odd means muted.
	 */
	int        toggleCount = 0;
	String     serverHost;
	
	private int quality = 1;
	private float volume = 1.0f;
	final private int sampleRate = 8000;
	
	private PlaybackThread playbackThread = null;
	
	PacketSink callback;
	
	JitterBuffer jitterBuffer = null;
	
	private final  boolean  enabled     = true;
	
	private boolean enabledFlag = true;
	
	private Context context;
	
	/**
	 * Sizes the recorder buffer to the platform minimum for 8000 Hz mono 16-bit input, then picks
	 * the audio source. From Honeycomb up it uses VOICE_COMMUNICATION, unless a Samsung device
	 * fails the model check; otherwise it uses plain MIC.
	 */
	static void initRecorder( AudioEngine engine )
	{
		engine.bufferSize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		String model = Build.MODEL.toUpperCase();
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			if( Build.BRAND.equalsIgnoreCase("Samsung") )
			{
				// the listed Samsung models record from the plain microphone source
				if( !model.contains("") && !model.contains("") && !model.contains("") && !model.contains("") )
				{
					engine.recorder = new AudioRecord( MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, engine.bufferSize );
				}
				else
				{
					engine.recorder = new AudioRecord( MediaRecorder.AudioSource.MIC, 8000,
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, engine.bufferSize );
				}
			}
			else
			{
				engine.recorder = new AudioRecord( MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, engine.bufferSize );
			}
		}
		else
		{
			engine.recorder = new AudioRecord( MediaRecorder.AudioSource.MIC, 8000,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, engine.bufferSize );
		}
	}
	
	public AudioEngine( Context context, PacketSink callback )
	{
		this.callback = callback;
		this.context  = context;
		
		codec = new AudioCodec();

		frameSize    = AudioCodec.getFrameSize();
		inputSamples = new short[frameSize/2];
		outputSamples= new short[frameSize/2];
		
		// Opens the stream with the frame length in samples, which is 160 for a 320-byte frame.
		codec.openStream( frameSize/2 );
		
		captureBuffer = new byte[frameSize];
		
		// Mode 97 holds one payload per packet. Other modes hold packetDuration/20 payloads, so a
		// duration of 60 with 20-byte payloads gives 60 bytes.
		if (AudioCodec.getMode() == 97)
		{
			encodedBuffer = new byte[AudioCodec.getPayloadSize()];
		}
		else
		{
			encodedBuffer = new byte[(packetDuration / 20)*AudioCodec.getPayloadSize()];
		}
		
		// pre-fill with encoded silence
		for( int i=0; i<encodedBuffer.length; i+=payloadSize )
		{
			// The step equals payloadSize, so each slot gets one encoded frame; 60 bytes with
			// 20-byte payloads copies three times.
			System.arraycopy( codec.encode( captureBuffer, 0), 0, encodedBuffer, i, payloadSize);
		}
		
		AccountInfo accountInfo = AccountInfo.getInstance();
		
		quality  = accountInfo.getQuality();
		volume   = accountInfo.getVolume();
		serverHost = accountInfo.getServerHost();
		silenceSuppression = accountInfo.isSilenceSuppression();
		echoSuppression = accountInfo.isEchoSuppression();
		
		bufferSize = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		
		// enforce a minimum playback buffer
		if( bufferSize < 4096 )
		{
			bufferSize = 4096;
		}

		// Voice-call stream in streaming mode, so PlaybackThread can write each drained chunk as
		// it comes.
		player = new AudioTrack( AudioManager.STREAM_VOICE_CALL, 8000, 
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 
				bufferSize, 
				AudioTrack.MODE_STREAM);
	}
	
	public final void start()
	{
		captureThread = new Thread(new CaptureTask(this));
	    captureThread.start();
	}
	
	public final void stop()
	{
		stopping = true;
		
		// Each teardown step has its own try block, so a failure on the playback thread, player or
		// recorder still lets the later ones be released.
		try {
			if( playbackThread != null )
				playbackThread.stop();
		} catch ( Exception e ) {}
		
		try {
			if( player != null )
			{
				// Locks on the track, which startPlayback also locks, so play cannot interleave
				// with stop and release.
				synchronized(player)				{
					player.stop();
					player.release();
				}
			}
		} catch ( Exception e ) {}

		try {
			if( recorder != null )
			{
				synchronized(recorder)				{
					recorder.stop();
					recorder.release();
				}
			}
		} catch ( Exception e ) {}
		
		running = false;
	}
	
	/**
	 * Drops null or empty payloads. In mode 18 it keeps only lengths ending in 0 or 2: 20 and 22
	 * pass, 15 is dropped.
	 */
	public final void handlePacket( byte[] payload, int length, int timestamp, int plc )
	{
		if( payload == null || payload.length<=0 )
		{
			return;
		}
		
		if( AudioCodec.getMode() == 18 )
		{
			if( ((length % 10) == 2) || ((length % 10) == 0) )
			{
			}
			else
			{
				return;
			}
		}
		
		try
		{
			// Decodes using the payload's own length; the length argument only serves the mode 18
			// check.
			jitterBuffer.addPacket( this.codec.decode( payload, payload.length, plc ), timestamp );
		}
		catch( NullPointerException e )
		{
			// The first packet finds jitterBuffer null and lands here. This branch creates the
			// playback thread if needed, builds the jitter buffer around it and stores the packet;
			// any other exception drops the packet silently.
			if( playbackThread==null )
				playbackThread = new PlaybackThread( this );
			
			jitterBuffer = new JitterBuffer( playbackThread );
			jitterBuffer.addPacket( this.codec.decode( payload, payload.length, plc ), timestamp );
		}
		catch( Exception e )
		{}
	}
	
	/**
	 * Besides starting the track, creates the playback thread if no packet has created it yet.
	 */
	public final void startPlayback()
	{
		synchronized(player)
		{
			player.play();
			
			if( playbackThread==null )
				playbackThread = new PlaybackThread( this );
		}
	}
	
	/**
	 * toggleCount changes only when the request differs from the current parity, so repeated calls
	 * with the same value leave it as is.
	 */
	public final void setMuted(boolean muted)
	{
		if (muted && (toggleCount % 2)==0)
		{
			// we are on, we want to mute
			toggleCount++;
		}
		else if (!muted && (toggleCount % 2)!=0)
		{
			// we are off, we want to turn on
			toggleCount++;
		}
	}
	
}
