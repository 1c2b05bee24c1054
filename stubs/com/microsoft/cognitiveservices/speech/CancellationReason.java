/* Stand-in for the cloud speech SDK's cancellation reasons (see SpeechRecognizer). */
package com.microsoft.cognitiveservices.speech;

public enum CancellationReason {
    Error, EndOfStream
}
