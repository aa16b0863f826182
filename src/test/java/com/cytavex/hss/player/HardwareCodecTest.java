/*
 * Checks HardwareCodec's H.264 path on Robolectric's MediaCodec, using a registered decoder that
 * copies its input to its output. Each sample is fed as an MP4-style length-prefixed NAL unit. A
 * decodeFrame call with a null sample then drains the output into an Object array, whose slots the
 * test reads: buffer, offset, size, timestamp, width, height and the index to release.
 * decodeFrame's next-to-last argument is a discard target that decides, from the slice header,
 * whether a frame is dropped.
 */
package com.cytavex.hss.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cytavex.player.HardwareCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

/** HardwareCodec over Robolectric's MediaCodec, here a decoder that passes its input through. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HardwareCodecTest {
	private static final byte[] SPS = {0x67, 0x42, 0x00, 0x1e, (byte) 0x95, (byte) 0xa0, 0x50};
	private static final byte[] PPS = {0x68, (byte) 0xce, 0x38, (byte) 0x80};
	// IDR slice (NAL type 5)
	private static final byte[] IDR = {0x65, (byte) 0x88, (byte) 0x84, 0x00, 0x33};
	// non-IDR slice (type 1): first_mb_in_slice 0 ("1"), slice_type 5 = P for the whole picture ("00110")
	private static final byte[] P = {0x41, (byte) 0x9a, 0x00, 0x11};
	// non-IDR slice: first_mb_in_slice 0, slice_type 7 = I for the whole picture ("0001000")
	private static final byte[] I = {0x41, (byte) 0x88, 0x00, 0x11};

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return out.toByteArray();
	}

	// a NAL unit with its 4-byte length, as in MP4
	private static ByteBuffer sample(byte[] nal) {
		// The length goes into the last prefix byte only, so a NAL must be shorter than 256 bytes;
		// the NALs here are 4 or 5 bytes.
		return ByteBuffer.wrap(concat(new byte[] {0, 0, 0, (byte) nal.length}, nal));
	}

	private static byte[] decoded(Object[] out) {
		// Duplicated so that moving its bounds leaves the codec's buffer position and limit
		// untouched.
		ByteBuffer b = ((ByteBuffer) out[0]).duplicate();
		int offset = (Integer) out[1], size = (Integer) out[2];
		// clear lifts the old limit, and the limit is set before the position so that the position
		// never exceeds the limit while being set.
		b.clear();
		b.limit(offset + size);
		b.position(offset);
		byte[] bytes = new byte[size];
		b.get(bytes);
		return bytes;
	}

	@Test
	public void decodesAnAccessUnitParsingItsSliceHeaderThenFlushesAndCloses() throws Exception {
		// Registers an H.264 decoder with 4096-byte input and output buffers that copies input
		// straight to output. The drained bytes therefore show exactly what HardwareCodec queued.
		ShadowMediaCodec.addDecoder(HardwareCodec.MIME_TYPE_H264, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
		SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
		// avcC: version 1, profile, compatibility, level, 4-byte lengths, 1 SPS, 1 PPS
		byte[] avcC = concat(new byte[] {1, 0x42, 0x00, 0x1e, (byte) 0xff, (byte) 0xe1, 0, (byte) SPS.length}, SPS,
				new byte[] {1, 0, (byte) PPS.length}, PPS);
		HardwareCodec codec = new HardwareCodec(HardwareCodec.MIME_TYPE_H264, holder, null, 640, 360, ByteBuffer.wrap(avcC));
		Object[] out = new Object[10];

		// The IDR sample is queued at 90000 with the flag 1 that only the IDR calls pass, and with
		// -1 as discard target; 0 means accepted.
		assertEquals(0, codec.decodeFrame(sample(IDR), null, 90000, 90000, 40000, 1, -1, out));
		// drained: the IDR frame, in start-code form behind SPS and PPS, at its own timestamp
		byte[] sc = {0, 0, 0, 1};
		// A null sample queues nothing and only drains.
		assertEquals(0, codec.decodeFrame(null, null, 0, 0, 0, 0, -1, out));
		assertArrayEquals(concat(sc, SPS, sc, PPS, sc, IDR), decoded(out));
		assertEquals(90000L, out[3]);
		assertEquals(640, out[5]);
		assertEquals(360, out[6]);
		// The output buffer is returned by its index in out[8] before more frames come.
		codec.releaseBuffer((Integer) out[8], false);

		// the P slice's header, read with CAVLCReader, drops it at a discard target of 32
		assertEquals(-104, codec.decodeFrame(sample(P), null, 130000, 130000, 40000, 0, 32, out));
		// non-intra (24) drops a P slice and keeps an I slice; non-key (32) drops the I slice too
		assertEquals(-104, codec.decodeFrame(sample(P), null, 170000, 170000, 40000, 0, 24, out));
		assertEquals(-104, codec.decodeFrame(sample(I), null, 210000, 210000, 40000, 0, 32, out));
		assertEquals(0, codec.decodeFrame(sample(I), null, 250000, 250000, 40000, 0, 24, out));

		// after a flush the next IDR gets SPS and PPS again and sets the new timestamp base
		codec.flush();
		// A fresh array, so the checks cannot pass on values left over from the first drain.
		out = new Object[10];
		assertEquals(0, codec.decodeFrame(sample(IDR), null, 500000, 500000, 40000, 1, -1, out));
		codec.decodeFrame(null, null, 0, 0, 0, 0, -1, out);
		assertArrayEquals(concat(sc, SPS, sc, PPS, sc, IDR), decoded(out));
		assertEquals(500000L, out[3]);
		codec.releaseBuffer((Integer) out[8], false);
		// Closed only after the last output buffer has been released.
		codec.close();
	}
}
