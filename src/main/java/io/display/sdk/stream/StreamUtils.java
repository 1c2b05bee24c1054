/*
 * Reads an entire character stream into one string and closes the reader on every exit path: after
 * normal end of input, after an IOException, or before any other throwable is rethrown.
 */
package io.display.sdk.stream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamUtils {
    private static final AtomicInteger counter = new AtomicInteger(1);

    // Concatenates all lines without separators; yields "" if reading fails.
    public static String readToString(InputStream stream, Charset charset) {
        StringBuilder builder = new StringBuilder();
        // The reader wraps the caller's stream, so closing it here also closes that stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
        try {
            while(true) {
                // readLine strips line terminators, so input "a\nb" yields "ab".
                String s = reader.readLine();
                if(s == null) {
                    break;
                }

                builder.append(s);
            }
        }
        catch(IOException readError) {
            try {
                reader.close();
            }
            catch(IOException closeError) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(closeError);
            }

            // Any text read before the failure is discarded.
            return "";
        }
        catch(Throwable throwable) {
            try {
                reader.close();
            }
            catch(IOException closeError) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(closeError);
            }

            // Non-IO failures still reach the caller, after the close attempt.
            throw throwable;
        }

        try {
            reader.close();
        }
        catch(IOException closeError) {
            // A close failure after a complete read is only printed and leaves the returned text
            // unchanged.
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(closeError);
        }

        return builder.toString();
    }
}
