package com.bridelin.eduapp.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Utility class for file-related operations such as file read/write etc.
 */

public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final int MAX_WRITE_LENGTH = 1024 * 1024;

    public static void copyStream(InputStream input, OutputStream output)
            throws IOException
    {
        // Copies in 2 KB chunks until end of stream. Neither stream is closed here.
        byte[] buffer = new byte[2048];
        int bytesRead = 0;

        while((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Parse and return the JSON object from the file.
     * @param file file to parse.
     * @return JSON object
     * @throws IOException on IO errors
     * @throws JSONException on JSON errors
     */
    public static JSONObject readJson(File file)
            throws IOException, JSONException {
        String text = readFile(file);
        return new JSONObject(text);
    }

    /**
     * Read the text from the file and return as String.
     * @param file file to read.
     * @return file contents as String
     * @throws IOException on IO error
     */
    public static String readFile(File file) throws IOException {
        BufferedReader br = null;
        StringBuilder text = new StringBuilder();

        try {
            br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // Close failures are ignored
                }
            }
        }

        return text.toString();
    }


    /**
     * Writes in chunks of at most MAX_WRITE_LENGTH (1,048,576) chars, flushing after each one. For
     * 2,500,000 chars the chunks are [0, 1048576), [1048576, 2097152) and [2097152, 2500000).
     * Returns false for a null file or on IOException. text must not be null. An empty text gives
     * an empty file and true.
     */
    public static boolean writeFile(File file, String text) {
        boolean result = false;

        int textLength = text.length();
        int start = 0, end = (textLength > MAX_WRITE_LENGTH) ? MAX_WRITE_LENGTH : textLength;
        int remaining = (textLength - end);
        int length = 0;

        if (file != null) {
            OutputStreamWriter writer = null;

            try {
                // Truncates any existing file and encodes with the default charset.
                writer = new OutputStreamWriter(
                        new FileOutputStream(file));
                do {
                    if (end > textLength) {
                        break;
                    }

                    writer.write(text.substring(start, end));
                    writer.flush();
                    length += (end - start);
                    if (remaining > 0) {
                        start = end;
                        if (remaining > MAX_WRITE_LENGTH) {
                            end = start + MAX_WRITE_LENGTH;
                        } else {
                            end += remaining;
                        }
                        remaining = textLength - end;
                    } else {
                        // After the last chunk, end is set one past textLength, which stops the
                        // loop on the next pass.
                        start = end;
                        end = start + 1;
                    }
                } while (true);
                result = true;
            } catch (IOException e) {
                Timber.d(e, "Exception writing string to file.");
            }  finally {
                // Note: OutputStreamWriter.close() usually handles closing the underlying
                // output stream. Hence we don't explicitly close the output stream.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        // Close failures are ignored
                    }
                }
            }
            Timber.d("Wrote %d characters of total %d", length, textLength);
        }
        return result;
    }
}
