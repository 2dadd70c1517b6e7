package app.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public abstract class FileUtil {

    // Copies through a ".cp" temp file, resuming from its current length, then renames it.
    public static boolean copyFileIfNeeded(Context context, String sourcePath, String destPath, boolean overwrite, boolean isAsset) {
        boolean success = false;
        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            File file = new File(destPath);
            // A directory at destPath must be deleted first; if that fails the copy gives up.
            if (file.exists() && file.isDirectory() && !file.delete()) {
                return false;
            }
            long size;
            // The asset is opened once only to measure it with available() and is closed again
            // before copying.
            if (isAsset) {
                InputStream asssetInput = context.getApplicationContext().getAssets().open(sourcePath);
                size = (long) asssetInput.available();
                asssetInput.close();
            } else {
                size = new File(sourcePath).length();
            }
            // A destination whose length differs from the source is treated as incomplete and
            // removed.
            if (file.exists() && file.length() != size && !file.delete()) {
                return false;
            }
            // An existing destination of matching size counts as done unless overwrite is set.
            if (file.exists() && !overwrite) {
                return true;
            }
            if (file.exists() && !file.delete()) {
                return false;
            }
            // A leftover .cp file from an interrupted copy is resumed: its length is how many
            // source bytes are skipped.
            File tmpFile = new File(destPath + ".cp");
            long fileSize = 0;
            if (!tmpFile.exists()) {
                File parentDir = new File(tmpFile.getParent());
                // Creates the parent when it is missing, or when a file occupying its name could
                // be deleted.
                if (!parentDir.exists() || (!parentDir.isDirectory() && parentDir.delete())) {
                    parentDir.mkdirs();
                }
                tmpFile.createNewFile();
            } else {
                fileSize = tmpFile.length();
            }
            // Append mode keeps the bytes already copied; e.g. 1536 bytes in the .cp file means
            // the source is read from offset 1536.
            outputStream = new BufferedOutputStream(new FileOutputStream(tmpFile, true));
            int num;
            byte[] buffer = new byte[512];
            if (isAsset) {
                inputStream = new BufferedInputStream(context.getApplicationContext().getAssets().open(sourcePath));
            } else {
                inputStream = new BufferedInputStream(new FileInputStream(new File(sourcePath)));
            }
            inputStream.skip(fileSize);
            while (true) {
                num = inputStream.read(buffer);
                if (num == -1) {
                    break;
                }
                outputStream.write(buffer, 0, num);
            }
            outputStream.flush();
            String oldName = tmpFile.getAbsolutePath();
            // Cutting the 3-character ".cp" suffix gives destPath back: /a/b.db.cp becomes
            // /a/b.db. A failed rename returns false.
            success = tmpFile.renameTo(new File(oldName.substring(0, oldName.length() - 3)));
        } catch (IOException e4) {
            // A failure before the source opened returns false at once; later failures close both
            // streams and return false, leaving the .cp file for the next resume.
            if (inputStream == null) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e6) {
                    }
                }
                return success;
            }
        } catch (Throwable th) {
            // outputStream is opened before inputStream, so a non-null inputStream means both are
            // open.
            if (inputStream != null) {
                try {
                    inputStream.close();
                    outputStream.close();
                } catch (IOException e5) {
                }
            }
            throw th;
        }
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
        }
        return success;
    }

    public static byte[] readBytesFromPath(String path) throws IOException {
        return AssetFileReader.INSTANCE.readBytesFromPath(path);
    }

    public static byte[] readAssetBytes(Context context, String path) throws IOException {
        return AssetFileReader.INSTANCE.readAssetBytes(context, path);
    }

    /**
     * Decodes with the platform default charset. On an I/O failure the text read so far is
     * returned, possibly empty.
     */
    public static String readAssetText(Context context, String path) {
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        BufferedInputStream inputStream = null;
        try {
            byte[] buffer = new byte[512];
            inputStream = new BufferedInputStream(context.getAssets().open(path));
            while (true) {
                int readNum = inputStream.read(buffer);
                if (readNum == -1) {
                    break;
                }
                builder.write(buffer, 0, readNum);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            throw th;
        }
        return builder.toString();
    }

    /**
     * Lines are joined without separators, so line breaks are lost. An unknown charset name raises
     * an IOException and the result is the empty string.
     */
    public static String readAssetTextWithCharset(Context context, String path, String charset) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(path), charset));
            StringBuilder builder = new StringBuilder();
            
            // The return inside the loop still passes through finally, which closes the reader.
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    builder.append(line);
                } else {
                    return builder.toString();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return "";
    }

    public static List<String> listAssets(Context context, String path) throws IOException {
        return AssetFileReader.INSTANCE.listAssets(context, path);
    }

    /**
     * A missing file throws FileNotFoundException, an IOException, so the result is empty rather
     * than an exception.
     */
    public static String readFileText(String path) {
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        BufferedInputStream inputStream = null;
        try {
            byte[] buffer = new byte[512];
            inputStream = new BufferedInputStream(new FileInputStream(new File(path)));
            while (true) {
                int length = inputStream.read(buffer);
                if (length == -1) {
                    break;
                }
                builder.write(buffer, 0, length);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            throw th;
        }
        return builder.toString();
    }

    /**
     * A null, empty or nonexistent path returns the empty string before any reader is opened.
     */
    public static String readFileTextWithCharset(String path, String charset) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return builder.toString();
        }
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), charset));
            // Lines are joined without separators; any I/O failure, including an unknown charset
            // name, yields the empty string.
            StringBuilder content = new StringBuilder();
            while (true) {
                String line = reader.readLine();
                if (line != null) {
                    content.append(line);
                } else {
                    return content.toString();
                }
            }
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
        }
        return builder.toString();
    }

    public interface FileVisitor {
        void visit(File file);
    }

    /**
     * Depth-first; the visitor sees only non-directories. A root that is not a directory,
     * including one that does not exist, is passed to the visitor itself.
     */
    public static void walkFiles(String rootPath, FileVisitor visitor) {
        File root = new File(rootPath);
        if (root.isDirectory()) {
            File[] files = root.listFiles();
            if (files == null) {
                return;
            }
            for (File f : files) {
                if (f.isDirectory()) {
                    walkFiles(f.getPath(), visitor);
                } else {
                    visitor.visit(f);
                }
            }
            return;
        }
        visitor.visit(root);
    }

}
