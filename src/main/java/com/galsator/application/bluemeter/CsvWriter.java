package com.galsator.application.bluemeter;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Creates and writes CSV data to files. The files are stored in the app-specific external documents directory.
 */
public class CsvWriter {
    /**
     * CRLF line endings. Each data line writes EOL before itself, so the header needs no ending
     * and the file never ends with a line break.
     */
    private static final String EOL = "\r\n";
    private char               mSeparator;
    private int                 mNumberOfColumns;
    private SimpleDateFormat    mDateFormat;
    private File                mFile;
    private FileWriter          mFileWriter;
    private int                 mLineCount;

    /**
     * Creates a new CSV writer
     * @param context       Saver for context
     * @param separator     Element separator
     * @param numberOfColumns The number of columns in one line (excluding the date column)
     * @param columnTitles The titles of the columns. Omit parameter for empty
     * @throws IOException
     */
    public CsvWriter(Context context, char separator, int numberOfColumns, String... columnTitles) throws IOException {
        mSeparator = separator;
        mNumberOfColumns = numberOfColumns;
        // One shared format instance; SimpleDateFormat is not thread-safe, so writeLine must not
        // run concurrently.
        mDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
        String path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Acme/";
        // The name has one-second resolution; a second writer created in the same second opens the
        // same file and truncates it.
        String filename = path + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()) + " Measured Data.csv";

        mFile = new File(filename);
        // make sure that all intermediate dirs are created
        new File(path).mkdirs();
        // FileWriter fails if the directory is missing, hence mkdirs first; an existing file is
        // overwritten.
        mFileWriter = new FileWriter(mFile);

        mFileWriter.write("\"Date Time\"");
        // columnTitles must hold at least numberOfColumns entries, or an
        // ArrayIndexOutOfBoundsException is thrown.
        for (int column = 0; column < mNumberOfColumns; column++) {
            mFileWriter.write(mSeparator);
            mFileWriter.write(String.format("\"%s\"", columnTitles[column]));
        }
        mLineCount = 0;
    }

    /**
     * Writes the values to the file
     * @param dateTime  The date and time
     * @param values  The values
     * @return  The line count
     */
    public int writeLine(Date dateTime, double... values) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("\"%s\"", mDateFormat.format(dateTime)));
        for (int column = 0; column < mNumberOfColumns; column++) {
            sb.append(mSeparator);
            // %f uses six decimals and the default locale, e.g. 1.5 becomes "1.500000". values
            // needs at least numberOfColumns entries.
            sb.append(String.format("\"%f\"", values[column]));
        }
        try {
            // Write errors are printed, and the lost line is not counted.
            mFileWriter.write(EOL);
            mFileWriter.write(sb.toString());
            mFileWriter.flush();
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            return mLineCount;
        }
        return ++mLineCount;
    }

    /**
     * Flush and close writer
     */
    public void close() {
        try {
            // close may be called repeatedly; writeLine after close fails because the writer is
            // null.
            if (mFileWriter != null) {
                mFileWriter.flush();
                mFileWriter.close();
                mFileWriter = null;
            }
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public int getLinesWritten() {
        return mLineCount;
    }

    public File getFile() {
        return mFile;
    }
}
