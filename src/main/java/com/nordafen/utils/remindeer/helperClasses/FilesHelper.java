/*
 * Static file utilities that report failure through boolean results instead of exceptions; the
 * backup code uses them to create, copy, check and delete files.
 */
package com.nordafen.utils.remindeer.helperClasses;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FilesHelper
{
    public static boolean deleteFile(String filePath)
    {
        File file = new File(filePath);
        return file.delete();
    }

    /**
     * Deletes everything inside a folder recursively but keeps the folder itself. It returns false
     * for a path that is not a directory and true for an empty one. The recursive call and the
     * delete sit left of && statusAll, so they still run after an earlier failure.
     */
    public static boolean deleteFolderContents(File folder)
    {
        boolean statusAll = false;
        if(folder.isDirectory())
        {
            statusAll = true;
            for(File file : folder.listFiles())
            {
                if(file.isDirectory())
                    statusAll = deleteFolderContents(file) && statusAll;

                statusAll = file.delete() && statusAll;
            }
        }
        return statusAll;
    }

    /**
     * Returns true only when the file did not exist and was created, so an existing file gives
     * false; missing parent folders are made first.
     */
    public static boolean createFile(String fileName)
    {
        boolean status = false;
        File newFile = new File(fileName);
        if(!newFile.exists())
        {
            if(createFilePath(fileName))
            {
                try
                {
                    status = newFile.createNewFile();
                }
                catch(IOException e)
                {}
            }
        }
        return status;
    }

    public static boolean createFilePath(String fileName)
    {
        boolean status = false;
        File file = new File(fileName);
        File dirs = file.getParentFile();
        if(!dirs.exists())
        {
            if(dirs.mkdirs())
                status = true;
        }
        else
            status = true;

        return status;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, creating or truncating the destination.
     * Any open or read error returns false; errors while closing are ignored and true is still
     * returned.
     */
    public static boolean copyFile(String srcFile, String dstFile) {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new FileInputStream(new File(srcFile));
            out = new FileOutputStream(new File(dstFile));

            byte[] buf = new byte[1024];
            int len;
            while((len = in.read(buf)) > 0)
                out.write(buf, 0, len);
        }
        catch(FileNotFoundException e)
        {
            return false;
        }
        catch(IOException e)
        {
            return false;
        }
        finally
        {
            try
            {
                if(in != null)
                    in.close();
                if(out != null)
                    out.close();
            }
            catch(IOException e)
            {}
        }
        return true;
    }

    public static boolean isFileExists(String file)
    {
        return new File(file).exists();
    }

    /**
     * Uri.fromFile produces a file-scheme URI for the path.
     */
    public static Uri getUriOfFile(String fileName)
    {
        File file = new File(fileName);
        return Uri.fromFile(file);
    }
}
