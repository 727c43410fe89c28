package com.crystal.geart3d;

/**
 * PCM Wav Format:
 * 
 * <pre>
 * -----------------------------------
 * Format    	Size		Value
 * -----------------------------------
 * RIFF     	4 Bytes		char RIFF[4];
 * 
 * ChunkSize	4 Bytes		int ChunkSize;
 * 
 * WAVE     	4 Bytes		char WAVE[4];
 * 
 * fmt      	4 Bytes		char fmt[4];
 * 
 * Subchunk1Size4	Bytes		int Subchunk1Size;
 * 
 * AudioFormat	2 Bytes	short PCM 1				short AudioFormat;
 *  		     			short Linear quantization		16
 *   			 		short Non PCM			45680
 *     	
 * NumChannels		2 Bytes		short mono 1			short NumChannels;
 * 				   			stereo 2
 * 
 * SampleRate		4 Bytes		int SampleRate;
 * 
 * ByteRate		4 Bytes		int ByteRate;
 * 
 * BlockAlign		2 Bytes		short BlockAlign;
 * 
 * BitsPerSample	2 Bytes		short (Bit by Bit)
 * 
 * data			4 Bytes		char data[4];
 *
 * Subchunk2Size	4 Byte		int Subchunk2Size;
 * -----------------------------------
 * </pre>
 */
public class GTWavePCMHeader
{
	/**
	 * Canonical PCM WAV header length: 12-byte RIFF header, 24-byte fmt chunk and 8-byte data
	 * chunk header.
	 */
	public static final int headerSize = 44;
	public static final byte[] RIFF = { 'R', 'I', 'F', 'F' };
	public static final byte[] WAVE = { 'W', 'A', 'V', 'E' };
	public static final byte[] fmt = { 'f', 'm', 't', ' ' };
	/**
	 * Used as the fmt chunk size; 16 bytes is the standard size for plain PCM.
	 */
	public static final int PCM = 16;
	/**
	 * AudioFormat 1 means uncompressed linear PCM; this field is not final.
	 */
	public static short PCM_AudioFormat = 1;
	public static final byte[] data = { 'd', 'a', 't', 'a' };

	/**
	 * Per-file values; ChunkSize is normally 36 plus Subchunk2Size.
	 */
	public int ChunkSize;
	public short NumChannels;
	public int SampleRate;
	/**
	 * ByteRate normally equals SampleRate * NumChannels * BitsPerSample / 8.
	 */
	public int ByteRate;
	public short BlockAlign;
	public short BitsPerSample;
	public int Subchunk2Size;
}
