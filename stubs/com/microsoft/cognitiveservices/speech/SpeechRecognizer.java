/*
 * Stand-in for the cloud speech SDK's recognizer (see SpeechConfig): with no speech service and no
 * microphone here, every recognition completes as Canceled with reason Error and code
 * ConnectionFailure.
 */
package com.microsoft.cognitiveservices.speech;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class SpeechRecognizer implements AutoCloseable {
    private final SpeechConfig config;

    public SpeechRecognizer(SpeechConfig config) {
        this.config = config;
    }

    public Future<SpeechRecognitionResult> recognizeOnceAsync() {
        return CompletableFuture.completedFuture(new SpeechRecognitionResult(ResultReason.Canceled, "",
                CancellationErrorCode.ConnectionFailure,
                "Connection failed: no speech service or microphone is reachable for " + config.describe()));
    }

    @Override
    public void close() {
    }
}
