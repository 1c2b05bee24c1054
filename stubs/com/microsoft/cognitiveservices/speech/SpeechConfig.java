/*
 * Stand-in for the cloud speech SDK's SpeechConfig: the served SDK cannot initialise on this JVM,
 * and neither the speech service nor a microphone exists here. Keeps the region and language.
 */
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig {
    private final String region;
    private String language;

    private SpeechConfig(String region) {
        this.region = region;
    }

    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        return new SpeechConfig(region);
    }

    public void setSpeechRecognitionLanguage(String language) {
        this.language = language;
    }

    String describe() {
        return language + " in " + region;
    }
}
