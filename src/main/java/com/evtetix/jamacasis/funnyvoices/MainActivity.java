/*
 * Main screen of a text-to-speech app: it creates one TextToSpeech engine per locale that the
 * chosen engine reports, draws a button for each locale, and speaks the entered text once per
 * selected locale, one after another. Startup runs through delayed and polling handlers: initTTS
 * makes the first engine, onInit chains the others, startProgram waits for the first callback
 * before drawing buttons, and updateButtonsText waits for both the buttons and the voice lists.
 * The lists locales, ttsArray and langBtnIds share indexes, while userUsedLocales and
 * selectedLangBtnIds hold the selection in the order it was made. Playback progress passes from
 * the utterance listener to handlerForBtn through playCounter and a few flags. A separate engine
 * renders the text to WAV files, which are joined, encoded to AAC and muxed with a bundled H.264
 * clip into an MP4 for sharing.
 */
package com.evtetix.jamacasis.funnyvoices;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMessengerMediaTemplateContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener, TextToSpeech.OnInitListener, SeekBar.OnSeekBarChangeListener, ShareViaEmail.OnFragmentInteractionListener {

    /**
     * Chooses what synthesisListener.onDone does with a finished rendering. synthAsAdmin sets it
     * to true, so the joined WAV is only collected into wavFiles. The share button and
     * shareFromListView set it back to false, so the result is encoded, muxed and offered for
     * sharing.
     */
    boolean adminMode=false;
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Renders each selected engine's speech to its own file through ttsWithListener. Once the
     * utterance with id "last" is done, getAudioFiles returns those parts for joining.
     */
    SynthesizeTtsAudio synthFiles;
    TextView taskbarText;
    String tag="funnytag";
    Context context;

    /**
     * Panels registered by setBtnFavourites, setBtnLanguages, setBtnOptions and setBtnHelp. Before
     * a toggle shows its own panel, it hides every panel in this list that is visible, so the
     * toggles never leave two of them open at once.
     */
    ArrayList<View> guiLowerBtnsColect=new ArrayList<>();
    ArrayList<String> engineNames=new ArrayList<>();
    /**
     * One engine per entry of locales, with the same index. onInit fills it one engine at a time,
     * and playback, voice changes and the sliders all reach an engine through
     * locales.indexOf(locale).
     */
    ArrayList<TextToSpeech> ttsArray = new ArrayList<>();
    /**
     * Button id for each locale, in the order of locales, filled by drawLangBtns. handlerForBtn
     * and showVoiceNameOnBtn turn a locale index into a button through this list.
     */
    ArrayList<Integer> langBtnIds = new ArrayList<>();

    /**
     * Ids of the selected locale buttons in the order the user picked them. onClick and
     * setFavListener change it together with userUsedLocales, so position k in both lists names
     * the same locale.
     */
    ArrayList<Integer> selectedLangBtnIds = new ArrayList<>();
    ArrayList<Integer> setUpedLangBtnIds = new ArrayList<>();
    /**
     * Selected locales in selection order. Playback queues one utterance per entry in this order,
     * so TtsProgressListener and handlerForBtn can read the current locale as
     * userUsedLocales.get(playCounter - 1).
     */
    ArrayList<Locale> userUsedLocales = new ArrayList<>();

    /**
     * These two maps are inverses of each other and are both filled in drawLangBtns. Ids are made
     * again after every recreate, so only locales, never ids, are kept in saved state.
     */
    Map<Integer, Locale> localeOfBtnId = new HashMap<>();
    Map<Locale, Integer> btnIdOfLocale = new HashMap<>();
    /**
     * Locale to an ISO3 "language_country" string built by mapLocales, for example en_US gives
     * "eng_USA". Below API 21 it is compared with the engine's current language to decide whether
     * setLanguage is needed.
     */
    Map<Locale, String> localeMap = new HashMap<>();
    /**
     * Voices of the first engine grouped by exact locale. It is filled once, after every engine
     * has called back, and the voice indexes stored in favourites and in userChangedVoice point
     * into these lists.
     */
    Map<Locale, ArrayList<Voice>> voiceLocaleMap = new HashMap<>();
    /**
     * Button id to the index, in voiceLocaleMap, of the voice the user picked in the voice dialog.
     * changedVoiceIfNeeded and getChangedVoice read it before falling back to setLanguage.
     */
    Map<Integer, Integer> userChangedVoice = new HashMap<>();
    Map<Integer, Integer> userChangedVoiceSwaped = new HashMap<>();
    /**
     * voiceNumbers and chngVoicLoc run in parallel: entry k is a locale whose voice was changed
     * and the index of the voice chosen for it. They are saved in instance state and, after a
     * recreate, reGenerateUserChangedVoices replays them into userChangedVoice under the new
     * button ids.
     */
    ArrayList<Integer> voiceNumbers= new ArrayList<>();
    ArrayList<Locale> chngVoicLoc= new ArrayList<>();
    ArrayList<String> defaultVoicesNames = new ArrayList<>();

    boolean valuePassed=false;

    /**
     * Number of successful onInit callbacks so far. While the chain runs, its value at a callback
     * equals the index in ttsArray of the engine that has just become ready.
     */
    int initCallbacks = 0;
    /**
     * Index into userUsedLocales of the next locale that the speak runnable will queue.
     */
    int speakRunnableCounter  = 0;
    int speakingTtsIdx=0;
    int saveInst=0;

    int playCounter=0; //how many times was set onStart utteranceProgress method
    /**
     * The value of playCounter that handlerForBtn has already shown. When playCounter runs ahead
     * of it, a new utterance has started and the buttons must be lit again.
     */
    int playCounterCopy = 0;
    /**
     * speechEnded and userStopedSpeech are raised by the listener and by the stop button, and
     * handlerForBtn consumes them to reset the buttons and stop polling.
     */
    boolean speechEnded=false;
    boolean speaking= false;
    /**
     * isUserStopedSpeech stays true after a stop, so the speak runnable queues no more locales. A
     * new tap on speak clears it.
     */
    boolean userStopedSpeech = false;
    boolean isUserStopedSpeech = false;

    String USER_FAV_FILE = "user_text_colection";
    String TAG = "user_favourites";
    /**
     * Poll interval for handlerForBtn, and the delay before a tapped favourite starts playing.
     */
    int millisForSynch=100;
    /**
     * Gap in milliseconds between queuing the utterances of two selected locales.
     */
    int speakDelay=300;
    /**
     * Uptime until which repeated taps on a favourite are ignored. setFavListener sets it to the
     * tap time plus 200 ms.
     */
    long lastMillis=0;
    /**
     * Saved favourites, oldest first. The list view shows them newest first, so list position p
     * maps to index size - 1 - p.
     */
    ArrayList<Favourites> userFavour = new ArrayList<>();

    TextToSpeech tts;
    TtsProgressListener ttsListener;
    TextToSpeech ttsWithListener;
    public String savedEngine = "", engineToUse="";
    String appDefaultEngine = "com.google.android.tts";
    boolean ttsInitOk = false;

    /**
     * orderFoundLocales moves the locales named in these three arrays to the front, group by
     * group, in the order of the arrays. Matching compares Locale.toString() with these strings in
     * lower case.
     */
    String [] popularLocales= {"en_US", "es_ES", "pt_BR", "fi_FI", "fr_FR", "it_IT", "ru_RU", "tr_TR"};
    String [] popularLocales1= {"ja_JP", "zh_CN", "th_TH", "ko_KR", "yue_HK", "km_KH", "vi_VN", "zh_CN_#HANS"};
    String [] popularLocales2= {"de_DE", "el_GR", "en_IN", "nb_NO", "sv_SE", "en_GB", "es_US", "hu_hu", "cs_cz", "da_DK", "pl_PL", "sk_SK", "fil_PH",};
    /**
     * Locales whose string matches one of these entries, ignoring case, are dropped from the list
     * before ordering.
     */
    String [] removeLocales= {"en_US_POSIX"};

    ArrayList<Locale> locales;

    SharedPreferences pref;
    /**
     * Counts taps on speak that reached a ready engine. onStop stores it in preferences under
     * "addCounter", and it is also kept in instance state.
     */
    int numberOfPlays  = 0;
    int ifRewarded = 35;
    int ifNotRewarded = 3;
    int firstAddAfterInstall = 10;
    boolean watchedVideo = false;
    boolean rewarded = false;

    /**
     * updateButtonsText waits until both flags are true, that is until the buttons exist and
     * voiceLocaleMap is filled.
     */
    boolean drawButtonsFuncEnd = false;
    boolean initAllTtsEnd = false;
    boolean hideCheckVoiceNotific = false;
    boolean hideFavInfo = false;

    /**
     * Current slider values, applied to every engine as the sliders move and stored with each new
     * favourite.
     */
    float speechSpeed=1.0f, voicePitch=0.8f;
    /**
     * The favourite's rate and pitch, applied instead of the slider values while a tapped
     * favourite plays.
     */
    float speechSpeedFav=1.0f, voicePitchFav=0.8f; // from fav list
    boolean voiceFromFavourites = false;
    /**
     * One Voice per locale of the tapped favourite, in the favourite's locale order, read by the
     * speak runnable.
     */
    ArrayList<Voice> voicesArrayFromFav = null;
    FavouritesAdapter favAd;

    int voiceIdx=0;
    String voiceName="";
    /**
     * Public music subfolder used for the files, or null when external storage is not mounted.
     */
    File dir;
    File finalFile;

    ShareDialog shareDialog;
    MessageDialog mesgDialog;
    CallbackManager msgCall;
    CallbackManager callback;
    /**
     * Joined WAV files kept in the cache folder by makeWavFile. shareAsAdmin joins them into one
     * result, and onDestroy deletes any that are left.
     */
    ArrayList<File> wavFiles ;



    /**
     * Listener only for the synthesis engine ttsWithListener, separate from the playback listener.
     * Its callbacks come on the engine's thread, so every change to a view is posted with
     * runOnUiThread, while joining, encoding and muxing run on that callback thread.
     */
    public UtteranceProgressListener synthesisListener = new UtteranceProgressListener() {
       String finalVideoName ="funnyVoices.mp4";
       String videoFromAssetToMux ="funnyvoices.mp4";

       @Override
        public void onStart(String s) {

        }
        // Called once per rendered part. The part whose utterance id is "last" triggers joining
        // the parts, encoding, muxing and opening the share screen.
        @Override
        public void onDone(String s) {

            // Each finished part adds one to the number shown on the share button, which is the
            // user's only progress sign while files are made.
            updateShareBtn("up");

            // create combined file and make video
            if(s.equals("last")) {

                // In admin mode the joined file is only copied aside, and several runs can be
                // collected before a long press on share joins them.
                if(adminMode){
                    makeWavFile();
                }else {

                    // The parts are joined into finalFile, and their deletion is posted to the UI
                    // thread, so they are removed only after this callback returns. The WAV is
                    // then encoded to AAC.
                    ArrayList<File> files = synthFiles.getAudioFiles();
                    CombineWavFile wav = new CombineWavFile();
                    wav.combine(finalFile, files);
                    deleteTempFiles(files);
                    MediaEncoder encoder = new MediaEncoder();
                    File aac = encoder.encode(finalFile.getAbsolutePath());

                    // The MP4 is built only on API 18 and above. Below that, only the AAC file is
                    // offered for sharing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        try {
                            // This local variable hides the field of the same name. The field
                            // still names the joined WAV, and the local one names the new MP4.
                            File finalFile=muxer(aac);
                            share(finalFile, aac);
                        } catch (IOException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.failed_to_make_video, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        share(aac);
                    }

                    // The share button stays disabled from startSynthesis until the last part is
                    // processed, so a second synthesis cannot start on top of this one.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enableShareBtn();
                        }
                    });
                }
            }
        }

        // With "up", it reads the number on the share button and writes that number plus one. An
        // empty text or the "|_" placeholder from disableShareBtn counts as none, so the first
        // part shows 1, then 2, and so on. Any other argument clears the text.
        private void updateShareBtn(final String upOrZero) {
           runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   Button share = findViewById(R.id.share);
                   String prev = share.getText().toString().trim();
                   if(upOrZero.equals("up")) {
                       int value=1;
                       // A non-numeric text other than these two would make Integer.valueOf throw,
                       // so only disableShareBtn and this method should write to the button.
                       if(prev.equals("")|| prev.equals("|_")){ value=1; }else{
                           value = Integer.valueOf(prev);
                           value++;
                       }
                       String str=""+value;
                       share.setText(str);

                   }else {
                       share.setText("");
                   }
               }
           });
        }

        // On a synthesis error the share button is made usable again, so the user can retry. The
        // rendered parts are left in place.
        @Override
        public void onError(String s) {
            runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 Button shareBtn = findViewById(R.id.share);
                                 shareBtn.setClickable(true);
                                 shareBtn.setEnabled(true);
                                 shareBtn.setBackgroundResource(R.drawable.oval_btn_blue);
                                 Toast.makeText(context," btn enabled ",Toast.LENGTH_SHORT).show();
                             }
                        });
        }
    };

