/*
 * Runs MainActivity's share flow under Robolectric, with external storage mounted and write
 * permission granted before each test. Two selected accents are synthesized into audio1 and audio2
 * in the app's files directory. These are joined into funnyVoices.wav, encoded to funnyVoices.aac
 * and packed into FunnyVoices.mp4 under activity.dir. The tests watch the share button's text to
 * catch the part files before they disappear, then drive the panel that sends the AAC by email and
 * the video to Facebook apps. Further tests cover permission request codes 1 and 2, admin-mode
 * favourites, a voiceless engine, failed synthesis and refusals.
 */
package com.evtetix.jamacasis.funnyvoices;

import static com.evtetix.jamacasis.funnyvoices.AppRun.idle;
import static com.evtetix.jamacasis.funnyvoices.AppRun.select;
import static com.evtetix.jamacasis.funnyvoices.AppRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Sharing the speech as audio and video, from external storage with the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Runs before each test, so every test starts with storage usable; the tests that need the
     * permission missing deny it themselves afterwards.
     */
    @Before
    public void mountStorageAndGrantIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Selects US English then French and types a text, which is the least the share button
     * accepts, as shareRefusesAnEmptyTextAndNoAccent shows.
     */
    private static MainActivity startWithSpeech() {
        MainActivity activity = AppRun.start();
        select(activity, Locale.US, Locale.FRANCE);
        type(activity, "hello world");
        return activity;
    }

    /**
     * Returns the activity after one share click has finished, with the share panel up, for tests
     * that only exercise that panel.
     */
    private static MainActivity shared() {
        MainActivity activity = startWithSpeech();
        activity.findViewById(R.id.share).performClick();
        idle(500);
        return activity;
    }

    /** The speech saved as a favourite, with the favourites list shown. */
    private static MainActivity savedAndListed() {
        MainActivity activity = startWithSpeech();
        // Saving stores the typed text as a favourite, so once the list is shown its row 0 is that
        // speech.
        activity.findViewById(R.id.save).performClick();
        activity.findViewById(R.id.favourites_btn).performClick();
        idle(100);
        return activity;
    }

    /** The user grants the storage permission that requestCode asked for. */
    private static void grantStorage(MainActivity activity, int requestCode) {
        // The shadow grant comes first so that any permission check made inside the callback
        // already sees it granted; the callback alone does not change what the shadow reports.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static long wavData(File wav) throws IOException {
        // Uses the length of the data array that CombineWavFile.read parses out rather than the
        // file length, so header bytes stay out of the sums the tests compare.
        return CombineWavFile.read(wav).data.length;
    }

    private static List<TrackBox> tracks(File mp4) throws IOException {
        // The IsoFile is closed in finally even when reading the movie box throws.
        IsoFile iso = new IsoFile(mp4.getAbsolutePath());
        try {
            return iso.getMovieBox().getBoxes(TrackBox.class);
        } finally {
            iso.close();
        }
    }

    /**
     * Records the share button's counts in counts, and the data sizes of the two accents' files
     * when the count reaches 2, before they are combined and deleted.
     */
    private static long[] watchParts(final MainActivity activity, final List<String> counts) {
        // An array is used so the lambda, which can only capture effectively final variables, can
        // hand both sizes back to the caller.
        final long[] parts = new long[2];
        AppRun.watch((Button) activity.findViewById(R.id.share), text -> {
            counts.add(text.toString());
            if (text.toString().equals("2")) {
                try {
                    parts[0] = wavData(new File(activity.getFilesDir(), "audio1"));
                    parts[1] = wavData(new File(activity.getFilesDir(), "audio2"));
                } catch (IOException e) {
                    // A read failure becomes a test failure instead of leaving a zero in parts.
                    throw new AssertionError(e);
                }
            }
        });
        return parts;
    }

    @Test
    public void shareMakesTheAudioAndVideoAndShowsTheSharePanel() throws IOException {
        MainActivity activity = startWithSpeech();
        Button share = activity.findViewById(R.id.share);
        List<String> counts = new ArrayList<>();
        long[] parts = watchParts(activity, counts);

        share.performClick();
        idle(500);

        // The share button must show "|_", then the counts 1 and 2, then nothing, in this order
        // and with no other text between.
        assertEquals(Arrays.asList("|_", "1", "2", ""), counts);
        File wav = new File(activity.dir, "funnyVoices.wav");
        // The joined data is exactly the two parts' data summed, so nothing is dropped or padded;
        // the positive check keeps two empty parts from passing.
        assertEquals(parts[0] + parts[1], wavData(wav));
        assertTrue(parts[0] > 0 && parts[1] > 0);
        // The part files in getFilesDir are gone after the join, while the outputs stay in
        // activity.dir.
        assertFalse(new File(activity.getFilesDir(), "audio1").exists());
        assertFalse(new File(activity.getFilesDir(), "audio2").exists());
        assertTrue(new File(activity.dir, "funnyVoices.aac").length() > 0);
        // Two tracks are expected in the MP4's movie box; what media they hold is not checked
        // here.
        assertEquals(2, tracks(new File(activity.dir, "FunnyVoices.mp4")).size());

        TextView path = activity.findViewById(R.id.share_file_path);
        // The label shows a shortened path that begins with an ellipsis and ends in the
        // funny_voices folder under Music.
        assertTrue(path.getText().toString().startsWith("..."));
        assertTrue(path.getText().toString().endsWith("/Music/funny_voices"));
        assertTrue(share.isEnabled());
    }

    @Test
    public void sharePanelSendsAudioByEmailAndVideoToFacebookAndMessenger() {
        MainActivity activity = shared();
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.email_btn).performClick();
        // The email click starts a chooser, so the send intent is read from the started intent's
        // EXTRA_INTENT extra, not from the started intent itself.
        Intent email = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("audio/aac", email.getType());
        assertEquals(Uri.fromFile(new File(activity.dir, "funnyVoices.aac")), email.getParcelableExtra(Intent.EXTRA_STREAM));

        Uri video = Uri.fromFile(new File(activity.dir, "FunnyVoices.mp4"));
        Button facebook = activity.findViewById(R.id.facebook_share);
        facebook.performClick();
        // The Facebook and Messenger shares are started for a result, with the package set
        // explicitly and the MP4 as EXTRA_STREAM.
        Intent toFacebook = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.katana", toFacebook.getPackage());
        assertEquals("video/*", toFacebook.getType());
        assertEquals(video, toFacebook.getParcelableExtra(Intent.EXTRA_STREAM));
        // Right after the click the Facebook button shows a temporary text and stops taking
        // clicks; after idle(3000) it must be back to its normal text and clickable.
        assertEquals(activity.getString(R.string.temp_disabled_btn_text), facebook.getText().toString());
        assertFalse(facebook.isClickable());

        activity.findViewById(R.id.msg_share).performClick();
        Intent toMessenger = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.orca", toMessenger.getPackage());
        assertEquals(video, toMessenger.getParcelableExtra(Intent.EXTRA_STREAM));

        idle(3000);
        assertEquals(activity.getString(R.string.facebook_share_text), facebook.getText().toString());
        assertTrue(facebook.isClickable());

        // A null from findViewById shows that back removed the panel's views rather than only
        // hiding them.
        activity.findViewById(R.id.back).performClick();
        idle(100);
        assertNull(activity.findViewById(R.id.share_file_path));
    }

    @Test
    public void systemBackClosesTheSharePanel() {
        MainActivity activity = shared();
        // The system back press closes the share panel instead of finishing the activity.
        activity.onBackPressed();
        idle(100);
        assertNull(activity.findViewById(R.id.share_file_path));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shareAsksForStoragePermissionAndStartsOnceGranted() {
        // The permission is denied before start, so the share click asks for it with request code
        // 1 and starts no synthesis, as the null ttsWithListener shows.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startWithSpeech();

        activity.findViewById(R.id.share).performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(activity.ttsWithListener);

        // Granting with the same code 1 carries on with the share without a second click; the MP4
        // appearing shows the whole chain ran.
        grantStorage(activity, 1);
        idle(500);
        assertTrue(new File(activity.dir, "FunnyVoices.mp4").exists());
    }

    @Test
    public void aFavouritesRowSharesItsSpeechOnceStorageIsGranted() throws IOException {
        MainActivity activity = savedAndListed();
        select(activity, Locale.US, Locale.FRANCE);
        View rowShare = ((ListView) activity.findViewById(R.id.list_favourites)).getChildAt(0).findViewById(R.id.fav_share);

        // Denied only once the row exists; the row's share then asks with code 2, which keeps it
        // apart from the share button's code 1.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowShare.performClick();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(activity.ttsWithListener);

        // The grant for code 2 is answered with a toast, and the test taps the row a second time
        // to share.
        grantStorage(activity, 2);
        assertEquals(activity.getString(R.string.just_granted_permission), ShadowToast.getTextOfLatestToast());
        // The watcher is attached only now, so the part sizes come from the second tap; the list
        // of texts is not used.
        long[] parts = watchParts(activity, new ArrayList<String>());
        rowShare.performClick();
        idle(500);

        assertTrue(parts[0] > 0 && parts[1] > 0);
        assertEquals(parts[0] + parts[1], wavData(new File(activity.dir, "funnyVoices.wav")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_file_path).getVisibility());
    }

    @Test
    public void theLastFileIsTaggedLastEvenWhenAnEngineHasNoVoice() {
        // Three engines are built with no init listener: one given a language, one given none, and
        // one whose progress listener records each completed utterance id.
        TextToSpeech voiced = new TextToSpeech(RuntimeEnvironment.getApplication(), null);
        voiced.setLanguage(Locale.US);
        TextToSpeech voiceless = new TextToSpeech(RuntimeEnvironment.getApplication(), null);
        TextToSpeech synth = new TextToSpeech(RuntimeEnvironment.getApplication(), null);
        List<String> done = new ArrayList<>();
        synth.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                done.add(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
            }
        });

        // Even though the voiceless engine comes last in the list, exactly one utterance
        // completes, and its id is "last".
        new SynthesizeTtsAudio(RuntimeEnvironment.getApplication())
                .makeAudioFiles(new ArrayList<>(Arrays.asList(voiced, voiceless)), synth, "hello", 1, 1);
        assertEquals(Arrays.asList("last"), done);
    }

    @Test
    public void aFailedSynthesisLeavesTheShareButtonUsable() {
        MainActivity activity = AppRun.start();
        Button share = activity.findViewById(R.id.share);
        // The button is disabled by hand; an error reported for the first accent's utterance id
        // must enable it again.
        activity.disableShareBtn();

        activity.synthesisListener.onError("audio1");
        idle(100);
        assertTrue(share.isEnabled());
    }

    @Test
    public void shareRefusesAnEmptyTextAndNoAccent() {
        MainActivity activity = AppRun.start();
        type(activity, "hello");
        // With text but no accent the no-accent toast shows; with an accent but empty text the
        // no-text toast shows; no synthesis starts in either case.
        activity.findViewById(R.id.share).performClick();
        assertEquals(activity.getString(R.string.no_accent_selected_notifik), ShadowToast.getTextOfLatestToast());

        select(activity, Locale.US);
        type(activity, "");
        activity.findViewById(R.id.share).performClick();
        assertEquals(activity.getString(R.string.no_text_entered_notifik), ShadowToast.getTextOfLatestToast());
        assertNull(activity.ttsWithListener);
    }

    @Test
    public void adminModeKeepsEachFavouritesAudioAndSharesThemTogether() throws IOException {
        MainActivity activity = savedAndListed();
        // The typed text puts the favourites list in admin mode, where each row tap adds one kept
        // WAV to wavFiles and toasts the running total.
        type(activity, " admin mode");
        ListView list = activity.findViewById(R.id.list_favourites);

        shadowOf(list).performItemClick(0);
        idle(500);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("total files 1"));
        // Both taps render the same speech, so the second kept file has the same data size as the
        // first.
        long once = wavData(activity.wavFiles.get(0));
        shadowOf(list).performItemClick(0);
        idle(500);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("total files 2"));
        List<File> kept = new ArrayList<>(activity.wavFiles);

        // A long press on share joins the kept files: the data is twice one file's, the MP4 has
        // two tracks, and both kept files are deleted.
        activity.findViewById(R.id.share).performLongClick();
        idle(100);
        assertEquals(2 * once, wavData(new File(activity.dir, "funnyVoices.wav")));
        assertEquals(2, tracks(new File(activity.dir, "FunnyVoices.mp4")).size());
        assertFalse(kept.get(0).exists() || kept.get(1).exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_file_path).getVisibility());
    }

    @Test
    public void facebookButtonSharesTheAppLinkInWebMode() {
        MainActivity activity = AppRun.start();

        // With no speech made, the Facebook button shares a text with the app's store page
        // address, sent to the Facebook app by package.
        activity.findViewById(R.id.facebook_btn).performClick();

        Intent link = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.katana", link.getPackage());
        String text = link.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Share fun quotes with Funny Voices app"));
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=com.evtetix.jamacasis.funnyvoices"));
    }
}
