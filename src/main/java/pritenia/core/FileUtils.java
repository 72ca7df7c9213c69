package pritenia.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Contains file related methods such as creating archive files.
 */
public class FileUtils
{
    /**
     * Every archive written by zipTarAndTxtFilesWithPasswordAtPath uses this one password.
     */
    private static char[] ZIPPASSWORD = "ZIP_PASSWORD_PLACEHOLDER".toCharArray();

    /**
     * Compresses the received folder into a password protected zip file using AES-256 encryption.
     * @param fromFolderPath The folder path to zip.
     * @param toPath The path to output the new zip file.
     * @return Returns true if the folder was zipped successfully, false if it failed.
     */
    public static boolean zipTarAndTxtFilesWithPasswordAtPath(String fromFolderPath, String toPath)
    {
        // No extension filter is applied in this method; every file in the folder goes into the
        // archive.
        File file = new File(fromFolderPath);

        // Initiate ZipParameters which will be used to set password and other properties.
        ZipParameters zipParameters = new ZipParameters();

        // Set encryption method to AES.
        zipParameters.setEncryptFiles(true);
        zipParameters.setEncryptionMethod(EncryptionMethod.AES);

        // Set AES encryption strength.
        zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);

        // Zip the supplied folder path into the supplied file path.
        if (file.isDirectory())
        {
            // addFolder makes the folder itself the top entry. Any failure is logged and reported
            // as false, and nothing here removes a partly written file.
            try
            {
                // Create the ZipFile object.
                ZipFile zipFile = new ZipFile(toPath, ZIPPASSWORD);

                // Add files to the zip file.
                zipFile.addFolder(file, zipParameters);
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // A path that is not a directory gives false without creating an archive.
        return false;
    }

    /**
     * Zips all files at the folder path and places it at toPath (file extension doesn't matter in this case).
     * @param fromFolderPath The folder path to be zipped.
     * @param toPath The path to output the zip file.
     * @return Returns true if the folder was zipped successfully, false if it failed.
     */
    public static boolean zipAllFilesAtPath(String fromFolderPath, String toPath)
    {
        // A plain file becomes one entry named after its last path segment; a folder is zipped
        // recursively.
        File folder = new File(fromFolderPath);

        try
        {
            BufferedInputStream origin = null;
            // toPath is opened first, so it exists even if reading the input then fails.
            FileOutputStream dest = new FileOutputStream(toPath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

            if (folder.isDirectory() == false)
            {
                int BUFFER = 2048;
                byte data[] = new byte[BUFFER];

                FileInputStream fi = new FileInputStream(fromFolderPath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(getLastPathComponent(fromFolderPath));
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1)
                {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            else
            {
                zipSubFolder(out, folder, folder.getParent().length());
            }

            // Closing writes the zip central directory; without it the archive can't be read.
            out.close();
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Compresses the .tar, .txt and .0 to .4 files of a folder and its subfolders recursively.
     * @param out The Zip output stream.
     * @param folder The folder to zip.
     * @param basePathLength The base path to use in producing output folder zip folder/file structure.
     * @throws IOException Thrown if encountered problem compressing the folder.
     */
    private static void zipTarAndTxtInSubFolder(ZipOutputStream out, File folder, int basePathLength) throws IOException
    {
        final int BUFFER = 2048;

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList)
        {
            if (file.isDirectory())
            {
                zipTarAndTxtInSubFolder(out, file, basePathLength);
            }
            else
            {
                String extension = FileUtils.getFileExt(file.getName());

                if ( !extension.equals("tar") && !extension.equals("txt") && !extension.equals("0") && !extension.equals("1") && !extension.equals("2") &&
                        !extension.equals("3") && !extension.equals("4") )
                {
                    continue;
                }

                byte[] data = new byte[BUFFER];
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath.substring(basePathLength);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);
                relativePath = relativePath.startsWith("/") ? relativePath.replaceFirst("/", "") : relativePath;
                ZipEntry entry = new ZipEntry(relativePath);
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1)
                {
                    out.write(data, 0, count);
                }
                origin.close();
            }
        }
    }

    /**
     * Compresses a folder and any files in subfolders recursively.
     * @param out The Zip output stream.
     * @param folder The folder to zip.
     * @param pathLength The base path to use in producing output folder zip folder/file structure.
     * @throws IOException Thrown if encountered problem compressing the folder.
     */
    private static void zipSubFolder(ZipOutputStream out, File folder, int pathLength) throws IOException
    {
        final int BUFFER = 2048;

        // The loop needs a non-null array; listFiles returns null when a folder can't be listed.
        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList)
        {
            if (file.isDirectory())
            {
                // Subfolders reuse the same base length so entries keep their full relative path;
                // empty folders get no entry.
                zipSubFolder(out, file, pathLength);
            }
            else
            {
                byte[] data = new byte[BUFFER];
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath.substring(pathLength);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);
                // A leading slash is dropped so entry names are relative; as a regex "/" matches
                // only itself.
                relativePath = relativePath.startsWith("/") ? relativePath.replaceFirst("/", "") : relativePath;
                ZipEntry entry = new ZipEntry(relativePath);
                out.putNextEntry(entry);
                int count;
                while ((count = origin.read(data, 0, BUFFER)) != -1)
                {
                    out.write(data, 0, count);
                }
                // Each input stream is closed after copying; ZipOutputStream closes the entry on
                // the next putNextEntry or on close.
                origin.close();
            }
        }
    }

    /**
     * Returns the last part of a path.
     * @param path The path to extract the last part of.
     * @return The last part of the path after the last slash.
     */
    private static String getLastPathComponent(String path)
    {
        // Splits on "/" only; "a/b/" gives "b" because trailing empty parts are dropped, and "/"
        // alone yields no segments.
        String[] segments = path.split("/");
        if (segments.length == 0)
            return "";
        return segments[segments.length - 1];
    }

    /**
     * Gets the file extension of the received file name.
     * @param fileName The file name to get the file extension from.
     * @return The file's extension.
     */
    public static String getFileExt(String fileName)
    {
        // With no dot lastIndexOf is -1 and the whole name comes back; "a.tar.gz" gives "gz".
        return fileName.substring((fileName.lastIndexOf(".") + 1), fileName.length());
    }

}
