/*
 * Stand-in for the APK expansion zip library's ZipResourceFile (not served by any registry): only the
 * members this project calls. It reads the zip's central directory and serves stored (uncompressed)
 * entries as AssetFileDescriptors over the zip file at their data offset.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public class ZipResourceFile
{
    private static final int END_OF_CENTRAL_DIRECTORY = 0x06054b50;
    private static final int CENTRAL_DIRECTORY_ENTRY = 0x02014b50;
    private static final int LOCAL_HEADER_SIZE = 30;
    private static final int STORED = 0;

    private final File mZipFile;
    // entry name -> { data offset, length }
    private final HashMap<String, long[]> mStoredEntries = new HashMap<String, long[]>();

    public ZipResourceFile(String zipFileName) throws IOException
    {
        mZipFile = new File(zipFileName);
        RandomAccessFile zip = new RandomAccessFile(mZipFile, "r");
        try
        {
            // The end of central directory record: 22 bytes and a comment of up to 65535 bytes
            int tailLength = (int)Math.min(zip.length(), 22 + 65535);
            ByteBuffer tail = read(zip, zip.length() - tailLength, tailLength);
            int end = tailLength - 22;
            while ((end >= 0) && (tail.getInt(end) != END_OF_CENTRAL_DIRECTORY))
                end--;
            if (end < 0)
                throw new IOException("Not a zip file: " + zipFileName);

            int entries = tail.getShort(end + 10) & 0xffff;
            int directorySize = tail.getInt(end + 12);
            long directoryOffset = tail.getInt(end + 16) & 0xffffffffL;
            ByteBuffer directory = read(zip, directoryOffset, directorySize);

            int position = 0;
            for (int i = 0; i < entries; i++)
            {
                if (directory.getInt(position) != CENTRAL_DIRECTORY_ENTRY)
                    throw new IOException("Bad central directory in " + zipFileName);

                int method = directory.getShort(position + 10) & 0xffff;
                long compressedSize = directory.getInt(position + 20) & 0xffffffffL;
                int nameLength = directory.getShort(position + 28) & 0xffff;
                int extraLength = directory.getShort(position + 30) & 0xffff;
                int commentLength = directory.getShort(position + 32) & 0xffff;
                long localHeaderOffset = directory.getInt(position + 42) & 0xffffffffL;
                byte[] name = new byte[nameLength];
                directory.position(position + 46);
                directory.get(name);

                if (method == STORED)
                {
                    ByteBuffer localHeader = read(zip, localHeaderOffset, LOCAL_HEADER_SIZE);
                    long dataOffset = localHeaderOffset + LOCAL_HEADER_SIZE + (localHeader.getShort(26) & 0xffff) + (localHeader.getShort(28) & 0xffff);
                    mStoredEntries.put(new String(name, "UTF-8"), new long[] { dataOffset, compressedSize });
                }

                position += 46 + nameLength + extraLength + commentLength;
            }
        }
        finally
        {
            zip.close();
        }
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException
    {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public AssetFileDescriptor getAssetFileDescriptor(String assetPath)
    {
        long[] entry = mStoredEntries.get(assetPath);
        if (entry == null)
            return null;

        try
        {
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(mZipFile, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry[0], entry[1]);
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
