/*
 * Plays 16-bit mono 8 kHz PCM through one AudioTrack in streaming mode, created in the constructor
 * with the smallest buffer the platform reports. Raw frames are written on the caller's thread.
 * Encoded frames are decoded with Codec and written on a new thread for each call.
 */
package com.googlecode.fenravia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class ILBCAudioPlayer {

	private static final int DEFAULT_BUFFER_SIZE = 1024;
	
	private AudioTrack mTrack;
	private int mBufferSize;
	
	// Play raw PCM frames
	public void play(byte[] pcmFrames, int length) {
		mTrack.play();
		mTrack.write(pcmFrames, 0, length);
	}
	
	public void stop() {
		// Stopping is skipped when the track never initialized, since stop on such a track throws
		// IllegalStateException.
		if (mTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
			mTrack.stop();
		}
	}
	
	// Play encoded (compressed) frames
	public void playEncoded(final byte[] ilbcFrames, final int length) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mTrack.play();
				// The PCM buffer is sized at ten times the encoded length, and only the byte count
				// that decode returns is written.
				byte[] pcmFrames = new byte[length * 10];
				int decodeFrameLength = Codec.instance().decode(ilbcFrames, 0, length, pcmFrames, 0);
				mTrack.write(pcmFrames, 0, decodeFrameLength);
			}
		}).start();
		
	}
	
	public ILBCAudioPlayer() {
		int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
		
	}
	
}
