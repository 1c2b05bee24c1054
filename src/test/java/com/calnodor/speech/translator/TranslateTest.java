/*
 * Drives MainActivity's translate flow against two kinds of local server. TranslatorServer answers
 * with the text prefixed by "[es] ". RecordingServer records each request and returns a fixed
 * status and body. Each test types into word_input, taps translate_btn and then checks button
 * visibility, the result card (mixLayout), the toast, and the History rows stored through
 * LitePal's DataSupport. Servers are closed in finally or try-with-resources so that no test
 * leaves one running.
 */
package com.calnodor.speech.translator;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calnodor.speech.translator.Activity.MainActivity;
import com.calnodor.speech.translator.LitePal.History;
import com.calnodor.speech.translator.Widget.NestedEditText;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import translator.TranslatorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Typed text is translated, saved to the history and shown in the result card. */
public class TranslateTest extends AppTestBase {

    /**
     * Runs the full create/start/resume cycle, then idles so work posted during start-up is done
     * before a test taps anything.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void type(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.word_input)).setText(text);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void translatesTypedTextThroughTheTranslatorStandIn() throws Exception {
        // System properties are JVM-wide, so the property is cleared in finally to keep this
        // address from reaching later tests.
        TranslatorServer server = TranslatorServer.start();
        System.setProperty("translator.url", server.url());
        try {
            final MainActivity activity = start();
            type(activity, "good morning");
            assertEquals(View.VISIBLE, activity.findViewById(R.id.translate_btn).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_clear).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.speech_btn).getVisibility());

            activity.findViewById(R.id.translate_btn).performClick();
            // The reply arrives from a real server thread, so this polls until the result card is
            // shown.
            waitFor(() -> activity.findViewById(R.id.mixLayout).getVisibility() == View.VISIBLE);

            assertEquals("[es] good morning", text(activity, R.id.translation_text));
            assertEquals("Spanish", text(activity, R.id.translate_title));
            assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
            List<History> saved = DataSupport.findAll(History.class);
            assertEquals(1, saved.size());
            History row = saved.get(0);
            assertEquals("good morning", row.getFromText());
            assertEquals("[es] good morning", row.getToText());
            // The saved row records the start-up language pair: source code en to Spanish, the
            // same target as to=es in the request.
            assertEquals(13, row.getSourceLang());
            assertEquals(49, row.getTargetLang());
            assertEquals("en", row.getSourceLangCode());
            assertEquals("Spanish", row.getTargetLangName());
        } finally {
            server.stop();
            System.clearProperty("translator.url");
        }
    }

    @Test
    public void sendsOnePostWithTheKeyAndTextAndNothingWhilePending() throws Exception {
        // With true, the reply is held until release is counted down, which keeps the first
        // request pending while the second tap happens.
        try (RecordingServer server = new RecordingServer(200, "[{\"translations\":[{\"text\":\"Hallo\"}]}]", true)) {
            final MainActivity activity = start();
            type(activity, "hello");
            activity.findViewById(R.id.translate_btn).performClick();
            // The second tap comes while the first request is unanswered and must send nothing;
            // the count is checked once more after the reply.
            activity.findViewById(R.id.translate_btn).performClick();
            waitFor(() -> server.requests.size() == 1);
            server.release.countDown();
            waitFor(() -> activity.findViewById(R.id.mixLayout).getVisibility() == View.VISIBLE);

            assertEquals(1, server.requests.size());
            RecordingServer.Recorded request = server.requests.get(0);
            assertEquals("POST", request.method);
            // One POST to the v3.0 translate path with the target in the query and a JSON array of
            // {"Text": …} as the body. The key header carries the same prefix as
            // LanguageManager.randomTranslateKey.
            assertEquals("/translate?api-version=3.0&to=es", request.uri);
            assertEquals("[{\"Text\":\"hello\"}]", request.body);
            assertTrue(request.key, request.key.startsWith("YOUR_TRANSLATE_KEY_"));
            assertEquals("Hallo", text(activity, R.id.translation_text));
        }
    }

    @Test
    public void emptyInputSendsNothing() throws Exception {
        try (RecordingServer server = new RecordingServer(200, "[]", false)) {
            MainActivity activity = start();
            activity.findViewById(R.id.translate_btn).performClick();
            idle();
            assertEquals(activity.getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());
            // Gives a stray request time to reach the server before asserting that none came.
            Thread.sleep(200);
            assertEquals(0, server.requests.size());
        }
    }

    @Test
    public void failedOrMalformedRepliesGiveTheErrorToastAndTheNextTapIsSent() throws Exception {
        // Each click is checked for exactly one request before idle, while the progress bar still
        // shows; the error toast and hiding the bar come only after idle.
        repliesAtOnce();
        MainActivity activity = start();
        type(activity, "hello");
        // Four failures: HTTP 500, a 200 without translations, translations without text, and a
        // body that is not JSON. Each gives stt_error, hides the progress bar and saves no History
        // row.
        String[][] replies = {{"500", "[]"}, {"200", "[{\"detectedLanguage\":{}}]"},
                {"200", "[{\"translations\":[{\"to\":\"es\"}]}]"}, {"200", "not json"}};
        for (String[] reply : replies) {
            try (RecordingServer server = new RecordingServer(Integer.parseInt(reply[0]), reply[1], false)) {
                ShadowToast.reset();
                activity.findViewById(R.id.translate_btn).performClick();
                assertEquals(reply[1], 1, server.requests.size());
                assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
                idle();
                assertEquals(reply[1], activity.getString(R.string.stt_error), ShadowToast.getTextOfLatestToast());
                assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
                assertEquals(0, DataSupport.findAll(History.class).size());
            }
        }
        // After four failures the next tap still sends, so a failure does not leave the request
        // marked as pending.
        try (RecordingServer server = new RecordingServer(200, "[{\"translations\":[{\"text\":\"Hallo\"}]}]", false)) {
            activity.findViewById(R.id.translate_btn).performClick();
            assertEquals(1, server.requests.size());
            idle();
            assertEquals("Hallo", text(activity, R.id.translation_text));
        }
    }

    @Test
    public void theInputHandsTouchesBackOnceScrolledToItsEnd() {
        final List<Boolean> disallowed = new java.util.ArrayList<>();
        android.widget.FrameLayout parent = new android.widget.FrameLayout(app()) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                disallowed.add(disallow);
            }
        };
        // The parent records each requestDisallowInterceptTouchEvent call, so the test can see
        // when the input lets its parent take touches.
        NestedEditText input = new NestedEditText(app());
        parent.addView(input);
        input.setText("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12");
        input.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        input.layout(0, 0, 200, 100);
        // Scrolls to the very bottom, i.e. the content height plus padding minus the 100 px view
        // height. The single recorded false shows the input handed touches back to the parent
        // there.
        input.scrollTo(0, input.layoutHeight + input.topPadding + input.bottomPadding - 100);
        assertEquals(List.of(false), disallowed);
    }
}
