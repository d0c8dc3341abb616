/*
 * Runs the softphone's dial pad screen. Digit keys build a number in a display and play DTMF
 * tones. The call buttons are enabled only while the number is non-empty and the registration
 * state is 2, and they hand the number to MyApplication's outgoingCall or blindTransfer; a long
 * press on 1–9 dials a stored favorite instead. Flags shared with MyApplication (actionDial,
 * isClearDisplay, mTransferState, isConferenceOperating and the emergency fields) decide what the
 * pad shows on resume and which buttons are visible. A broadcast receiver registered in onCreate
 * keeps the status line and buttons in step with registration and call state. When the typed
 * number matches an emergency number, a nested dialog asks whether to call by cellular or PBX, and
 * it falls back to cellular when a timeout broadcast arrives first.
 */
package com.zennolor.MobileSoftphoneV3;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.zennolor.MobileSoftphoneV3.data.FavoriteData;
import com.zennolor.MobileSoftphoneV3.data.FavoritesDBAdapter;
import com.zennolor.MobileSoftphoneV3.receiver.AppStateChangedBroadcastReceiver;
import com.zennolor.MobileSoftphoneV3.util.Line;
import com.portsip.PortSipSdk;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment whose listeners all read and write the single tvDialNumber text; every handler that
 * changes that text calls setEnableCallButtons afterwards, so the enabled state of the call
 * buttons follows the text.
 */
public class DialpadFragment extends Fragment {
    DialpadFragment dialpadFragment;
    private View rootView;
    private EmergencyCallDialogFragment emergencyCallDialogFragment;

    private AppStateChangedBroadcastReceiver appStateReceiver;
    private Handler handler;

    MyApplication myApp;
    PortSipSdk mPortSipSdk;

    /**
     * Context saved in onAttach; because onAttach runs before onCreate, it is already set when
     * setAppStateReceiver registers with it.
     */
    private Context activity;
    private TextView tvStatus;
    private TextView tvDialNumber;
    private Button buttonPasteDial;

    /**
     * Created lazily on the first key press and reused for every later tone; released and nulled
     * in onDestroy.
     */
    ToneGenerator tg;

    private RelativeLayout audioCallButton;
    private RelativeLayout videoCallButton;
    private Button blindTransferButton;
    private Button attendedTransferButton;
    private Button cancelTransferButton;

    int _CurrentlyLine = 0;
    Line[] lines = null;

    /**
     * Last status text received from the broadcast receiver; UpdateAuthPeriod shows it whenever no
     * licence expiry line applies. Starts as a single space rather than empty.
     */
    private String statusString = " ";

    /**
     * Refreshed from MyApplication on every onResume; setEnableCallButtons may set it to false on
     * a mobile network, and it stays false until the next resume.
     */
    private boolean isVideoEnabled = true;

    /**
     * Both parameters are ignored; the result is the same as calling the no-argument constructor.
     */
    public static DialpadFragment newInstance(String param1, String param2) {
        DialpadFragment fragment = new DialpadFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper so that updateStatus can post text changes from whatever thread
        // delivers them.
        handler = new Handler(Looper.getMainLooper());
        // Registered once per fragment instance rather than per view, so it survives view
        // recreation and is unregistered only in onDestroy.
        setAppStateReceiver();
    }

