/*
 * Builds a zip from a file or folder tree while recording each file's entry name, size and MD5,
 * and extracts a zip into a target folder. compress walks the tree through addFileToZip and
 * returns the collected FileInfo list, or null on an I/O error. decompress checks every entry path
 * with checkInsideDir before creating folders or writing bytes, and returns false on the first I/O
 * error, including an entry that points outside the target.
 */
package com.crystal.geart3d;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class GTZip
{
    /**
     * Shared by the output stream buffer and by each chunk read and written in decompress.
     */
    private static int BUFFER_SIZE = 2 * 1024;
    public static class FileInfo
    {
        public String name;
        public int    size;
        public byte[] md5;
        FileInfo(String name)
        {
            this.name = name;
            this.size = 0;
        }
    }

    // --------------------------------------------------------------------------
    private static void addFileToZip(String fileName, ZipOutputStream zos, String parent, Vector<FileInfo> fileArray) throws IOException
    {
        File dir = new File(fileName);
        if (dir.isDirectory())
        {
            ZipEntry ze = new ZipEntry(parent + dir.getName() + '/');
            zos.putNextEntry(ze);
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                addFileToZip(fileName + File.separator + files[i].getName(),
                        zos, ze.getName(), fileArray);
            }
        }
        else if (dir.isFile())
        {
            ZipEntry ze = new ZipEntry(parent + dir.getName());
            zos.putNextEntry(ze);
            // Each file is read whole into memory, so it must fit in one array of at most int
            // range.
            byte[] buffer = new byte[(int) dir.length()];
            FileInputStream fis = new FileInputStream(dir);
            try
            {
                fis.read(buffer);
            }
            finally
            {
                fis.close();
            }
            zos.write(buffer, 0, buffer.length);
            zos.closeEntry();
            // A digest failure is only printed: the file stays in the zip but gets no FileInfo.
            try
            {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(buffer);
                byte[] md5 = md.digest();
                FileInfo fi = new FileInfo(ze.getName());
                fi.size = buffer.length;
                fi.md5 = md5;
                fileArray.add(fi);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    // --------------------------------------------------------------------------
    public static Vector<FileInfo> compress(String srcFile, String destFile)
    {
        Vector<FileInfo> files = new Vector<FileInfo>();

        try
        {
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(destFile), BUFFER_SIZE));
            addFileToZip(srcFile, zos, "", files);
            zos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A null result tells the caller the zip could not be written.
            files = null;
        }

        return files;
    }

    // --------------------------------------------------------------------------
    private static void checkInsideDir(String destDir, String path) throws IOException
    {
        // Canonical paths resolve .. and links, so an entry such as ../x inside /t resolves to /x
        // and is rejected. The trailing separator keeps /t2 from passing as inside /t. The target
        // folder itself is allowed.
        File base = new File(destDir + File.separator).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        String basePath = base.getPath();
        if (!basePath.endsWith(File.separator))
        {
            basePath = basePath + File.separator;
        }
        if (!target.equals(base) && !target.getPath().startsWith(basePath))
        {
            throw new IOException("Zip entry outside target directory: " + path);
        }
    }

    // --------------------------------------------------------------------------
    @SuppressWarnings("unchecked")
    public static boolean decompress(String srcZipFile, String destDir)
    {
        try
        {
            ZipFile zf = new ZipFile(srcZipFile);
            Enumeration<ZipEntry> zem = (Enumeration<ZipEntry>) zf.entries();
            while (zem.hasMoreElements())
            {
                ZipEntry ze = zem.nextElement();
                if (ze.isDirectory())
                {
                    String entryName = ze.getName();
                    // The trailing slash that marks a folder entry is dropped before building the
                    // path.
                    String dir = destDir + File.separator
                            + entryName.substring(0, entryName.length() - 1);
                    checkInsideDir(destDir, dir);
                    new File(dir).mkdirs();
                }
                else
                {
                    String file = destDir + "/" + ze.getName();
                    checkInsideDir(destDir, file);
                    // An archive may hold files without entries for their folders.
                    new File(file).getParentFile().mkdirs();
                    byte[] buffer = new byte[BUFFER_SIZE];
                    BufferedInputStream bis = new BufferedInputStream(
                            zf.getInputStream(ze), BUFFER_SIZE);
                    BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(file), BUFFER_SIZE);
                    while (true)
                    {
                        int count = bis.read(buffer, 0, BUFFER_SIZE);
                        if (count == -1)
                        {
                            bis.close();
                            bos.close();
                            break;
                        }
                        bos.write(buffer, 0, count);
                    }
                }
            }
            zf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }

        // Reached only if every entry was checked and written without an I/O error.
        return true;
    }
}
