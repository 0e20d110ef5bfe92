/*
 * Shows a share screen for an audio clip. It displays a shortened form of the saved file's path,
 * sends the audio URI through the system share chooser, and, when a video URI is given, offers
 * Facebook and Messenger buttons that hand the video to the host activity. Arguments travel from
 * newInstance through the Bundle into fields in onCreate, and onViewCreated then wires the buttons
 * from those fields, so the fragment must be built with newInstance. Each share button is locked
 * for three seconds after a press by disableButtonTemporally. The host must be a MainActivity that
 * also implements OnFragmentInteractionListener.
 */
package com.evtetix.jamacasis.funnyvoices;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must implement
 * the {@link ShareViaEmail.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ShareViaEmail#newInstance} factory method to
 * create an instance of this fragment.
 */

public class ShareViaEmail extends Fragment {

    /**
     * Bundle keys: param1 holds the folder path, param2 the second string, param3 the audio URI
     * and param4 the video URI; newInstance and onCreate must pair each value with the same key.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";


    // The video is what gets shared on Facebook and Messenger
    private String mVideoUri;
    /**
     * Shown, shortened, in share_file_path and never sent anywhere by this class.
     */
    private String mFolderPath;
    private String mParam2;
    private String mAudioUri;
    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is detached, which
     * onButtonPressed checks.
     */
    private OnFragmentInteractionListener mListener;
    private File file1;
    /**
     * Root view kept by onViewCreated; disableButtonTemporally finds buttons through it, so that
     * method works only after onViewCreated has run.
     */
    private View view;

    public ShareViaEmail() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ShareViaEmail.
     */

    public static ShareViaEmail newInstance(String folderPath, String param2, String audioUri, String videoUri) {
        // Values go in a Bundle instead of constructor parameters so that a fragment recreated by
        // the framework through the empty constructor still gets them.
        ShareViaEmail fragment = new ShareViaEmail();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, folderPath);
        args.putString(ARG_PARAM2, param2);
        args.putString(ARG_PARAM3, audioUri);
        args.putString(ARG_PARAM4, videoUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments all four strings stay null, and onViewCreated then fails on mVideoUri
        // and mFolderPath.
        if (getArguments() != null) {
            mFolderPath = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
            mAudioUri = getArguments().getString(ARG_PARAM3);
            mVideoUri = getArguments().getString(ARG_PARAM4);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_share_via_email, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view=view;

        // set the facebook button
        if (!mVideoUri.equals("")) {
            // The cast requires the host to be MainActivity, and the button is made visible only
            // when this check returns true.
            if (((MainActivity) getActivity()).canShareOnFacebook()) {
                Button facebook = view.findViewById(R.id.facebook_share);
                facebook.setVisibility(View.VISIBLE);
                facebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) getActivity()).shareFacebook(mVideoUri, "facebook");
                        // The view passed to onClick is the clicked button itself, so that button
                        // is locked; its current background is passed so its colour can be
                        // restored.
                        disableButtonTemporally(view, 3, view.getBackground());
                    }
                });
            }

            if (((MainActivity) getActivity()).canShareOnMessenger()) {
                Button msg = view.findViewById(R.id.msg_share);
                msg.setVisibility(View.VISIBLE);
                msg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) getActivity()).shareFacebook(mVideoUri, "messenger");
                        disableButtonTemporally(view, 3, view.getBackground());
                    }
                });
            }
        }

        TextView sharePath = view.findViewById(R.id.share_file_path);
        String fileName = mFolderPath;
        // Keeps only the text after the storage's "0/" folder and prefixes "...". For example
        // "/storage/emulated/0/Music/a.aac" shows as ".../Music/a.aac". A path with no "0/" gives
        // indexOf -1, so the whole string is kept.
        fileName = fileName.substring(fileName.indexOf("0/") + 1, fileName.length());
        fileName = "..." + fileName;
        sharePath.setText(fileName);

        // Sends the audio URI through the system share chooser.
        Button share = view.findViewById(R.id.email_btn);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email share sends mAudioUri, not mFolderPath, which is only displayed.
                sendEmail(mAudioUri);
                disableButtonTemporally(view, 3, view.getBackground());
            }
        });

        Button back = view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes this screen by popping the activity's fragment back stack, which works
                // only if the fragment was added to that stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * Locks a button for timeInSeconds: it reads the background colour, makes the view
     * unclickable, paints it elephantBone and shows temp_disabled_btn_text, then posts a Runnable
     * that restores clickability, colour and the original label after timeInSeconds * 1000 ms (3
     * gives 3000 ms).
     */
    public void disableButtonTemporally(final View myView, int timeInSeconds, Drawable backgroundDraw) {
        int colorFinal = 0;
        // Only a ColorDrawable yields a colour to restore; for any other background colorFinal
        // stays 0, and 0 is what the Runnable sets back.
        if (backgroundDraw instanceof ColorDrawable)
            colorFinal = ((ColorDrawable) backgroundDraw).getColor();

        // Finds the button by id in the fragment's root view, so myView must have an id and sit
        // inside that view as a Button.
        final Button btn = view.findViewById(myView.getId());
        final String originalText = btn.getText().toString();

        myView.setClickable(false);
        myView.setFocusable(false);
        myView.setBackgroundColor(getResources().getColor(R.color.elephantBone));
        btn.setText(R.string.temp_disabled_btn_text);

        // The anonymous Runnable can capture only final locals, hence this copy of colorFinal.
        final int colorFinal1=colorFinal;
                // new Handler() binds to the calling thread's Looper; clicks run on the main
                // thread, so the restore runs there too.
                Handler h = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        myView.setClickable(true);
                        myView.setFocusable(true);
                        myView.setBackgroundColor(colorFinal1);
                        btn.setText(originalText);
                    }
                };
                h.postDelayed(r, timeInSeconds * 1000);
    }

    /**
     * Builds an ACTION_SEND intent typed audio/aac with a fixed subject and text, attaches the
     * parsed URI as EXTRA_STREAM and grants read permission on it so the receiving app can open
     * the file. The chooser lists every app that accepts such an intent, not only email apps.
     */
    public void sendEmail(String file) {
        Uri uri = Uri.parse(file);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("audio/aac");
        i.putExtra(Intent.EXTRA_SUBJECT, "LOL");
        i.putExtra(Intent.EXTRA_TEXT, "Check this funny audio from Funny Voices app! \n \n https://play.google.com/store/apps/details?id=com.evtetix.jamacasis.funnyvoices");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(i, "Share..."));
    }

    /**
     * setPackage limits the intent to the app with package com.facebook.katana, and request code
     * 10 identifies the reply in onActivityResult.
     */
    public void sendFacebook(String file) {
        Uri uri = Uri.parse(file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "video/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setPackage("com.facebook.katana");
        startActivityForResult(intent, 10);
    }

    /**
     * Forwards a URI to the host listener and does nothing while the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here, at attach time, rather than at
        // its first callback.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    /**
     * Implemented by the host activity; onButtonPressed is the only caller of it in this class.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
