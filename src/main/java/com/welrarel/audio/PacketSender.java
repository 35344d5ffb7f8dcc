/*
 * Builds 12-byte RTP headers and sends audio over UDP in one of two ways: sendPacket sends one
 * frame per datagram, and queueFrame bundles frames into encrypted batches after setCryptoConfig
 * has supplied a key and bundle size. Both paths share the sequence number and advance it on every
 * header they build. The SSRC is picked at random once per instance. send uses the plain socket
 * when no crypto configuration is set and the port-hopping transport otherwise, so setSocket or
 * setTransport has to match the path in use.
 */
package com.welrarel.audio;

import com.welrarel.config.CryptoConfig;
import com.welrarel.dialer.AudioInterface;
import com.welrarel.transport.PortHoppingSender;
import com.welrarel.utils.CodecUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class PacketSender 
{
	private DatagramSocket socket;
	private PortHoppingSender transport;
	
	/**
	 * Random four-byte source id, copied into the last four bytes of each normal header.
	 */
	private byte[] ssrc;
	private int    sequence;
	private int    timestamp;
	
	// constants
	private final int    headerSize     = 12;
	private final int    frameDuration  = CodecUtils.getPacketDuration();
	private final int    batchHeaderSize = 6;
	/**
	 * Starts at -1 and is handed to AudioInterface.closeUdp by close.
	 */
	private int udpHandle;
	
	// misc
	private int  counter  =  0;
	/**
	 * Number of frames already written into batchBuffer; zero means the next frame starts a new
	 * batch.
	 */
	private int  framesInBatch;
	/**
	 * Next free index in batchBuffer; it is reset to 0 after each flush.
	 */
	private int  writeOffset;
	private int  batchSize;
	private int  maxBatchSize;
	private int  packetLength;
	
	private byte[] header = null;
	private byte[] lastPacket = null;
	private byte[] batchBuffer;
	
	// encryption
	private byte[] keyBytes;
	private SecretKeySpec key;
    private CryptoConfig cryptoConfig = null;
    
    private final int version = 1;
    
    private AudioInterface audio;

	public PacketSender()
	{
		batchSize = 5;
		maxBatchSize = 5;
		udpHandle = -1;
		audio = new AudioInterface();
		
		sequence = 0;
		cryptoConfig = null;
		
		Random rnd = new Random();
		
		ssrc = new byte[4];
		
		ssrc[0] = (byte)rnd.nextInt(256);
		ssrc[1] = (byte)rnd.nextInt(256);
		ssrc[2] = (byte)rnd.nextInt(256);
		ssrc[3] = (byte)rnd.nextInt(256);
	}
	
	public final void setCryptoConfig( CryptoConfig cryptoConfig )
	{
		this.cryptoConfig = cryptoConfig;
		
		keyBytes = cryptoConfig.getKey();
		key      = new SecretKeySpec(keyBytes, new String(new char[]{}));
		
		// Frames per batch is the bundle size divided by the payload size, rounded up: a bundle
		// size of 100 with 20-byte payloads gives 5, and 110 gives 6.
		maxBatchSize = (int)Math.ceil( (double)cryptoConfig.getRtpBundleSize() / (double)AudioCodec.getPayloadSize());
		batchSize    = maxBatchSize;
		
		// Leaves room for the batch header, batchSize payload groups of packetDuration/20 frames
		// each, 13 extra bytes, and then one length byte per frame.
		int sz = batchHeaderSize + batchSize * ((frameDuration/20)*AudioCodec.getPayloadSize() ) + 13;
		
		sz += batchSize;
		
		// its got to be padded to a multiple of 16
		sz += 16 - (sz % 16);
		
		// With batchSize 5, duration 20 and 20-byte payloads the size is 6+100+13 = 119, plus 5 is
		// 124, padded by 4 to 128; an exact multiple of 16 still gets a full extra 16.
		batchBuffer  = new byte[sz];
		framesInBatch = 0;
		writeOffset   = 0;
	}
	
    private byte[] encrypt(byte[] clear, int length)
    {
    	byte[] encrypted = null;
        try
        {
            final Cipher cipher  = Cipher.getInstance(new String(new char[]{}));
            cipher.init(Cipher.ENCRYPT_MODE, key);
                        
            // On any exception the stack trace is printed and null is returned.
            encrypted = cipher.doFinal(clear, 0, length);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    	
    	return encrypted;
    }	
	
	private byte[] buildHeader()
	{
		// The sequence runs from 1 to 65535 and then wraps back to 1, skipping 0.
		sequence++;
		
		if (sequence >= 65536)
		{
			sequence = 1;
		}
		
		// The timestamp is derived from the sequence at frameDuration*8 per packet: a duration of
		// 20 and sequence 3 give 480.
		timestamp = sequence * (frameDuration * 8);
		
		byte[] buffer = new byte[headerSize];
		
		// 0x80 is RTP version 2 with no padding, extension or CSRC entries.
		buffer[0] = (byte)0x80;
		
		// Byte 1 carries the codec mode as the payload type; any other mode leaves it 0.
		if (AudioCodec.getMode() == 18)
			buffer[1] = 18; 
		else if (AudioCodec.getMode() == 3)
			buffer[1] = 3; 
		else if (AudioCodec.getMode() == 0)
			buffer[1] = 0; 
		else if (AudioCodec.getMode() == 97)
			buffer[1] = 97;
		
		// Writes the sequence big-endian: 300 gives bytes 1 and 44.
		buffer[2] = (byte)(sequence/256);
		buffer[3] = (byte)(sequence%256);
		
		// Writes the timestamp big-endian into bytes 4 to 7 by repeated division and remainder,
		// which leaves the timestamp field holding only its low byte.
		buffer[4] = (byte)(timestamp / (256*65536));
		timestamp = timestamp % (256*65536);
		
		buffer[5] = (byte)(timestamp / 65536);
		timestamp = timestamp % 65536;
		
		buffer[6] = (byte)(timestamp / 256);
		timestamp = timestamp % 256;
		
		buffer[7] = (byte)timestamp;
		
		for (int i=headerSize-4; i<headerSize; i++)
		{
			buffer[i] = ssrc[i-(headerSize-4)];
		}
		
		return buffer;
	}
	
	private byte[] buildControlHeader()
	{
		byte[] headerBuffer = buildHeader();
		// Control headers use payload type 101 and a fixed id instead of the random SSRC, but
		// still take a sequence number.
		headerBuffer[1] = 101;
		
		headerBuffer[8] = 0x57;
		headerBuffer[9] = 0x11;
		headerBuffer[10]= (byte)0xbf;
		headerBuffer[11]= (byte)0x84;
		
		return headerBuffer;
	}
	
	public final void sendPacket( byte[] data, String serverHost, int serverPort, boolean controlPacket)
	{
		// Plain path: one datagram holding the header followed by the data.
		int size = data.length + headerSize;
		byte[] packet = new byte[size]; 
		
		if( controlPacket )
		{
			header = buildControlHeader();
		}
		else
		{
			header = buildHeader();
		}
		
		for ( int i=0; i<header.length; i++)
		{
			packet[i] = header[i];
		}
		
		if( controlPacket )
		{
			for ( int i=0; i<data.length; i++)
			{
				packet[i+headerSize] = data[i];
			}
		}
		else
		{
			for ( int i=0; i<data.length; i++)
			{
				packet[i+headerSize] = data[i]; 
			}
		}
		
		lastPacket  = packet;
		packetLength = header.length + data.length;
		
		try 
		{
			send( serverHost, serverPort, packet, header.length + data.length );
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void close()
	{
		// Releases the native UDP resource identified by udpHandle.
		audio.closeUdp( udpHandle );
	}
	
	// Control packets are sent as a batch of 1 regardless of batch setting.
	public final void queueFrame( byte[] data, String serverHost, int serverPort, boolean controlPacket) 
	{
		int iLen;
		int encLen;
		int padLen;

		// A control packet discards any half-built batch, is written as the first frame of a fresh
		// one, and is flushed alone.
		if( controlPacket )
		{
			header = buildControlHeader();
			framesInBatch = 0;
			writeOffset   = 0;
		}
		else
		{
			header = buildHeader();
		}
		
		// The first frame writes the batch header: the session id in high and low bytes, two zero
		// bytes, and two length bytes that are filled in at flush. After that come a count byte,
		// the frame's length byte, the RTP header and the data.
		if( framesInBatch == 0 )
		{
			batchBuffer[writeOffset++] = (byte)( cryptoConfig.getSessionId() / 256 );
			batchBuffer[writeOffset++] = (byte)( cryptoConfig.getSessionId() % 256 );
			
			// this is the type 2x header 00 00
			batchBuffer[writeOffset++] = 0;
			batchBuffer[writeOffset++] = 0;
			
			// space for the length
			writeOffset++;
			writeOffset++;
			
			batchBuffer[writeOffset++] = (byte)framesInBatch;
			// The byte cast keeps the low 8 bits, so a frame of 300 bytes records 44.
			batchBuffer[writeOffset++] = (byte)data.length;
			
			for ( int i=0; i<header.length; i++)
			{
				// this is the RTP datagram header and the payload for this packet.
				batchBuffer[writeOffset+i] = header[i];
			}
			
			writeOffset += header.length;
			
			for ( int i=0; i<data.length; i++)
			{
				batchBuffer[writeOffset+i] = data[i];
			}
			
			writeOffset += data.length;
		}
		else
		{
			// Later frames add only a length byte and their data, with no RTP header, although
			// buildHeader has already advanced the sequence for them.
			batchBuffer[writeOffset++] = (byte)data.length;
			System.arraycopy(data, 0, batchBuffer, writeOffset, data.length);
			writeOffset += data.length;
		}
		
		framesInBatch++;
		
		// we have finished a batch
		if (framesInBatch >= batchSize || controlPacket)
		{
			// frame count, or 1 for a control packet
			if (controlPacket)
			{
				batchBuffer[6] = 0x01;
			}
			else
			{
				batchBuffer[6] = (byte)framesInBatch;
			}
			
			// length of the data after the 6 byte batch header
			iLen = writeOffset-6;
			
			// only whole 16 byte blocks are encrypted, the rest is XORed with the key
			encLen = (iLen+6)/16*16;
			
			// write length of data
			byte b0 = (byte)(iLen % 256);  
			byte b1 = (byte)(iLen / 256); 
			
			// The high length byte is offset by 96: iLen 300 gives 97 in byte 4 and 44 in byte 5.
			batchBuffer[4] = (byte) (b1 + 96);
			batchBuffer[5] = b0;
		
			Random rnd = new Random();
			// Appends 1 to 11 random padding bytes after the batch.
			padLen = rnd.nextInt(11)+1;
			
			// Two bytes for the clear packet id, then the 6 header bytes plus iLen bytes, then the
			// padding.
			byte[] packet = new byte[iLen+6+2+padLen];
			
			// encrypted part (unencrypted 2 byte packet id is copied over below)
			System.arraycopy( encrypt( Arrays.copyOfRange(batchBuffer, 0, encLen), encLen), 0, packet, 2, encLen);
			
			// The tail past the last whole block is XORed with the key bytes, cycling from key
			// index 0.
			for(int i=encLen, j=0; i<(iLen+6); i++, j++)
			{
				packet[i+2] = (byte)(batchBuffer[i] ^ keyBytes[j%keyBytes.length]);
			}
			
			for(int i=0; i<padLen; i++)
			{
				// Padding byte values run from 0 to 254.
				packet[iLen+6+2+i] = (byte)rnd.nextInt(255);
			}

			// unencrypted packet id
			packet[0] = (byte)( cryptoConfig.getVpnConnectionIndex() / 256 );
			packet[1] = (byte)( cryptoConfig.getVpnConnectionIndex() % 256 );

			framesInBatch = 0;
			writeOffset   = 0;
			
			try 
			{
				send( serverHost, serverPort, packet, packet.length);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Without a crypto config, sends only the given length, and skips silently when there is no
	 * socket or the send fails. With one, the whole array goes to the transport, and lookup or
	 * transport exceptions reach the caller.
	 */
	private void send( String serverHost, int serverPort, byte[] packet, int length ) throws UnknownHostException 
	{
		if( cryptoConfig == null )
		{
			if( socket != null)
			{
				try
				{
					socket.send( new DatagramPacket(packet, length, InetAddress.getByName(serverHost), serverPort) );
				}
				catch(Exception e)
				{}
			}
		}
		else
		{
			DatagramPacket dpacket = new DatagramPacket(packet, packet.length, InetAddress.getByName(serverHost), serverPort);
			
			transport.send( dpacket );
		}
	}

	public final void setSocket(DatagramSocket socket) 
	{
		this.socket = socket;
	}
	
	public final void setTransport( PortHoppingSender transport )
	{
		this.transport = transport;
	}
	
}
