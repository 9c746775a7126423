/*
 * Records the microphone to a WAV file in four steps. prepare opens an AudioRecord and the output
 * file and reserves 44 zero bytes for the header. start launches a thread that copies mic buffers
 * into the file while tracking the peak sample. stop ends that loop, waits for the thread, and
 * writes the real header over the placeholder. release frees the AudioRecord. The recording thread
 * and callers share mRecording and mMaxAmplitude, which are volatile; mDataSize is read only after
 * the join in stop.
 */
package xdf.utility;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone into a 16-bit mono PCM WAV file: prepare, start, stop, release.
 */
public class ExtAudioRecorder {
	/**
	 * Public because the upload helper in Utils announces this same rate to the speech service.
	 */
	public static final int SAMPLE_RATE = 8000;
	private static final int HEADER_SIZE = 44;

	private AudioRecord mAudioRecord;
	private String mPath;
	private RandomAccessFile mFile;
	private Thread mThread;
	private volatile boolean mRecording;
	private volatile int mMaxAmplitude;
	private int mDataSize;

	/** compressed asks for an encoded recording; this recorder always writes WAV. */
	public static ExtAudioRecorder getInstanse(boolean compressed) {
		return new ExtAudioRecorder();
	}

	public void setOutputFile(String path) {
		mPath = path;
	}

	/** Opens the microphone and the output file, writing a header that stop completes. */
	public void prepare() {
		// getMinBufferSize returns a negative code on error, and the floor of 1024 also covers
		// that case; 1024 matches the read size the recording thread uses.
		int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 1024);
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		try {
			mFile = new RandomAccessFile(mPath, "rw");
			// Truncates any earlier, longer recording at the same path so that no old bytes remain
			// after the new data.
			mFile.setLength(0);
			// Placeholder that stop overwrites once the data size is known.
			mFile.write(new byte[HEADER_SIZE]);
			mDataSize = 0;
		} catch (IOException e) {
			Log.e("ExtAudioRecorder", "cannot open " + mPath, e);
			// A null file makes start do nothing and makes stop skip the header.
			mFile = null;
		}
	}

	public void start() {
		if (mFile == null)
			return;
		mAudioRecord.startRecording();
		mRecording = true;
		mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				while (mRecording) {
					int n = mAudioRecord.read(buffer, 0, buffer.length);
					// Errors and empty reads are skipped; only stop or a failed write ends the
					// loop.
					if (n <= 0)
						continue;
					// i + 1 < n skips a trailing odd byte, so each pass reads a complete 16-bit
					// sample.
					for (int i = 0; i + 1 < n; i += 2) {
						// Little-endian sample: the low byte is masked and the high byte
						// sign-extends. Bytes 00 80 give -32768, and Math.abs on the int gives
						// 32768.
						int sample = Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8)));
						if (sample > mMaxAmplitude)
							mMaxAmplitude = sample;
					}
					try {
						mFile.write(buffer, 0, n);
						mDataSize += n;
					} catch (IOException e) {
						Log.e("ExtAudioRecorder", "write failed", e);
						// A failed write ends recording; stop still finishes the header for the
						// bytes already written.
						mRecording = false;
					}
				}
			}
		});
		mThread.start();
	}

	/** The loudest sample since the last call. */
	public int getMaxAmplitude() {
		// Reading and then zeroing means each poll reports only the peak since the previous poll.
		int max = mMaxAmplitude;
		mMaxAmplitude = 0;
		return max;
	}

	public void stop() {
		mRecording = false;
		if (mThread != null) {
			try {
				// Joining first ensures that mDataSize is final and that no buffer write lands
				// after the header seek.
				mThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mThread = null;
			// Inside the thread check, so the AudioRecord is stopped only when start actually
			// began recording.
			mAudioRecord.stop();
		}
		if (mFile != null) {
			try {
				mFile.seek(0);
				mFile.write(wavHeader(mDataSize));
				mFile.close();
			} catch (IOException e) {
				Log.e("ExtAudioRecorder", "cannot finish " + mPath, e);
			}
			mFile = null;
		}
	}

	public void release() {
		if (mAudioRecord != null) {
			mAudioRecord.release();
			mAudioRecord = null;
		}
	}

	private static byte[] wavHeader(int dataSize) {
		byte[] h = new byte[HEADER_SIZE];
		put(h, 0, "RIFF");
		// RIFF size is the file length minus 8: the 44 header bytes minus 8 leave 36, plus the
		// data.
		putInt(h, 4, 36 + dataSize, 4);
		put(h, 8, "WAVEfmt ");
		putInt(h, 16, 16, 4);
		putInt(h, 20, 1, 2); // PCM
		putInt(h, 22, 1, 2); // mono
		putInt(h, 24, SAMPLE_RATE, 4);
		// Byte rate is rate × channels × 2 bytes per sample, which is 16000 for 8000 Hz mono.
		putInt(h, 28, SAMPLE_RATE * 2, 4);
		// Block align is 2 bytes per frame, for one channel of 16 bits.
		putInt(h, 32, 2, 2);
		putInt(h, 34, 16, 2);
		put(h, 36, "data");
		putInt(h, 40, dataSize, 4);
		return h;
	}

	private static void put(byte[] h, int at, String s) {
		for (int i = 0; i < s.length(); i++)
			h[at + i] = (byte) s.charAt(i);
	}

	/**
	 * Writes value little-endian, so 8000 at offset 24 becomes 40 1F 00 00.
	 */
	private static void putInt(byte[] h, int at, int value, int bytes) {
		for (int i = 0; i < bytes; i++)
			h[at + i] = (byte) (value >> (8 * i));
	}
}
