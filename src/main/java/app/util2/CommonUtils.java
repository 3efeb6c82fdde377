/*
 * Static helpers shared across the app: gzip-plus-Base64 string compression and its inverse, SQL
 * literal escaping, folding of type codes, turning minute counts into clock times or decimal-hour
 * text, a blocking connectivity probe, and filling a Spinner from Row data. The class is abstract
 * and holds no instance state. The only shared state is the static connected flag written by
 * isOnline and GlobalDataStore.decompressOutOfMemory written by decompressString. Passing the
 * output of defaultCompressString to decompressString gives back the original text.
 */
package app.util2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zalvevel.common.GlobalDataStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This is a common class to hold common utilities that are used around the
 * applications.
 *
 */

abstract public class CommonUtils {

    /**
     * Result of the most recent isOnline call; false until the first probe finishes.
     */
    static protected boolean connected = false;


    /**
     * Encodes the text as UTF-8, gzips it in memory and returns the bytes as Base64 text using
     * Base64.DEFAULT, which wraps long output across lines; decompressString accepts that form. A
     * null input throws NullPointerException.
     */
    public static String defaultCompressString(String input) throws IOException {
        // -- Centralized Logging --
        Logger.log("CyCommon CompressString ");
        String output = "";
        byte[] utf8bytes = input.getBytes(Charset.forName("UTF-8"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(utf8bytes);
        // finish writes the gzip trailer into out; without it toByteArray would return a truncated
        // stream that cannot be inflated.
        gzip.finish();
        out.close();
        byte[] gzipbytes = out.toByteArray();
        gzip.close();
        output = Base64.encodeToString(gzipbytes, Base64.DEFAULT);
        return output;
    }



    /**
     * Base64-decodes, inflates and reads the result as UTF-8 text. A malformed or non-gzip payload
     * is logged and gives an empty string. OutOfMemoryError also gives an empty string, but it
     * sets GlobalDataStore.decompressOutOfMemory so callers can tell the two cases apart.
     */
    public static String decompressString(String s) {
        // -- Centralized Logging --
        Logger.log("CyCommon DecompressString");

        // Cleared first so the flag describes only this call.
        GlobalDataStore.decompressOutOfMemory = false;
        // Decoding happens outside the try, so an IllegalArgumentException from bad Base64 reaches
        // the caller instead of producing an empty result.
        byte[] gzipbytes = Base64.decode(s, Base64.DEFAULT);

        ByteArrayInputStream in = new ByteArrayInputStream(gzipbytes);
        String decompressed = "";
        InputStreamReader inputStreamReader = null;
        StringWriter stringWriter = null;
        try {
            GZIPInputStream ginputStream = new GZIPInputStream(in);
            inputStreamReader = new InputStreamReader(ginputStream, "UTF-8");
            stringWriter = new StringWriter();
            int len;
            char[] CHAR_BUFFER = new char[10 * 1024];
            // read returns -1 at end of stream, which ends the loop; the 10 KB buffer only sets
            // how many chars are copied per pass.
            while ((len = inputStreamReader.read(CHAR_BUFFER)) > 0) {
                stringWriter.write(CHAR_BUFFER, 0, len);
            }
            decompressed = stringWriter.toString();
        } catch (Exception ex) {
            Log.v("ZalvevelSQM", "DecompressString - " + ex.getMessage());
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            GlobalDataStore.decompressOutOfMemory = true;
        } finally {
            try {
                if (stringWriter != null)
                    stringWriter.close();
                // Closing the reader also closes the wrapped GZIPInputStream.
                if (inputStreamReader != null)
                    inputStreamReader.close();
            } catch (IOException ex) {
                // rethrown unchecked, as the method declares no checked exceptions
                throw sneakyThrow(ex);
            }
        }

        return decompressed;
    }

    /**
     * Folds type codes into two groups: 0 and 3 become 3, and -1, 4 and 5 become 4. Any other
     * value is returned unchanged, so 5 gives 4 and 7 gives 7.
     */
    public static int normalizeType(int iType) {
        switch (iType) {
            case 0:
                iType = 3;
                break;
            case 3:
                iType = 3;
                break;
            case -1:
                iType = 4;
                break;
            case 5:
                iType = 4;
                break;
            case 4:
                iType = 4;
                break;
        }
        return iType;
    }

    /**
     * Doubles single quotes so the text can sit inside a SQL string literal, so O'Neil becomes
     * O''Neil, and strips every ß and µ. Null is returned as null.
     */
    public static String escapeSql(String sql) {
        String sReturn = null;
        if (sql != null) {
            sReturn = sql.replace("'", "''");
            sReturn = sReturn.replace("ß", "");
            sReturn = sReturn.replace("µ", "");
        } else
            sReturn = sql;

        return sReturn;
    }

    /**
     * Returns today's date with the hour and minute taken from a count of minutes since midnight,
     * so 135 gives 02:15. Seconds and milliseconds keep the values of the current time.
     */
    public static Date getDateFromMinutes(int minutes) {

        // -- Centralized Logging --
        Logger.log("CyCommon GetDateFromMinutes ");
        Date date = new Date();
        date.setHours(0);
        date.setMinutes(0);
        try {
            int hours = minutes / 60;
            int mins = minutes % 60;
            date.setHours(hours);
            date.setMinutes(mins);

        } catch (Exception ex) {
        }
        return date;
    }

    /**
     * Formats minutes as decimal hours and maps only quarter-hour remainders: 135 gives "2.25" and
     * 90 gives "1.50". 130 falls to the default and gives "2.00".
     */
    public static String formatHoursAndMinutes(int minutes) {
        // -- Centralized Logging --
        Logger.log("CyCommon GetHoursAndMinutes ");

        String sTime = "";
        try {
            int hours = minutes / 60;
            int mins = minutes % 60;
            sTime = String.valueOf(hours);

            // Add Minutes
            switch (mins) {
                case 0:
                    sTime += ".00";
                    break;
                case 15:
                    sTime += ".25";
                    break;
                case 30:
                    sTime += ".50";
                    break;
                case 45:
                    sTime += ".75";
                    break;
                default:
                    sTime += ".00";
                    break;
            }
        } catch (Exception ex) {
        }

        return sTime;
    }

    /**
     * Blocks the caller until a background thread has tried to open an HTTP connection, then
     * stores the outcome in connected and returns it. The probe runs only when ConnectivityManager
     * reports an active network that is connected or connecting; otherwise the result stays false.
     */
    public static boolean isOnline(final Context context) {
        // A one-element array lets the inner Runnable write a result that the outer method can
        // read, because captured locals must be effectively final.
        final boolean[] result = {false};
        Thread downloadThread = new Thread(new Runnable() {
            public void run() {
                URL url = null;
                try {
                    url = new URL("https://www.google.co.uk"); // starting point
                    if (GlobalDataStore.adbWarningShown)
                        url = new URL("https://sync.vendor.example/isonline/");
                    // This assignment comes last, so the probed address is
                    // GlobalDataStore.webService.url when it can be built; if building it throws,
                    // url keeps the value set before it.
                    url = new URL(GlobalDataStore.webService.url);
                } catch (Exception ex) {
                }

                try {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    // if no network is available networkInfo will be null
                    // otherwise check if we are connected
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                        HttpURLConnection urlc = (HttpURLConnection) url
                                .openConnection();
                        // Only the connect step is bounded, at 10 seconds. Any failure, including
                        // a timeout, lands in the catch and leaves the result false.
                        urlc.setConnectTimeout(10 * 1000);
                        urlc.connect();
                        result[0] = true;
                        urlc.disconnect();
                    }
                } catch (Exception e) {
                    try {
                        result[0] = false;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }
        });

        downloadThread.start();
        try {
            // join makes the call synchronous, so calling it on the UI thread still blocks that
            // thread until the probe ends.
            downloadThread.join();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        connected = result[0];
        return result[0];
    }

    /**
     * Fills the spinner with the Description value of each Row, optionally preceded by one blank
     * entry. With the flag set and three rows, the array has four slots: index 0 holds "" and the
     * rows fill 1 to 3. An empty list or a null spinner leaves the spinner untouched. data must
     * not be null, and a null flag throws on unboxing.
     */
    public static void loadSpinner(Context context, Spinner spinner, ArrayList data, Boolean includescrollerspaceafter) {
        // -- Centralized Logging --
        Logger.log("CyCommon LoadSpiner ");
        if (!data.isEmpty() && spinner != null) {
            int offset = 0;
            int count = data.size();
            if (includescrollerspaceafter) {
                offset = 1;
                count = count + offset;
            }
            String[] items_array = new String[count];
            if (includescrollerspaceafter)
                items_array[0] = "";
            for (Iterator<Row> iterator = data.iterator(); iterator.hasNext(); ) {
                Row item = iterator.next();
                items_array[offset] = item.getValue("Description");
                offset = offset + 1;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    R.layout.spinner_item2, items_array);
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item2);
            spinner.setAdapter(adapter);
        }

    }

    /**
     * Casts to a type variable that erasure turns into Throwable, so a checked exception escapes
     * without the compiler requiring a throws clause. The declared return type only lets callers
     * write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
