/*
 * Decodes a whole file, given as a byte array, into the samples array as interleaved 16-bit
 * values. size counts the samples filled, and channels and rate describe them. The constructor
 * picks a decoder by magic bytes, then rejects any result that lacks one or two channels, a
 * positive rate or a whole frame. Failures reach FmlPlayer as its error codes through
 * DecodeException. frames() turns size into sample frames: 88200 stereo samples are 44100 frames.
 */
package com.seldatra.audiolibrary;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Decodes a whole Ogg Vorbis, MPEG layer 1-3 or PCM wav file into interleaved 16-bit samples. The
 * format is told by the file's first bytes, not by its name.
 */
final class AudioDecoder {

	static final class DecodeException extends Exception {
		final int errorCode;

		DecodeException(int errorCode) {
			this.errorCode = errorCode;
		}
	}

	/**
	 * Starts at 65536 entries and is doubled by add. Entries past size are unused, so readers go
	 * by size or frames().
	 */
	short[] samples = new short[1 << 16];
	int size;
	int channels;
	int rate;

	AudioDecoder(byte[] data) throws DecodeException {
		if (startsWith(data, 0, "OggS")) {
			decodeOgg(data);
		} else if (startsWith(data, 0, "RIFF") && startsWith(data, 8, "WAVE")) {
			decodeWav(data);
		} else if (startsWith(data, 0, "ID3") || (data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0)) {
			decodeMpeg(data);
		} else {
			throw new DecodeException(FmlPlayer.ERROR_FILEFORM);
		}
		// Channels come from the file header, so a six-channel wav ends here with ERROR_FORMAT. An
		// MPEG stream with no frame at all leaves rate at 0 and fails here too.
		if (channels < 1 || channels > 2 || rate <= 0) {
			throw new DecodeException(FmlPlayer.ERROR_FORMAT);
		}
		// Fewer samples than channels means not one complete frame was decoded.
		if (size < channels) {
			throw new DecodeException(FmlPlayer.ERROR_FILEFORM);
		}
	}

	int frames() {
		return size / channels;
	}

