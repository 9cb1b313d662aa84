/*
 * Loads ZIP content into memory as a map from entry name to bytes, used here for render model
 * files. The stream constructor reads every regular entry and keeps the text of Readme.txt
 * separately. It gives up with a null map on an IO error or once loading has taken more than 5000
 * ms. loacDefault instead builds one shared instance from three bundled asset files and caches it
 * statically.
 */
package com.htc.vr.sdk;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class ZipFileUtils {

    private static final String TAG = "ZipFileUtils";
    /**
     * The stream constructor stores parser's result as is, so this is null after a null stream, an
     * IO error or a timeout.
     */
    HashMap<String, byte[]> fileMap = new HashMap<String, byte[]>();
    String readme = "None";
    /**
     * Shared instance cached by loacDefault; it is assigned before its files are loaded.
     */
    static ZipFileUtils defaultZip;

    /**
     * Called only from loacDefault, which fills the empty initial map itself.
     */
    private ZipFileUtils() {
    }

    @SuppressWarnings({"unused"})
    public ZipFileUtils(InputStream is) {
        // parser
        fileMap = parser(is);
    }

    /**
     * Returns null for a null stream, an IOException or once loading passes 5000 ms.
     */
    private HashMap<String, byte[]> parser(InputStream is) {
        Log.d(TAG, "ZipFileUtils::parser() Begin");

        HashMap<String, byte[]> rtn = null;
        if (is != null) {
            rtn = new HashMap<String, byte[]>();
            try {
                ZipInputStream zin = new ZipInputStream(is);
                byte[] buffer = new byte[1024];
                int count = 0;
                ZipEntry ze = null;
                byte[] data = null;

                // For avoiding system busy in the loading zip
                long begin_time = System.nanoTime() / 1000000L;
                long diff_time = 0;

                int zipFileSize = 0, resFileSize = 0, compFileSize = 0;
                Log.d(TAG, "ZipFileUtils::parser() loading");
                while ((ze = zin.getNextEntry()) != null) {
                    if (!ze.isDirectory()) {
                        if (ze.getName().equals("Readme.txt")) {
                            byte[] readme_context = new byte[1024];
                            int readLength;
                            while ((readLength = zin.read(readme_context)) > 0) {
                                // Each read replaces readme, so it keeps only the last chunk of up
                                // to 1024 bytes; the entry is then exhausted, and Readme.txt is
                                // stored below as an empty array.
                                readme = new String(readme_context, 0, readLength);
                                diff_time = (System.nanoTime() / 1000000L) - begin_time;
                                if (diff_time > 5000) {
                                    Log.e(TAG, "ZipFileUtils::parser() loading timeout!");
                                    zin.closeEntry();
                                    return null;
                                }
                            }
                        }

                        String name = ze.getName();
                        long zs = ze.getSize();
                        long zcs = ze.getCompressedSize();

                        // Prevent path traversal
                        if ( (name != null) &&
                             (name.contains("../") || name.contains("./")) ) {
                            Log.w(TAG, "ZipFileUtils::parser() : File["+name+"] in ZIP file is illegal.");
                            continue;
                        }

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        while ((count = zin.read(buffer, 0, buffer.length)) != -1) {
                            baos.write(buffer, 0, count);
                            diff_time = (System.nanoTime() / 1000000L) - begin_time;
                            if (diff_time > 5000) {
                                Log.e(TAG, "ZipFileUtils::parser() loading timeout!");
                                zin.closeEntry();
                                return null;
                            }
                        }
                        data = baos.toByteArray();
                        if (data == null) {
                            Log.d(TAG, "Load compFile [" + name + "] failure");
                        } else {
                            rtn.put(name, data);
                            // These running sizes feed only the log line after the loop.
                            compFileSize += (int) zcs;
                            resFileSize += data.length;
                            zipFileSize += (int) zs;
                        }
                        zin.closeEntry();
                    }

                    diff_time = (System.nanoTime() / 1000000L) - begin_time;
                    if (diff_time > 5000) {
                        Log.e(TAG, "ZipFileUtils::parser() loading timeout!");
                        zin.closeEntry();
                        return null;
                    }
                }
                Log.i(TAG, "Compress Data Info : FS = " + zipFileSize + " CPS = " + compFileSize + " RS = " + resFileSize);

            } catch (IOException e) {
                Log.d(TAG, "ZipFileUtils::parser() e = " + e);
                return null;
            }
        }
        Log.d(TAG, "ZipFileUtils::parser() End");
        return rtn;
    }

    static byte[] read(Context context, String add) {
        Log.i(TAG, "open " + add);
        // Sizes the buffer from available() and fills it with a single read; an IOException, such
        // as a missing asset, yields null.
        try (InputStream is = context.getAssets().open(add)) {
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            return buffer;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Later calls return the cached instance unchanged, without reading the assets again.
     */
    static ZipFileUtils loacDefault(Context context) {
        if (defaultZip != null) {
            return defaultZip;
        } else {
            defaultZip = new ZipFileUtils();
        }

        byte[] tmpArry;
        // Each file under rendermodels/vr_controller_tank_0_8/ is stored as
        // Overlay/vr_controller_tank_0_8 plus its extension, and a file that can't be read is
        // simply left out of the map.
        tmpArry = read(context, "rendermodels/" + "vr_controller_tank_0_8" + "/" + "vr_controller_tank_0_8" + ".mtl");
        if (tmpArry != null) {
            defaultZip.fileMap.put("Overlay/" + "vr_controller_tank_0_8" + ".mtl",tmpArry);
        }
        tmpArry = read(context, "rendermodels/" + "vr_controller_tank_0_8" + "/" + "vr_controller_tank_0_8" + ".obj");
        if (tmpArry != null) {
            defaultZip.fileMap.put("Overlay/" + "vr_controller_tank_0_8" + ".obj",tmpArry);
        }
        tmpArry = read(context, "rendermodels/" + "vr_controller_tank_0_8" + "/" + "vr_controller_tank_0_8" + ".png");
        if (tmpArry != null) {
            defaultZip.fileMap.put("Overlay/" + "vr_controller_tank_0_8" + ".png",tmpArry);
        }
        defaultZip.readme = "I am client testing render model file for Default";
        return defaultZip;
    }
}
