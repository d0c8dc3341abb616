/*
 * Keeps one shared instance that plays a softphone's call sounds on Android: DTMF key tones,
 * ringback, busy and remote-hold tones through ToneGenerator on the voice-call stream, the
 * incoming ringtone through MediaPlayer with vibration, and a WAV file from the app files
 * directory. Each tone generator is created lazily by its start method and released and set to
 * null by its stop method, so the next start builds a fresh one. The default-ringtone and
 * file-playback paths share mMediaPlayer and isOriginalRingTonePlaying, so whichever starts first
 * blocks the other until a stop or completion clears the flag. preparePiiWav separately copies a
 * raw resource into the files directory.
 */
package com.zennolor.MobileSoftphoneV3.util;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.zennolor.MobileSoftphoneV3.MyApplication;
import com.zennolor.MobileSoftphoneV3.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Ring {

    /**
     * Private so instances come only from getInstance; the cast throws ClassCastException if the
     * application object is not a MyApplication, which every debugLog call below depends on.
     */
    private Ring(Context context) {
        mContext = context;
        myApp = (MyApplication) context.getApplicationContext();
    }

    private MyApplication myApp;
    /**
     * Built on the first getInstance call and then reused, so the Context passed to later calls is
     * ignored.
     */
    private static Ring single = null;
    private Context mContext = null;
    /**
     * Length in milliseconds of each key tone passed to ToneGenerator.startTone.
     */
    private static final int DTMF_DURATION = 80;
    /**
     * Volume on ToneGenerator's 0 to MAX_VOLUME (100) scale, used for DTMF and ringback; busy and
     * hold tones use MAX_VOLUME.
     */
    private static final int TONE_RELATIVE_VOLUME = 70;
    protected Ringtone mRingtonePlayer = null;
    private ToneGenerator mDTMFPlayer = null;

    private ToneGenerator mRingbackPlayer = null;
    private ToneGenerator mBusytonePlayer = null;
    private ToneGenerator mRemoteHoldPlayer = null;


    private MediaPlayer mMediaPlayer = null;
    /**
     * Set true only after a MediaPlayer has started successfully; both start methods check it to
     * avoid starting twice and both stop methods check it before touching mMediaPlayer.
     */
    private boolean isOriginalRingTonePlaying = false;


    private Vibrator vibrator = null;

    /**
     * The null check is not synchronized, so only the first call's context is stored in the
     * instance.
     */
    public static Ring getInstance(Context context) {
        if (single == null) {
            single = new Ring(context);
        }
        return single;
    }

    int ringRef = 0;

    /**
     * Always returns true; it does not stop the remote-hold tone or the file started by
     * startOriginalRingTone.
     */
    public boolean stop() {
        stopRingBackTone();
        stopRingTone();
        stopBusyTone();
        stopDTMF();
        return true;
    }

    /**
     * Digits 0 to 9 map to their DTMF tones, 10 to the star tone and 11 to the pound tone; for
     * example tone 11 plays TONE_DTMF_P for 80 ms, and values outside 0 to 11 play nothing. The
     * generator is kept after each key so repeated presses reuse it until stopDTMF.
     */
    public void startDTMF(int tone) {
        if (mDTMFPlayer == null) {
            try {
                mDTMFPlayer
                        = new ToneGenerator(
                        AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME);
            } catch (RuntimeException e) {

                // If the ToneGenerator constructor throws, the field stays null and this call
                // plays nothing; the next call tries to create it again.
                mDTMFPlayer = null;
            }
        }

        if (mDTMFPlayer != null) {
            // The lock is the player object itself, which stopDTMF also locks before releasing it
            // and clearing the field.
            synchronized (mDTMFPlayer) {
                switch (tone) {
                    case 0:
                        mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_0, DTMF_DURATION);
                        break;
                    case 1:
                        mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_1, DTMF_DURATION);
                        break;
                    case 2:
                        mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_2, DTMF_DURATION);
                        break;
                    case 3:
                        mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_3, DTMF_DURATION);
                        break;
                    case 4:
                        mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_4, DTMF_DURATION);
                        break;
                    case 5:
                        mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_5, DTMF_DURATION);
                        break;
                    case 6:
                        mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_6, DTMF_DURATION);
                        break;
                    case 7:
                        mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_7, DTMF_DURATION);
                        break;
                    case 8:
                        mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_8, DTMF_DURATION);
                        break;
                    case 9:
                        mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_9, DTMF_DURATION);
                        break;
                    case 10:
                        mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_S, DTMF_DURATION);
                        break;
                    case 11:
                        mDTMFPlayer.startTone(ToneGenerator.TONE_DTMF_P, DTMF_DURATION);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Releasing and clearing the field means the next startDTMF must create a new generator.
     */
    public void stopDTMF() {
        if (mDTMFPlayer != null) {
            synchronized (mDTMFPlayer) {
                mDTMFPlayer.stopTone();
                mDTMFPlayer.release();
                mDTMFPlayer = null;
            }
        }
    }

    public void startRingTone() {
        startRingToneMP();
    }


    public void stopRingTone() {
        stopRingToneMP();
    }

    public void startRingBackTone() {
        if (mRingbackPlayer == null) {
            try {
                mRingbackPlayer
                        = new ToneGenerator(
                        AudioManager.STREAM_VOICE_CALL, TONE_RELATIVE_VOLUME);
            } catch (RuntimeException e) {
                mRingbackPlayer = null;
            }
        }

        if (mRingbackPlayer != null) {
            synchronized (mRingbackPlayer) {
                // No duration is given, so the ringback repeats until stopRingBackTone or stop
                // ends it.
                mRingbackPlayer.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK);
            }
        }
    }

    public void stopRingBackTone() {
        if (mRingbackPlayer != null) {
            synchronized (mRingbackPlayer) {
                mRingbackPlayer.stopTone();
                mRingbackPlayer.release();
                mRingbackPlayer = null;
            }
        }
    }


    /**
     * Plays the busy tone for the given number of seconds.
     */
    public void startBusyTone(int time) {
        if (mBusytonePlayer == null) {
            try {
                mBusytonePlayer
                        = new ToneGenerator(
                        AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                mBusytonePlayer = null;
            }
        }

        if (mBusytonePlayer != null) {
            synchronized (mBusytonePlayer) {
                // Seconds are converted to milliseconds for startTone; for example time 3 plays
                // the busy tone for 3000 ms.
                mBusytonePlayer.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, time * 1000);
            }
        }
    }

    public void stopBusyTone() {
        if (mBusytonePlayer != null) {
            synchronized (mBusytonePlayer) {
                mBusytonePlayer.stopTone();
                mBusytonePlayer.release();
                mBusytonePlayer = null;
            }
        }
    }


    public void startRemoteHoldTone() {
        if (mRemoteHoldPlayer == null) {
            try {
                mRemoteHoldPlayer
                        = new ToneGenerator(
                        AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
            } catch (RuntimeException e) {
                mRemoteHoldPlayer = null;
            }
        }

        if (mRemoteHoldPlayer != null) {
            synchronized (mRemoteHoldPlayer) {
                // Plays the call-waiting tone with no duration, so it lasts until
                // stopRemoteHoldTone.
                mRemoteHoldPlayer.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
            }
        }
    }

    public void stopRemoteHoldTone() {
        if (mRemoteHoldPlayer != null) {
            synchronized (mRemoteHoldPlayer) {
                mRemoteHoldPlayer.stopTone();
                mRemoteHoldPlayer.release();
                mRemoteHoldPlayer = null;
            }
        }
    }


    public void startRingToneMP() {
        // While any MediaPlayer started by this class is flagged as playing, the call does
        // nothing, including no vibration.
        if (!isOriginalRingTonePlaying) {
            boolean vibrationFlag = true;
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int ringMode = audioManager.getRingerMode();
            // Only silent mode turns vibration off; vibrate and normal modes both vibrate and both
            // go on to start the ringtone player.
            switch (ringMode) {
                case AudioManager.RINGER_MODE_SILENT:
                    myApp.debugLog(20, "[RINGTONE] Silent mode.");
                    vibrationFlag = false;
                    //Silent: no vibration
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    myApp.debugLog(20, "[RINGTONE] Vivrate mode.");
                    //Vivrate
                    break;
                default:
                    myApp.debugLog(20, "[RINGTONE] Normal mode.");
                    //Normal
                    break;
            }
            if (vibrationFlag == true) {
                //Start Vivration
                if (vibrator == null) {
                    vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                }
                if (vibrator != null) {
                    // In a waveform pattern the first value is the wait before vibrating, so this
                    // alternates 1000 ms off and 1000 ms on, and repeat index 0 loops the whole
                    // pattern until cancel.
                    long[] pattern = {
                            1000, 1000, 1000, 1000, 1000, 1000,
                    };
                    // API 26 and later take a VibrationEffect with ringtone audio attributes;
                    // older versions use the long[] overload with the same pattern and repeat
                    // index.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build();
                        VibrationEffect effect = VibrationEffect.createWaveform(pattern, 0);
                        vibrator.vibrate(effect, audioAttributes);
                    } else {
                        vibrator.vibrate(pattern, 0);
                    }
                    myApp.debugLog(20, "[RINGTONE] Start vivration");
                } else {
                    myApp.debugLog(20, "[RINGTONE] Fail to start vivration.");
                }
            }

            // On IOException the flag stays false and the player is released here, so the next
            // start builds a fresh one.
            try {
                // Plays the device's default ringtone, not a file bundled with the app.
                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                if (mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer();
                }
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDataSource(mContext, sound);

                    // Stream type or audio attributes must be set before prepare for the player to
                    // route to the ringtone output.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    } else {
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build();
                        mMediaPlayer.setAudioAttributes(audioAttributes);
                        myApp.debugLog(20, "[RINGTONE] Attribute Set.");
                    }
                    // Looping keeps the ringtone going until stopRingToneMP; prepare blocks until
                    // the source is ready and throws IOException if it cannot be read.
                    mMediaPlayer.setLooping(true);
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    isOriginalRingTonePlaying = true;
                    myApp.debugLog(20, "[RINGTONE] Start Ring Tone.");
                } else {
                    myApp.debugLog(20, "[RINGTONE] Fail to start Ring Tone. (new MediaPlayer failed)");
                }
            } catch (IOException ex) {
                myApp.debugLog(20, "[RINGTONE] Fail to start Ring Tone. (Exception: " + ex.getMessage() + ")");
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    public void stopRingToneMP() {
        //Stop Vivration
        if (vibrator != null) {
            // Vibration is cancelled whether or not the audio started, and the field is cleared so
            // the next start fetches the service again.
            vibrator.cancel();
            vibrator = null;
            myApp.debugLog(20, "[RINGTONE] Stopped Vivration.");
        }

        //Stop Ring Tone
        if (isOriginalRingTonePlaying) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            isOriginalRingTonePlaying = false;
            myApp.debugLog(20, "[RINGTONE] Stopped Ring Tone.");
        }
    }

    /**
     * Plays callrecmsg.wav from the files directory once with no looping; if the file is absent or
     * unreadable setDataSource or prepare throws IOException and the player is released.
     */
    public void startOriginalRingTone() {
        if (!isOriginalRingTonePlaying) {
            try {
                String filepath = mContext.getFilesDir().getPath() + "/callrecmsg.wav";
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(filepath);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                } else {

                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .build();
                    mMediaPlayer.setAudioAttributes(audioAttributes);
                }
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                isOriginalRingTonePlaying = true;
                // When playback ends, the listener releases the player and clears the flag, so a
                // later call to either start method can play again.
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mMediaPlayer.stop();
                        mMediaPlayer.release();
                        mMediaPlayer = null;
                        isOriginalRingTonePlaying = false;
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Ends whichever MediaPlayer is flagged as playing, including the looping default ringtone.
     */
    public void stopOriginalRingTone() {
        if (isOriginalRingTonePlaying) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            isOriginalRingTonePlaying = false;
        }
    }

    /**
     * Copies the raw pii resource to pii.wav in the app files directory if it is not there yet.
     */
    public boolean preparePiiWav() {
        // The path matches where openFileOutput writes, since both resolve under getFilesDir.
        File piiWavFile = new File(mContext.getFilesDir().getPath() + "/pii.wav");
        // An existing file counts as prepared without checking its size or contents.
        if (!piiWavFile.exists()) {
            // The copy goes in 1024-byte chunks until read returns -1; for example a 2500-byte
            // resource is written as 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int size_read = 0;
            Resources resources = mContext.getResources();
            // Try-with-resources closes both streams on success and on exception, before the catch
            // block deletes any partial file.
            try (InputStream in_s = resources.openRawResource(R.raw.pii);
                 FileOutputStream out = mContext.openFileOutput("pii.wav", Context.MODE_PRIVATE)) {
                while ((size_read = in_s.read(buffer)) != -1) {
                    out.write(buffer, 0, size_read);
                }
                out.flush();
                return true;
            } catch (IOException e) {
                // A partial copy is removed, so the next call copies again.
                piiWavFile.delete();
                return false;
            }
        } else {
            return true;
        }
    }
}
