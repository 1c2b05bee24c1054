/*
 * Stand-in for the cloud speech SDK's result (see SpeechRecognizer).
 */
package com.microsoft.cognitiveservices.speech;

public class SpeechRecognitionResult {
    private final ResultReason reason;
    private final String text;
    final CancellationErrorCode errorCode;
    final String errorDetails;

    SpeechRecognitionResult(ResultReason reason, String text, CancellationErrorCode errorCode, String errorDetails) {
        this.reason = reason;
        this.text = text;
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    public ResultReason getReason() {
        return reason;
    }

    public String getText() {
        return text;
    }
}