    @Override
    public void onDestroy() {
        // Both native-backed resources are freed here; nulling them lets the null checks in
        // setAppStateReceiver and the key listener create fresh ones if they are ever needed
        // again.
        if (appStateReceiver != null) {
            appStateReceiver.unregister();
            appStateReceiver = null;
        }
        if (tg != null) {
            tg.release();
            tg = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view can be gone when state is saved, hence the null check; the typed number is
        // stored under the key "DIAL".
        if (tvDialNumber != null) {
            outState.putString("DIAL", tvDialNumber.getText().toString());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores the number saved under "DIAL"; a missing key leaves whatever text the view
        // already has.
        if (savedInstanceState != null) {
            String dial = savedInstanceState.getString("DIAL");
            if (dial != null) tvDialNumber.setText(dial);
        }
    }

    @Override
    public void onPause() {
        // Hands the current number to MyApplication so it survives navigation away; onResume reads
        // it back and empties it.
        myApp.actionDial = tvDialNumber.getText().toString();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        myApp.debugLog(20,"DialpadFragment.onResume()");

        // A non-empty actionDial (from onPause or set elsewhere) pre-fills the pad once and is
        // then reset, so a later resume does not restore it again.
        if (!myApp.actionDial.isEmpty()) {
            tvDialNumber.setText(myApp.actionDial);
            setEnableCallButtons();
            myApp.actionDial = "";
        }

        // Checked after actionDial, so a clear request wins. Example: onPause saves "123", the
        // emergency dialog sets isClearDisplay, and on resume "123" is first restored and then
        // cleared to "".
        if (myApp.isClearDisplay) {
            myApp.isClearDisplay = false;
            tvDialNumber.setText("");
            setEnableCallButtons();
        }

        // Rebuilds the status text, because the licence preferences or the saved status may have
        // changed while the screen was hidden.
        UpdateAuthPeriod();

        // Display transfer buttons only during transfer.
        if (myApp.mTransferState) {
            // Transfer mode swaps the call buttons for the two transfer buttons plus cancel.
            audioCallButton.setVisibility(View.GONE);
            videoCallButton.setVisibility(View.GONE);
            blindTransferButton.setVisibility(View.VISIBLE);
            attendedTransferButton.setVisibility(View.VISIBLE);
            cancelTransferButton.setVisibility(View.VISIBLE);
        } else if (myApp.isConferenceOperating) {
            audioCallButton.setVisibility(View.VISIBLE);
            videoCallButton.setVisibility(View.GONE);
            blindTransferButton.setVisibility(View.GONE);
            attendedTransferButton.setVisibility(View.GONE);
            cancelTransferButton.setVisibility(View.VISIBLE);
        } else {
            // Normal mode: both call buttons shown, all transfer controls hidden.
            audioCallButton.setVisibility(View.VISIBLE);
            videoCallButton.setVisibility(View.VISIBLE);
            blindTransferButton.setVisibility(View.GONE);
            attendedTransferButton.setVisibility(View.GONE);
            cancelTransferButton.setVisibility(View.GONE);
        }

        // The status line is hidden unless the preference is switched on; it defaults to off.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean dispStatusPref = sharedPref.getBoolean("pref_enable_display_status_in_dial", false);
        if (dispStatusPref) {
            tvStatus.setVisibility(View.VISIBLE);
        } else {
            tvStatus.setVisibility(View.GONE);
        }
        // Picks up the current video availability, which setEnableCallButtons reads the next time
        // it runs.
        isVideoEnabled = myApp.getVideoCallAvailable();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated before myApp is looked up; the lookup relies on activity having
        // been set in onAttach.
        rootView = inflater.inflate(R.layout.fragment_dialpad, container, false);
        dialpadFragment = this;
        myApp = (MyApplication) activity.getApplicationContext();
        mPortSipSdk = myApp.getPortSIPSDK();
        lines = myApp.getLines();

        tvStatus = rootView.findViewById(R.id.dialpad_status);
        tvDialNumber = rootView.findViewById(R.id.dialString);
        buttonPasteDial = rootView.findViewById(R.id.buttonPasteDial);
        audioCallButton = rootView.findViewById(R.id.buttonAudioCall);
        videoCallButton = rootView.findViewById(R.id.buttonVideoCall);
        blindTransferButton = rootView.findViewById(R.id.buttonTransferCall);
        attendedTransferButton = rootView.findViewById(R.id.buttonAttendedTransferCall);
        cancelTransferButton = rootView.findViewById(R.id.buttonCancelTransferCall);

        // All twelve keys share one click listener that maps the view id to a digit. Zero's long
        // press adds "+", 1–9 long press speed-dials a favorite, and * and # have no long press.
        rootView.findViewById(R.id.button0).setOnClickListener(buttonNumClickListener);
        rootView.findViewById(R.id.button0).setOnLongClickListener(button0LongClickListener);
        rootView.findViewById(R.id.button1).setOnClickListener(buttonNumClickListener);
        rootView.findViewById(R.id.button2).setOnClickListener(buttonNumClickListener);
        rootView.findViewById(R.id.button3).setOnClickListener(buttonNumClickListener);
        rootView.findViewById(R.id.button4).setOnClickListener(buttonNumClickListener);
        rootView.findViewById(R.id.button5).setOnClickListener(buttonNumClickListener);
        rootView.findViewById(R.id.button6).setOnClickListener(buttonNumClickListener);
        rootView.findViewById(R.id.button7).setOnClickListener(buttonNumClickListener);
        rootView.findViewById(R.id.button8).setOnClickListener(buttonNumClickListener);
        rootView.findViewById(R.id.button9).setOnClickListener(buttonNumClickListener);
        rootView.findViewById(R.id.button1).setOnLongClickListener(buttonNumLongClickListener);
        rootView.findViewById(R.id.button2).setOnLongClickListener(buttonNumLongClickListener);
        rootView.findViewById(R.id.button3).setOnLongClickListener(buttonNumLongClickListener);
        rootView.findViewById(R.id.button4).setOnLongClickListener(buttonNumLongClickListener);
        rootView.findViewById(R.id.button5).setOnLongClickListener(buttonNumLongClickListener);
        rootView.findViewById(R.id.button6).setOnLongClickListener(buttonNumLongClickListener);
        rootView.findViewById(R.id.button7).setOnLongClickListener(buttonNumLongClickListener);
        rootView.findViewById(R.id.button8).setOnLongClickListener(buttonNumLongClickListener);
        rootView.findViewById(R.id.button9).setOnLongClickListener(buttonNumLongClickListener);
        rootView.findViewById(R.id.buttonAster).setOnClickListener(buttonNumClickListener);
        rootView.findViewById(R.id.buttonSharp).setOnClickListener(buttonNumClickListener);
        // A single tap deletes the last character; a long press clears the whole number.
        rootView.findViewById(R.id.buttonBackspace).setOnClickListener(buttonBackspaceClickListener);
        rootView.findViewById(R.id.buttonBackspace).setOnLongClickListener(buttonBackspaceLongClickListener);

        // Each action button gets its own listener; the display itself toggles the paste button
        // when tapped.
        audioCallButton.setOnClickListener(buttonAudioCallClickListener);
        videoCallButton.setOnClickListener(buttonVideoCallClickListener);
        blindTransferButton.setOnClickListener(blindTransferButtonClickListener);
        attendedTransferButton.setOnClickListener(attendedTransferButtonClickListener);
        cancelTransferButton.setOnClickListener(cancelTransferButtonClickListener);
        tvDialNumber.setOnClickListener(displayClickListener);
        buttonPasteDial.setOnClickListener(pasteDialButtonClickListener);

        // All call and transfer buttons start disabled; setEnableCallButtons turns them on once
        // there is a number and registration succeeds.
        audioCallButton.setEnabled(false);
        videoCallButton.setEnabled(false);
        blindTransferButton.setEnabled(false);
        attendedTransferButton.setEnabled(false);

        return rootView;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept as a plain Context; the fragment uses it for the application context and for
        // registering the receiver.
        activity = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Registers only when no receiver exists, so repeated calls do not stack callbacks. Each
     * handled state updates the status text, the button layout or the display; states not listed
     * are ignored.
     */
    public void setAppStateReceiver() {
        if (appStateReceiver == null) {
            appStateReceiver = AppStateChangedBroadcastReceiver.register(
                    activity,
                    new AppStateChangedBroadcastReceiver.Callback() {
                        @Override
                        public void onChangedAppState(long sessionId, int state, @NonNull String statusText, boolean isVideo) {
                            // Register states also recompute button enablement, because
                            // registration state 2 is one of its two conditions.
                            switch (state) {
                                case AppStateChangedBroadcastReceiver.APPSTATE_REGISTER_SUCCESS:
                                    myApp.debugLog(20, "DialpadFragment.onChangedAppState(APPSTATE_REGISTER_SUCCESS)");
                                    // Clearing the saved text before UpdateAuthPeriod means the
                                    // status line shows either the licence expiry line or nothing.
                                    statusString = "";
                                    UpdateAuthPeriod();
                                    setEnableCallButtons();
                                    break;

                                case AppStateChangedBroadcastReceiver.APPSTATE_REGISTER_FAILED:
                                    myApp.debugLog(20, "DialpadFragment.onChangedAppState(APPSTATE_REGISTER_FAILED)");
                                    // Wraps the receiver's text in a fixed prefix; updateStatus
                                    // stores it and posts the visible change to the main thread.
                                    updateStatus("Registration failed.  Please check settings. (" + statusText + ")");
                                    setEnableCallButtons();
                                    break;

                                case AppStateChangedBroadcastReceiver.APPSTATE_REGISTER_START:
                                    myApp.debugLog(20, "DialpadFragment.onChangedAppState(APPSTATE_REGISTER_START)");
                                    updateStatus(statusText);
                                    setEnableCallButtons();
                                    break;

                                case AppStateChangedBroadcastReceiver.APPSTATE_UNREGISTER:
                                    myApp.debugLog(20, "DialpadFragment.onChangedAppState(APPSTATE_UNREGISTER)");
                                    updateStatus(statusText);
                                    setEnableCallButtons();
                                    break;

                                case AppStateChangedBroadcastReceiver.APPSTATE_CANCEL_FORWARDING:
                                    myApp.debugLog(20, "DialpadFragment.onChangedAppState(APPSTATE_CANCEL_FORWARDING)");
                                    // Restores the same normal-mode layout that onResume uses when
                                    // neither a transfer nor a conference is in progress.
                                    audioCallButton.setVisibility(View.VISIBLE);
                                    videoCallButton.setVisibility(View.VISIBLE);
                                    blindTransferButton.setVisibility(View.GONE);
                                    attendedTransferButton.setVisibility(View.GONE);
                                    cancelTransferButton.setVisibility(View.GONE);
                                    break;

                                case AppStateChangedBroadcastReceiver.APPSTATE_DISCONNECTED:
                                    myApp.debugLog(20, "CallActivity.onChangedAppState(APPSTATE_DISCONNECTED)");
                                    // A disconnect resets the layout exactly like a cancelled
                                    // forward, so transfer buttons never linger after the call
                                    // ends.
                                    audioCallButton.setVisibility(View.VISIBLE);
                                    videoCallButton.setVisibility(View.VISIBLE);
                                    blindTransferButton.setVisibility(View.GONE);
                                    attendedTransferButton.setVisibility(View.GONE);
                                    cancelTransferButton.setVisibility(View.GONE);
                                    break;

                                // An outgoing call empties the dial pad and disables the call buttons.
                                case AppStateChangedBroadcastReceiver.APPSTATE_OUTGOING: // clear the dial pad
                                    // Emptying the text makes setEnableCallButtons disable every
                                    // call button.
                                    tvDialNumber.setText("");
                                    setEnableCallButtons();
                                    break;
                            }
                        }
                    });
        }
    }


    /**
     * Shows the licence expiry only when an AUTH_LIMIT string is stored and the selected user uses
     * the PBX; otherwise it shows statusString. The prefix is "Trial" or "Auth" depending on
     * AUTH_TRIAL.
     */
    private void UpdateAuthPeriod() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        String authLimit = sharedPref.getString("AUTH_LIMIT", "");
        boolean pbx = myApp.selectedUserInfo.getUsePanaPbx();

        if (!authLimit.isEmpty() && pbx) {
            // The pattern needs a literal 'T' between date and time and a numeric zone such as
            // +0900 at the end; Locale.UK keeps the parsing independent of the device language.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
            String str = "";

            boolean isTrial = sharedPref.getBoolean("AUTH_TRIAL", false);
            if (isTrial) {
                str = "Trial";
            } else {
                str = "Auth";
            }

            try {
                Date d = format.parse(authLimit);

                // Reformats the parsed instant as a medium date and a short time in English, so
                // the line reads, for example, "Trial will be expired at " followed by that text.
                DateFormat shortDateFormat = DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM, DateFormat.SHORT, Locale.ENGLISH
                );
                String shortDate = shortDateFormat.format(d);
                // This branch replaces any text that updateStatus has posted.
                tvStatus.setText(str + " will be expired at " + shortDate);
            } catch (ParseException e) {
                // nothing to do.
            }
        } else {
            tvStatus.setText(this.statusString);
        }
    }

    //
    // Listeners
    //

    View.OnClickListener buttonNumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each key id maps to a ToneGenerator DTMF constant and the character it appends; any
            // other id hits default and returns before anything is appended or played.
            int toneCode = 0;
            String tone = "";
            switch (v.getId()) {
                case R.id.button0: {
                    toneCode = ToneGenerator.TONE_DTMF_0;
                    tone = "0";
                    break;
                }
                case R.id.button1: {
                    toneCode = ToneGenerator.TONE_DTMF_1;
                    tone = "1";
                    break;
                }
                case R.id.button2: {
                    toneCode = ToneGenerator.TONE_DTMF_2;
                    tone = "2";
                    break;
                }
                case R.id.button3: {
                    toneCode = ToneGenerator.TONE_DTMF_3;
                    tone = "3";
                    break;
                }
                case R.id.button4: {
                    toneCode = ToneGenerator.TONE_DTMF_4;
                    tone = "4";
                    break;
                }
                case R.id.button5: {
                    toneCode = ToneGenerator.TONE_DTMF_5;
                    tone = "5";
                    break;
                }
                case R.id.button6: {
                    toneCode = ToneGenerator.TONE_DTMF_6;
                    tone = "6";
                    break;
                }
                case R.id.button7: {
                    toneCode = ToneGenerator.TONE_DTMF_7;
                    tone = "7";
                    break;
                }
                case R.id.button8: {
                    toneCode = ToneGenerator.TONE_DTMF_8;
                    tone = "8";
                    break;
                }
                case R.id.button9: {
                    toneCode = ToneGenerator.TONE_DTMF_9;
                    tone = "9";
                    break;
                }
                case R.id.buttonAster: {
                    toneCode = ToneGenerator.TONE_DTMF_S;
                    tone = "*";
                    break;
                }
                case R.id.buttonSharp: {
                    toneCode = ToneGenerator.TONE_DTMF_P;
                    tone = "#";
                    break;
                }
                default: {
                    return;
                }
            }


            // Builds the new string explicitly because the emergency check below compares this
            // exact value.
            String s = tvDialNumber.getText().toString();
            String updatedDial = s + tone;
            tvDialNumber.setText(updatedDial);

            if (tg == null) {
                // Created on the DTMF stream at volume 100 the first time a key is pressed.
                tg = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
            }
            // Plays a 50 ms tone; a new press restarts the tone on the same generator.
            tg.startTone(toneCode, 50);

            setEnableCallButtons();

            // check emergency call
            if (myApp.isEnableEmergencyCall && !myApp.mTransferState && !myApp.isConferenceOperating) {
                for (String emergencyDial : myApp.emergencyDials) {
                    if (emergencyDial.equals(updatedDial)) {
                        // Emergency
                        myApp.emergencyDialStr = updatedDial;
                        myApp.isNeedHandleEmergencyCall = true;
                        // Show dialog
                        emergencyCallDialogFragment = new EmergencyCallDialogFragment();
                        // Shown non-cancelable, so the user has to choose cellular, PBX or the
                        // dialog's own cancel button, or let the timeout decide.
                        emergencyCallDialogFragment.show(getActivity().getSupportFragmentManager(), "EmergencyCallDialogFragment");
                        emergencyCallDialogFragment.setCancelable(false);
                    }
                }
            }
        }
    };

    View.OnLongClickListener buttonNumLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Logs every long press on 1–9 before the permission and transfer checks run.
            myApp.debugLog(20, "DialpadFragment.onLongClick");

            // Speed dial starts a call, so it needs the microphone permission; without it a dialog
            // explains why and the press is consumed.
            String[] needPermissions = {Manifest.permission.RECORD_AUDIO};
            if (!checkPermissions(needPermissions)) {
                alertCannotUseFunction(getString(R.string.permission_cannot_use_function_dialog_message_start_call));
                return true;
            }
            // Returning true during a transfer consumes the press, so neither a speed-dial call
            // nor a digit from the click listener follows.
            if (myApp.mTransferState) {
                return true; // Consume this long click entire
            }

            // Maps keys 1–9 to favorite slots 1–9; any other view returns false, which leaves the
            // normal click handling in place.
            int num = 0;
            switch (v.getId()) {
                case R.id.button1: {
                    num = 1;
                    break;
                }
                case R.id.button2: {
                    num = 2;
                    break;
                }
                case R.id.button3: {
                    num = 3;
                    break;
                }
                case R.id.button4: {
                    num = 4;
                    break;
                }
                case R.id.button5: {
                    num = 5;
                    break;
                }
                case R.id.button6: {
                    num = 6;
                    break;
                }
                case R.id.button7: {
                    num = 7;
                    break;
                }
                case R.id.button8: {
                    num = 8;
                    break;
                }
                case R.id.button9: {
                    num = 9;
                    break;
                }
                default:
                    return false;
            }

            myApp.debugLog(20, "DialpadFragment.onLongClick: Long tapped dial No: " + num);
            // Looks up the favorite stored for the pressed slot and calls it as audio only; an
            // empty dial number places no call but still consumes the press.
            FavoritesDBAdapter adapter = new FavoritesDBAdapter(getContext());
            adapter.open();

            FavoriteData data = adapter.getData(num);
            String dial = data.getDialNumber();
            if (!dial.isEmpty()) {
                myApp.outgoingCall(dial, false);
            }
            return true;
        }
    };

    View.OnLongClickListener button0LongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning true stops the normal click, so a long press on 0 adds only "+" and no "0"
            // or tone.
            tvDialNumber.append("+");
            setEnableCallButtons();
            return true;
        }
    };

    View.OnClickListener buttonBackspaceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The length check makes backspace on an empty number do nothing but refresh the
            // buttons.
            String s = tvDialNumber.getText().toString();
            if (s.length() > 0) {
                String newS = s.substring(0, s.length() - 1);
                tvDialNumber.setText(newS);
            }
            setEnableCallButtons();
        }
    };

    View.OnLongClickListener buttonBackspaceLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Clearing the text also disables the call buttons through setEnableCallButtons.
            tvDialNumber.setText("");
            setEnableCallButtons();
            return true;
        }
    };

    View.OnClickListener buttonAudioCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            myApp.debugLog(20, "DialpadFragment.buttonAudioCallClickListener()");

            // Without RECORD_AUDIO the call is refused with an explanatory dialog, and the number
            // stays on the display.
            String[] needPermissions = {Manifest.permission.RECORD_AUDIO};
            if (!checkPermissions(needPermissions)) {
                alertCannotUseFunction(getString(R.string.permission_cannot_use_function_dialog_message_start_call));
                return;
            }

            // The number is read before the display is cleared; clearing first disables the
            // buttons, so a second tap cannot place the same call again.
            String numberToCall = tvDialNumber.getText().toString();
            tvDialNumber.setText("");
            setEnableCallButtons();

            myApp.outgoingCall(numberToCall, false);
        }
    };

    View.OnClickListener buttonVideoCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            myApp.debugLog(20, "DialpadFragment.buttonVideoCallClickListener()");

            // Checks the same microphone permission as the audio call but shows the video-specific
            // message; outgoingCall is then passed true for video.
            String[] needPermissions = {Manifest.permission.RECORD_AUDIO};
            if (!checkPermissions(needPermissions)) {
                alertCannotUseFunction(getString(R.string.permission_cannot_use_function_dialog_message_start_video));
                return;
            }

            String numberToCall = tvDialNumber.getText().toString();
            tvDialNumber.setText("");
            setEnableCallButtons();

            myApp.outgoingCall(numberToCall, true);
        }
    };

    View.OnClickListener blindTransferButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            myApp.debugLog(20, "DialpadFragment.blindTransferButtonClickListener()");

            // Restores the normal layout with the buttons disabled right away, then hands the
            // typed target to blindTransfer.
            String numberToCall = tvDialNumber.getText().toString();
            tvDialNumber.setText("");
            audioCallButton.setEnabled(false);
            videoCallButton.setEnabled(false);
            audioCallButton.setVisibility(View.VISIBLE);
            videoCallButton.setVisibility(View.VISIBLE);
            blindTransferButton.setEnabled(false);
            attendedTransferButton.setEnabled(false);
            blindTransferButton.setVisibility(View.GONE);
            attendedTransferButton.setVisibility(View.GONE);
            cancelTransferButton.setVisibility(View.GONE);

            myApp.blindTransfer(numberToCall);
        }
    };

    View.OnClickListener attendedTransferButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            myApp.debugLog(20, "DialpadFragment.attendedTransferButtonClickListener()");

            // Same layout reset as the blind transfer, but the target is reached through an
            // ordinary audio outgoingCall rather than blindTransfer.
            String numberToCall = tvDialNumber.getText().toString();
            tvDialNumber.setText("");
            audioCallButton.setEnabled(false);
            videoCallButton.setEnabled(false);
            audioCallButton.setVisibility(View.VISIBLE);
            videoCallButton.setVisibility(View.VISIBLE);
            blindTransferButton.setEnabled(false);
            attendedTransferButton.setEnabled(false);
            blindTransferButton.setVisibility(View.GONE);
            attendedTransferButton.setVisibility(View.GONE);
            cancelTransferButton.setVisibility(View.GONE);

            myApp.outgoingCall(numberToCall, false);
        }
    };

    View.OnClickListener cancelTransferButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            myApp.debugLog(20, "DialpadFragment.cancelTransferButtonClickListener()");
            // Empties the display and cancels either the conference add or the transfer, chosen by
            // isConferenceOperating; button visibility is not changed here.
            tvDialNumber.setText("");

            if (myApp.isConferenceOperating) {
                myApp.cancelAddCallForConference();
            } else {
                myApp.cancelTransfer();
            }
        }
    };

    View.OnClickListener displayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            myApp.debugLog(20, "DialpadFragment.displayClickListener()");
            // Each tap on the number display shows or hides the paste button.
            if (buttonPasteDial.getVisibility() == View.GONE) {
                buttonPasteDial.setVisibility(View.VISIBLE);
            } else {
                buttonPasteDial.setVisibility(View.GONE);
            }
        }
    };

    View.OnClickListener pasteDialButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            myApp.debugLog(20, "DialpadFragment.pasteDialButtonClickListener()");

            // Takes the text of the first clipboard item and replaces the whole number with it
            // unchanged; a missing clip, item or text leaves the number as it was.
            ClipboardManager clipboardManager = (ClipboardManager) myApp.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null) {
                ClipData.Item item = clipData.getItemAt(0);
                if (item != null) {
                    CharSequence text = item.getText();
                    if (text != null) {
                        String dialNumber = text.toString();
                        tvDialNumber.setText(dialNumber);
                        setEnableCallButtons();
                    }
                }
            }
            // The paste button is hidden after every tap, whether or not anything was pasted.
            buttonPasteDial.setVisibility(View.GONE);
        }
    };


    /**
     * Emergency Call Confirmation Dialog
     */
    public static class EmergencyCallDialogFragment extends DialogFragment {
        /**
         * Taken from getActivity in onCreateDialog; makeEmergencyCall uses it for the permission
         * check and the telecom service.
         */
        FragmentActivity activity;
        AlertDialog.Builder alert;
        View alertView;
        MyApplication myApp;
        /**
         * Built in onCreateDialog and dismissed by the three choice buttons, by onResume and by
         * the timeout callback.
         */
        AlertDialog dialog;

        /**
         * Listens only for the emergency line-selection timeout; registered in setTimeoutTimer and
         * unregistered in onDestroy.
         */
        private AppStateChangedBroadcastReceiver appStateReceiver;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Every choice first clears isNeedHandleEmergencyCall and stops the timeout, so a
            // timeout broadcast arriving later only dismisses the dialog and places no second
            // call.
            activity = getActivity();
            alert = new AlertDialog.Builder(activity);
            myApp = (MyApplication) activity.getApplicationContext();

            alertView = activity.getLayoutInflater().inflate(R.layout.dialog_emergency_call, null);
            RelativeLayout buttonCellular = alertView.findViewById(R.id.selectCellular);
            buttonCellular.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myApp.debugLog(20, "Selected Cellular in Emergency Call Dialog.");
                    myApp.isNeedHandleEmergencyCall = false;
                    myApp.stopEmergencyTimeout();
                    // Only the cellular path sets isClearDisplay, so the dial pad empties on its
                    // next onResume; the PBX path does not set it.
                    myApp.isClearDisplay = true;
                    makeEmergencyCall(true);
                    dialog.dismiss();
                }
            });

            RelativeLayout buttonPbx = alertView.findViewById(R.id.selectPbx);
            buttonPbx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myApp.debugLog(20, "Selected PBX in Emergency Call Dialog.");
                    myApp.isNeedHandleEmergencyCall = false;
                    myApp.stopEmergencyTimeout();
                    makeEmergencyCall(false);
                    dialog.dismiss();
                }
            });

            RelativeLayout buttonCancel = alertView.findViewById(R.id.selectCancel);
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    myApp.debugLog(20, "Selected Cancel in Emergency Call Dialog.");
                    myApp.isNeedHandleEmergencyCall = false;
                    myApp.stopEmergencyTimeout();
                    dialog.dismiss();
                }
            });

            // The dialog is shown here and also returned to the DialogFragment, which then manages
            // the same instance.
            alert.setView(alertView);
            dialog = alert.create();
            dialog.show();

            // The timeout starts only after the dialog exists, because the timeout callback
            // dismisses it.
            setTimeoutTimer();

            return dialog;
        }

        @Override
        public void onResume() {
            super.onResume();
            // If the choice was already made or timed out while the dialog was hidden, it closes
            // itself when shown again.
            if (!myApp.isNeedHandleEmergencyCall) {
                myApp.stopEmergencyTimeout();
                dialog.dismiss();
            }
        }

        @Override
        public void onDestroy() {
            // Unregistering here means a timeout after the fragment is destroyed reaches no
            // callback.
            if (appStateReceiver != null) {
                appStateReceiver.unregister();
                appStateReceiver = null;
            }
            super.onDestroy();
        }

        /**
         * Starts the timeout in MyApplication and registers at most one receiver. If the timeout
         * fires while the call is still pending, it calls by cellular and sets isClearDisplay; the
         * dialog is dismissed in either case.
         */
        public void setTimeoutTimer() {
            myApp.startEmergencyTimeoutTimer();
            if (appStateReceiver == null) {
                appStateReceiver = AppStateChangedBroadcastReceiver.register(
                        activity,
                        new AppStateChangedBroadcastReceiver.Callback() {
                            @Override
                            public void onChangedAppState(long sessionId, int state, @NonNull String statusText, boolean isVideo) {
                                switch (state) {

                                    case AppStateChangedBroadcastReceiver.APPSTATE_TIMEOUT_EMERGENCY_SELECT_LINE:
                                        myApp.debugLog(20, "EmergencyCallDialogFragment.onChangedAppState(APPSTATE_TIMEOUT_EMERGENCY_SELECT_LINE)");
                                        if (myApp.isNeedHandleEmergencyCall) {
                                            myApp.debugLog(20, "Make Emergency call via Mobile Network because did not select (time out).");
                                            myApp.isNeedHandleEmergencyCall = false;
                                            myApp.isClearDisplay = true;
                                            makeEmergencyCall(true);
                                        }
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        }
                );
            }
        }

        public void makeEmergencyCall(Boolean cellular) {
            // Reads the stored number and clears it before dialing, so if a button and the timeout
            // both reach this method, the second caller finds an empty string and does nothing.
            String dialNum = myApp.emergencyDialStr;
            if (!dialNum.isEmpty()) {
                myApp.emergencyDialStr = "";
                if (cellular) {
                    // Without CALL_PHONE the cellular call is abandoned after logging, and the
                    // number has already been cleared, so it is not tried again.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        // may be blocked for app permission.
                        myApp.debugLog(50, "NO PERMISSION to call via Cellular.");
                        return;
                    }
                    // Places the call through TelecomManager with a tel URI and the speakerphone
                    // extra; the PBX branch instead uses the app's own outgoingCall as audio only.
                    TelecomManager mTelecomManager = (TelecomManager) activity.getSystemService(Context.TELECOM_SERVICE);
                    Uri numberToCall = Uri.fromParts("tel", dialNum, null);
                    Bundle options = new Bundle();
                    options.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true);
                    mTelecomManager.placeCall(numberToCall, options);
                } else {
                    myApp.outgoingCall(dialNum, false);
                }
            }
        }
    }

    // Check for Android permissions
    private boolean checkPermissions(String[] permissions) {
        // Returns false at the first permission not granted; an empty array returns true.
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (ContextCompat.checkSelfPermission(myApp, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // Cannot use function alert dialog.
    private void alertCannotUseFunction(String message) {
        // The OK button has a null listener, so tapping it just closes the dialog;
        // setCancelable(false) after show stops taps outside the dialog from closing it.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // set title
        alertDialogBuilder.setTitle(getString(R.string.permission_cannot_use_function_dialog_title));
        // set message
        alertDialogBuilder.setMessage(message)
                .setPositiveButton(getString(R.string.OK), null);
        AlertDialog alertDialog = alertDialogBuilder.show();
        // not closed outside of the screen
        alertDialog.setCancelable(false);
    }

    private void setEnableCallButtons() {
        // Calls are enabled only for a non-empty number while registration state is 2; otherwise
        // every call button is disabled.
        boolean enable;
        // register state 2: registered
        if (tvDialNumber.getText().toString().length() != 0 && myApp.getRegisterState() == 2) {
            enable = true;
        } else {
            enable = false;
        }
        // On network type 1 with the video-over-mobile preference off (it defaults to on), video
        // is turned off until the next onResume refreshes isVideoEnabled.
        if (myApp.connectedNetwork == 1 && !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_enable_video_via_lte", true)) {
            myApp.debugLog(20, "Not available video call because Video Calls is not available on Mobile Network.");
            isVideoEnabled = false;
        }
        // Example: number "5", state 2, network 1 and the preference off gives audio and both
        // transfer buttons enabled and video disabled. Transfer buttons follow the same flag even
        // while they are hidden.
        audioCallButton.setEnabled(enable);
        videoCallButton.setEnabled(enable && isVideoEnabled);
        blindTransferButton.setEnabled(enable);
        attendedTransferButton.setEnabled(enable);
    }

    /**
     * Stores the text first so that UpdateAuthPeriod can reuse it, then posts the view change to
     * the main thread. Before the handler exists, the text is only stored.
     */
    public void updateStatus(String statusText) {
        this.statusString = statusText;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The runnable reads the field when it runs, so two updates posted close together
                // both show the later text; a missing view is skipped.
                if (tvStatus != null) {
                    tvStatus.setText(statusString);
                }
            }
        });
    }
}
