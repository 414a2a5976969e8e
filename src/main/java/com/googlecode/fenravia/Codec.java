/*
 * Wraps one iLBC encoder object and one decoder object, both created by reflection, and codes data
 * by invoking their methods frame by frame. instance() builds the single Codec lazily. The coder
 * objects are shared by every call, so encode and decode synchronize on the Codec. Each loop walks
 * the input in whole frames and writes the results back to back, starting at the given output
 * offset.
 */
package com.googlecode.fenravia;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * iLBC codec in 30 ms mode: 480 bytes of 16 bit 8 kHz PCM to 50 bytes a frame and back. The work
 * is handed to libjitsi's pure-Java coder, whose classes are package-private and so are reached
 * through reflection. Only whole frames are coded; each call returns the bytes it wrote.
 */
public class Codec {

	private static final String ILBC_PACKAGE = "org.jitsi.impl.neomedia.codec.audio.ilbc.";
	private static final int MODE = 30;
	private static final int PCM_FRAME_BYTES = 480;
	private static final int ILBC_FRAME_BYTES = 50;

	private static Codec sInstance;

	private final Object mEncoder;
	private final Object mDecoder;
	private final Method mEncode;
	private final Method mDecode;

	public static synchronized Codec instance() {
		if (sInstance == null) {
			// A failure in the constructor propagates from instance() and leaves sInstance null,
			// so a later call tries again.
			sInstance = new Codec();
		}
		return sInstance;
	}

	private Codec() {
		try {
			Class<?> encoderClass = Class.forName(ILBC_PACKAGE + "ilbc_encoder");
			Constructor<?> encoderConstructor = encoderClass.getDeclaredConstructor(int.class);
			// The constructor is not public; without setAccessible, newInstance would throw and
			// construction would fail.
			encoderConstructor.setAccessible(true);
			mEncoder = encoderConstructor.newInstance(MODE);
			// encode(out, outOffset, pcm, pcmOffset) codes one frame and returns its byte count
			mEncode = encoderClass.getDeclaredMethod("encode", byte[].class, int.class, byte[].class, int.class);
			mEncode.setAccessible(true);

			Class<?> decoderClass = Class.forName(ILBC_PACKAGE + "ilbc_decoder");
			Constructor<?> decoderConstructor = decoderClass.getDeclaredConstructor(int.class, int.class);
			decoderConstructor.setAccessible(true);
			// second argument: use the enhancer
			mDecoder = decoderConstructor.newInstance(MODE, 1);
			// decode(pcm, pcmOffset, ilbc, ilbcOffset, mode) decodes one frame (mode 1: normal,
			// no packet loss) and returns its sample count
			mDecode = decoderClass.getDeclaredMethod("decode", byte[].class, int.class, byte[].class, int.class, short.class);
			mDecode.setAccessible(true);
		} catch (Exception e) {
			throw new IllegalStateException("iLBC coder not available", e);
		}
	}

	public synchronized int encode(byte[] pcm, int offset, int length, byte[] out, int outOffset) {
		int written = 0;
		try {
			// The condition i + PCM_FRAME_BYTES <= length admits whole frames only. For example, a
			// length of 1000 codes two frames (960 bytes), ignores the last 40 bytes and needs 100
			// bytes free in out.
			for (int i = 0; i + PCM_FRAME_BYTES <= length; i += PCM_FRAME_BYTES) {
				written += (Integer) mEncode.invoke(mEncoder, out, outOffset + written, pcm, offset + i);
			}
		} catch (Exception e) {
			// Reflection failures, and exceptions thrown inside the coder, come out unchecked. By
			// then out may already hold the frames coded before the failure.
			throw new IllegalStateException(e);
		}
		return written;
	}

	public synchronized int decode(byte[] ilbc, int offset, int length, byte[] pcm, int pcmOffset) {
		int written = 0;
		try {
			for (int i = 0; i + ILBC_FRAME_BYTES <= length; i += ILBC_FRAME_BYTES) {
				// The decoder returns a sample count, and times 2 gives bytes of 16 bit PCM. A 30
				// ms frame at 8 kHz returns 240 samples and so advances the output by 480 bytes.
				written += 2 * (Short) mDecode.invoke(mDecoder, pcm, pcmOffset + written, ilbc, offset + i, (short) 1);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return written;
	}
}
