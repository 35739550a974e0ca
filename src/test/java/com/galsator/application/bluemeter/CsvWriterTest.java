/*
 * Unit tests of CsvWriter under Robolectric, which supplies getExternalFilesDir. They check the
 * file location and time-based name, the header and quoted line format, the returned line count,
 * and that close can be repeated.
 */
package com.galsator.application.bluemeter;

import android.content.Context;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CsvWriterTest {

    /**
     * A fixed wall-clock time plus the given milliseconds, so lines differ only in the fraction: 7
     * prints as .007 and 678 as .678.
     */
    private static Date date(int ms) {
        Calendar c = new GregorianCalendar(2024, Calendar.JANUARY, 2, 3, 4, 5);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTime();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fileInDocumentsDirNamedByTime() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The arguments are the separator, the count of value columns, then one name per column.
        CsvWriter writer = new CsvWriter(context, ';', 1, "A");
        File file = writer.getFile();
        writer.close();
        assertEquals(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Acme"),
                file.getParentFile());
        // Only the pattern is checked, because the name comes from the current clock.
        assertTrue(file.getName(), file.getName().matches(
                "\\d{4}-\\d{2}-\\d{2} \\d{2}-\\d{2}-\\d{2} Measured Data\\.csv"));
        // close flushes the header.
        assertEquals("\"Date Time\";\"A\"", read(file));
    }

    @Test
    public void headerAndNumberedLines() throws Exception {
        CsvWriter writer = new CsvWriter(RuntimeEnvironment.getApplication(), ';', 2, "B0421X", "B0421Y");
        // Only as many values as columns are written.
        assertEquals(1, writer.writeLine(date(7), 1.5, -0.25, 9));
        assertEquals(2, writer.writeLine(date(678), 0, 2));
        assertEquals(2, writer.getLinesWritten());
        writer.close();
        // The second close must neither throw nor change the file.
        writer.close();
        // Fields are quoted and lines are joined by CRLF, with no line break after the last line.
        assertEquals("\"Date Time\";\"B0421X\";\"B0421Y\""
                        + "\r\n\"2024.01.02 03:04:05.007\";\"1.500000\";\"-0.250000\""
                        + "\r\n\"2024.01.02 03:04:05.678\";\"0.000000\";\"2.000000\"",
                read(writer.getFile()));
    }
}