/**
 * Only cheap setup runs here. The engines and the UI wiring are posted 250 ms later, after
 * onRestoreInstanceState, which runs in the same launch, has restored savedEngine, the sliders and
 * the selection.
 */
@Override
    protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    context = this;
    synthFiles = new SynthesizeTtsAudio(this);
    shareDialog = new ShareDialog(MainActivity.this);
    mesgDialog = new MessageDialog(MainActivity.this);
    msgCall = CallbackManager.Factory.create();
    callback = CallbackManager.Factory.create();
    dir = getPublicAlbumStorageDir("funny_voices");
    finalFile = new File(dir, "funnyVoices.wav");
    wavFiles = new ArrayList<>();

    taskbarText = findViewById(R.id.task_bar);
    // Private preferences that keep the play counter and the reward flag across launches. onStop
    // writes them.
    pref = getSharedPreferences("pref", Context.MODE_PRIVATE);

    // numberOfPlays is still zero on a new instance, so the stored values are always loaded here.
    // onRestoreInstanceState, which runs later, can overwrite them.
    if(numberOfPlays <= 0){
        numberOfPlays = pref.getInt("addCounter", 0);
        rewarded = pref.getBoolean("is rewarded", false);
    }

    // Both helpers post with the same 250 ms delay on the main looper, so initTTS runs first and
    // tts exists when setBtnHelp calls showAllEngines.
    initTtsInImportantStart();
    handlerForMainStart();
    initFavouriteesList();
    setSeekBarListener();

}

/**
 * On API 21 and lower the share button is hidden. Otherwise a tap leaves admin mode and shares the
 * entered text after the storage permission check.
 */
public void setUpShareBtn(){
    Button share = findViewById(R.id.share);
    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
        share.setVisibility(View.GONE);
    }else{
        share.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View view) {
                adminMode=false;
                checkPermission();

            }
        });
    }

}

    /**
     * Shares a saved favourite with its own locales, rate, pitch and voice indexes. Below API 21
     * it does nothing.
     */
    public void shareFromListView(String speech, ArrayList<Locale>locales, float speechRate, float voicePitch, ArrayList<Integer> voicesIdx){
        adminMode=false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkPermission(speech, locales, speechRate, voicePitch, voicesIdx);
        }
    }

    /**
     * Permission path for favourites, with request code 2. When permission is granted later,
     * onRequestPermissionsResult only shows a confirmation, so the user has to tap the favourite's
     * share again.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void checkPermission(String speech, ArrayList<Locale> locales, float speechRate, float voicePitch, ArrayList<Integer> voicesIdx){

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                // False both before the first request and after the user has chosen not to be
                // asked again, so the manual-grant message is shown twice to stay on screen
                // longer, and the request is still sent.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    Toast.makeText(context, R.string.grant_permission_manually, Toast.LENGTH_LONG).show();
                    Toast.makeText(context, R.string.grant_permission_manually, Toast.LENGTH_LONG).show();

                } else {
                    Toast.makeText(context, R.string.grant_permission_rationale, Toast.LENGTH_LONG).show();
                }

                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);

            } else {

                // The favourite's voices must be set on synthFiles before synthesis starts, and
                // getTtsArray(locales) returns the engines in the same locale order.
                synthFiles.setVoicesArray(getFavVoicesArray(voicesIdx, locales));
                startSynthesis(getTtsArray(locales), speech, speechRate, voicePitch);

            }




   }

   /**
    * Turns the voice indexes stored in a favourite back into Voice objects. voiceArray runs
    * parallel to myLocales. For example, locales [en_US, fr_FR] with indexes [2, 0] give the third
    * en_US voice and the first fr_FR voice in voiceLocaleMap. The result is right only while
    * voiceLocaleMap lists the voices in the order they had when the favourite was saved.
    */
   @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
private ArrayList<Voice> getFavVoicesArray(ArrayList<Integer>voiceArray, ArrayList<Locale> myLocales){

    ArrayList<Voice> returnArray = new ArrayList<>();
    int c=0;
    for(Locale locale: myLocales){
        ArrayList<Voice> linkedVoiceArray =voiceLocaleMap.get(locale);
        Voice voice = linkedVoiceArray.get(voiceArray.get(c));
        returnArray.add(voice);
        c++;
        Log.d("bulbinis", "voice name "+ voice.getName());
    }
    return returnArray;
   }

/**
 * Permission path for the main share button, with request code 1. On a grant,
 * onRequestPermissionsResult repeats the checks below and starts synthesis.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public void checkPermission(){


    if(ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // The static flag is true only until the first time this branch runs in the process.
            // So the first denial shows the rationale, and later ones show the manual-grant
            // message.
            if (!permisionAskedFirstTime) {

                Toast.makeText(context, R.string.grant_permission_manually, Toast.LENGTH_LONG).show();
                Toast.makeText(context, R.string.grant_permission_manually, Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(context, R.string.grant_permission_rationale, Toast.LENGTH_LONG).show();

            }
            permisionAskedFirstTime = false;
        } else {
            Toast.makeText(context, R.string.grant_permission_rationale, Toast.LENGTH_LONG).show();

        }

        ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

    }else {

        // With permission already granted, the text and the selection are checked here before any
        // file is made.
        EditText text = findViewById(R.id.entered_text);
        String speech = text.getText().toString().trim();

        if (speech.equals("")) {
            Toast t=Toast.makeText(this, getString(R.string.no_text_entered_notifik), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.TOP, 0, 30);
            t.show();
        } else if (userUsedLocales.size() < 1) {
            Toast t=Toast.makeText(this, getString(R.string.no_accent_selected_notifik), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.TOP, 0, 30);
            t.show();
        } else {
            startSynthesis(getTtsArray(), speech, speechSpeed, voicePitch);
        }
    }
}

    /**
     * Static, so it keeps its value across recreates of the activity while the process lives.
     */
    public static boolean permisionAskedFirstTime = true;

    /**
     * Request code 1 comes from the main share button and 2 from a favourite's share. Any code
     * other than 1 also shows the rationale message in the else branch.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The user may have changed the text or the selection while the dialog was open, so both
        // are read and checked again before synthesis.
        if(requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                EditText text = findViewById(R.id.entered_text);
                String speech = text.getText().toString().trim();

                if (speech.equals("")) {
                    Toast.makeText(context, R.string.no_text_entered_notifik, Toast.LENGTH_SHORT).show();
                } else if (userUsedLocales.size() < 1) {
                    Toast.makeText(context, R.string.no_accent_selected_notifik, Toast.LENGTH_SHORT).show();
                } else {
                    startSynthesis(getTtsArray(), speech, speechSpeed, voicePitch);
                }
            }

        } else {
            Toast.makeText(context, R.string.grant_permission_rationale, Toast.LENGTH_SHORT).show();
        }

        // For code 2 only a confirmation is shown. Synthesis of the favourite is not resumed.
        if(requestCode == 2){


            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, R.string.just_granted_permission, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Opens the share fragment with the output folder, an empty string, and file URIs for the AAC
     * audio and the MP4 video.
     */
    public void share(File videofile, File audioFile){
    ShareViaEmail frag= ShareViaEmail.newInstance(dir.getAbsolutePath(), "",
                                            Uri.fromFile(audioFile).toString(), Uri.fromFile(videofile).toString());
    FrameLayout cont = findViewById(R.id.shareViaEmailCont);
    showShareFragment(frag, cont);
}

    /**
     * Audio-only variant for devices without muxing. The video argument is an empty string.
     */
    public void share(File audioFile){
        ShareViaEmail frag= ShareViaEmail.newInstance(dir.getAbsolutePath(), "",
                Uri.fromFile(audioFile).toString(), "");
        FrameLayout cont = findViewById(R.id.shareViaEmailCont);
        showShareFragment(frag, cont);
    }

@Override
public void onFragmentInteraction(Uri uri){
}


    /**
     * The transaction goes onto the back stack, so onBackPressed removes the share fragment before
     * it would leave the activity.
     */
    public void showShareFragment(Fragment frag, View fragmentContainer){

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(fragmentContainer.getId(), frag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

    }

    public boolean canShareOnFacebook(){
        return ShareDialog.canShow(ShareVideoContent.class);
    }

    public boolean canShareOnMessenger(){
        return MessageDialog.canShow(ShareMessengerMediaTemplateContent.class);
    }

    /**
     * Uses the entered text as the share title. Texts longer than 40 characters are cut to their
     * first 39, so 50 characters give 39 while exactly 40 are kept.
     */
    public String getShareTitle(){
        EditText shareTitle = findViewById(R.id.entered_text);
        String share=shareTitle.getText().toString();
        if(share.length()>40){
            share=share.substring(0,39);
        }
        return share;
    }

    /**
     * Builds video share content from a local file URI, then shows it in the messenger dialog when
     * the second argument is "messenger" and in the share dialog otherwise. Nothing happens when
     * ShareDialog cannot show video content.
     */
    public void shareFacebook(String video, String messengerOrfacebook) {

    if (ShareDialog.canShow(ShareVideoContent.class)) {
        final Uri videoFileUri = Uri.parse(video);

        ShareVideo shareVideo = new ShareVideo.Builder()
                .setLocalUrl(videoFileUri)
                .build();

        ShareVideoContent videoContent = new ShareVideoContent.Builder()
                .setContentTitle(getShareTitle())
                .setContentDescription("Quotes with Funny Voices")
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag("#funny_voices")
                        .build())
                .setVideo(shareVideo)
                .build();

        if(messengerOrfacebook.equals("messenger")){
            mesgDialog.show(videoContent);
        }else {
            Log.d("elma", "j");
            shareDialog.show(videoContent);
        }

        // Results arrive through onActivityResult, which forwards every result to both callback
        // managers. Only an error in the share dialog falls back to a plain send intent.
        shareDialog.registerCallback(callback, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d("elma", "facebook " + result);
            }

            @Override
            public void onCancel() {
                Log.d("elma", " cancel ");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("elma", "2 " + error);
                backToUi(videoFileUri);
            }
        });

        mesgDialog.registerCallback(msgCall, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d("elma", "messenger " + result);
            }

            @Override
            public void onCancel() {
                Log.d("elma", "messenger cancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("elma", "messenger error" +error.getMessage());
            }
        });


    }

}


    /**
     * The fallback intent is started on the UI thread, whatever thread reported the error.
     */
    public void backToUi(final Uri uri){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            facebookFallbackIntent(uri);
            }
        });
    }

    /**
     * Sends the video with ACTION_SEND to the one package set below. The read grant flag lets the
     * receiving app open the URI. Request code 10 goes only to the callback managers in
     * onActivityResult.
     */
    public void facebookFallbackIntent(Uri uri){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, uri);

        intent.setPackage("com.facebook.katana");
       startActivityForResult(intent, 10);
    }

/**
 * Only MEDIA_MOUNTED counts. Read-only storage returns false.
 */
public boolean extStorageExists(){
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
        return true;
    }

    return false;
}

/**
 * Returns a folder under the public music directory, or null when storage is not mounted. mkdirs
 * also returns false when the folder already exists, so the log line appears on every launch after
 * the first.
 */