	/**
	 * Compares bytes with the chars of an ASCII magic. Input too short returns false, so tiny
	 * files end as ERROR_FILEFORM.
	 */
	private static boolean startsWith(byte[] data, int offset, String magic) {
		if (data.length < offset + magic.length()) {
			return false;
		}
		for (int i = 0; i < magic.length(); i++) {
			if (data[offset + i] != magic.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private void add(short sample) {
		// Doubles the capacity when full, for example from 65536 to 131072, so adding stays cheap
		// on average.
		if (size == samples.length) {
			samples = Arrays.copyOf(samples, samples.length * 2);
		}
		samples[size++] = sample;
	}

	private void decodeOgg(byte[] data) throws DecodeException {
		SyncState sync = new SyncState();
		StreamState stream = new StreamState();
		Page page = new Page();
		Packet packet = new Packet();
		Info info = new Info();
		Comment comment = new Comment();
		DspState dsp = new DspState();
		Block block = new Block(dsp);

		sync.init();
		// The whole file goes into SyncState at once, so a pageout result of 0 means the data is
		// used up, not that more is needed.
		int index = sync.buffer(data.length);
		System.arraycopy(data, 0, sync.data, index, data.length);
		sync.wrote(data.length);

		// The three header packets come first: identification, comment and codebooks.
		if (sync.pageout(page) != 1) {
			throw new DecodeException(FmlPlayer.ERROR_FILEFORM);
		}
		stream.init(page.serialno());
		info.init();
		comment.init();
		if (stream.pagein(page) < 0 || stream.packetout(packet) != 1 || info.synthesis_headerin(comment, packet) < 0) {
			throw new DecodeException(FmlPlayer.ERROR_FILEFORM);
		}
		int headers = 1;
		// The identification header is already read. Pages are read until the comment and codebook
		// packets arrive. A negative pageout marks skipped bytes and is retried.
		while (headers < 3) {
			int result = sync.pageout(page);
			if (result == 0) {
				throw new DecodeException(FmlPlayer.ERROR_FILEFORM);
			}
			if (result < 0) {
				continue;
			}
			stream.pagein(page);
			while (headers < 3) {
				result = stream.packetout(packet);
				if (result == 0) {
					break;
				}
				if (result < 0 || info.synthesis_headerin(comment, packet) < 0) {
					throw new DecodeException(FmlPlayer.ERROR_FILEFORM);
				}
				headers++;
			}
		}
		channels = info.channels;
		rate = info.rate;
		dsp.synthesis_init(info);
		block.init(dsp);

		// synthesis_pcmout fills pcm[0] with one float array per channel and sets offsets to where
		// each channel's new samples begin.
		float[][][] pcm = new float[1][][];
		int[] offsets = new int[channels];
		boolean endOfStream = false;
		while (!endOfStream) {
			int result = sync.pageout(page);
			if (result == 0) {
				break;
			}
			if (result < 0) {
				continue;
			}
			stream.pagein(page);
			while (true) {
				result = stream.packetout(packet);
				if (result == 0) {
					break;
				}
				if (result < 0) {
					continue;
				}
				// A packet that fails synthesis is not fed to the DSP, but any decoded output is
				// still drained.
				if (block.synthesis(packet) == 0) {
					dsp.synthesis_blockin(block);
				}
				int count;
				while ((count = dsp.synthesis_pcmout(pcm, offsets)) > 0) {
					for (int i = 0; i < count; i++) {
						for (int c = 0; c < channels; c++) {
							// Floats are scaled by 32767 and clamped: 1.2f gives 39320, which
							// becomes 32767. Channels are written frame by frame, interleaved.
							int value = (int) (pcm[0][c][offsets[c] + i] * 32767f);
							add((short) Math.max(-32768, Math.min(32767, value)));
						}
					}
					// Marks count samples as consumed, so the next pcmout returns new ones.
					dsp.synthesis_read(count);
				}
			}
			// Decoding stops after the page flagged end of stream.
			endOfStream = page.eos() != 0;
		}
	}

	private void decodeMpeg(byte[] data) throws DecodeException {
		Bitstream bitstream = new Bitstream(new ByteArrayInputStream(data));
		Decoder decoder = new Decoder();
		try {
			Header header;
			while ((header = bitstream.readFrame()) != null) {
				SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
				// Rate and channels are taken from the first frame only.
				if (rate == 0) {
					rate = output.getSampleFrequency();
					channels = output.getChannelCount();
				}
				short[] buffer = output.getBuffer();
				for (int i = 0; i < output.getBufferLength(); i++) {
					add(buffer[i]);
				}
				// The frame must be closed before readFrame can read the next one.
				bitstream.closeFrame();
			}
		} catch (JavaLayerException | RuntimeException e) {
			// A damaged frame ends the track where it stands; a file without one good frame is
			// not audio.
			if (size == 0) {
				throw new DecodeException(FmlPlayer.ERROR_FILEFORM);
			}
		}
	}

	private void decodeWav(byte[] data) throws DecodeException {
		ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		int format = 0;
		int bits = 0;
		// Chunks start after the 12-byte RIFF header. Each chunk is a 4-byte id, a 4-byte
		// little-endian size, then the body.
		int pos = 12;
		while (pos + 8 <= data.length) {
			int chunkSize = buffer.getInt(pos + 4);
			int body = pos + 8;
			// In the fmt body, the format tag is at 0, channels at 2, rate at 4 and bits per
			// sample at 14.
			if (startsWith(data, pos, "fmt ") && body + 16 <= data.length) {
				format = buffer.getShort(body) & 0xffff;
				channels = buffer.getShort(body + 2);
				rate = buffer.getInt(body + 4);
				bits = buffer.getShort(body + 14);
			} else if (startsWith(data, pos, "data")) {
				// 1 is plain PCM, 0xfffe the extensible form that wraps it.
				if ((format != 1 && format != 0xfffe) || (bits != 8 && bits != 16)) {
					throw new DecodeException(FmlPlayer.ERROR_FORMAT);
				}
				// A negative size reads to the end of the array. Otherwise reading stops at the
				// array end, which covers truncated files.
				int end = chunkSize < 0 ? data.length : (int) Math.min(data.length, (long) body + chunkSize);
				if (bits == 16) {
					// A trailing odd byte is dropped.
					for (int i = body; i + 1 < end; i += 2) {
						add(buffer.getShort(i));
					}
				} else {
					for (int i = body; i < end; i++) {
						// Unsigned 8-bit samples are centred on 128: 0 becomes -32768, 128 becomes
						// 0 and 255 becomes 32512.
						add((short) (((data[i] & 0xff) - 128) << 8));
					}
				}
				return;
			}
			// An odd-sized chunk is followed by a pad byte: a chunk at 12 of size 5 has its body
			// at 20, and the next chunk starts at 26. Using long keeps huge sizes from
			// overflowing.
			long next = (long) body + chunkSize + (chunkSize & 1);
			if (chunkSize < 0 || next > data.length) {
				break;
			}
			pos = (int) next;
		}
		// Reached when no data chunk was found, or when the chunk list ran past the array.
		throw new DecodeException(FmlPlayer.ERROR_FILEFORM);
	}
}
