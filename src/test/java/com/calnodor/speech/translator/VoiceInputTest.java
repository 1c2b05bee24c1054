/*
 * Tests the speech button on MainActivity: through a platform recognizer, through the cloud
 * recognizer when none is registered, through the permission dialog, and through a recognizer
 * activity result. start() grants RECORD_AUDIO and registers a service for
 * RecognitionService.SERVICE_INTERFACE as each test asks, before the activity exists. Recognition
 * results and errors are injected through Robolectric's ShadowSpeechRecognizer, and the outcome is
 * read from word_input or the latest toast.
 */
package com.calnodor.speech.translator;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.calnodor.speech.translator.Activity.MainActivity;
import com.calnodor.speech.translator.manager.LanguageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Voice input through the platform recognizer, the cloud recognizer or neither. */
public class VoiceInputTest extends AppTestBase {

    /**
     * Both setup steps happen before the activity is built, so whatever it checks at creation or
     * on a tap already sees the permission and the recognizer service.
     */
    private MainActivity start(boolean micGranted, boolean platformRecognizer) {
        if (micGranted) {
            shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        if (platformRecognizer) {
            ComponentName service = new ComponentName("com.example.recognizer", "com.example.recognizer.Service");
            shadowOf(app().getPackageManager()).addServiceIfNotPresent(service);
            shadowOf(app().getPackageManager()).addIntentFilterForService(service,
                    new android.content.IntentFilter(RecognitionService.SERVICE_INTERFACE));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String input(MainActivity activity) {
        return ((EditText) activity.findViewById(R.id.word_input)).getText().toString();
    }

    /**
     * Packs texts under RESULTS_RECOGNITION; called with no arguments it gives an empty list.
     */
    private static Bundle results(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    @Test
    public void platformRecognizerFillsTheInput() {
        MainActivity activity = start(true, true);
        activity.findViewById(R.id.speech_btn).performClick();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // The recognizer intent asks for en-US, the default source language at start.
        assertEquals("en-US", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnPartialResults(results("good"));
        assertEquals("good", input(activity));
        // An empty partial result leaves the earlier text in place rather than clearing it.
        recognizer.triggerOnPartialResults(results());
        assertEquals("good", input(activity));
        recognizer.triggerOnResults(results("good morning"));
        assertEquals("good morning", input(activity));
    }

    @Test
    public void recognizerErrorsGiveTheirMessages() {
        MainActivity activity = start(true, true);
        // Pairs each SpeechRecognizer error code with the message expected for it. 99 is not one
        // of these codes and falls back to the generic stt_error.
        int[][] errors = {{SpeechRecognizer.ERROR_AUDIO, R.string.stt_error_audio},
                {SpeechRecognizer.ERROR_CLIENT, R.string.stt_error_client},
                {SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, R.string.stt_error_insufficient_permissions},
                {SpeechRecognizer.ERROR_NETWORK, R.string.stt_error_network_error},
                {SpeechRecognizer.ERROR_NETWORK_TIMEOUT, R.string.stt_error_network_timeout},
                {SpeechRecognizer.ERROR_NO_MATCH, R.string.stt_error_no_match},
                {SpeechRecognizer.ERROR_RECOGNIZER_BUSY, R.string.stt_error_recognizer_busy},
                {SpeechRecognizer.ERROR_SERVER, R.string.stt_error_server},
                {SpeechRecognizer.ERROR_SPEECH_TIMEOUT, R.string.stt_error_speech_timeout},
                {99, R.string.stt_error}};
        for (int[] error : errors) {
            activity.findViewById(R.id.speech_btn).performClick();
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(error[0]);
            assertEquals(activity.getString(error[1]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void withoutTheMicrophoneItAsksAndADenialGivesAToast() {
        MainActivity activity = start(false, true);
        activity.findViewById(R.id.speech_btn).performClick();
        // Without the microphone permission a dialog comes first; only its positive button leads
        // to the permission request with code 777.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(777, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Calls the result callback directly. A denial shows the toast and creates no recognizer,
        // so the latest one stays null; a grant then starts one whose result fills the input.
        activity.onRequestPermissionsResult(777, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.mic_permission_deny), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        activity.onRequestPermissionsResult(777, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("granted"));
        assertEquals("granted", input(activity));
    }

    @Test
    public void withoutAPlatformRecognizerTheCloudOneRunsForKnownLanguages() throws Exception {
        MainActivity activity = start(true, false);
        activity.findViewById(R.id.speech_btn).performClick();
        // With no platform recognizer the tap goes to the cloud recognizer, which ends here in the
        // network-error toast. The wait polls because that toast comes later, not during the
        // click.
        waitFor(() -> activity.getString(R.string.stt_error_network_error).equals(ShadowToast.getTextOfLatestToast()));

        LanguageManager.getInstance().setSourceLanguage(0); // Afrikaans: no speech code
        activity.findViewById(R.id.speech_btn).performClick();
        assertEquals(activity.getString(R.string.stt_language_unavailable), ShadowToast.getTextOfLatestToast());
        LanguageManager.getInstance().setSourceLanguage(4); // Bulgarian: a speech code the cloud lacks
        // Both taps give the same message, so the toast is reset first; otherwise the earlier
        // toast would pass the assertion.
        ShadowToast.reset();
        activity.findViewById(R.id.speech_btn).performClick();
        assertEquals(activity.getString(R.string.stt_language_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecognizerActivityResultFillsTheInput() {
        MainActivity activity = start(true, false);
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("from result")));
        Intent recognize = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Delivers RESULT_OK with EXTRA_RESULTS for request code 101; the first result becomes the
        // input text.
        activity.startActivityForResult(recognize, 101);
        shadowOf(activity).receiveResult(recognize, MainActivity.RESULT_OK, data);
        assertEquals("from result", input(activity));
    }
}
