/*
 * Stand-in for the desugar runtime's ThrowableExtension, which Android's build tools add to an
 * app and no registry here serves: prints the stack trace as Throwable itself does.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