public File getPublicAlbumStorageDir(String videoName) {

        // Get the directory inside the user's public music directory.
        File file = null;
        if(extStorageExists()) {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), videoName);
            if (!file.mkdirs()) {
                Log.e("TAG", "Directory not created");
            }
        }
    return file;
}

    /**
     * Synthesis uses its own engine instance that carries synthesisListener. Its onDone callbacks
     * drive combining and encoding of the files, separately from the playback engines in ttsArray.
     */
    public void startSynthesis(final ArrayList<TextToSpeech> ttsArray, final String speech, final float speechSpeed, final float voicePitch){

    // Stays disabled until the last part is processed or an error occurs, so only one synthesis
    // runs at a time.
    disableShareBtn();
    // Tells the user how many engines, one per selected locale, will render the text.
    Toast t=Toast.makeText(this, getString(R.string.generating_files) + ttsArray.size(), Toast.LENGTH_LONG);
    t.setGravity(Gravity.TOP, 0, 30);
    t.show();

    // The engine of an earlier share is released before a new one is made.
    if(ttsWithListener !=null){
        ttsWithListener.shutdown();
    }
    //to initiate with Utterance listener
    ttsWithListener = new TextToSpeech(this, new TextToSpeech.OnInitListener(){
        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public void onInit(int i) {
            // The listener has to be attached before makeAudioFiles queues anything, or the
            // progress and "last" callbacks would be lost.
            if (i == TextToSpeech.SUCCESS){

                ttsWithListener.setOnUtteranceProgressListener(synthesisListener);

                if(ttsArray.size()>0) {
                    synthFiles.makeAudioFiles(ttsArray, ttsWithListener, speech, speechSpeed, voicePitch);
                }else {
                    Toast.makeText(MainActivity.this, "no TextToSpeech", Toast.LENGTH_SHORT).show();
                }

            }else {
                // The share button is enabled again because no onDone will follow.
                Toast.makeText(MainActivity.this, R.string.failed_to_generate_files, Toast.LENGTH_SHORT).show();
                enableShareBtn();
            }
        }
    }, engineToUse);


}


/**
 * Builds the engines for the current selection in selection order. The list holds the same objects
 * as ttsArray, so a voice or language set here stays on the playback engine. c indexes
 * userUsedLocales in step with selectedLangBtnIds, so both lists must be in the same order.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public ArrayList<TextToSpeech> getTtsArray() {

    ArrayList<TextToSpeech> localTtsArray = new ArrayList<>();
        int c=0;
    for (int id : selectedLangBtnIds) {
        int i = locales.indexOf(localeOfBtnId.get(id));
        localTtsArray.add(ttsArray.get(i));

        // A voice the user picked wins. Otherwise the engine is reset to the plain locale, in case
        // an earlier favourite left another voice on it.
        Voice voice = getChangedVoice(id);
        if (voice != null) {
            localTtsArray.get(c).setVoice(voice);
        } else {
            localTtsArray.get(c).setLanguage(userUsedLocales.get(c));
        }
        c++;
    }


    return localTtsArray;
}

/**
 * Builds the share video. The raw resource is first copied to a temporary file because
 * H264TrackImpl reads from a file data source. The H.264 track and the AAC track are then put into
 * one movie and written to a fixed path, which is overwritten on every call.
 */
public  File muxer(File audio) throws IOException {
    File finalVideo = new File( Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_MUSIC), "funny_voices"+File.separator+"FunnyVoices.mp4");
    // The resource id is looked up by name at runtime, so the raw file must keep this name.
    InputStream ins = getResources().openRawResource(getResources().getIdentifier("funnyvoices","raw",getPackageName()));

    File tempFile = File.createTempFile("temp", "h264");
    tempFile.deleteOnExit();
    FileOutputStream out = new FileOutputStream(tempFile);

        byte[] buffer = new byte[1024]; // Adjust if you want
        int read;
        while ((read = ins.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        ins.close();
        out.close();



    H264TrackImpl h264Track = new H264TrackImpl(new FileDataSourceImpl(tempFile));
    AACTrackImpl aacTrack = new AACTrackImpl(new FileDataSourceImpl(audio));

    Movie movie = new Movie();
    movie.addTrack(h264Track);
    movie.addTrack(aacTrack);

    Container mp4file = new DefaultMp4Builder().build(movie);

    // The channel is closed in finally, so a failed write still releases the output file.
    FileChannel fc = new FileOutputStream(finalVideo).getChannel();
    try {
        mp4file.writeContainer(fc);
    } finally {
        fc.close();
    }

    return finalVideo;
}



    /**
     * Deletes an existing file and creates it again empty, on the UI thread. A file that does not
     * exist is left absent.
     */
    private void emptyTheFile(final File file){
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
            if(file.exists()){
                file.delete();
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    });
}

    /**
     * Deletion is posted to the UI thread, so it runs after the current callback and reads the
     * list as it is at that time.
     */
    private void deleteTempFiles(final ArrayList<File> files){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for(File file : files){
                    if(file.exists()){
                        file.delete();
                    }
                }
            }
        });
    }

    /**
     * Resets the button to its usable look and clears the progress number.
     */
    public void enableShareBtn(){
        Button shareBtn = findViewById(R.id.share);
        shareBtn.setClickable(true);
        shareBtn.setEnabled(true);
        shareBtn.setBackgroundResource(R.drawable.oval_btn_blue);
        shareBtn.setText("");
    }

    /**
     * "|_" is the placeholder that updateShareBtn treats as zero when the first part finishes.
     */
    void disableShareBtn(){
        Button shareBtn = findViewById(R.id.share);
        shareBtn.setText("|_");
        shareBtn.setClickable(false);
        shareBtn.setEnabled(false);
        shareBtn.setBackgroundResource(R.drawable.disabled_button_grey);
    }

//======== for admin
    public void setUpAdminShareBtn(){
    // A long press joins every WAV collected in admin mode into one video and shares it.
    Button share = findViewById(R.id.share);
    share.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            shareAsAdmin(wavFiles); // when button long clicked
            return true;
        }
    });
    }

    /**
     * Admin-mode handling of a finished rendering. The parts are joined into finalFile, then
     * copied into a new temporary file in the cache folder, because the next rendering overwrites
     * finalFile. The copy is added to wavFiles, and the parts are deleted.
     */
    public void makeWavFile(){

    ArrayList<File> files = synthFiles.getAudioFiles();
    CombineWavFile wav = new CombineWavFile();
    wav.combine(finalFile, files);


    File file= null;
        try {
            file = File.createTempFile("tempFile", null, context.getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
        wavFiles.add(copyFile(finalFile, file));
        deleteTempFiles(files);

    runOnUiThread(new Runnable() {
        @Override
        public void run() {
            enableShareBtn();
            // Shows how many renderings are collected so far and the name of the newest copy.
            Toast.makeText(context, "total files "+wavFiles.size() +"last file length " + wavFiles.get(wavFiles.size()-1).getName(), Toast.LENGTH_SHORT).show();

        }
    });


}



    /**
     * Runs on the UI thread from a long press, with the same join, encode and mux steps as the
     * normal path. With an empty list it does nothing. Afterwards the collected copies are deleted
     * and the list is cleared for the next batch.
     */
    public void shareAsAdmin(ArrayList<File> files){


    if(files.size()>0){

        listWavFileInfo(files);
        Toast.makeText(context, "generating files", Toast.LENGTH_SHORT).show();

        CombineWavFile wav = new CombineWavFile();
        wav.combine(finalFile, files);

        MediaEncoder encoder = new MediaEncoder();
        File aac = encoder.encode(finalFile.getAbsolutePath());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                File finalFile=muxer(aac);
                share(finalFile, aac);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.failed_to_make_video, Toast.LENGTH_LONG).show();
            }
        } else {
            share(aac);
        }
        deleteTempFiles(wavFiles);
            wavFiles.clear();

        listWavFileInfo(files);
    }


    }

/**
 * Logs the name and size of every collected copy in wavFiles, then of every file in the argument.
 */
public void listWavFileInfo(ArrayList<File> files){
    for(File file  : wavFiles){
        Log.d("finalas","file wav "+file.getName()+"  "+ file.length());

    }
    for(File file  : files){
        Log.d("finalas","file temp "+file.getName()+"  "+ file.length());

    }

}

    /**
     * Copies in 1 KB chunks and returns destFile in every case. Errors are only logged, so a
     * failed copy returns a file that is empty or cut short.
     */
    public File copyFile(File fileToCopy, File destFile){

            FileInputStream in = null;
        try {
            in = new FileInputStream(fileToCopy);
            FileOutputStream out =new FileOutputStream(destFile);
                int len;
                byte[] buf = new byte[1024];

                while((len=in.read(buf))>0){
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }
            return destFile;

    }



//========end for admin



public boolean shareAdminMode(String speech){
    // Returns true only when the text field, untrimmed, exactly equals the marker string with its
    // leading space. The speech argument is not used in the check.
    EditText entered  = findViewById(R.id.entered_text);
    return entered.getText().toString().equals(" admin mode");
}

    /**
     * Renders a favourite in admin mode, so onDone collects the WAV instead of sharing it.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void synthAsAdmin(String speech, ArrayList<Locale>locales, float speechRate, float voicePitch, ArrayList<Integer> voicesIdx){

    adminMode=true;
    ArrayList<Voice> voices = getFavVoicesArray(voicesIdx, locales);
    synthFiles.setVoicesArray(voices);
    startSynthesis(getTtsArray(locales), speech, speechRate, voicePitch);

}

    /**
     * Same as getTtsArray(), but for an explicit locale list such as a favourite's. The locales
     * are mapped to button ids through btnIdOfLocale so that the user's picked voices are found.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public ArrayList<TextToSpeech> getTtsArray(ArrayList<Locale>myLocales) {

    ArrayList<TextToSpeech> localTtsArray = new ArrayList<>();
    Voice voice=null;

    // i maps each favourite locale to its engine. btnIdOfLocale finds the button id under which a
    // picked voice was recorded.
    for (int c=0; c<myLocales.size();c++){
        Locale locale=myLocales.get(c);
        int i = locales.indexOf(locale);
        localTtsArray.add(ttsArray.get(i));
        voice = getChangedVoice(btnIdOfLocale.get(locale));

        if(voice != null) {
            localTtsArray.get(c).setVoice(voice);
        }else{
            localTtsArray.get(c).setLanguage(locale);
        }

    }
    // voice holds only the last locale's result, so the log shows the final engine's voice.
    if(voice!=null) {
        Log.d("finalas","admin voice name " + voice.getName());
    }
    Log.d("finalas","admin get tts "+ localTtsArray.toString());

    return localTtsArray;
}

    /**
     * Shares a link to the app's store page with a quote and a hashtag. WEB mode shows the dialog
     * in a browser view.
     */
    void setFacebookShareBtn(){
    Button facebook = findViewById(R.id.facebook_btn);

    facebook.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ShareLinkContent link = new ShareLinkContent.Builder()
                    .setQuote("Share fun quotes with Funny Voices app")
                    .setShareHashtag(new ShareHashtag.Builder()
                            .setHashtag("#fun_app")
                            .build())
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.evtetix.jamacasis.funnyvoices"))
                    .build();

            ShareDialog dialog = new ShareDialog(MainActivity.this);
            dialog.show(link, ShareDialog.Mode.WEB);
        }
    });



}

