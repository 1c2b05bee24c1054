/*
 * Stand-in for the cloud speech SDK's cancellation details (see SpeechRecognizer).
 */
package com.microsoft.cognitiveservices.speech;

public class CancellationDetails {
    private final SpeechRecognitionResult result;

    private CancellationDetails(SpeechRecognitionResult result) {
        this.result = result;
    }

    public static CancellationDetails fromResult(SpeechRecognitionResult result) {
        return new CancellationDetails(result);
    }

    public CancellationReason getReason() {
        return result.errorCode == CancellationErrorCode.NoError ? CancellationReason.EndOfStream : CancellationReason.Error;
    }

    public CancellationErrorCode getErrorCode() {
        return result.errorCode;
    }

    public String getErrorDetails() {
        return result.errorDetails;
    }
}
