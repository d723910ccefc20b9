/*
 * Manages the patcher's files under a "PUB" directory, split into Temp for downloads in progress,
 * Resource for committed files and Patch for the saved patch description. Small state such as
 * patch data, the download list and the patch version is stored with Java serialization and read
 * back with getObject, which yields null when a file is missing or unreadable. Paths taken from
 * patch data go through resolveChild, so they cannot point outside their directory. A patch moves
 * from Temp into Resource through commitTempToResource, and isResourceValid checks both places by
 * MD5.
 */
package com.callalin.pub.bar;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class PatchFileManager {
    private static File baseDir = null;

    /**
     * Resolved once and cached, so a later change to the configured file root has no effect in
     * this process.
     */
    private static File getBaseDir(Context context) {
        if (baseDir == null) {
            baseDir = NXPatcher.getConfig().getFileRoot();
            if (baseDir == null) {
                baseDir = context.getExternalFilesDir(null);
            }
            baseDir = new File(baseDir, "PUB");
            PubLog.info("Default Directory : " + baseDir);
        }

        return baseDir;
    }

    /**
     * Each of the three directory getters creates its directory on demand and returns null only
     * when it cannot be created.
     */
    private static File getTempDir(Context context) {
        File tempDir = new File(getBaseDir(context), "Temp");
        if (!tempDir.exists() && !tempDir.mkdirs()) {
            return null;
        }

        return tempDir;
    }

    private static File getResourceDir(Context context) {
        File resourceDir = new File(getBaseDir(context), "Resource");
        if (!resourceDir.exists() && !resourceDir.mkdirs()) {
            return null;
        }

        return resourceDir;
    }

    private static File getPatchDir(Context context) {
        File patchDir = new File(getBaseDir(context), "Patch");
        if (!patchDir.exists() && !patchDir.mkdirs()) {
            return null;
        }

        return patchDir;
    }

    static long getFreeSpace(Context context) {
        return getBaseDir(context).getUsableSpace();
    }

    /**
     * Returns the file only if its canonical path lies inside base; ".." segments or symbolic
     * links that lead elsewhere yield null. The separator is added so that a sibling such as
     * "/x/Temp2" does not pass as being inside "/x/Temp".
     */
    private static File resolveChild(File base, String path) {
        File file = new File(base, path);
        try {
            String basePath = (base == null ? new File("") : base).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (!file.getCanonicalPath().startsWith(basePath)) {
                PubLog.error("Invalid path : " + path);
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Reports whether the parent exists afterwards; getTempFile does not check the result.
     */
    private static boolean ensureParentDir(File file) {
        File parent = file.getParentFile();
        return parent.exists() || parent.mkdirs();
    }

    /**
     * Overwrites the file with the serialized object; returns false for a null argument or any I/O
     * failure.
     */
    private static <T> boolean writeObject(T object, File file) {
        boolean result = false;

        if (object == null) {
            return false;
        }

        if (file == null) {
            return false;
        }

        try (FileOutputStream os = new FileOutputStream(file);
             ObjectOutputStream objectOutputStream = new ObjectOutputStream(os)) {
            objectOutputStream.writeObject(object);
            objectOutputStream.flush();
            objectOutputStream.close();

            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    static boolean savePatchData(Context context, PatchData data, boolean temp) {
        // temp selects Temp for a patch still being downloaded; otherwise Patch holds the accepted
        // one.
        File file = new File(temp ? getTempDir(context) : getPatchDir(context), "patchData");
        return writeObject(data, file);
    }

    static PatchData loadPatchData(Context context, boolean temp) {
        File file = new File(temp ? getTempDir(context) : getPatchDir(context), "patchData");
        return (PatchData) getObject(file);
    }

    static boolean saveDownloadInfo(Context context, List<NXPatcher.PatchFileInfo> info) {
        return writeObject(info, getDownloadInfoFile(context));
    }

    @SuppressWarnings("unchecked")
    static List<NXPatcher.PatchFileInfo> loadDownloadInfo(Context context) {
        return (List<NXPatcher.PatchFileInfo>) getObject(getDownloadInfoFile(context));
    }

    static void clearDownloadInfo(Context context) {
        deleteRecursively(getDownloadInfoFile(context));
    }

    private static File getDownloadInfoFile(Context context) {
        return new File(getTempDir(context), "download_files_info");
    }

    /**
     * Stored in Temp so that commitTempToResource carries it into Resource, where
     * getResourcePatchVersion reads it.
     */
    static boolean savePatchVersion(Context context, int version) {
        return writeObject(version, new File(getTempDir(context), "patch.version"));
    }

    static int getTempPatchVersion(Context context) {
        Integer version = (Integer) getObject(new File(getTempDir(context), "patch.version"));
        // A missing or unreadable file counts as version 0.
        return version == null ? 0 : version;
    }

    static int getResourcePatchVersion(Context context) {
        Integer version = (Integer) getObject(new File(getResourceDir(context), "patch.version"));
        return version == null ? 0 : version;
    }

    /**
     * The cast here is unchecked, so a file holding a different type fails only at the caller's
     * cast.
     */
    private static <T> T getObject(File file) {
        if (file == null) {
            return null;
        }
        T result = null;
        if (file.exists()) {
            try (FileInputStream is = new FileInputStream(file);
                 ObjectInputStream objectInputStream = new ObjectInputStream(is)) {
                result = (T) objectInputStream.readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Also creates the parent directories, so the returned path is ready for writing; a path that
     * leads outside Temp gives null.
     */
    static File getTempFile(Context context, String path) {
        if (path == null) {
            return null;
        }
        File tempFile = resolveChild(getTempDir(context), path);
        if (tempFile == null) {
            return null;
        }
        ensureParentDir(tempFile);
        return tempFile;
    }

    static File getResourceFile(Context context, String path) {
        if (path == null) {
            return null;
        }
        return resolveChild(getResourceDir(context), path);
    }

    static List<String> listResourceFiles(Context context) {
        return getRelativePaths(getResourceDir(context), null);
    }

    /**
     * Lists files, not directories, below dir as "/"-joined relative paths, such as "a/b.txt" for
     * Resource/a/b.txt, the same form that clearPatchFiles compares against. Returns null when dir
     * is missing or is not a directory.
     */
    private static List<String> getRelativePaths(File dir, String parent) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return null;
        }

        List<String> paths = new ArrayList<>();
        for (File f : dir.listFiles()) {
            String rel;
            if (parent == null || parent.length() <= 0) {
                rel = f.getName();
            } else {
                rel = parent + "/" + f.getName();
            }
            if (f.isDirectory()) {
                paths.addAll(getRelativePaths(f, rel));
            } else {
                paths.add(rel);
            }
        }
        return paths;
    }

    static void clearTempDir(Context context) {
        if (context != null) {
            clearDirectory(getTempDir(context));
        }
    }

    static void clearResourceDir(Context context) {
        if (context != null) {
            clearDirectory(getResourceDir(context));
        }
    }

    static void clearPatchDir(Context context) {
        if (context != null) {
            clearDirectory(getPatchDir(context));
        }
    }

    /**
     * Moves all of Temp's content, including patchData, download_files_info and patch.version,
     * into Resource, replacing files of the same name. It then empties Temp of anything that was
     * not moved.
     */
    static void commitTempToResource(Context context) {
        File tempDir = getTempDir(context);
        File resourceDir = getResourceDir(context);
        moveRecursively(tempDir, resourceDir);
        clearTempDir(context);
    }

    static void movePatchDataToPatch(Context context) {
        File dataFile = new File(getTempDir(context), "patchData");
        if (dataFile.exists()) {
            moveRecursively(dataFile, new File(getPatchDir(context), "patchData"));
        }
    }

    /**
     * A source directory is merged into an existing destination directory. A source file replaces
     * an existing destination file only after that file has been deleted.
     */
    private static void moveRecursively(File src, File dest) {
        if (src == null || dest == null) {
            return;
        }

        if (!src.exists()) {
            return;
        }

        if (src.isDirectory()) {
            if (dest.exists() || dest.mkdirs()) {
                for (File file : src.listFiles()) {
                    moveRecursively(file, new File(dest, file.getName()));
                }
            }
        } else {
            if (!dest.exists() || dest.delete()) {
                src.renameTo(dest);
            }
        }
    }

    private static void deleteRecursively(File path) {
        if (path == null) {
            return;
        }
        if (path.exists()) {
            if (path.isDirectory()) {
                for (File f : path.listFiles()) {
                    deleteRecursively(f);
                }
            }

            if (!path.delete()) {
                PubLog.error("Can't delete " + path.getPath());
            }
        }
    }

    /**
     * Deletes the directory's contents but keeps the directory itself.
     */
    private static void clearDirectory(File path) {
        if (path == null) {
            return;
        }
        if (path.exists() && path.isDirectory()) {
            if (path.listFiles() != null) {
                for (File f : path.listFiles()) {
                    deleteRecursively(f);
                }
            }
        }
    }

    /**
     * keeps holds relative paths in the same "/"-joined form that listResourceFiles returns; any
     * resource file not in it is deleted.
     */
    static void clearPatchFiles(Context context, Set<String> keeps) {
        for (String resourceFile : listResourceFiles(context)) {
            if (!keeps.contains(resourceFile)) {
                PubLog.debug("Delete " + resourceFile + " in resource directory");
                deleteRecursively(new File(getResourceDir(context), resourceFile));
            }
        }
    }

    /**
     * A resource counts as valid when the file at its path in Resource, or failing that in Temp,
     * has an MD5 equal to the expected hash, ignoring case. A missing file, a path leading outside
     * the directory or an unreadable file all give false.
     */
    static boolean isResourceValid(Context context, PatchResource resource) {
        boolean result = false;

        if (resource == null) {
            return false;
        }

        File f = resolveChild(getResourceDir(context), resource.getPath());
        if (f != null && f.exists() && resource.getHash().equalsIgnoreCase(computeMd5(f))) {
            result = true;
        } else {
            f = resolveChild(getTempDir(context), resource.getPath());
            if (f != null && f.exists() && resource.getHash().equalsIgnoreCase(computeMd5(f))) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Writes two lowercase hex digits per byte, so a 16-byte MD5 becomes 32 characters; a negative
     * byte such as -1 is written as "ff".
     */
    private static String toHex(byte[] array) {
        StringBuilder result = new StringBuilder(array.length * 2);
        for (byte b : array) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }

    /**
     * Returns null when hashing fails, so the hash comparison in isResourceValid then fails.
     */
    private static String computeMd5(File f) {
        String hash = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream is = new FileInputStream(f);
            byte[] buffer = new byte[16384];
            try {
                is = new DigestInputStream(is, md);
                //noinspection StatementWithEmptyBody
                while ((is.read(buffer)) > -1) {
                    // Reading through the DigestInputStream feeds every byte into md; the loop
                    // only drains the file in 16 KiB chunks.
                    ;
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }

            hash = toHex(md.digest());
            PubLog.debug(f.getPath() + " Hash : " + hash);
        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }
        return hash;
    }

    /**
     * Only removes files from Temp; committed files in Resource are never touched here.
     */
    static void deleteInvalidFile(Context context, String path) {
        if (path == null) {
            return;
        }

        File f = resolveChild(getTempDir(context), path);
        if (f != null && f.exists()) {
            PubLog.warn(f.getName() + " was deleted because it was invalid.");
            deleteRecursively(f);
        }
    }
}
