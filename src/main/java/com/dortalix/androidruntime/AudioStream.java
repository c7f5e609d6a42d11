/*
 * Groups a file name with a byte offset and a byte length in that file, all three set by the
 * constructor.
 */
package com.dortalix.androidruntime;

public class AudioStream
{
    public String mFilename = null;
    public long mDataOffset = 0;
    public long mDataLength = 0;

    public AudioStream(String filename, long dataOffset, long dataLength)
    {
        mFilename = filename;
        mDataOffset = dataOffset;
        mDataLength = dataLength;
    }
}
