/*
 * Stand-in for the cloud speech SDK's SpeechConfig: the served SDK cannot initialise on this JVM,
 * and neither the speech service nor a microphone exists here. Keeps the key, region and language.
 */
package com.microsoft.cognitiveservices.speech;

public class SpeechConfig {
    private final String subscriptionKey;
    private final String region;
    private String language;

    private SpeechConfig(String subscriptionKey, String region) {
        this.subscriptionKey = subscriptionKey;
        this.region = region;
    }

    public static SpeechConfig fromSubscription(String subscriptionKey, String region) {
        return new SpeechConfig(subscriptionKey, region);
    }

    public void setSpeechRecognitionLanguage(String language) {
        this.language = language;
    }

    String describe() {
        return language + " in " + region;
    }
}
