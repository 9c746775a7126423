/*
 * Converts a WAV file to MP3. initialize opens the file, checks and parses its 44-byte header, and
 * leaves the stream at the first PCM byte; setPreset may then choose a quality. encode feeds the
 * rest of the stream through LameEncoder, collects all MP3 output in memory, and writes it to the
 * target file in one go. cleanup closes the input. initialize must run before encode, which needs
 * both the open stream and the parsed format.
 */
package xdf.utility;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Turns a 16-bit PCM WAV file into an MP3 file, handing the encoding on to jump3r's LAME port.
 */
public class Encoder {
	/**
	 * Indexed by setPreset's argument: 0, 1 or 2.
	 */
	private static final int[] PRESET_QUALITY = { LameEncoder.QUALITY_LOW,
			LameEncoder.QUALITY_MIDDLE, LameEncoder.QUALITY_HIGH };

	private final File mWav;
	private final File mMp3;
	private InputStream mIn;
	private AudioFormat mFormat;
	private int mQuality = LameEncoder.QUALITY_MIDDLE;

	public Encoder(File wav, File mp3) {
		mWav = wav;
		mMp3 = mp3;
	}

	/** Opens the WAV file and reads its format from the header. */
	public void initialize() throws IOException {
		mIn = new FileInputStream(mWav);
		DataInputStream header = new DataInputStream(mIn);
		// Assumes a canonical header in which the sample data starts right after the first 44
		// bytes; anything past byte 44 is encoded as audio.
		byte[] h = new byte[44];
		header.readFully(h);
		if (h[0] != 'R' || h[1] != 'I' || h[2] != 'F' || h[3] != 'F')
			throw new IOException(mWav + " is not a WAV file");
		// Fixed offsets of the little-endian fmt fields: channels at 22, sample rate at 24, bits
		// per sample at 34.
		int channels = le(h, 22, 2);
		int sampleRate = le(h, 24, 4);
		int bits = le(h, 34, 2);
		// Samples are read as signed and little-endian, the way 16-bit PCM WAV stores them.
		mFormat = new AudioFormat(sampleRate, bits, channels, true, false);
	}

	/** 0 low, 1 middle, 2 high quality. */
	public void setPreset(int preset) {
		// Out-of-range presets are clamped, so -1 gives low and 5 gives high.
		mQuality = PRESET_QUALITY[Math.max(0, Math.min(preset, PRESET_QUALITY.length - 1))];
	}

	public void encode() throws IOException {
		LameEncoder lame = new LameEncoder(mFormat, LameEncoder.BITRATE_AUTO,
				LameEncoder.CHANNEL_MODE_AUTO, mQuality, false);
		ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
		byte[] pcm = new byte[lame.getPCMBufferSize()];
		byte[] out = new byte[lame.getMP3BufferSize()];
		int n;
		// encodeBuffer returns how many MP3 bytes it wrote into out; this can be 0 while LAME is
		// still buffering input.
		while ((n = mIn.read(pcm)) > 0) {
			mp3.write(out, 0, lame.encodeBuffer(pcm, 0, n, out));
		}
		// encodeFinish flushes the frames LAME still holds; without it the end of the audio would
		// be missing.
		mp3.write(out, 0, lame.encodeFinish(out));
		lame.close();
		FileOutputStream file = new FileOutputStream(mMp3);
		mp3.writeTo(file);
		file.close();
	}

	public void cleanup() throws IOException {
		if (mIn != null) {
			mIn.close();
			mIn = null;
		}
	}

	/**
	 * Builds a little-endian unsigned value starting from its last byte, so bytes 40 1F 00 00 at
	 * offset 24 give 0x1F40, which is 8000.
	 */
	private static int le(byte[] b, int at, int bytes) {
		int v = 0;
		for (int i = bytes - 1; i >= 0; i--)
			v = (v << 8) | (b[at + i] & 0xff);
		return v;
	}
}
