/*
 * Records 16-bit mono 8 kHz microphone audio, encodes it with Codec and keeps the encoded chunks
 * in memory. start() sizes the buffer, opens and starts the AudioRecord and launches a
 * RecordThread that reads, encodes and appends chunks until stopped. stop() ends the thread, waits
 * for it and releases the recorder. getRawData, play and playRaw read the thread's chunk list, so
 * start() must have run first.
 */
package com.googlecode.fenravia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ILBCAudioRecorder {
	
	private static final String TAG = ILBCAudioRecorder.class.getSimpleName();
	
	private int mBufferSize;
	private AudioRecord mRecorder;
	private RecordThread mRecordThread;
	
	protected class AudioData {
		protected byte[] data;
		protected int length;
		
		public AudioData(byte[] data, int length) {
			// Holds its own copy of the whole array, and length marks how many leading bytes are
			// encoded data.
			this.data = new byte[data.length];
			System.arraycopy(data, 0, this.data, 0, data.length);
			this.length = length;
		}
	}
	
	class RecordThread extends Thread {
		
		private boolean mStop;
		private ArrayList<AudioData> mEncodedData = new ArrayList<AudioData>();
		
		@Override
		public void run() {
			
			// The loop also ends through the else branch once the recorder is stopped or released,
			// and through terminate() by the flag or the interrupt.
			while (!mStop && !interrupted()) {
				
				if ((mRecorder != null)
						&& (AudioRecord.RECORDSTATE_RECORDING == mRecorder.getRecordingState())) {
					byte[] pcmFrames = new byte[mBufferSize];
					byte[] ilbcFrames = new byte[mBufferSize];
					int pcmFrameLength = mRecorder.read(pcmFrames, 0, mBufferSize);
					
					if (pcmFrameLength == AudioRecord.ERROR_INVALID_OPERATION) {
						Log.e(TAG, "read() returned AudioRecord.ERROR_INVALID_OPERATION");
					} else if (pcmFrameLength == AudioRecord.ERROR_BAD_VALUE) {
						Log.e(TAG, "read() returned AudioRecord.ERROR_BAD_VALUE");
					} else if (pcmFrameLength == AudioRecord.ERROR_INVALID_OPERATION) {
						Log.e(TAG, "read() returned AudioRecord.ERROR_INVALID_OPERATION");
					}
					if (pcmFrameLength < 0) {
						// Nothing was read, so nothing is encoded; the recording keeps what it has.
						break;
					}
					
					// Encodes only the bytes actually read, into an output buffer the same size as
					// the PCM buffer.
					int ilbcFrameLength = Codec.instance().encode(pcmFrames, 0, pcmFrameLength, ilbcFrames, 0);
					
						try {
							mEncodedData.add(new AudioData(ilbcFrames, ilbcFrameLength));
						} catch (Exception e) {
							Log.e(TAG, "Failed to write");
						}
				} else {
					// The recorder has been released or stopped
					mStop = false;
					break;
				}
			}
		}
		
		public void terminate() {
			mStop = true;
			interrupt();
		}
		
		public List<AudioData> getEncodedData() {
			return mEncodedData;
		}
	}
	
	public void start() throws IOException {
		// Round the buffer up to a multiple of 480 bytes (one 30 ms iLBC frame of 16 bit PCM at 8 kHz)
		mBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT); // 16 bit PCM 8kHz
		if (mBufferSize == AudioRecord.ERROR_BAD_VALUE) {
			Log.e(TAG, "buffer error");
			throw new IOException("buffer error");
		} else {
			// For example, a minimum of 640 bytes leaves a remainder of 160, so 320 is added to
			// reach 960.
			int remainder = mBufferSize % 480;
			if (remainder != 0) {
				mBufferSize += (480 - remainder);
				Log.i(TAG, "Extend buffer to " + mBufferSize);
			}
			mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
			// A failed AudioRecord is released and cleared, so stop() later sees no recorder, and
			// the exception tells the caller.
			if (mRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
				// No microphone to be had, for example without the permission
				mRecorder.release();
				mRecorder = null;
				throw new IOException("microphone unavailable");
			}
			// Recording starts before the thread does, so the thread's first state check sees
			// RECORDSTATE_RECORDING instead of exiting at once.
			mRecorder.startRecording();
			mRecordThread = new RecordThread();
			mRecordThread.start();
		}
	}
	 
	// Stop the recorder
	public void stop() {
		 
		if (mRecorder == null) {
			Log.w(TAG, "Recorder has not start yet");
		} else {
			mRecordThread.terminate();
			// Stopping the recorder after setting the flag lets a pending read return, so the
			// thread can reach its loop check and finish.
			mRecorder.stop();
			// the thread adds its last chunk after the read returns; getRawData must not race it
			try {
				mRecordThread.join();
			} catch (InterruptedException e) {
				Log.w(TAG, "Interrupted while stopping");
			}
			mRecorder.release();
			mRecorder = null;
		}
	}
	
	public void play() {
		Log.e(TAG, "playing");
		ILBCAudioPlayer player = new ILBCAudioPlayer();
		List<AudioData> dataList = mRecordThread.getEncodedData();
		
		for (AudioData entry : dataList) {
			// Each chunk is decoded into a fixed buffer and written on the calling thread, one
			// chunk after another in recording order.
			byte[] pcmFrames = new byte[8192*5]; //40960
			int decodeFrameLength = Codec.instance().decode(entry.data, 0, entry.length, pcmFrames, 0);
			player.play(pcmFrames, decodeFrameLength);
		}
	}
	
	// Plays raw ILBC frames
	public void playRaw() {
		ILBCAudioPlayer player = new ILBCAudioPlayer();
		byte[] ilbcFrames = getRawData();
		// The whole concatenated recording goes to the player in one call, which decodes it on its
		// own thread.
		player.playEncoded(ilbcFrames, ilbcFrames.length);
		
	}
	
	public byte[] getRawData() {
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		List<AudioData> dataList = mRecordThread.getEncodedData();
		for (AudioData entry : dataList) {
			// Only the valid leading bytes of each chunk are concatenated, in recording order.
			bytesOut.write(entry.data, 0, entry.length);
		}
		return bytesOut.toByteArray();
	}

    public boolean isRecording() {
        // True between start() and stop() while the thread's stop flag is unset.
        if (mRecorder != null && mRecordThread.mStop == false) {
            return true;
        } else return false;
    }
}
