/*
 * Keeps one game save blob in the app's private file "slam_autosave" and downloads a remote XML
 * file, keeping a local copy when the version in its "<?slam" header is newer than the caller's.
 * LinkWithNDK passes this instance to the native initializeNDK. Every I/O failure is caught inside
 * each method and reported as false or null instead of being thrown.
 */
package com.dortalix.androidruntime;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AutoSave
{
    private SlamActivity mActivity = null;

    public AutoSave(SlamActivity app)
    {
        mActivity = app;
    }

    public void LinkWithNDK()
    {
        initializeNDK(this);
    }

    private native void initializeNDK(AutoSave jniAutoSave);

    /**
     * A missing file makes openFileInput throw FileNotFoundException, which is an IOException, so
     * it gives false just like a zero-length file does.
     */
    private boolean does_file_exist()
    {
        boolean bExists = false;
        try
        {
            FileInputStream fis = mActivity.openFileInput("slam_autosave");
            long length = fis.getChannel().size();
            fis.close();

            if (length > 0L)
                bExists = true;
        }
        catch(IOException err)
        {
        }

        return bExists;
    }

    /**
     * The array is sized from the file's current length, and null is returned when the file cannot
     * be opened.
     */
    private byte[] load_data(int exlength)
    {
        byte[] cleardata = null;


        try
        {
            FileInputStream fis = mActivity.openFileInput("slam_autosave");
            long length = fis.getChannel().size();

            cleardata= new byte[(int)length];
            fis.read(cleardata);

            fis.close();
        }
        catch(IOException err)
        {
        }

        return cleardata;
    }

    private boolean save_data(byte[] game_data)
    {
        boolean bDidSave = false;

        try
        {
            // MODE_PRIVATE replaces any earlier save instead of appending to it.
            FileOutputStream fos = mActivity.openFileOutput("slam_autosave", Context.MODE_PRIVATE);
            // The inner finally closes the stream even when the write fails, and the outer catch
            // then turns that failure into false.
            try
            {
                fos.write(game_data);
            }
            finally
            {
                fos.close();
            }

            bDidSave = true;

        }
        catch(IOException err)
        {
        }

        return bDidSave;
    }

    // Download a remote XML file and compare its version number with the given one.  If the remote version is newer then store it
    private boolean get_remote_xml_if_newer(String url_filename, float current_version)
    {
        HttpURLConnection urlConnection = null;
        try
        {
            URL url = new URL(url_filename);
            urlConnection = (HttpURLConnection) url.openConnection();

            BufferedInputStream remotein = new BufferedInputStream(urlConnection.getInputStream(), 16384);
            // The buffer holds at most 255999 bytes of content, because one byte is kept for the
            // terminator.
            byte[] data = new byte[256000];
            int dataOffset = 0;
            int length;

            while (true)
            {
                //---- Keep room for the null terminator
                int room = data.length - 1 - dataOffset;
                // A full buffer is followed by one extra read: a byte means the file is bigger
                // (for example, 300000 bytes), so the download is dropped; -1 means it fit
                // exactly.
                if (room <= 0)
                {
                    //---- The remote file does not fit in the buffer
                    if (remotein.read() > -1)
                    {
                        remotein.close();
                        return false;
                    }
                    break;
                }

                length = remotein.read(data, dataOffset, Math.min(16384, room));
                if (length < 0)
                    break;

                dataOffset += length;
            }

            //---- Make sure to null terminate the string
            data[dataOffset] = 0;

            //---- Parse the XML file looking for the "<?slam" tag
            int i, c;
            // This stays 0.0 when no tag or version is found, so nothing is stored unless
            // current_version is below zero.
            float remote_version = 0.0f;

            for (i=0; i<dataOffset; i++)
            {
                //---- Look for "<?slam"
                if (data[i] == '<')
                {
                    if ( (i+5 < dataOffset) && (data[i+1] == '?') && (data[i+2] == 's') && (data[i+3] == 'l') && (data[i+4] == 'a') && (data[i+5] == 'm'))
                    {
                        // This skips the six characters of "<?slam" plus one more, normally the
                        // space before the attributes.
                        i += 7;
                        for ( ; i<dataOffset; i++)
                        {
                            // Look for "?>"
                            if ( (data[i] == '?') && (i < dataOffset) && (data[i+1] == '>'))
                                break;

                            // Look for "version=\"n.n\"
                            if ( (data[i] == 'v') && (i+7 < dataOffset) && (data[i+1] == 'e') && (data[i+2] == 'r') && (data[i+3] == 's') && (data[i+4] == 'i') && (data[i+5] == 'o') && (data[i+6] == 'n'))
                            {
                                //---- Skip the version tag and any junk before the string (ie "version="1.1">"
                                i += 8;
                                // c is -1 until the opening quote is seen and then holds the first
                                // digit's index; for version="1.2" the closing quote gives length
                                // 3 and the value 1.2f. Setting i past dataOffset ends the scan.
                                for (c= -1; i<dataOffset; i++)
                                {
                                    // Look for the end of the version number
                                    if ( data[i] == '>')
                                        break;

                                    // look for the double quotes
                                    if (data[i] == '\"')
                                    {
                                        if (c == -1)
                                        {
                                            c = i+1;
                                        }
                                        else
                                        {
                                            String version_str = new String(data, c, i-c);
                                            remote_version = Float.valueOf(version_str);
                                            i=dataOffset+1;
                                            break;
                                        }
                                    }
                                }

                                break;
                            }
                        }

                        break;
                    }
                }
            }

            //---- Store the remote xml file locally
            if (remote_version > current_version)
            {
                String path = url.getPath();
                // The local file takes its name from the last segment of the URL path, so
                // "/data/levels.xml" is saved as "levels.xml".
                FileOutputStream localXMLFile = mActivity.openFileOutput(path.substring(path.lastIndexOf('/') + 1), Context.MODE_PRIVATE);
                try
                {
                    // Only the received bytes are written, not the added terminator.
                    localXMLFile.write(data, 0, dataOffset);
                }
                finally
                {
                    localXMLFile.close();
                }
                return true;
            }


        }
        catch (IOException | NumberFormatException e)
        {
            // A version string that is not a number throws NumberFormatException, and it ends in
            // false just like a network error.
            e.printStackTrace();
        }
        finally
        {
            //---- Closes the remote stream too
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return false;
    }

}