public void showTheAdd(){
}

    private void loadRewardedVideoAd() {
    }


    void rewardedVideoListener(){
    }

    /**
     * A long press on a favourite asks whether to delete it.
     */
    void setFavLongListener(){
        ListView favList = findViewById(R.id.list_favourites);
        favList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                showDialog(MainActivity.this, i);
                return true;
            }
        });
    }


    /**
     * The list shows favourites newest first, so position i maps to userFavour.size() - 1 - i.
     * With five favourites, position 0 removes index 4. After the removal the list is saved, and
     * the adapter, which wraps the same list object, is refreshed.
     */
    void showDialog(Context context, final int i) {
        AlertDialog.Builder builder;
        // On API 21 and above the Material alert theme is passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        builder.setTitle(R.string.remove_speech_notifik)
                .setMessage(R.string.remove_speech_messege_notifik)
                .setPositiveButton(R.string.alert_dialog_possitive_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Favourites obj = userFavour.get(userFavour.size()-1-i);
                        userFavour.remove(obj);
                        writeObj();
                        favAd.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.alert_dialog_negative_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


/**
 * Pitch slider positions 0 to 7 map to 0.1, 0.4, 0.8, 1.0, 1.2, 1.6, 2.0 and 2.4. The value is
 * applied to every engine straight away and kept in voicePitch for files and favourites.
 */
@Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {


        // Both sliders share this callback, and the view id tells them apart.
        switch (seekBar.getId()){
            case R.id.pitch:
                // A progress value outside 0 to 7 leaves voicePitch as it was and sets the engines
                // to 0.8.
                float pitch=0.8f;
                if(progress==0){
                    pitch =0.1f;
                    voicePitch = pitch;
                }else if(progress==1){
                    pitch =0.4f;
                    voicePitch = pitch;
                }else if(progress==2){
                    pitch=0.8f;
                    voicePitch = pitch;
                }else if(progress==3){
                    pitch=1.0f;
                    voicePitch = pitch;
                }else if(progress==4){
                    pitch=1.2f;
                    voicePitch = pitch;
                }else if(progress==5){
                    pitch=1.6f;
                    voicePitch = pitch;
                } else if(progress==6){
                    pitch=2.0f;
                    voicePitch = pitch;
                } else if(progress==7){
                    pitch=2.4f;
                    voicePitch = pitch;
                }
                for(TextToSpeech tts : ttsArray) {
                    tts.setPitch(pitch);
                }
                break;
            case R.id.speed:
                // Progress is tenths of the rate, so 15 gives 1.5. Zero is replaced by 0.1, both
                // for the engines and for speechSpeed.
                float speed = (float) progress/10;
                speechSpeed = speed;
                if(speed == 0){
                    speed = 0.1f;
                    speechSpeed = speed;
                }
                for(TextToSpeech tts : ttsArray) {
                    tts.setSpeechRate(speed);
                }
                // The label shows the rate after that replacement, for example "0.1" for position
                // 0.
                TextView defSpeed = findViewById(R.id.speed_notifik);
                String str = getResources().getString(R.string.speech_speed_notifik) + String.valueOf(speed) ;
                defSpeed.setText(str);
                break;
            default:
                break;
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }



    /**
     * Both sliders call this activity, which switches on the slider id in onProgressChanged.
     */
    void setSeekBarListener(){

        SeekBar pitch = findViewById(R.id.pitch);
        SeekBar speed = findViewById(R.id.speed);
        pitch.setOnSeekBarChangeListener(this);
        speed.setOnSeekBarChangeListener(this);

    }

    /**
     * Loads the saved favourites and shows them. The adapter wraps userFavour itself, so adding or
     * removing items and calling notifyDataSetChanged updates the list.
     */
    void initFavouriteesList(){

        userFavour = retrieveFavourites();
        ListView favList = findViewById(R.id.list_favourites);
        favAd = new FavouritesAdapter(this, R.layout.list_favourites_xml, userFavour);
        favList.setAdapter(favAd);
        setFavListener();
        setFavLongListener();

    }

    /**
     * This listener is attached to every engine in ttsArray. playCounter counts the utterances
     * that have started in the current run, and handlerForBtn polls it from the UI thread to
     * highlight buttons. The engine calls back on its own thread, so each callback runs its work
     * on the UI thread.
     */
    public class TtsProgressListener extends UtteranceProgressListener{

       /**
        * playCounter is changed only on the UI thread, the same thread handlerForBtn polls from.
        */
       @Override
        public void onStart(String utteranceId) {
           runOnUiThread(new Runnable() {
               @Override
               public void run() {

           speaking =  true;

           // The utterance that has started is the one at position playCounter in
           // userUsedLocales, because each locale is queued once and in list order.
           Locale locale = userUsedLocales.get(playCounter);
           playCounter++;

           // Only the first utterance sets the info bar here. The next locale's name is set in
           // onDone when the utterance before it ends.
           if(playCounter==1) {
               taskbarText.setText(returnInfoBarString(locale));
           }
               }
           });
        }

        /**
         * Shows the next locale's name, or the idle prompt after the last utterance or after a
         * stop.
         */
        @Override
        public void onDone(String s) {
           runOnUiThread(new Runnable() {
               @Override
               public void run() {

           // Once playCounter reaches the number of selected locales, the last utterance has
           // finished. speechEnded then tells the polling loop in handlerForBtn to reset the
           // buttons.
           if(playCounter >= userUsedLocales.size()){
               playCounter=0;
               speechEnded = true;
               speaking=false;
               taskbarText.setText(R.string.type_funny_below);
           } else if (!speaking){

               // speaking is false after a stop, so the bar goes back to the prompt without
               // waiting for the remaining utterances.
               taskbarText.setText(R.string.type_funny_below);

           }else{

               // playCounter is the number of utterances started so far, so as an index it names
               // the locale queued next.
               Locale locale = userUsedLocales.get(playCounter );
               taskbarText.setText(returnInfoBarString(locale));

           }
               }
           });
        }

        @Override
        public void onError(String s) {

        }
    }

    /**
     * Shallow copy, so a saved favourite keeps its locales when userUsedLocales changes later.
     */
    ArrayList<Locale> copyArrayList(ArrayList<Locale> arrayToCopy){
        ArrayList<Locale> newList = new ArrayList<>();
        newList.addAll(arrayToCopy);
        return newList;
    }

    /**
     * Reads the favourites list written by writeObj. On an IOException or ClassNotFoundException
     * the empty list is returned, so the app starts with no favourites.
     */
    ArrayList<Favourites> retrieveFavourites(){

        ArrayList<Favourites> userFavourRetrieved = new ArrayList<>();
        try {
            userFavourRetrieved = (ArrayList<Favourites>) InternalStorage.readObject(this,USER_FAV_FILE);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

    return userFavourRetrieved;
    }


    /**
     * Writes the whole list again. Errors are only logged, so the stored copy may fall behind the
     * list on screen.
     */
    void writeObj(){

        try {
            InternalStorage.writeObject(this,USER_FAV_FILE,userFavour);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the system action for installing voice data through a chooser. The chooser title
     * depends on the current engine's package name, compared in lower case, and any other engine
     * gets a generic title that includes its name.
     */
    public void checkForMoreVoices(View view) {
        Intent installTTSLangData = new Intent();
        installTTSLangData.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        if (engineToUse.toLowerCase().equals("com.google.android.tts")) {
            startActivity(Intent.createChooser(installTTSLangData, getString(R.string.choose_google_voice_data)));
        } else if(engineToUse.toLowerCase().equals("com.samsung.smt")){
            startActivity(Intent.createChooser(installTTSLangData, getString(R.string.choose_samsung_voice_data)));
        }else {
            startActivity(Intent.createChooser(installTTSLangData, getString(R.string.checking_for_voice_data_set_engine_name)+engineToUse+ getString(R.string.choose_other_program_for_voice_data)));
        }

    }

    /**
     * Builds the info bar text "language (" + country label + " country)", using the display names
     * for the device locale.
     */
    SpannableStringBuilder returnInfoBarString(Locale currentLocale){

        Locale localeDefault = Locale.getDefault();
        String str1 = currentLocale.getDisplayLanguage(localeDefault) + " (";
        SpannableString s1 = new SpannableString(str1);
        SpannableString s2 = new SpannableString(getText(R.string.country));
        String str2 = " " + currentLocale.getDisplayCountry(localeDefault) + ")";
        SpannableString s3 = new SpannableString(str2);

        // The styled part is skipped when the device locale's string contains "lt". The span
        // covers the first seven characters of the country label, so in every other locale that
        // label must be at least seven characters long.
        if(!localeDefault.toString().contains("lt")) {
            if (getSizeName(this).equals("large") || getSizeName(this).equals("xlarge")) {
                s2.setSpan(new TextAppearanceSpan(this, R.style.style_country_large_screen), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                s2.setSpan(new TextAppearanceSpan(this, R.style.style_country), 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(s1);
        builder.append(s2);
        builder.append(s3);
        return builder;
    }

    /**
     * Polling loop for one playback, started by every tap on speak. It runs on the UI thread every
     * millisForSynch ms, lights the button of the locale now speaking from the counters the
     * listener keeps, and ends after it has handled speechEnded or userStopedSpeech.
     */
    void handlerForBtn(){

        final Button stop = findViewById(R.id.stop);
        final Button speak = findViewById(R.id.speak);
        final Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {

                // highlight the accent button that is currently speaking
                if(playCounterCopy + 1 <= playCounter) {
                    // For the first locale there is no earlier button to dim, so only the active
                    // look is set.
                    if (playCounter == 1) {
                        Locale locale = userUsedLocales.get(0);
                        int idx = locales.indexOf(locale);
                        int id = langBtnIds.get(idx);
                        Button btn = findViewById(id);
                        btn.setBackgroundResource(R.drawable.lang_btn_backgr_active);
                        playCounterCopy = playCounter;
                    } else {
                        // playCounter - 2 is the locale that just finished and playCounter - 1
                        // is the one now speaking, both as zero-based indexes into
                        // userUsedLocales.
                        Locale locale = userUsedLocales.get(playCounter - 2);
                        int idx = locales.indexOf(locale);
                        int id = langBtnIds.get(idx);
                        Button btn1 = findViewById(id);
                        btn1.setBackgroundResource(R.drawable.lang_btn_backgr_pressed);

                        Locale locale1 = userUsedLocales.get(playCounter - 1);
                        idx = locales.indexOf(locale1);
                        id = langBtnIds.get(idx);
                        Button btn2 = findViewById(id);
                        btn2.setBackgroundResource(R.drawable.lang_btn_backgr_active);
                        playCounterCopy = playCounter;
                    }
                }

                // The end of the last utterance resets speak and stop. The flag is cleared so the
                // next playback starts clean.
                if(speechEnded){
                    stop.setEnabled(false);
                    stop.setBackgroundResource(R.drawable.disabled_button_grey);
                    stop.setTextColor(Color.parseColor("#e8e8e8"));
                    speak.setEnabled(true);
                    speak.setBackgroundResource(R.drawable.oval_btn_green);
                    speak.setTextColor(Color.parseColor("#2b8f26"));
                    speechEnded=false;

                    // The last locale's button goes back from active to selected.
                    Button btn3 = findViewById(btnIdOfLocale.get(userUsedLocales.get(userUsedLocales.size() - 1)));
                    btn3.setBackgroundResource(R.drawable.lang_btn_backgr_pressed);
                    // A last utterance that started and ended between two polls was never lit, so
                    // the button lit before it is still active.
                    if (playCounterCopy > 0) {
                        Button lit = findViewById(btnIdOfLocale.get(userUsedLocales.get(playCounterCopy - 1)));
                        lit.setBackgroundResource(R.drawable.lang_btn_backgr_pressed);
                    }
                    playCounterCopy = 0;
                    showTheAdd();

                }else if(userStopedSpeech){
                    // A stop sets the flags for the speak runnable, resets both counters and
                    // returns the button of the last started locale to the selected look.
                    isUserStopedSpeech = true;
                    userStopedSpeech = false;
                    speechEnded = false;
                    playCounterCopy = 0;
                    int i = playCounter;
                    playCounter = 0;
                    if(i > 0) {
                        Button btn4 = findViewById(btnIdOfLocale.get(userUsedLocales.get(i - 1)));
                        btn4.setBackgroundResource(R.drawable.lang_btn_backgr_pressed);
                    }
                    taskbarText.setText(R.string.type_funny_below);
                    showTheAdd();

                }else{
                    // Keeps polling until one of the two branches above ends the loop.
                    h.postDelayed(this, millisForSynch);
                }
            }
        };
        h.post(r);

    }

    /**
     * Reads the favourite flag and clears the field, so only the one speak tap that follows a
     * favourite tap uses the favourite's voices.
     */
    private boolean takeVoiceFromFavourites(boolean voiceFromFavouritesLocal) {
        //from favourites
        voiceFromFavourites = false;
        return voiceFromFavouritesLocal;
    }

    /**
     * Sets the favourite's rate, pitch and, on API 21 and above, its voice. Otherwise it sets the
     * current slider values. Returns its flag argument unchanged.
     */
    private boolean setSpeechRateAndPitch(TextToSpeech tts, boolean voiceFromFavourites, Voice voice) {
        //from favourites

        if(voiceFromFavourites){

            tts.setSpeechRate(speechSpeedFav);
            tts.setPitch(voicePitchFav);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                tts.setVoice(voice);
            }

        }else{

            tts.setSpeechRate(speechSpeed);
            tts.setPitch(voicePitch);
        }

        return voiceFromFavourites;
    }



    /**
     * Prepares one engine for a locale and queues the text with QUEUE_ADD, using the text itself
     * as the utterance id. Before API 21 the id is passed in a params map. The rate, pitch and
     * favourite voice are applied only after the language checks, so they override them.
     */
    void speak(String speech, Locale locale, TextToSpeech tts, boolean voiceFromFavourites, Voice voice){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With no voice yet, a picked voice is applied if there is one. Otherwise the engine
            // is set to the plain locale and the gender label is refreshed.
            if(tts.getVoice() == null){
                if(changedVoiceIfNeeded(btnIdOfLocale.get(locale))){
                }else {
                    tts.setLanguage(locale);
                    showVoiceNameOnBtn(locales.indexOf(locale));
                }
            }else {
                // If the engine's voice already has this locale, it is kept as it is.
                if(tts.getVoice().getLocale().equals(locale)){

                } else if(changedVoiceIfNeeded(btnIdOfLocale.get(locale))){

                }
                else {
                    tts.setLanguage(locale);
                    showVoiceNameOnBtn(locales.indexOf(locale));
                }
        }

        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Below API 21 setLanguage is called when the engine has no language or when its
            // language string differs from localeMap's entry. The two older branches do the same.
            if (tts.getLanguage() == null) {
                tts.setLanguage(locale);
            } else if (!tts.getLanguage().toString().trim().equals(localeMap.get(locale))) {
                tts.setLanguage(locale);
            }
        }else{
                if (tts.getLanguage() == null) {
                    tts.setLanguage(locale);
                } else if (!tts.getLanguage().toString().trim().equals(localeMap.get(locale))) {
                    tts.setLanguage(locale);
                }
            }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The voice from before the favourite's voice was set, put back right after queuing so
            // that later plays keep the engine's own voice.
            Voice originalVoice = tts.getVoice();
            setSpeechRateAndPitch( tts,  voiceFromFavourites,  voice);
            // Text at or above the engine's input limit is not queued, and only a message is
            // shown.
            if (speech.length() < TextToSpeech.getMaxSpeechInputLength()){
            tts.speak(speech, TextToSpeech.QUEUE_ADD, null, speech);
            if(voiceFromFavourites) {
                tts.setVoice(originalVoice);
            }
            }else {
                Toast.makeText(this, R.string.too_large_text, Toast.LENGTH_SHORT).show();
            }
        }else {
            HashMap<String, String> utteranceId = new HashMap<>();
            utteranceId.put("utteranceId", speech);
            tts.speak(speech, TextToSpeech.QUEUE_ADD, utteranceId);
        }

    }

/**
 * Maps each locale to its ISO3 language and country codes joined by "_", for example fr_FR to
 * "fra_FRA". A locale without a country gives a string ending in "_".
 */
Map<Locale, String> mapLocales(){

    Map<Locale, String> localeMap = new HashMap<>();
    for(Locale locale: locales){
        String str = locale.getISO3Language() + "_" + locale.getISO3Country();
        str = str.trim();
        localeMap.put(locale, str);
    }
    return localeMap;

}

    /**
     * A tap on a favourite plays it after millisForSynch ms: it loads the text, replaces the
     * selection with the favourite's locales, sets the favourite flag and clicks speak. Favourites
     * saved with another engine only show a message, because their voice indexes refer to that
     * engine.
     */
    void setFavListener(){

        ListView favList = findViewById(R.id.list_favourites);

        favList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, final int itemPos, long l) {

                // The list is shown newest first, so the position is turned around to index the
                // list.
                final Favourites obj = userFavour.get(userFavour.size() - 1 - itemPos);

                String objEngine = obj.getTtsEngine();
                if(objEngine.equals(engineToUse)){



                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String synthText= obj.getText();
                    // A favourite whose text is the marker string is rendered in admin mode
                    // instead of played.
                    if(shareAdminMode(synthText)) {
                        synthAsAdmin(synthText ,obj.getLocales(), obj.getSpeechRate(), obj.getVoicePitch(), obj.getVoiceArray());
                        return;
                    }else{
                        adminMode=false;
                    }
                }

            // Stops a running speech first, so the favourite starts from a clean state. A repeated
            // tap within the 200 ms below stops nothing, so that the check below still ignores it.
            if(speaking && lastMillis < SystemClock.uptimeMillis()){ //one speech in process
               TextView stopBtn =findViewById(R.id.stop);
                stopBtn.performClick();
            }

                // A second tap inside the 200 ms window does nothing, so the first tap's delayed
                // start is not doubled.
                if(speaking && lastMillis >= SystemClock.uptimeMillis()){

                } else{ // ignore repeated taps within 200 millis
                // speaking is set at once so the check above can see later taps, and the window
                // ends 200 ms from now.
                speaking = true;
                lastMillis = SystemClock.uptimeMillis()+200;
                    final Handler h = new Handler();
                Runnable r = new Runnable() {
                    // The position is captured, and the favourite is read again when the delayed
                    // start runs.
                    int i = itemPos;

                    @Override
                    public void run() {
                        Favourites obj = userFavour.get(userFavour.size() - 1 - i);
                        String str = obj.getText();

                        EditText userEnteredText = findViewById(R.id.entered_text);
                        userEnteredText.setText(str);


                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                            //from favourites
                            voicesArrayFromFav = getFavVoicesArray(obj.getVoiceArray(), obj.getLocales());
                        }
                        speechSpeedFav = obj.getSpeechRate();
                        voicePitchFav = obj.getVoicePitch();

                        // Clears the look of the buttons selected before the favourite's selection
                        // replaces them.
                        for (int c : selectedLangBtnIds) {
                            Button btn = findViewById(c);
                            btn.setBackgroundResource(R.drawable.lang_btn_backgr);
                        }

                        // userUsedLocales and selectedLangBtnIds are rebuilt from the same
                        // favourite in the same order, so voicesArrayFromFav, userUsedLocales and
                        // selectedLangBtnIds line up.
                        userUsedLocales.clear();
                        for (Locale locale : obj.getLocales()) {
                            // The locales are mapped through the button ids so that
                            // userUsedLocales holds the same Locale objects that localeOfBtnId holds.
                            int btnId = btnIdOfLocale.get(locale);
                            userUsedLocales.add(localeOfBtnId.get(btnId));
                        }

                        selectedLangBtnIds.clear();
                        for(Locale locale : userUsedLocales){
                            selectedLangBtnIds.add(btnIdOfLocale.get(locale));
                        }

                        for (int c : selectedLangBtnIds) {
                            Button btn = findViewById(c);

                            btn.setBackgroundResource(R.drawable.lang_btn_backgr_pressed);

                        }

                        // Read once by the speak click through takeVoiceFromFavourites.
                        voiceFromFavourites = true;
                        TextView speakBtn = findViewById(R.id.speak);
                        speakBtn.performClick();

                    }
                };
                h.postDelayed(r, millisForSynch);
            }

                }else{
                    Toast.makeText(MainActivity.this,"Wrong engine. Go to '???' and change engine to '"+objEngine+"'",Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Starts creating the first engine after the delay set in handlerForImportantInitStart.
     */
    void initTtsInImportantStart(){

        handlerForImportantInitStart();

    }

    /**
     * Creates the engine with an empty greeting 250 ms after onCreate, once restored state is in
     * place.
     */
    void handlerForImportantInitStart(){

        final Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                    initTTS("");
                }
        };
        h.postDelayed(r, 250);

    }

    /**
     * Wires every button 250 ms after onCreate. startProgram and updateButtonsText then wait in
     * their own polling loops for the engines and the voice lists.
     */
    void handlerForMainStart(){

        final Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                startProgram();
                updateButtonsText();

                setBtnSpeak();
                setBtnStop();
                setBtnSave();
                setBtnClearText();
                setBtnLanguages();
                setBtnFavourites();
                setBtnOptions();
                setBtnHelp();
                setFacebookShareBtn();
                setUpShareBtn();
                setUpAdminShareBtn();
                // The playback listener is created here, and onInit attaches it to each engine as
                // the engine becomes ready.
                ttsListener = new TtsProgressListener();
            }
        };
        h.postDelayed(r, 250);

    }

    /**
     * Wires speak. With a selection and some text, it resets the playback counters, starts
     * handlerForBtn, swaps the enabled state of speak and stop, and queues one locale every
     * speakDelay ms. Three locales are queued at 0, 300 and 600 ms. Without a selection it opens
     * the locale panel.
     */
    void setBtnSpeak() {

        final Button helpBtn = findViewById(R.id.help);
        final Button opt = findViewById(R.id.settings_tts);
        final Button  selectLoc = findViewById(R.id.locales);
        final Button favouritesBtn = findViewById(R.id.favourites_btn);
        final Button speak = findViewById(R.id.speak);
        final EditText text = findViewById(R.id.entered_text);
        final Button stop = findViewById(R.id.stop);
        speak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Read and cleared at tap time. The final copy is what the speak runnable uses for
                // this playback.
                final boolean voicesFromFavouritesLocal = takeVoiceFromFavourites(voiceFromFavourites);

                if (userUsedLocales.size() != 0) {
                    if (!text.getText().toString().trim().equals("")) {
                        speaking =true;
                        playCounter=0;
                        userStopedSpeech = false;

                        handlerForBtn();
                        final String textToSpeak = text.getText().toString().trim();

                        speak.setEnabled(false);
                        speak.setBackgroundResource(R.drawable.disabled_button_grey);
                        speak.setTextColor(Color.parseColor("#e8e8e8"));
                        stop.setEnabled(true);
                        stop.setBackgroundResource(R.drawable.oval_btn_red);
                        stop.setTextColor(getResources().getColor(R.color.lang_btn_active));

                        // ttsInitOk is set on the first engine callback, before the other engines
                        // exist.
                        if(ttsInitOk) {
                            numberOfPlays++;

                            final Handler h = new Handler();
                            isUserStopedSpeech = false;
                            speakRunnableCounter=0;
                            Runnable r = new Runnable() {

                                @Override
                                public void run() {

                                    // Stops after the last locale, or at once after stop is
                                    // pressed, because stop sets isUserStopedSpeech.
                                    if(speakRunnableCounter < userUsedLocales.size() && !isUserStopedSpeech) {
                                        Locale locale = userUsedLocales.get(speakRunnableCounter );
                                        speakingTtsIdx = locales.indexOf(locale);
                                        Voice voice = null;

                                        if(voicesFromFavouritesLocal ) {
                                            // voicesArrayFromFav runs parallel to userUsedLocales.
                                            // setFavListener builds both from the same favourite,
                                            // in the same order. It is filled only on API 21 and
                                            // above.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                voice = voicesArrayFromFav.get(speakRunnableCounter);
                                            }


                                            speak(textToSpeak, locale, ttsArray.get(speakingTtsIdx), voicesFromFavouritesLocal, voice);


                                        }else{
                                            // Without a favourite the engine keeps the slider
                                            // values and any voice the user picked.
                                            speak(textToSpeak, locale, ttsArray.get(speakingTtsIdx), voicesFromFavouritesLocal, null);//default settings

                                        }

                                        speakRunnableCounter++;
                                        h.postDelayed(this, speakDelay);
                                    }
                                }

                            };
                            // The first locale is queued without a delay.
                            h.post(r);
                        }else{
                            Toast.makeText(MainActivity.this, R.string.tts_not_ready, Toast.LENGTH_SHORT).show();
                        }



                    }else{
                        Toast t=Toast.makeText(MainActivity.this, R.string.no_text_entered_notifik, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.TOP, 0, 30);
                        t.show();
                    }

                }else{
                    Toast t=Toast.makeText(MainActivity.this, R.string.no_accent_selected_notifik, Toast.LENGTH_LONG);
                    t.setGravity(Gravity.TOP, 0, 30);
                    t.show();

                    // Opens the locale panel so the user can pick an accent right away, and hides
                    // the other panels the same way their toggles do.
                    ScrollView container = findViewById(R.id.btn_container_scrl);

                    if (container.getVisibility() != View.VISIBLE) {
                        for(View v :guiLowerBtnsColect) {
                            if (v.getVisibility() == View.VISIBLE) {
                                v.setVisibility(View.GONE);
                            }
                        }
                        favouritesBtn.setTextColor(getResources().getColor(R.color.colorAccent));
                        opt.setTextColor(getResources().getColor(R.color.colorAccent));
                        helpBtn.setTextColor(getResources().getColor(R.color.colorAccent));
                        container.setVisibility(View.VISIBLE);
                        selectLoc.setTextColor(getResources().getColor(R.color.lang_btn_active));
                    }
                }        }
        });


    }

    /**
     * Stop halts every selected engine, resets speak and stop, and sets the flags that end the
     * speak runnable and handlerForBtn. The button starts out disabled until the first playback.
     */
    void setBtnStop(){

        final Button speak = findViewById(R.id.speak);
        final Button stop = findViewById(R.id.stop);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                for(int i=0; i<userUsedLocales.size(); i++){
                    ttsArray.get(returnIndexOfTts(userUsedLocales.get(i))).stop();
                }

                TextView taskBar = findViewById(R.id.task_bar);
                taskBar.setText(R.string.type_funny_below);

                speak.setEnabled(true);
                speak.setBackgroundResource(R.drawable.oval_btn_green);
                speak.setTextColor(Color.parseColor("#2b8f26"));
                stop.setEnabled(false);
                stop.setBackgroundResource(R.drawable.disabled_button_grey);
                stop.setTextColor(Color.parseColor("#e8e8e8"));

                // isUserStopedSpeech stops further queuing at once. userStopedSpeech is consumed
                // by the next poll of handlerForBtn.
                isUserStopedSpeech = true;
                userStopedSpeech = true;
                speaking = false;

            }
        });
        stop.setEnabled(false);
    }

    /**
     * Saves the current text, a copy of the selection, rate, pitch, voice indexes and names, and
     * the engine name as a new favourite. Earlier favourites for which same() is true are then
     * removed, and the list is saved.
     */
    void setBtnSave(){

        TextView favouriteSave = findViewById(R.id.save);
        final EditText text = findViewById(R.id.entered_text);

        favouriteSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String ttsText = text.getText().toString().trim();

                if(!ttsText.equals("")) {

                    if (userUsedLocales.size() != 0) {

                        // Below API 21 the voice lists stay empty, because the Voice API does not
                        // exist there.
                        ArrayList<Integer> voices = new ArrayList<>();
                        ArrayList<String> voicesNames= new ArrayList<>();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                             voices = getVoiceIndexes(userUsedLocales);
                             voicesNames = getVoicesNames(userUsedLocales);
                        }
                        Favourites newObj = new Favourites(ttsText, copyArrayList(userUsedLocales), speechSpeed, voicePitch, voices, voicesNames, engineToUse);
                        userFavour.add(newObj);

                        // The loop stops before the last index, so the new favourite itself is
                        // never compared with itself.
                        for (int i = 0; i < userFavour.size() - 1; i++) {

                            boolean remove = newObj.same(userFavour.get(i), newObj);
                            if (remove) {
                                userFavour.remove(i);
                            }

                        }

                        writeObj();
                        favAd.notifyDataSetChanged();

                        Toast t=Toast.makeText(MainActivity.this, R.string.speech_save_notifik, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.TOP, 0, 30);
                        t.show();
                    } else {
                        Toast t=Toast.makeText(MainActivity.this, R.string.no_accent_selected_notifik, Toast.LENGTH_LONG);
                        t.setGravity(Gravity.TOP, 0, 30);
                        t.show();
                    }
                }else{
                    Toast t=Toast.makeText(MainActivity.this, R.string.no_text_entered_notifik, Toast.LENGTH_LONG);
                    t.setGravity(Gravity.TOP, 0, 30);
                    t.show();
                }
            }

            // Names of the voice each selected engine now uses, in selection order. Every selected
            // engine must have a voice.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            private ArrayList<String> getVoicesNames(ArrayList<Locale> userUsedLocales) {
                ArrayList<String> voicesNames= new ArrayList<>();
                for (Locale locale: userUsedLocales) {
                    int ttsidx = locales.indexOf(locale);
                    TextToSpeech tts = ttsArray.get(ttsidx);
                    Voice voice = tts.getVoice();
                    voicesNames.add(voice.getName());
                }
            return voicesNames;
            }

            // Returns, for each selected locale, the index of the engine's current voice in
            // voiceLocaleMap, or 0, the locale's first voice, when that list does not hold it.
            // getFavVoicesArray uses these indexes later to find the Voice again.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            private ArrayList<Integer> getVoiceIndexes(ArrayList<Locale> userUsedLocales) {

                ArrayList<Integer> voicesIdx = new ArrayList<>();
                for (Locale locale: userUsedLocales){
                    ArrayList<Voice> localesVoices =voiceLocaleMap.get(locale);
                    int ttsidx = locales.indexOf(locale);
                    TextToSpeech tts = ttsArray.get(ttsidx);
                    Voice voice = tts.getVoice();
                    int voiceidx = 0;
                    // Matched by name, because the engine's Voice object and the one in the list
                    // may be different instances.
                    for(Voice someVoice  : localesVoices ){
                        if(someVoice.getName().equals(voice.getName())){
                            voiceidx =  localesVoices.indexOf(someVoice);
                        }
                    }
                    voicesIdx.add(voiceidx);
                }
                return voicesIdx;
            }

        });

    }

    /**
     * Clears the text, focuses the field and asks for the soft keyboard.
     */
    void setBtnClearText(){

        final TextView enteredText = findViewById(R.id.entered_text);
        TextView clear = findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enteredText.setText("");
                enteredText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(enteredText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

    }

    /**
     * Toggles the favourites panel. On small and normal screens, the info text is hidden from the
     * second tap on, because hideFavInfo is set only after the first tap.
     */
    void setBtnFavourites(){

        final Button helpBtn = findViewById(R.id.help);
        final Button opt = findViewById(R.id.settings_tts);
        final Button  selectLoc = findViewById(R.id.locales);
        Button fav = findViewById(R.id.favourites_btn);
        final LinearLayout favouritesCont = findViewById(R.id.list_favourites_container);
        guiLowerBtnsColect.add(favouritesCont);

        fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if((getSizeName(getApplicationContext()).equals("small") ||
                        getSizeName(getApplicationContext()).equals("normal")) && hideFavInfo){
                    TextView info =findViewById(R.id.fav_info);
                    info.setVisibility(View.GONE);
                }
                // A visible panel is hidden. Otherwise the other panels are hidden, and this panel
                // and its button are highlighted.
                if(favouritesCont.getVisibility() == View.VISIBLE ){
                    favouritesCont.setVisibility(View.GONE);
                }else{
                    for(View v :guiLowerBtnsColect){
                        if(v.getVisibility() == View.VISIBLE){
                            v.setVisibility(View.GONE);
                        }
                    }
                    opt.setTextColor(getResources().getColor(R.color.colorAccent));
                    selectLoc.setTextColor(getResources().getColor(R.color.colorAccent));
                    helpBtn.setTextColor(getResources().getColor(R.color.colorAccent));
                    favouritesCont.setVisibility(View.VISIBLE);
                    ((TextView)view).setTextColor(getResources().getColor(R.color.lang_btn_active));
                }
                hideFavInfo = true;
            }
        });

   }

    /**
     * Toggles the locale panel. From the second tap on, the two hint texts in it are hidden.
     */
    void setBtnLanguages(){

        final Button fav = findViewById(R.id.favourites_btn);
        final Button helpBtn = findViewById(R.id.help);
        final Button opt = findViewById(R.id.settings_tts);
        final Button  selectLoc = findViewById(R.id.locales);
        final ScrollView container = findViewById(R.id.btn_container_scrl);
        guiLowerBtnsColect.add(container);

        selectLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(hideCheckVoiceNotific){
                    findViewById(R.id.check_voices).setVisibility(View.GONE);
                    findViewById(R.id.help_select_accent).setVisibility(View.GONE);
                }

                if (container.getVisibility() == View.VISIBLE) {
                    container.setVisibility(View.GONE);
                }
                else {
                    for(View v :guiLowerBtnsColect){ // set all buttons invisible
                        if(v.getVisibility() == View.VISIBLE){
                            v.setVisibility(View.GONE);
                        }
                    }
                    fav.setTextColor(getResources().getColor(R.color.colorAccent));
                    opt.setTextColor(getResources().getColor(R.color.colorAccent));
                    helpBtn.setTextColor(getResources().getColor(R.color.colorAccent));
                    container.setVisibility(View.VISIBLE);
                    ((TextView)view).setTextColor(getResources().getColor(R.color.lang_btn_active));

                }
                hideCheckVoiceNotific=true;
            }
        });

    }

    /**
     * Toggles the options panel that holds the sliders, with the same hiding of other panels as
     * the other toggles.
     */
    void setBtnOptions(){

        final Button fav = findViewById(R.id.favourites_btn);
        final Button  lang = findViewById(R.id.locales);
        final Button helpBtn = findViewById(R.id.help);
        final Button opt = findViewById(R.id.settings_tts);
        final LinearLayout optLayout = findViewById(R.id.options);
        guiLowerBtnsColect.add(optLayout);

        opt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(optLayout.getVisibility() == View.VISIBLE ){
                    optLayout.setVisibility(View.GONE);
                }else {
                    for(View v :guiLowerBtnsColect) {
                        if (v.getVisibility() == View.VISIBLE) {
                            v.setVisibility(View.GONE);
                        }
                    }
                    fav.setTextColor(getResources().getColor(R.color.colorAccent));
                    lang.setTextColor(getResources().getColor(R.color.colorAccent));
                    helpBtn.setTextColor(getResources().getColor(R.color.colorAccent));
                    optLayout.setVisibility(View.VISIBLE);
                    ((TextView)view).setTextColor(getResources().getColor(R.color.lang_btn_active));
                }

            }
        });

    }

    /**
     * Toggles the help panel. It also fills the legend and the list of engines once when the
     * buttons are wired.
     */
    void setBtnHelp(){

        final ScrollView helpCont = findViewById(R.id.help_container);
        final Button fav = findViewById(R.id.favourites_btn);
        final Button  voice = findViewById(R.id.settings_tts);
        final Button  lang = findViewById(R.id.locales);
        final Button helpBtn = findViewById(R.id.help);
        guiLowerBtnsColect.add(helpCont);


        setLegendaText();

        showAllEngines();
        setCurrentEngine();

        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(helpCont.getVisibility() == View.VISIBLE ){
                    helpCont.setVisibility(View.GONE);
                }else {
                    for(View v :guiLowerBtnsColect) {
                        if (v.getVisibility() == View.VISIBLE) {
                            v.setVisibility(View.GONE);
                        }
                    }
                    fav.setTextColor(getResources().getColor(R.color.colorAccent));
                    voice.setTextColor(getResources().getColor(R.color.colorAccent));
                    lang.setTextColor(getResources().getColor(R.color.colorAccent));
                    helpCont.setVisibility(View.VISIBLE);
                    ((TextView)view).setTextColor(getResources().getColor(R.color.lang_btn_active));
                }

            }
        });

    }

    /**
     * Builds the legend from the play and stop signs, each styled, followed by its explanation.
     */
    void setLegendaText(){

        SpannableString play = new SpannableString(getText(R.string.play_btn_text));
        SpannableString stop = new SpannableString(getText(R.string.stop_speech_btn));
        SpannableString save = new SpannableString(getText(R.string.save_btn_text));
        SpannableString textForPlay = new SpannableString(getText(R.string.legenda1));
        SpannableString textForStop = new SpannableString(getText(R.string.legenda2));
        play.setSpan(new TextAppearanceSpan(getApplicationContext(), R.style.style_play_sign),0,play.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        stop.setSpan(new TextAppearanceSpan(getApplicationContext(), R.style.style_stop_sign),0,stop.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder finalText = new SpannableStringBuilder();

        finalText.append(play);
        finalText.append(textForPlay);
        finalText.append(stop);
        finalText.append(textForStop);

        TextView legenda = findViewById(R.id.legenda);
        legenda.setText(finalText);

    }

    void setCurrentEngine(){

    }

    /**
     * Reads the installed engines from the first engine. With more than one, each engine gets a
     * button: a tap saves its name, clears the selection and recreates the activity, so initTTS
     * uses the new engine. With only one, just an info text is shown.
     */
    void showAllEngines() {

            if (tts.getDefaultEngine() == null) {
                Toast.makeText(MainActivity.this, R.string.no_engine_installed_notifi, Toast.LENGTH_SHORT).show();

            } else {
                List<TextToSpeech.EngineInfo> engines = tts.getEngines();
                if (engines.size() > 1) {
                    ((TextView) findViewById(R.id.other_engines)).setText(R.string.other_engines_info_2);

                    for (TextToSpeech.EngineInfo engineInfo : engines) {
                        engineNames.add(engineInfo.name);
                    }
                    LinearLayout engineBtnCont = findViewById(R.id.engineBtnCont);

                    for (int i = 0; i < engineNames.size(); i++) {

                        Button btn = new Button(this);
                        // generateViewId exists from API 17. Below that, ids start at 1000 plus
                        // the index.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            btn.setId(View.generateViewId());
                        } else {
                            btn.setId(i + 1000);
                        }

                        btn.setText(engineNames.get(i));

                        if (getSizeName(this).equals("large") || getSizeName(this).equals("xlarge")) {
                            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                        } else {
                            btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        }

                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Button b = findViewById(view.getId());
                                savedEngine = b.getText().toString();
                                userUsedLocales.clear();
                                selectedLangBtnIds.clear();
                                // The selection is cleared before the recreate, so
                                // onSaveInstanceState saves no locales, and the new engine starts
                                // with none selected.
                                recreate();
                            }
                        });
                        btn.setBackgroundResource(R.drawable.lang_btn_backgr_pressed);
                        btn.setTextColor(Color.parseColor("#ffffff"));
                        btn.setTypeface(null, Typeface.BOLD);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            btn.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        // Full width, content height and a weight of 17. The bottom margin is a
                        // third of 15 dp, so at a density of 2.0 it is 30 px / 3 = 10 px.
                        LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 17);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                            lay.setMargins(0, 0, 0, ((int) px) / 3);
                        } else {
                            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                            lay.setMargins(0, 0, 0, ((int) px) / 3);
                        }

                        engineBtnCont.addView(btn, lay);

                    }
                } else if (engines.size() == 1) {
                    ((TextView) findViewById(R.id.other_engines)).setText(R.string.other_engines_info);
                }
            }


    }

    /**
     * Masks the size bits of screenLayout.
     */
    @NonNull
    public static String getSizeName(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Keeps only the size bits, so other layout flags do not affect the switch.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            // Callers compare only with "large" and "xlarge", so any other value gets the
            // small-screen sizes.
            default:
                return "undefined";
        }
    }

    /**
     * Returns -1 for a locale that is not in the list.
     */
    int returnIndexOfTts(Locale locale){
       return locales.indexOf(locale);
    }

    /**
     * Creates one button per locale in list order, so langBtnIds and locales share indexes.
     * localeOfBtnId and btnIdOfLocale translate between a button id and its locale. When
     * generateViewId is unavailable, ids start at 1000.
     */
    void drawLangBtns(List<Locale> locales, ArrayList<Locale> userLocales){

        Locale localeDefault = Locale.getDefault();
        FlexboxLayout btn_container = findViewById(R.id.btn_container);
        // Fallback id counter for API levels without generateViewId.
        int cc=1000;

        for (Locale locale: locales) {
            Button langBtn = new Button(this);
            langBtn.setAllCaps(false);

            // The label is the language in lower case and, on a second line, the country in upper
            // case, with the first character made upper case. For fr_FR with an English device
            // locale this gives "French\nFRANCE".
            String str = locale.getDisplayLanguage(localeDefault).toLowerCase() + "\n" + locale.getDisplayCountry(localeDefault).toUpperCase();
            str = str.substring(0, 1).toUpperCase() + str.substring(1);

            langBtn.setText(str);

            if(getSizeName(this).equals("large") || getSizeName(this).equals("xlarge")){
                langBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
            }else{
                langBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }

            langBtn.setTextColor(Color.parseColor("#FF263381"));
            int id=0;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
                id = View.generateViewId();
            }else{
                id=cc;
                cc++;
            }
            langBtnIds.add(id);
            langBtn.setId(id);
            langBtn.setOnClickListener(this);
            langBtn.setOnLongClickListener(this);
            btn_container.addView(langBtn);
            // Both maps are filled for every button, so clicks and lookups by locale work for all
            // of them.
            localeOfBtnId.put(id,locale);
            btnIdOfLocale.put(locale,id);

            // Restores the pressed look for locales saved before a recreate. selectedLangBtnIds is
            // rebuilt with the new ids after this loop.
            if(userLocales.size()>0){
                for(Locale userLocale : userLocales){
                    if(locale.equals(userLocale)){
                        langBtn.setBackgroundResource(R.drawable.lang_btn_backgr_pressed);
                        break;
                    }else{
                        langBtn.setBackgroundResource(R.drawable.lang_btn_backgr);
                    }

                }
            }else{
                langBtn.setBackgroundResource(R.drawable.lang_btn_backgr);
            }



        }

        // In the order of selection, which userLocales keeps, as getTtsArray() expects.
        for (Locale userLocale : userLocales) {
            if (btnIdOfLocale.containsKey(userLocale)) {
                selectedLangBtnIds.add(btnIdOfLocale.get(userLocale));
            }
        }

        // Button ids are new after a recreate, so voice picks are moved to them from the saved
        // locale lists.
        reGenerateUserChangedVoices();
        drawButtonsFuncEnd=true;

    }

    /**
     * Rebuilds userChangedVoice from the two parallel saved lists, but only when both are present,
     * non-empty and of equal length.
     */
    void reGenerateUserChangedVoices(){

        if(chngVoicLoc!= null && voiceNumbers!=null && !chngVoicLoc.isEmpty() && !voiceNumbers.isEmpty() && chngVoicLoc.size() == voiceNumbers.size()){
            for(int i=0; i<voiceNumbers.size(); i++ ){
                userChangedVoice.put(btnIdOfLocale.get(chngVoicLoc.get(i)),voiceNumbers.get(i));
            }
        }

    }

    /**
     * Reorders locales in place. c is the next free slot at the front, and each locale found in a
     * popular array is swapped into it. Example: [de_DE, en_US] becomes [en_US, de_DE] after the
     * first group, and de_DE then stays at slot 1 for the third group.
     */
    private void orderFoundLocales() {

        // Locales matching removeLocales are dropped first, so the later passes never move them.
        for(String removeLoc : removeLocales) {
            for(int i=0; i<locales.size(); i++){
                String toCompare = locales.get(i).toString().trim().toLowerCase();
                if(toCompare.equals(removeLoc.trim().toLowerCase())){
                    locales.remove(i);
                }
            }
        }

        int i=0, c=0;
        String loc;
        for(Locale locale : locales) {
            loc = locale.toString().trim().toLowerCase();
            for(String pop  : popularLocales){
                if(loc.equals(pop.toLowerCase())){
                    Collections.swap(locales, i, c);
                    c++;
                    break;
                }
            }
            i++;
        }

        i=0;
        for(Locale locale : locales) {
            loc = locale.toString().trim().toLowerCase();
            for(String pop  : popularLocales1){
                if(loc.equals(pop.toLowerCase())){
                    Collections.swap(locales, i, c);
                    c++;
                    break;
                }
            }
            i++;
        }

        i=0;
        for(Locale locale : locales) {
            loc = locale.toString().trim().toLowerCase();
            for(String pop  : popularLocales2){
                if(loc.equals(pop.toLowerCase())){
                    Collections.swap(locales, i, c);
                    c++;
                    break;
                }
            }
            i++;
        }

        // Last pass: any locale behind the slot whose string has at least four characters, which
        // in practice means one with a country part such as "de_AT", is moved ahead of shorter
        // strings such as "en".
        i=0;
        for(Locale locale : locales) {
            loc = locale.toString().trim().toLowerCase();
            if(i>=c && loc.length()>=4 && i<locales.size()) {
                Collections.swap(locales, i, c);
                c++;
            }
            i++;
        }

    }

    /**
     * Polls every 500 ms until the first engine has called back and the locale list exists, then
     * draws the buttons, restoring any selection that was kept.
     */
    void startProgram(){

        final Handler h = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if(ttsInitOk) {
                    drawLangBtns(locales, userUsedLocales );
                } else {
                    h.postDelayed(this, 500);
                }
            }
        };
        h.post(r);


    }

    ArrayList<Locale> getLocales(TextToSpeech tts) {

        ArrayList<Locale> localeList=new ArrayList<>();

        // From API 21 the engine reports its languages directly. Before that, every JVM locale is
        // probed, and LANG_COUNTRY_AVAILABLE means the language and country are available.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Set<Locale> locales = tts.getAvailableLanguages();
            localeList.addAll(locales);
        }else{
            Locale [] locales = Locale.getAvailableLocales();
            for(Locale locale : locales) {
                if (tts.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE)
                {
                   localeList.add(locale);
                }
            } }
        return localeList;
    }

    /**
     * Gives a new engine the current slider values, including values restored after a recreate.
     */
    void setVoiceFeatures(TextToSpeech tts) {
        tts.setPitch(voicePitch);
        tts.setSpeechRate(speechSpeed);
    }

    /**
     * Rebuilds userUsedLocales from the selected button ids before saving, because ids are not
     * kept across a recreate but locales are. The list is saved only when something is selected.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        userUsedLocales.clear();
        if(selectedLangBtnIds.size() != 0) {
            for (int id : selectedLangBtnIds) {
                if (localeOfBtnId.containsKey(id)) {
                    userUsedLocales.add(localeOfBtnId.get(id));
                }
            }
            outState.putSerializable("user selected locales", userUsedLocales);
        }
        // Voice picks, the engine name, the counters and the slider values are saved in every
        // case.
        outState.putSerializable("user changed voices", chngVoicLoc);
        outState.putIntegerArrayList("user changed voices nr", voiceNumbers);
        outState.putInt("int", 2);
        outState.putString("savedEngine", savedEngine);
        outState.putInt("number of plays", numberOfPlays);
        outState.putFloat("speech speed", speechSpeed);
        outState.putFloat("voice type", voicePitch);
        outState.putBoolean("is rewarded",rewarded);

    }

    /**
     * Runs before the delayed initialisation posted in onCreate, so initTTS, setVoiceFeatures and
     * drawLangBtns see the restored values.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The key is missing when no locale was selected, and then the current empty list is kept.
        if(savedInstanceState.getSerializable("user selected locales") != null) { // nothing is saved when no locale was selected
            userUsedLocales = (ArrayList<Locale>) savedInstanceState.getSerializable("user selected locales");
        }
        chngVoicLoc = (ArrayList<Locale>)savedInstanceState.getSerializable("user changed voices");
        voiceNumbers = savedInstanceState.getIntegerArrayList("user changed voices nr");
        saveInst = savedInstanceState.getInt("int");
        savedEngine=  savedInstanceState.getString("savedEngine");
        numberOfPlays = savedInstanceState.getInt("number of plays");
        speechSpeed = savedInstanceState.getFloat("speech speed");
        voicePitch = savedInstanceState.getFloat("voice type");
        rewarded = savedInstanceState.getBoolean("is rewarded");

    }

    // onLongClick open a dialog window 'which voice do you want to assign?'
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean onLongClick(View view) {

            // Opens the voice picker only for a locale with more than one voice. It passes the
            // voices, the button id and the name of the current voice, and expects the result
            // under request code 1.
            Locale locale = localeOfBtnId.get(view.getId());

        if(voiceLocaleMap != null && voiceLocaleMap.get(locale)!=null && voiceLocaleMap.get(locale).size()  > 1) {

            TextToSpeech tts = ttsArray.get(locales.indexOf(locale));
            Voice voice = tts.getVoice();
            String voiceName = "";
            if (voice != null) {
                voiceName = voice.getName();
            }

            Intent intent = new Intent(this, dialogActivity.class);
            intent.putParcelableArrayListExtra("Voices", voiceLocaleMap.get(locale));
            intent.putExtra("Accent Id", view.getId());
            intent.putExtra("Voice Name", voiceName);
            startActivityForResult(intent, 1);
        }
            // true in every case consumes the long press, so a short click is not also reported.
            return true;
    }

    /**
     * Every result is forwarded to both callback managers first, whatever its request code, so
     * share dialog results reach their callbacks.
     */
    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("elma", "activity result");
        callback.onActivityResult(requestCode, resultCode, data);
        msgCall.onActivityResult(requestCode, resultCode, data);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            // A voice pick returns the button id and the voice index. Either value set to -1 means
            // no usable choice.
            if(requestCode==1 && resultCode == RESULT_OK) {
                int viewId = data.getIntExtra("Accent Id", -1);
                int voice = data.getIntExtra("Voice", -1);
                if (viewId > -1 && voice > -1) {
                    Locale locale = localeOfBtnId.get(viewId);

                    int localeIdx = locales.indexOf(locale);

                    ArrayList<Voice> voices = voiceLocaleMap.get(locale);

                    if (voices != null && !voices.isEmpty()) {

                        TextToSpeech tts = ttsArray.get(localeIdx);
                        tts.setVoice(voices.get(voice));
                        // The pick is kept under the button id for playback, and under the locale
                        // in the parallel save lists, where a repeated pick replaces the earlier
                        // index.
                        userChangedVoice.put(viewId , voice);
                        userChangedVoiceSwaped.put(viewId, viewId);

                        if(chngVoicLoc != null) {

                            if (!chngVoicLoc.contains(locale)) {
                                chngVoicLoc.add(locale);
                                voiceNumbers.add(voice);
                            } else {
                                int idx = chngVoicLoc.indexOf(locale);
                                if(idx>-1){
                                    voiceNumbers.set(idx, voice);
                                }

                            }

                        }

                        // Refreshes the gender label on the button to match the new voice.
                        showVoiceNameOnBtn(localeIdx);
                    }

                }

            }
        }


    }

    /**
     * Applies the voice the user picked for this button to its engine and returns true. It returns
     * false when no voice was picked or below API 21, and the caller then sets the plain language.
     */
    boolean changedVoiceIfNeeded(int buttonId){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if(userChangedVoice.containsKey(buttonId)){
                int i  = locales.indexOf(localeOfBtnId.get(buttonId));

                ArrayList<Voice> voices = voiceLocaleMap.get(localeOfBtnId.get(buttonId));
                int voiceIdx = userChangedVoice.get(buttonId);
                Voice voice = voices.get(voiceIdx);
                ttsArray.get(i).setVoice(voice);

                showVoiceNameOnBtn(i);

                return true;
            }
        }
        return false;
    }
    /**
     * Same lookup as changedVoiceIfNeeded, but it only returns the Voice and does not set it on
     * the engine.
     */
    public Voice getChangedVoice(int buttonId){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if(userChangedVoice.containsKey(buttonId)){
                ArrayList<Voice> voices = voiceLocaleMap.get(localeOfBtnId.get(buttonId));
                int voiceIdx = userChangedVoice.get(buttonId);
                Voice voice = voices.get(voiceIdx);

                return voice;
            }
        }
        return null;
    }

   /**
    * Selects or deselects a locale button while nothing is speaking. Both selection lists change
    * together, and a newly selected engine gets its picked voice or the plain locale.
    */
   @Override
    public void onClick(View view) {

       if(!speaking) {

           // With nothing selected yet, the tap always selects and prepares the engine.
           if (selectedLangBtnIds.size() == 0) {
               view.setBackgroundResource(R.drawable.lang_btn_backgr_pressed);
               selectedLangBtnIds.add(view.getId());
               userUsedLocales.add(localeOfBtnId.get(view.getId()));

               if (!changedVoiceIfNeeded(view.getId())) {

                   int i = locales.indexOf(localeOfBtnId.get(view.getId()));
                   ttsArray.get(i).setLanguage(localeOfBtnId.get(view.getId()));
                   showVoiceNameOnBtn(i);
               }


           } else {
               if (selectedLangBtnIds.contains(view.getId())) {
                   view.setBackgroundResource(R.drawable.lang_btn_backgr);

                   // The cast to Integer removes the id as a value, not as a list position.
                   selectedLangBtnIds.remove((Integer) view.getId());
                   userUsedLocales.remove(localeOfBtnId.get(view.getId()));

               } else {
                   view.setBackgroundResource(R.drawable.lang_btn_backgr_pressed);
                   selectedLangBtnIds.add(view.getId());
                   userUsedLocales.add(localeOfBtnId.get(view.getId()));
                   int i = locales.indexOf(localeOfBtnId.get(view.getId()));

                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                       // The engine is switched to the locale only while its voice locale equals
                       // its default voice's locale, so a voice already set for this locale is
                       // kept.
                       if(ttsArray.get(i).getDefaultVoice()!= null && ttsArray.get(i).getVoice()!= null ) {
                           if ((ttsArray.get(i).getVoice().getLocale().equals(ttsArray.get(i).getDefaultVoice().getLocale()) || ttsArray.get(i).getVoice()== null)
                                   && !changedVoiceIfNeeded(view.getId())) {

                               ttsArray.get(i).setLanguage(localeOfBtnId.get(view.getId()));
                               showVoiceNameOnBtn(i);

                           }

                       }else if(ttsArray.get(i).getVoice()== null) {

                           if (!changedVoiceIfNeeded(view.getId())) {

                               ttsArray.get(i).setLanguage(localeOfBtnId.get(view.getId()));
                               showVoiceNameOnBtn(i);

                           }
                       }

                   }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){

                       if(ttsArray.get(i).getDefaultLanguage() != null && ttsArray.get(i).getLanguage() != null ) {

                           if (ttsArray.get(i).getLanguage().equals(ttsArray.get(i).getDefaultLanguage())) {

                               ttsArray.get(i).setLanguage(localeOfBtnId.get(view.getId()));

                           }
                       }else if(ttsArray.get(i).getLanguage() == null){
                           ttsArray.get(i).setLanguage(localeOfBtnId.get(view.getId()));

                       }
                   }else { // below API 18

                       // Below API 18 setLanguage is skipped only when the engine's language
                       // string equals localeMap's entry.
                       if (ttsArray.get(i).getLanguage() != null && ttsArray.get(i).getLanguage().toString().trim().equals(localeMap.get(localeOfBtnId.get(view.getId())))) {

                       } else {
                           ttsArray.get(i).setLanguage(localeOfBtnId.get(view.getId()));
                       }
                   }

               }
           }
       }else{
           // The selection cannot change during playback, because the counters index
           // userUsedLocales.
           Toast.makeText(this,R.string.user_hit_locale_btn_while_speaking,Toast.LENGTH_SHORT).show();
       }
    }


    /**
     * Creates the first engine with the saved engine name or the default package. engineToUse is
     * then used for every later engine and for the synthesis engine. The sayHello argument is not
     * read.
     */
    void initTTS(String sayHello){

        if(!savedEngine.equals("")){
            tts = new TextToSpeech(this, this, savedEngine);
            engineToUse = savedEngine;
            TextView text = findViewById(R.id.engine_name);
            text.setText(savedEngine);
        }else{
            tts = new TextToSpeech(this, this, appDefaultEngine);
            engineToUse = appDefaultEngine;
            TextView text = findViewById(R.id.engine_name);
            text.setText(appDefaultEngine);
        }
    }

    /**
     * Each engine instance calls back here once it is ready, and initCallbacks counts the
     * callbacks. The first callback lists the locales and creates the second engine. Every later
     * callback creates one more engine, until ttsArray holds one engine per locale. After that,
     * index k in ttsArray always belongs to index k in locales.
     */
    @Override
    public void onInit(int i) {
        if(i==TextToSpeech.SUCCESS) {

            if(initCallbacks==0) {
                // The locale list comes from the first engine and is ordered before any index into
                // it is used.
                locales = getLocales(tts);

                orderFoundLocales();

                ttsInitOk = true;

                ttsArray.add(tts);
                setVoiceFeatures(tts);

                // The first engine becomes index 0 of ttsArray, and it creates the second engine,
                // which then continues the chain.
                tts.setOnUtteranceProgressListener(ttsListener);
                ttsArray.add(new TextToSpeech(this, this, engineToUse));
            }

            if (initCallbacks != 0) {

                // The engine at index initCallbacks is the one that has just called back, because
                // only one new engine is created per callback.
                ttsArray.get(initCallbacks).setOnUtteranceProgressListener(ttsListener);
                setVoiceFeatures(ttsArray.get(initCallbacks));

                // This stops the chain once ttsArray holds one engine per locale. For example,
                // with 30 locales, 29 more engines are created after the first one. Only then are
                // localeMap, voiceLocaleMap and initAllTtsEnd filled in. With one locale or none,
                // the two engines made at the first callback are already enough.
                if (ttsArray.size() < locales.size()) {
                    ttsArray.add(new TextToSpeech(this, this, engineToUse));
                } else {
                    Toast t=Toast.makeText(this, getString(R.string.total_accents_found) + locales.size(), Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.TOP, 0, 30);
                    t.show();
                    localeMap = mapLocales();
                    mapVoicesToLocales(ttsArray.get(0));
                    initAllTtsEnd = true;
                }
            }
            initCallbacks++;

        }else {
            // After a failed callback no new engine is created, so the chain stops, and
            // initAllTtsEnd stays false.
            Toast.makeText(this, R.string.tts_failed, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Groups the first engine's voices by exact locale equality, so a voice for "en" is not listed
     * under en_US. Every locale gets a list, which may be empty.
     */
    private void  mapVoicesToLocales(TextToSpeech tts){
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        ArrayList<Voice> voices = new ArrayList<>();
        voices.addAll(tts.getVoices());
        for(Locale locale : locales){
            voiceLocaleMap.put(locale, new ArrayList<Voice>());
            for(Voice voice : voices){
                if(voice.getLocale().equals(locale)){
                    voiceLocaleMap.get(locale).add(voice);
                }
            }
        }
    }

    }

    /**
     * Adds a gender label under the locale button's text from the engine's voice name. The voice
     * may be set only later, so it retries up to four times, 100 ms apart, while the voice is
     * null, then gives up.
     */
    void showVoiceNameOnBtn(final int idx){

       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

           final TextToSpeech tts = ttsArray.get(idx);

           final Handler h = new Handler();
           Runnable r = new Runnable() {
               int i=0;
               @Override
               @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
               public void run() {

                   // Read again on each try, because the engine may set its voice later.
                   Voice voice = tts.getVoice();
                   if (i < 4) {

                       if(voice==null){

                           i++;
                           h.postDelayed(this, 100);

                       }else {

                           String voiceName = voice.getName().toLowerCase();

                           // For engines whose saved name contains this word, the character three
                           // places after "smt" in the voice name marks the gender: for "xxsmtf1",
                           // "smt" starts at 2 and the character at 5 is 'f'.
                           if (savedEngine.toLowerCase().contains("samsung")) {

                               int idxTheSecond = voiceName.indexOf("smt");

                               if(idxTheSecond >-1){

                                   char samsungTag = voiceName.charAt(3+(idxTheSecond));

                                   Button b = findViewById(langBtnIds.get(idx));
                                   String newText = removeGenderFromBtn(b);
                                   newText = newText.trim();

                                   if(samsungTag == 'f'){
                                       newText=newText +"\n"+ getString(R.string.female);
                                       b.setText(newText);

                                   }else if(samsungTag == 'm'){
                                       newText=newText +"\n"+ getString(R.string.male);
                                       b.setText(newText);

                                   }

                                }

                           } else {

                               Button b = findViewById(langBtnIds.get(idx));

                               String newText = removeGenderFromBtn(b);

                               newText = newText.trim();

                               // "female" is checked first because it contains "male".
                               if (voiceName.contains("female")) {

                                   newText=newText +"\n"+ getString(R.string.female);
                                   b.setText(newText);

                               } else if (voiceName.contains("male")) {

                                   newText=newText +"\n"+ getString(R.string.male);
                                   b.setText(newText);

                               } else {

                                   b.setText(newText);
                               }
                           }

                       }

                   }

               }

               // Removes a label of the form above from the end of the button text. The words are
               // checked in the order shown, and each one cuts its own length from the end, so the
               // label must be the last thing in the text.
               private String removeGenderFromBtn(Button b) {
                   String newText = b.getText().toString();

                   if(newText.contains("female")){
                      newText = newText.substring(0, newText.length()-6);
                   }else if(newText.contains("male")){
                       newText = newText.substring(0, newText.length()-4);
                   } else if(newText.contains("moters")){
                       newText = newText.substring(0, newText.length()-6);
                   }else if(newText.contains("vyro")){
                       newText = newText.substring(0, newText.length()-4);
                   }
                   return newText;
               }
           };
           h.post(r);

       }
    }

    /**
     * Once the buttons are drawn and the voices mapped, it puts "*" in front of each locale button
     * that has more than one voice, which is the same rule that makes onLongClick open the voice
     * picker.
     */
    void updateButtonsText(){

        final Handler h = new Handler();
        Runnable r = new Runnable() {

            @Override
            public void run() {

                if(drawButtonsFuncEnd && initAllTtsEnd){ // wait until buttons are drawn and voices are mapped
                    for(Integer id : langBtnIds){

                        Locale locale = localeOfBtnId.get(id);
                        int voiceAmount=0;
                        if(voiceLocaleMap.get(locale)!=null) {
                            voiceAmount = voiceLocaleMap.get(locale).size();
                        }
                        if(voiceAmount > 1) {
                            Button b = findViewById(id);
                            // The mark goes at the front, so removeGenderFromBtn, which cuts from
                            // the end, keeps it.
                            String newText = "*" +b.getText();
                            b.setText(newText);
                        }
                    }

                }else{
                    h.postDelayed(this, 100);
                }
            }
        };
        h.post(r);

    }

    @Override
    protected void onPause() {

        super.onPause();


    }

    /**
     * Stores the counter and the flag when there was at least one play, then stops and shuts down
     * the synthesis engine. startSynthesis makes a new one when it is needed again.
     */
    @Override
    protected void onStop() {


        if(numberOfPlays> 0){
            pref.edit().putInt("addCounter", numberOfPlays).apply();
            pref.edit().putBoolean("is rewarded", rewarded).apply();

        }

        if(ttsWithListener !=null){
            ttsWithListener.stop();
            ttsWithListener.shutdown();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Every playback engine is shut down with the activity.
        for(TextToSpeech tts : ttsArray ){
            tts.shutdown();
        }

 // Collected admin copies live in the cache folder and are deleted here.
 if(wavFiles!=null && wavFiles.size()>0){
     for(File file :wavFiles){
         file.delete();
     }

 }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * An open share fragment is closed first, and only then does back leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

}
