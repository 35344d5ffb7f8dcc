/*
 * Runs a thread at audio priority that sleeps until it is interrupted or a minute has passed. It
 * then drains whatever the engine's jitter buffer holds and writes it to the engine's AudioTrack.
 * Playback therefore waits on wake interrupting the sleep, and stop sets finished before
 * interrupting, so the loop returns.
 */
package com.welrarel.audio;

import android.os.Process;

public final class PlaybackThread implements Runnable
{
	    final AudioEngine engine;
	    
	    boolean finished;
	    boolean paused;
	    
	    private final int threadPriority;
	    
	    long sleepInterval;
	    private long previousTime;
	    
	    Thread thread;

		public PlaybackThread( AudioEngine engine )
		{
			this.engine = engine;
			
			finished        = false;
			paused          = false;
			threadPriority  = 15;
			sleepInterval   = 1000 * 60;	
			previousTime    = 0;			
			thread          = new Thread(this);
			// The thread starts inside the constructor, so run can begin before the caller has
			// stored the new object.
			thread.start();
		}
		
		public final void wake()
		{
			if (thread!=null)
			{
				thread.interrupt();
			}
		}
		
		public final void stop()
		{
			finished = true;
			
			if (thread!=null)
			{
				thread.interrupt();
			}
		}

		@Override
		public final void run() 
		{
			Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
			Thread.currentThread().setName("Audio Player");
			
			byte[] aBuffer;
			
			while (!finished) 
			{
		        try
		        {
					Thread.sleep(sleepInterval);
				}
				catch (InterruptedException e)
				{
					// An interrupt while finished is false counts as a wake and falls through to
					// the drain.
					if (finished)
					{
						return;
					}
				}
				
				if (engine.jitterBuffer != null)
				{
					aBuffer =  engine.jitterBuffer.drain();
					
					if (engine.player != null)
					{
						 // The drained bytes are kept in engine.pcmBuffer; a null or empty drain
						 // writes nothing.
						 engine.pcmBuffer = aBuffer;
						 
						 if(engine.pcmBuffer != null && engine.pcmBuffer.length > 0 && engine.player != null ) 
						 {
							 engine.player.write(engine.pcmBuffer, 0, engine.pcmBuffer.length);
						 }
					}
				}
		    }
		}
	}
