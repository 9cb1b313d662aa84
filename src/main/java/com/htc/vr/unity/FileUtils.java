/*
 * Extracts a zip archive, read from an asset file descriptor given at construction, into a folder
 * on disk. Both extract methods walk the entries in order and skip any whose canonical path falls
 * outside the destination. They create folders for directory entries and stream file entries out
 * through a 1 KB buffer. deployRenderModelAssets adds a cache check under the app files folder and
 * removes a partial extraction on failure. The no-argument constructor leaves the context and
 * descriptor null, so only the two-argument form suits these methods.
 */
package com.htc.vr.unity;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {
    private Context mContext;
    private AssetFileDescriptor mAssetFileDescriptor;

    private final static String TAG = "Java_FileUtils";

    public FileUtils() {
        Log.i(TAG, "constructor");
    }

    public FileUtils(Context context, AssetFileDescriptor assetFileDescriptor) {
        Log.i(TAG, "constructor");
        mContext = context;
        mAssetFileDescriptor = assetFileDescriptor;
    }

    /**
     * Returns true once all entries are handled and false on any I/O error; destFolderPath is
     * joined to entry names by plain concatenation, so it needs a trailing separator.
     */
    public boolean doUnZIPAndDeploy(String destFolderPath) {
        ZipInputStream zipis = null;
        ZipEntry ze = null;

        try {
            zipis = new ZipInputStream(mAssetFileDescriptor.createInputStream());
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "can't load ZIP file");
            return false;
        }

        byte[] buffer = new byte[1024];

        try {
            while ((ze = zipis.getNextEntry()) != null) {
                String fileName = ze.getName();
                String fullFileName = destFolderPath + fileName;
                // Canonical form resolves ".." and links, e.g. entry "../x" under "/d/a/" becomes
                // "/d/x", which fails the prefix test below and is skipped.
                String canonicalPath = new File(fullFileName).getCanonicalPath();

                // reject entries that resolve outside the destination folder
                if (!canonicalPath.startsWith(new File(destFolderPath).getCanonicalPath() + File.separator)) {
                    Log.w(TAG, "file name = " + fileName + " illegal, absolute path = " + canonicalPath);
                    continue;
                }

                if (ze.isDirectory()) {
                    File dir = new File(destFolderPath + fileName);
                    dir.mkdirs();
                    Log.i(TAG, "mkdir -> " + destFolderPath + fileName);
                }
                else {
                    // Overwrites any existing file; its parent folder must already exist, for
                    // example from an earlier directory entry, or this throws and ends the
                    // extraction.
                    FileOutputStream fos = new FileOutputStream(destFolderPath + fileName);
                    Log.i(TAG, "output -> " + destFolderPath + fileName);

                    int len = 0;

                    while ((len = zipis.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }

                    fos.close();
                    zipis.closeEntry();
                }
            }

        }
        catch (IOException e) {
            Log.e(TAG, "uncompressed ZIP file fails");
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                // Runs on success and failure; zipis is non-null here because a failed open
                // returned earlier.
                zipis.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    public String deployRenderModelAssets(String renderModelName) {
        // Example: name "ctrl" gives <filesDir>/rendermodel/ctrl/, with the trailing slash needed
        // for the concatenation below.
        String destFolderPath = mContext.getFilesDir() + "/rendermodel/" + renderModelName + "/";

        File dataFile = new File(destFolderPath);

        // An existing folder counts as already deployed and is returned without checking its
        // contents; a plain file with that name is deleted so extraction can proceed.
        if(dataFile.exists()) {
            if(dataFile.isDirectory()) {
                Log.i(TAG, destFolderPath + " exist, skip it");
                return destFolderPath;
            }
            else {
                Log.e(TAG, "is not a folder, delete!");
                dataFile.delete();
            }
        }
        ZipInputStream zipis = null;
        ZipEntry ze = null;

        try {
            zipis = new ZipInputStream(mAssetFileDescriptor.createInputStream());
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "can't load ZIP file");
            // Empty string, not null, signals failure to the caller.
            return "";
        }

        byte[] buffer = new byte[1024];

        Log.i(TAG, "Unzip folder -> " + destFolderPath);

        try {
            while ((ze = zipis.getNextEntry()) != null) {
                String fileName = ze.getName();
                String fullFileName = destFolderPath + fileName;
                String canonicalPath = new File(fullFileName).getCanonicalPath();

                // reject entries that resolve outside the destination folder
                if (!canonicalPath.startsWith(new File(destFolderPath).getCanonicalPath() + File.separator)) {
                    Log.w(TAG, "file name = " + fileName + " illegal, absolute path = " + canonicalPath);
                    continue;
                }

                if (ze.isDirectory()) {
                    File dir = new File(destFolderPath + fileName);
                    dir.mkdirs();
                    Log.i(TAG, "mkdir -> " + destFolderPath + fileName);
                }
                else {
                    FileOutputStream fos = new FileOutputStream(destFolderPath + fileName);
                    Log.i(TAG, "output -> " + destFolderPath + fileName);

                    int len = 0;

                    while ((len = zipis.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }

                    fos.close();
                    zipis.closeEntry();
                }
            }

        }
        catch (IOException e) {
            Log.e(TAG, "uncompressed ZIP file fails");
            e.printStackTrace();

            // The folder and what was extracted into it go, so the next call extracts anew.
            deleteFolder(dataFile);

            return "";
        }
        finally {
            try {
                zipis.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Success returns the folder path, which is also what the existence check looks for on the
        // next call.
        return destFolderPath;
    }

    /**
     * Depth first: listFiles gives null for a plain file, so recursion stops there, and each
     * folder is deleted only after its children; failed deletes are ignored.
     */
    private static void deleteFolder(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolder(child);
            }
        }
        file.delete();
    }
}
