/* Stand-in for the cloud speech SDK's result reasons (see SpeechRecognizer). */
package com.microsoft.cognitiveservices.speech;

public enum ResultReason {
    NoMatch, Canceled, RecognizedSpeech
}
