/*
 * Runs a live microphone-to-speaker amplifier with a waveform display, a system equalizer and a
 * loudness boost, and locks the full controls behind an in-app purchase. onCreate either opens
 * PremiumActivity when the stored pro flag is 1, or wires every control and connects the billing
 * client. Tapping listen builds an AudioRecord, an AudioTrack on the recorder's session, and
 * Visualizer, Equalizer and LoudnessEnhancer effects on that session, then starts an
 * AudioLoopRunnable thread that is handed this activity and its public audio fields. Billing runs
 * from connectBillingClient into queryPurchases and querySkuDetails, and a matching purchase
 * reaches handlePurchase, which acknowledges it if needed, stops listening and opens
 * PremiumActivity. Locked controls call showUpgrade, whose overlay offers a button that runs
 * launchPurchaseFlow.
 */
package hearingaid.app;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Visualizer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import b.a.a.a.d;
import b.a.a.a.g;
import b.a.a.a.h;
import b.a.a.a.n;
import b.a.a.a.t;
import b.a.a.a.y;
import b.a.a.a.z;

import common.ui.AudioLoopRunnable;
import common.ui.EqualizerPresetAdapter;
import common.ui.FeatureAdapter;
import common.ui.FeatureItem;
import common.ui.MicrophoneAdapter;
import common.ui.PresetAdapter;
import common.ui.ProductSku;
import common.ui.ReviewRequestListener;
import common.ui.SkuDetailsListener;
import common.ui.VerticalSeekBar;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.skyfishjy.library.RippleBackground;
import com.superhearing.soundamplifier.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public fields are shared with the listeners, adapters and the loop runnable that receive this
 * activity, so renaming or retyping them affects those classes too.
 */
public class FreemiumActivity extends AppCompatActivity implements h {

    /**
     * Compared against both the parsed output sample rate and field a of a billing result in the
     * connection callback.
     */
    public static final int ZERO_VALUE = 0;
    public Visualizer visualizer;
    public AudioTrack audioTrack;
    public AudioRecord audioRecord;
    public Equalizer equalizer;
    public LoudnessEnhancer loudnessEnhancer;
    /**
     * Fallback rate; onCreate replaces it with the device's output sample rate when that property
     * is present and non-zero.
     */
    public int sampleRate = 44100;
    /**
     * Set from AudioRecord.getMinBufferSize when the audio pipeline is first built, and used to
     * size audioBuffer and the recorder.
     */
    public int bufferSize;
    public byte[] audioBuffer;
    public AudioManager audioManager;
    /**
     * Last progress passed to applyBoostGain on KitKat and later. Its start value of 9 is the
     * boost bar's first progress, and because 9 is below 10 a newly built enhancer starts
     * disabled.
     */
    public int boostLevel = 9;
    /**
     * Last chosen spinner position; both preset listeners write it, and it is reselected after the
     * spinner's adapter is replaced.
     */
    public int presetIndex = 0;
    public VisualizerView visualizerView;
    /**
     * True from the end of a successful listen tap until stopListening or onDestroy clears it;
     * several paths call stopListening only while this is true.
     */
    public boolean recording = false;
    /**
     * launchPurchaseFlow launches the purchase when this is true and asks for a new connection
     * otherwise; the connection callback sets it false on failure.
     */
    public boolean billingAvailable = false;
    public boolean purchaseInProgress = false;
    /**
     * Set by handlePurchase for any purchase whose state is not 4; showUpgrade uses it to re-query
     * purchases.
     */
    public boolean premiumPurchased = false;
    /**
     * Stays null on the pro path of onCreate; queryPurchases checks for null, while the other
     * billing methods cast it to d directly.
     */
    public b.a.a.a.c_2 billingClient = null;
    /**
     * Keyed by SKU id; launchPurchaseFlow reads the "premium_version" entry, and that entry is
     * null until something stores it.
     */
    public HashMap<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Created on the first stopListening, so the review flow is requested at most once per
     * activity instance.
     */
    public ReviewManager reviewManager;
    public Thread recordingThread = null;

    // Audio source and stream type used for capture and playback
    public int audioSource = MediaRecorder.AudioSource.CAMCORDER;
    /**
     * Stream type of the playback AudioTrack; the microphone spinner switches it to
     * STREAM_VOICE_CALL on Lollipop and later for headset and Bluetooth input.
     */
    public int streamType = AudioManager.STREAM_MUSIC;

    /**
     * Entry point of the upgrade button; it stops any live audio so the billing screen does not
     * open over playback.
     */
    public void launchPurchaseFlow() {
        if (recording) { // Checking if recording is active

            stopListening(); // Calling stopListening to stop the recording
        }
        
        // Mark that a purchase has been requested
        purchaseInProgress = true;

        if (billingAvailable) {
            // When the map has no "premium_version" entry this passes null, and the overload below
            // rejects a null entry with IllegalArgumentException.
            SkuDetails skuDetails = skuDetailsMap.get("premium_version");
            launchPurchaseFlow(skuDetails);
        } else {
            // If disconnected, try to reconnect
            connectBillingClient();
        }
    }

    /**
     * Needs audioTrack and audioRecord to be non-null; both exist whenever recording is true,
     * because they are created before recording is set. Besides stopping audio it resets the
     * listen button icon and the ripple animation.
     */
    public final void stopListening()
    {
        // The visualizer is only disabled, not released, so the next listen tap can enable it
        // again without rebuilding the pipeline.
        if (visualizer != null) {
            visualizer.setEnabled(false);
        }
        audioTrack.stop();
        audioRecord.stop();
        recording = false;
        recordingThread = null;
        ((ImageButton) findViewById(R.id.button_listen)).setImageResource(R.mipmap.ic_play);
        RippleBackground rippleBackground = findViewById(R.id.content);
        if (rippleBackground.isRippleAnimationRunning()) { // Check if animation is running
            rippleBackground.stopRippleAnimation();  // Stop animation invoked
        }

        // Runs only on the first stop; afterwards reviewManager is non-null and no further review
        // flow is requested.
        if (reviewManager == null) {
            Context context = getApplicationContext();
            // Falls back to the activity itself as the context when the application context is
            // null.
            if (context == null) {
                context = this;
            }
            
            reviewManager = ReviewManagerFactory.create(context);
            // The ReviewRequestListener receives this activity and is called when the review-flow
            // request completes.
            reviewManager.requestReviewFlow().addOnCompleteListener(new ReviewRequestListener(this));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is added, which is why this
        // precedes setContentView and super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On Lollipop and later the system bars draw their own background in the app's dark
        // blue-grey, instead of being translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.material_blue_grey_950));
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.material_blue_grey_950));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the music stream, which is the stream the volume bar reads
        // and writes.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_freemium);

        // A stored value of 1 under the pro key sends the user straight to PremiumActivity. This
        // activity is not finished, billingClient stays null, and none of the controls below are
        // wired.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pro_key), 0) == 1)
        {
            startActivity(new Intent(this, PremiumActivity.class)); // Starting PremiumActivity
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE); // the volume keys still read it here
        } else {
            // Initialize Google Play billing client
            billingClient = new d(null, true, this, this);
            // The connection callback queries existing purchases and SKU details as soon as the
            // client connects.
            connectBillingClient();

            // RECORD_AUDIO is not in this list; the listen button requests it separately under its
            // own request code.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.BROADCAST_STICKY, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WAKE_LOCK, Manifest.permission.MODIFY_AUDIO_SETTINGS }, 220);
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)    {
                // The property is a decimal string such as "48000", which becomes 48000; a null or
                // "0" value keeps 44100.
                String outputSampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
                sampleRate = outputSampleRate == null || Integer.parseInt(outputSampleRate) == ZERO_VALUE ? 44100 : Integer.parseInt(outputSampleRate);
            }
            visualizerView = findViewById(R.id.visualizerView);
            // Placeholder names shown before any equalizer exists; once one exists, the selected
            // position goes straight to Equalizer.usePreset as a preset index.
            ArrayList<String> presetNames = new ArrayList<>();
            presetNames.add("Normal");
            presetNames.add("Classical");
            presetNames.add("Dance");
            presetNames.add("Flat");
            presetNames.add("Folk");
            presetNames.add("Heavy Metal");
            presetNames.add("Hip Hop");
            presetNames.add("Jazz");
            presetNames.add("Pop");
            presetNames.add("Rock");
            ArrayAdapter<String> presetAdapter = new PresetAdapter(this, this, android.R.layout.simple_spinner_item, presetNames);
            presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner preset = findViewById(R.id.spinner_preset);
            preset.setAdapter(presetAdapter);

            // Does nothing until an equalizer has been built by the first listen tap; the listen
            // tap later replaces this listener with an identical one on a new adapter.
            preset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    presetIndex = position;
                    if (equalizer != null)
                    {
                        equalizer.usePreset((short) position);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            for (int index = 0; index < equalizer.getNumberOfBands(); index++)
                            {
                                // Band bars are created with setId(band), so view id 0, 1, 2 and
                                // so on finds the bar for that band index.
                                SeekBar bar = findViewById(index);
                                // Bars run from 0 to max minus min, so a band at 300 with range
                                // [-1500, 1500] shows progress 1800.
                                bar.setProgress(equalizer.getBandLevel((short) index) - equalizer.getBandLevelRange()[0]);
                            }
                        } else {
                            for (short band = 0; band < equalizer.getNumberOfBands(); band++)
                            {
                                SeekBar bar = findViewById(band);
                                bar.setProgress(equalizer.getBandLevel(band) - equalizer.getBandLevelRange()[0]);
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });

            // Selects position 0 at first, which does nothing while equalizer is null.
            preset.setSelection(presetIndex);

            // The same asset font is applied to each section heading and the record button.
            Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "bahnschrift.ttf");
            TextView microphoneTextView = findViewById(R.id.textview_microphone);
            microphoneTextView.setTypeface(myCustomFont);
            Button recordButton = findViewById(R.id.button_record);
            recordButton.setTypeface(myCustomFont);
            TextView volumeTextView = findViewById(R.id.textview_volume);
            volumeTextView.setTypeface(myCustomFont);
            TextView boostTextView = findViewById(R.id.textview_boost);
            boostTextView.setTypeface(myCustomFont);
            TextView equalizerTextView = findViewById(R.id.textview_equalizer);
            equalizerTextView.setTypeface(myCustomFont);
            TextView autoRecordTextView = findViewById(R.id.textview_auto_record);
            autoRecordTextView.setTypeface(myCustomFont);
            // Opens the home screen in a new task and finishes every activity in this task.
            findViewById(R.id.button_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(homeIntent);
                    finishAffinity();
                }
            });

            // The bar's range is the music stream's own volume steps, so a progress value is a
            // stream volume index.
            SeekBar volume = findViewById(R.id.seekbar_volume);
            volume.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.ronasoft_progress));
            volume.setThumb(ContextCompat.getDrawable(this, R.drawable.thumb_vertical));
            volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean changed) {
                    // Each progress change, whether from a drag or from setProgress, writes the
                    // stream volume and shows the system volume panel.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI);
                }
            });

            // Starts at half volume, rounded down; a maximum of 15 gives 7, and the listener above
            // applies it immediately.
            volume.setProgress(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2);
            SeekBar boost = findViewById(R.id.seekbar_boost);
            boost.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.ronasoft_progress));
            boost.setThumb(ContextCompat.getDrawable(this, R.drawable.thumb_vertical));
            // Progress goes from 0 to 2900 and is passed unchanged to applyBoostGain as the
            // enhancer's target gain in millibels.
            boost.setMax(2900);
            boost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    applyBoostGain(progress);
                    TextView boostLabel = findViewById(R.id.boost_label);
                    // Shows whole units and a single decimal rounded down to 0 or 5: progress 250
                    // gives "2.5x", 149 gives "1.0x", and 2900 gives "29.0x".
                    boostLabel.setText(progress / 100  + "." + progress % 100 / 50 * 5 + "x");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

            });

            // Fires the listener above, so the label first reads "0.0x" and boostLevel becomes 9.
            boost.setProgress(boostLevel);
            
            SwitchCompat switchButton = findViewById(R.id.switch_auto_record);
            // Returning true consumes every touch, so the switch never toggles and every touch
            // opens the upgrade overlay.
            switchButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showUpgrade();
                    return true;
                }
            });

            switchButton = findViewById(R.id.switch_boost);
            // Before the first listen the enhancer does not exist; the switch state is then read
            // by applyBoostGain once the enhancer is created.
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (loudnessEnhancer != null)
                    {
                        loudnessEnhancer.setEnabled(isChecked);
                    }
                }
            });

            switchButton = findViewById(R.id.switch_equalizer);
            // Enables or disables the equalizer if one exists, and also shows or hides the whole
            // boost section.
            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (equalizer != null)
                    {
                        equalizer.setEnabled(isChecked);
                    }
                    if (!isChecked)
                    {
                        // Setting progress to 0 also triggers the boost bar's listener, and a
                        // progress below 10 disables the enhancer.
                        boost.setProgress(0);
                        applyBoostGain(boost.getProgress());
                        findViewById(R.id.headline_boost_layout).setVisibility(View.GONE);
                        findViewById(R.id.option_boost).setVisibility(View.GONE);
                    } else {
                        findViewById(R.id.headline_boost_layout).setVisibility(View.VISIBLE);
                        findViewById(R.id.option_boost).setVisibility(View.VISIBLE);
                        if (recording)
                        {
                            // When audio is live, the current boost progress is applied again so
                            // the enhancer matches the bar once the section returns.
                            applyBoostGain(boost.getProgress());
                        }
                    }
                }
            });

            // Spinner positions 0, 1 and 2 map to the three cases of the switch below in this
            // order.
            ArrayList<String> microphoneNames = new ArrayList<>();
            microphoneNames.add("Device mic");
            microphoneNames.add("Headset mic");
            microphoneNames.add("Bluetooth mic");
            ArrayAdapter<String> microphoneAdapter = new MicrophoneAdapter(this, this, android.R.layout.simple_spinner_item, microphoneNames);
            microphoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            Spinner audioSourceSpinner = findViewById(R.id.spinner_microphone);
            audioSourceSpinner.setAdapter(microphoneAdapter);
            audioSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Set the audioSource and streamType based on the selected item
                    audioSource = MediaRecorder.AudioSource.MIC;
                    // Every selection first resets to MIC and the music stream, so each case only
                    // records what differs from that default.
                    streamType = AudioManager.STREAM_MUSIC;
                    switch (position) {

                        case 0: {
                            // device mic
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // Device mic uses the voice-communication source on Lollipop and
                                // later, and leaves the audio mode untouched.
                                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                            }
                            break;
                        }
                        case 1: {
                            // headset mic
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                            }
                            // Headset input switches the whole device audio mode to
                            // in-communication and routes audio to the wired headset.
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            audioManager.setWiredHeadsetOn(true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                streamType = AudioManager.STREAM_VOICE_CALL;
                            } else {
                                // Before Lollipop the headset choice also turns off any Bluetooth
                                // SCO link, so input does not stay on a Bluetooth device.
                                audioManager.stopBluetoothSco();
                                audioManager.setBluetoothScoOn(false);
                            }
                            break;
                        }
                        case 2: {
                            // bluetooth mic
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                            }
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                streamType = AudioManager.STREAM_VOICE_CALL;
                            } else {
                                // Before Lollipop the Bluetooth choice starts SCO itself and marks
                                // it on.
                                audioManager.startBluetoothSco();
                                audioManager.setBluetoothScoOn(true);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // On Lollipop and later, when SCO is not on, the Bluetooth
                                // settings screen opens and capture falls back to the plain MIC
                                // source.
                                if (!audioManager.isBluetoothScoOn())
                                {
                                    Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                    startActivity(intent);
                                    audioSource = MediaRecorder.AudioSource.MIC;
                                }
                            }
                            break;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // One toggle button; when audio is live it stops, otherwise it checks permission,
            // builds the pipeline if needed, and starts capture, playback and the loop thread.
            findViewById(R.id.button_listen).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (recording) {
                        stopListening();
                    } else {
                        boolean audioPermissionGranted = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                        // After asking for RECORD_AUDIO this tap does nothing more; the user has
                        // to tap again once the permission is granted.
                        if (!audioPermissionGranted) {
                            ActivityCompat.requestPermissions(FreemiumActivity.this, new String[] {Manifest.permission.RECORD_AUDIO}, 222);
                            
                        } else {
                            // The pipeline is built only while visualizer is null. After a first
                            // successful build, later taps skip this block and restart the
                            // existing recorder and track, so source and stream changes made after
                            // that do not reach them.
                            if (visualizer == null) {
                                if (recording) {
                                    stopListening();
                                }
                                audioManager.setMode(AudioManager.MODE_NORMAL);
                                // Minimum size for mono 16-bit capture at the chosen rate; the
                                // shared audioBuffer gets exactly this many bytes.
                                bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                audioBuffer = new byte[bufferSize];
                                if (ContextCompat.checkSelfPermission(FreemiumActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(FreemiumActivity.this, new String[] {Manifest.permission.RECORD_AUDIO}, 222);
                                } else {
                                    audioRecord = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // On Marshmallow and later, the first built-in microphone
                                        // in the device list becomes the recorder's preferred
                                        // input.
                                        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS))

                                        {
                                            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC)
                                            {
                                                audioRecord.setPreferredDevice(device);
                                                break;
                                            }
                                        }
                                    }

                                    // The track is created on the recorder's audio session id, and
                                    // every effect below attaches to the track's session id.
                                    audioTrack = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                            AudioTrack.getMinBufferSize(sampleRate,
                                                    AudioFormat.CHANNEL_OUT_MONO,
                                                    AudioFormat.ENCODING_PCM_16BIT),
                                            AudioTrack.MODE_STREAM, audioRecord.getAudioSessionId());
                                    // Sets the playback rate to the same rate used for capture.
                                    audioTrack.setPlaybackRate(sampleRate);
                                    try{
                                        if (visualizer != null && visualizer.getEnabled()) {
                                            visualizer.setEnabled(false);
                                        }
                                        visualizer = new Visualizer(audioTrack.getAudioSessionId());
                                        // Capture size can only be changed while the visualizer is
                                        // disabled, so it is disabled before the largest supported
                                        // size is set.
                                        visualizer.setEnabled(false);
                                        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                                        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                                            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

                                                int[] waveformColors = new int[] { 0x1172C6, 0x2b4499, 0x491885, 0x3A48BE, 0x1172c6, 0x40c6a3, 0xe1f6ff, 0xfff3e1 };
                                                // Picks a color by whole seconds since the epoch, so
                                                // it changes once per second: 1700000003 % 8 is 3,
                                                // which selects 0x3A48BE.
                                                int choice = (int) (System.currentTimeMillis() / 1000) % waveformColors.length;
                                                visualizerView.setColor(waveformColors[choice]);

                                                visualizerView.updateVisualizer(bytes);
                                            }
                                            public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {}
                                        }, Visualizer.getMaxCaptureRate(), true, false);
                                        visualizer.setEnabled(true);
                                    } catch (Exception e) {}
                                    // A previous equalizer is disabled before a new one is created
                                    // on the new session.
                                    if (equalizer != null && equalizer.getEnabled()) {
                                        equalizer.setEnabled(false);
                                    }
                                    // Priority 0 on the track's session; whether it starts enabled
                                    // follows the equalizer switch.
                                    equalizer = new Equalizer(0, audioTrack.getAudioSessionId());
                                    equalizer.setEnabled(((SwitchCompat) findViewById(R.id.switch_equalizer)).isChecked());
                                    LinearLayout bandLayout = findViewById(R.id.layout_equalizer);
                                    // Old band rows are removed so a rebuild does not stack a
                                    // second set of bars.
                                    bandLayout.removeAllViews();
                                    findViewById(R.id.layout_equalizer).setVisibility(View.VISIBLE);
                                    findViewById(R.id.layout_below_spinner_preset).setVisibility(View.GONE);
                                    // The device's own preset names replace the placeholder list,
                                    // so spinner positions now match the equalizer's preset
                                    // indices exactly.
                                    ArrayList<String> equalizerPresetNames = new ArrayList<>();
                                    for (short i = 0; i < equalizer.getNumberOfPresets(); i++) {
                                        equalizerPresetNames.add(equalizer.getPresetName(i));
                                    }
                                    ArrayAdapter<String> equalizerPresetAdapter = new EqualizerPresetAdapter(FreemiumActivity.this, FreemiumActivity.this, android.R.layout.simple_spinner_item, equalizerPresetNames);
                                    equalizerPresetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    Spinner preset = findViewById(R.id.spinner_preset);
                                    preset.setAdapter(equalizerPresetAdapter);
                                    // Same behavior as the listener set in onCreate, attached here
                                    // because the adapter is new.
                                    preset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                            presetIndex = position;
                                            if (equalizer != null)
                                            {
                                                equalizer.usePreset((short) position);
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    for (int index = 0; index < equalizer.getNumberOfBands(); index++)
                                                    {
                                                        SeekBar bar = findViewById(index);
                                                        bar.setProgress(equalizer.getBandLevel((short) index) - equalizer.getBandLevelRange()[0]);
                                                    }
                                                } else {
                                                    for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
                                                        SeekBar bar = findViewById(band);
                                                        bar.setProgress(equalizer.getBandLevel(band) - equalizer.getBandLevelRange()[0]);
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {

                                        }
                                    });

                                    // Band levels are in millibels; min and max are held final so
                                    // each bar's listener can map progress back to a level.
                                    final short bandLevelRange[] = equalizer.getBandLevelRange();
                                    final short minEqualizer = bandLevelRange[0];
                                    final short maxEqualizer = bandLevelRange[1];
                                    for (short band = 0; band < equalizer.getNumberOfBands(); band++)
                                    {
                                        // Each band gets an equal share of the row's width; inside
                                        // it the bar has weight 10 and the label a fixed height of
                                        // 110 pixels.
                                        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.MATCH_PARENT, 1.f);
                                        LinearLayout row = new LinearLayout(FreemiumActivity.this);
                                        row.setLayoutParams(rowLayoutParams);
                                        row.setOrientation(LinearLayout.VERTICAL);
                                        row.setWeightSum(10.0f);
                                        VerticalSeekBar bar = new VerticalSeekBar(FreemiumActivity.this);
                                        // This id is what the preset listeners pass to
                                        // findViewById to refresh the bar for a band.
                                        bar.setId(band);
                                        bar.setProgressDrawable(ContextCompat.getDrawable(FreemiumActivity.this, R.drawable.ronasoft_progress));
                                        bar.setThumb(ContextCompat.getDrawable(FreemiumActivity.this, R.drawable.thumb_vertical));
                                        LinearLayout.LayoutParams barLayoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 10.f);
                                        barLayoutParams.height = 10;
                                        bar.setLayoutParams(barLayoutParams);
                                        // With range [-1500, 1500], max is 3000 and a band at 0
                                        // starts at progress 1500.
                                        bar.setMax(maxEqualizer - minEqualizer);
                                        bar.setProgress(equalizer.getBandLevel(band) - minEqualizer);
                                        // Consuming every touch means a user cannot drag the bars;
                                        // they only move when a preset calls setProgress.
                                        bar.setOnTouchListener(new View.OnTouchListener() {
                                            @Override
                                            public boolean onTouch(View v, MotionEvent event)
                                            {
                                                showUpgrade();
                                                return true;
                                            }
                                        });
                                        final short currentBand = band;
                                        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                            @Override
                                            public void onStopTrackingTouch(SeekBar seekBar) {

                                            }

                                            @Override
                                            public void onStartTrackingTouch(SeekBar seekBar) {

                                            }

                                            @Override
                                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                // A preset refresh calls setProgress, which arrives
                                                // here and writes min plus progress back to the
                                                // band, the same level the preset just set: progress
                                                // 1800 with min -1500 gives 300.
                                                equalizer.setBandLevel(currentBand, (short) (minEqualizer + progress));
                                            }
                                        });

                                        TextView view = new TextView(FreemiumActivity.this);
                                        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 110));
                                        view.setPadding(0, 0, 0, 5);
                                        view.setGravity(Gravity.CENTER_HORIZONTAL);
                                        // getCenterFreq returns milliHertz, so dividing by 1000
                                        // gives Hertz, for example 910000 becomes 910.
                                        int centerFreq = equalizer.getCenterFreq(band) / 1000;
                                        String centerFreqStr = centerFreq + "";
                                        if (centerFreq >= 1000)
                                        {
                                            // Values of 1000 Hz or more show the first two digits
                                            // with a "k", so 3600 becomes "3.6k".
                                            centerFreqStr = String.valueOf(centerFreq).charAt(0) + "." + String.valueOf(centerFreq).charAt(1) + "k";
                                        }
                                        // A five-digit value such as 14000 would read "1.4k" under
                                        // the rule above, so that exact text is changed to "14k".
                                        if (centerFreqStr.equals("1.4k")) {
                                            centerFreqStr = "14k";
                                        }
                                        view.setText(centerFreqStr);
                                        view.setTextAppearance(FreemiumActivity.this, android.R.style.TextAppearance_Medium);
                                        view.setTextColor(getResources().getColor(android.R.color.white));
                                        Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "lab_grotesque_medium.ttf");
                                        view.setTypeface(myCustomFont);
                                        view.setAllCaps(false);
                                        view.setTextSize(22.0f);
                                        row.addView(bar);
                                        row.addView(view);
                                        bandLayout.addView(row);
                                    }
                                    // Reapplies the last chosen preset on the new adapter, which
                                    // fills the bars just built.
                                    preset.setSelection(presetIndex);
                                    // LoudnessEnhancer exists only from KitKat on, so on older
                                    // devices the boost controls never create or change an
                                    // enhancer.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        if (loudnessEnhancer != null)
                                        {
                                            loudnessEnhancer.setEnabled(false);
                                        }

                                        loudnessEnhancer = new LoudnessEnhancer(audioTrack.getAudioSessionId());
                                        loudnessEnhancer.setEnabled(false);
                                        // The new enhancer stays disabled unless the stored
                                        // boostLevel is 10 or more and the boost switch is on.
                                        applyBoostGain(boostLevel);
                                    }
                                }
                            }

                            // On later taps this re-enables the visualizer that stopListening
                            // disabled.
                            if (visualizer != null) {
                                visualizer.setEnabled(true);
                            }
                            audioRecord.startRecording();
                            audioTrack.play();
                            // Set after capture and playback have started and before the loop
                            // thread starts; stopListening and onDestroy set it back to false.
                            recording = true;
                            ImageButton imageButton = findViewById(R.id.button_listen);
                            imageButton.setImageResource(R.drawable.stop_mark);
                            RippleBackground rippleBackground = findViewById(R.id.content);
                            rippleBackground.startRippleAnimation();

                            // The runnable gets this activity, whose public recorder, track,
                            // buffer and flag fields are the state it shares with the UI.
                            recordingThread = new Thread(new AudioLoopRunnable(FreemiumActivity.this)); // Store the recording thread
                            recordingThread.start();


                        }
                    }
                }
            });

            switchButton = findViewById(R.id.switch_boost);
            // setChecked fires each switch's listener only when the state actually changes.
            switchButton.setChecked(true);
            switchButton = findViewById(R.id.switch_equalizer);
            switchButton.setChecked(true);
            myCustomFont = Typeface.createFromAsset(getAssets(), "twitter_chirp_medium.ttf");
            TextView upgradeTextView = findViewById(R.id.textview_upgrade);
            upgradeTextView.setTypeface(myCustomFont);
            // Rows of the feature list shown inside the upgrade overlay.
            ArrayList<FeatureItem> features = new ArrayList<>();
            features.add(new FeatureItem(R.mipmap.ic_hear, "Full Boost (100%)", "Boost volume for louder hearing."));
            features.add(new FeatureItem(R.mipmap.ic_equalizer, "Full Equalizer", "Adjust bars to reduce noise for clear sound."));
            features.add(new FeatureItem(R.mipmap.ic_audiotrack, "Use Sound Recorder", "Record and save sound while listening."));
            features.add(new FeatureItem(R.mipmap.ic_amplifier, "No Echo or Delay", "Hear fast and clear."));
            features.add(new FeatureItem(R.mipmap.ic_headset_mic, "Use Headset Microphone", "Select the microphone on your earphones \nor wired headset."));
            features.add(new FeatureItem(R.mipmap.ic_bluetooth, "Use Bluetooth Microphone", "Select the microphone on your earbuds \nor Bluetooth headset."));
            features.add(new FeatureItem(R.mipmap.ic_phone_mic, "Use Phone Microphone", "Select the microphone on your Android device (smartphone or tablet)."));
            myCustomFont = Typeface.createFromAsset(getAssets(), "twitter_chirp_medium.ttf");
            Button upgradeButton = findViewById(R.id.button_upgrade);
            upgradeButton.setTypeface(myCustomFont);
            ((ListView) findViewById(R.id.listview_features)).setAdapter(new FeatureAdapter(FreemiumActivity.this, features));
            ((ListView) findViewById(R.id.listview_features)).setDividerHeight(1);
            findViewById(R.id.button_upgrade).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Stops audio before the purchase flow begins, which also triggers the
                    // one-time review request.
                    if (recording) {
                        stopListening();
                    }
                    launchPurchaseFlow();
                }
            });

            // A view keeps only one click listener, so from here on a tap on button_exit hides the
            // upgrade overlay instead of the handler set earlier.
            findViewById(R.id.button_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.layout_upgrade).setVisibility(View.GONE);
                }
            });
            
            
        }
    }

    /**
     * Implements h: when the result's field a is 0 and the list is non-null, each purchase goes to
     * handlePurchase; any other result is ignored.
     */
    @Override
    public void w(g billingResult, List<Purchase> purchases) {
        if (billingResult.a == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Requires billingClient to be non-null, which holds only on the non-pro path of onCreate.
     */
    public void connectBillingClient() {
        billingClient.a(new b.a.a.a.e() {
            @Override
            public void a(g billingResult) {
                // A zero result queries both purchases and SKU details at once; any other value
                // marks billing as unavailable.
                if (billingResult.a == ZERO_VALUE) {
                    queryPurchases(); // Query purchases as soon as client is connected
                    querySkuDetails();

                } else {
                    billingAvailable = false;
                }
            }
        });
    }

    /**
     * Requests details for the single "premium_version" SKU of type "inapp", and always hands the
     * outcome to a SkuDetailsListener bound to this activity.
     */
    private void querySkuDetails() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("premium_version");
        ArrayList<String> requestedSkus = new ArrayList<>(skuList);

        SkuDetailsListener listener = new SkuDetailsListener(this);
        d client = (d) billingClient;
        g result;
        if (!client.b()) {
            // When client.b() is false, the listener gets n.l without any query being attempted.
            result = n.l;
        } else if (TextUtils.isEmpty("inapp")) {
            b.b.a.a.a.a.a_2.f("BillingClient", "Please fix the input params. SKU type can't be empty.");
            result = n.f;
        } else {
            // Each SKU id is wrapped in an o; an empty id throws before anything is scheduled.
            ArrayList<b.a.a.a.o> skuParams = new ArrayList<>();
            for (String sku : requestedSkus) {
                if (TextUtils.isEmpty(sku)) {
                    throw new IllegalArgumentException("SKU must be set.");
                }
                skuParams.add(new b.a.a.a.o(sku));
            }
            // The listener is notified by the async query unless it could not be scheduled
            if (client.f(new b.a.a.a.u(client, "inapp", skuParams, listener), 30000L, new b.a.a.a.w(listener), client.c()) != null) {
                // A non-null result from f means the query was scheduled, so nothing more is done
                // here.
                return;
            }
            result = client.e();
        }
        // Reached only on failure, so the listener always gets a null SKU list together with the
        // error result.
        listener.a(result, null);
    }


    /**
     * Validates the details, builds the request bundle, runs the request on the client's handler,
     * waits up to 5 s for the result, then starts ProxyBillingActivity with the returned
     * PendingIntent; each failure goes to client.d instead of being thrown.
     */
    private void launchPurchaseFlow(SkuDetails productDetails) {

        ArrayList<SkuDetails> skuList = new ArrayList<>();
        skuList.add(productDetails);
        // Adding one item means this list always has exactly one entry, so the later size checks
        // above one do not apply.
        if (skuList.isEmpty()) {
            throw new IllegalArgumentException("SkuDetails must be provided.");
        }
        for (int i = 0; i < skuList.size(); i++) {
            // A null entry, as when no "premium_version" details are stored, throws
            // IllegalArgumentException from this point.
            if (skuList.get(i) == null) {
                throw new IllegalArgumentException("SKU cannot be null.");
            }
        }
        // Items of type "play_pass_subs" are exempt from both the same-type and the same-package
        // checks.
        if (skuList.size() > 1) {
            SkuDetails firstDetails = skuList.get(0);
            String firstType = firstDetails.b();
            for (int i = 0; i < skuList.size(); i++) {
                SkuDetails details = skuList.get(i);
                if (!firstType.equals("play_pass_subs") && !details.b().equals("play_pass_subs")
                        && !firstType.equals(details.b())) {
                    throw new IllegalArgumentException("SKUs should have the same type.");
                }
            }
            String firstPackage = firstDetails.c();
            for (int i = 0; i < skuList.size(); i++) {
                SkuDetails details = skuList.get(i);
                if (!firstType.equals("play_pass_subs") && !details.b().equals("play_pass_subs")
                        && !firstPackage.equals(details.c())) {
                    throw new IllegalArgumentException("All SKUs must have the same package name.");
                }
            }
        }

        b.a.a.a.f flowParams = new b.a.a.a.f();
        // Flag a is true when the first SKU's c() value is non-empty; it is the only non-default
        // option set here.
        flowParams.a = !skuList.get(0).c().isEmpty();
        flowParams.b = null;
        flowParams.d = null;
        flowParams.c = null;
        flowParams.e = 0;
        flowParams.f = skuList;
        flowParams.g = false;

        d client = (d) billingClient;
        // When client.b() is false, n.l goes to client.d and no intent is built.
        if (!client.b()) {
            client.d(n.l);
            return;
        }

        ArrayList<SkuDetails> purchaseList = new ArrayList<>();
        purchaseList.addAll(flowParams.f);
        SkuDetails firstDetails = purchaseList.get(0);
        String skuType = firstDetails.b();
        // A SKU of type "subs" needs client.h; otherwise n.n goes to client.d and the flow stops.
        if (skuType.equals("subs") && !client.h) {
            b.b.a.a.a.a.a_2.f("BillingClient", "Current client doesn't support subscriptions.");
            client.d(n.n);
            return;
        }
        // Since b, d, e and g hold their defaults above, this equals flowParams.a, so a non-empty
        // c() value on the first SKU requires client.j.
        boolean hasExtraParams = flowParams.g || flowParams.b != null || flowParams.d != null
                || flowParams.e != 0 || flowParams.a;
        if (hasExtraParams && !client.j) {
            b.b.a.a.a.a.a_2.f("BillingClient", "Current client doesn't support extra params for buy intent.");
            client.d(n.g);
            return;
        }
        if (purchaseList.size() > 1 && !client.o) {
            b.b.a.a.a.a.a_2.f("BillingClient", "Current client doesn't support multi-item purchases.");
            client.d(n.o);
            return;
        }

        // Joins each item's toString with ", ", for example "A, B" for two items; the text is only
        // used in log messages.
        String skuNames = "";
        for (int i = 0; i < purchaseList.size(); i++) {
            skuNames = skuNames + purchaseList.get(i);
            if (i < purchaseList.size() - 1) {
                skuNames = skuNames.concat(", ");
            }
        }
        b.b.a.a.a.a.a_2.e("BillingClient", "Constructing buy intent for " + skuNames + ", item type: " + skuType);

        Handler handler;
        Callable<?> callable;
        // When client.j is set, a bundle of extra parameters is sent with y; otherwise t is built
        // from just the first item and its type.
        if (client.j) {
            boolean pendingPurchasesSupported = client.k;
            boolean pendingPurchasesEnabled = client.p;
            String libraryVersion = client.b_4;
            Bundle bundle = new Bundle();
            // The library string from client.b_4 is always sent under "playBillingLibraryVersion".
            bundle.putString("playBillingLibraryVersion", libraryVersion);
            int prorationMode = flowParams.e;
            if (prorationMode != 0) {
                bundle.putInt("prorationMode", prorationMode);
            }
            if (!TextUtils.isEmpty(flowParams.b)) {
                bundle.putString("accountId", flowParams.b);
            }
            if (!TextUtils.isEmpty(flowParams.d)) {
                bundle.putString("obfuscatedProfileId", flowParams.d);
            }
            if (flowParams.g) {
                bundle.putBoolean("vr", true);
            }
            if (!TextUtils.isEmpty(null)) {
                bundle.putStringArrayList("skusToReplace", new ArrayList<>(Arrays.asList(new String[]{null})));
            }
            if (!TextUtils.isEmpty(flowParams.c)) {
                bundle.putString("oldSkuPurchaseToken", flowParams.c);
            }
            if (!TextUtils.isEmpty(null)) {
                bundle.putString("oldSkuPurchaseId", null);
            }
            if (!TextUtils.isEmpty(null)) {
                bundle.putString("paymentsPurchaseParams", null);
            }
            // Pending purchases are flagged only when both client.k and client.p are true.
            if (pendingPurchasesSupported && pendingPurchasesEnabled) {
                bundle.putBoolean("enablePendingPurchases", true);
            }

            ArrayList<String> skuDetailsTokens = new ArrayList<>();
            ArrayList<String> offerIdTokens = new ArrayList<>();
            ArrayList<String> offerIds = new ArrayList<>();
            ArrayList<Integer> offerTypes = new ArrayList<>();
            ArrayList<String> serializedDocIds = new ArrayList<>();
            boolean hasOfferIdToken = false;
            boolean hasOfferId = false;
            boolean hasOfferType = false;
            boolean hasSerializedDocId = false;
            // Every item adds one entry to each offer list, empty or not, so the lists stay
            // aligned by index; skuDetailsTokens gets only the non-empty tokens.
            for (int i = 0; i < purchaseList.size(); i++) {
                SkuDetails details = purchaseList.get(i);
                if (!details.b.optString("skuDetailsToken").isEmpty()) {
                    skuDetailsTokens.add(details.b.optString("skuDetailsToken"));
                }
                // Stays empty when the JSON string in field a cannot be parsed.
                String offerIdToken = "";
                try {
                    offerIdToken = new JSONObject(details.a).optString("offer_id_token");
                } catch (JSONException e) {
                    // the token stays empty when the original JSON cannot be parsed
                }
                String offerId = details.b.optString("offer_id");
                int offerType = details.b.optInt("offer_type");
                String serializedDocId = details.b.optString("serializedDocid");
                offerIdTokens.add(offerIdToken);
                // These flags record whether any item had a value, and they decide which lists are
                // added to the bundle below.
                hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                offerIds.add(offerId);
                hasOfferId |= !TextUtils.isEmpty(offerId);
                offerTypes.add(Integer.valueOf(offerType));
                hasOfferType |= offerType != 0;
                hasSerializedDocId |= !TextUtils.isEmpty(serializedDocId);
                serializedDocIds.add(serializedDocId);
            }
            if (!skuDetailsTokens.isEmpty()) {
                bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
            }
            // A non-empty offer id token requires client.m; otherwise n.h goes to client.d and
            // nothing is launched.
            if (hasOfferIdToken) {
                if (!client.m) {
                    client.d(n.h);
                    return;
                }
                bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
            }
            if (hasOfferId) {
                bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
            }
            if (hasOfferType) {
                bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
            }
            if (hasSerializedDocId) {
                bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds);
            }
            // Records whether the first SKU supplied a value for "skuPackageName", which the
            // version choice below depends on.
            boolean hasPackageName;
            if (!TextUtils.isEmpty(firstDetails.c())) {
                bundle.putString("skuPackageName", firstDetails.c());
                hasPackageName = true;
            } else {
                hasPackageName = false;
            }
            if (!TextUtils.isEmpty(null)) {
                bundle.putString("accountName", null);
            }
            // Items after the first are listed separately by their a() and b() values; the first
            // item travels as firstDetails.
            if (purchaseList.size() > 1) {
                ArrayList<String> additionalSkus = new ArrayList<>(purchaseList.size() - 1);
                ArrayList<String> additionalSkuTypes = new ArrayList<>(purchaseList.size() - 1);
                for (int i = 1; i < purchaseList.size(); i++) {
                    additionalSkus.add(purchaseList.get(i).a());
                    additionalSkuTypes.add(purchaseList.get(i).b());
                }
                bundle.putStringArrayList("additionalSkus", additionalSkus);
                bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
            }
            // Copies a PROXY_PACKAGE extra from the intent that started this activity; the version
            // is looked up through client.e's package manager.
            if (!TextUtils.isEmpty(getIntent().getStringExtra("PROXY_PACKAGE"))) {
                String proxyPackage = getIntent().getStringExtra("PROXY_PACKAGE");
                bundle.putString("proxyPackage", proxyPackage);
                try {
                    bundle.putString("proxyPackageVersion",
                            client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    bundle.putString("proxyPackageVersion", "package not found");
                }
            }
            // Billing API version used for the buy intent request
            int apiVersion;
            // The number chosen in order: 15 when client.n_2 is set and a package value was added,
            // else 9 when client.k is set, else 7 or 6 by flowParams.g, which is false here, so 6.
            if (client.n_2 && hasPackageName) {
                apiVersion = 15;
            } else if (client.k) {
                apiVersion = 9;
            } else {
                apiVersion = flowParams.g ? 7 : 6;
            }
            callable = new y(client, apiVersion, firstDetails, skuType, flowParams, bundle);
            handler = client.c;
        } else {
            callable = new t(client, firstDetails, skuType);
            handler = client.c;
        }

        // The request runs through client.f on the client's handler; the wait below allows 5000
        // ms.
        Future<?> future = client.f(callable, 5000L, null, handler);
        try {
            Bundle bundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
            int responseCode = b.b.a.a.a.a.a_2.a(bundle, "BillingClient");
            b.b.a.a.a.a.a_2.d(bundle, "BillingClient");
            // A non-zero value read from the returned bundle is wrapped in a new g whose field a
            // holds it, and handed to client.d.
            if (responseCode != 0) {
                b.b.a.a.a.a.a_2.f("BillingClient", "Unable to buy item, Error response code: " + responseCode);
                g result = new g();
                result.a = responseCode;
                client.d(result);
                return;
            }
            // The bundle's "BUY_INTENT" PendingIntent goes to ProxyBillingActivity, which is
            // started from this activity.
            Intent intent = new Intent(this, ProxyBillingActivity.class);
            intent.putExtra("BUY_INTENT", (PendingIntent) bundle.getParcelable("BUY_INTENT"));
            startActivity(intent);
        } catch (TimeoutException | CancellationException e) {
            // A timeout or cancellation while waiting reports n.m to client.d.
            b.b.a.a.a.a.a_2.f("BillingClient",
                    "Time out while launching billing flow: ; for sku: " + skuNames + "; try to reconnect");
            client.d(n.m);
        } catch (Exception e) {
            // Any other failure, including a null bundle, reports n.l to client.d.
            b.b.a.a.a.a.a_2.f("BillingClient",
                    "Exception while launching billing flow: ; for sku: " + skuNames + "; try to reconnect");
            client.d(n.l);
        }
    }

    /**
     * Handles one purchase from w or queryPurchases: it marks premium, acknowledges if needed,
     * stops audio and starts PremiumActivity; a purchase whose state is 4 is ignored entirely.
     */
    public void handlePurchase(Purchase purchase) {
        // A purchase with no "purchaseState" field reads as 1 and is therefore treated as bought.
        int response = purchase.c.optInt("purchaseState", 1);
        if (response != 4) {
            premiumPurchased = true;
            
            // A missing "acknowledged" field counts as acknowledged, so only an explicit false
            // leads to acknowledgement.
            if (!purchase.c.optBoolean("acknowledged", true)) {
                // Reads "token" first and falls back to "purchaseToken" when that is absent.
                String token = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
                if (token == null) {
                    throw new IllegalArgumentException("Purchase token must be set");
                }
                b.a.a.a.a_2 params = new b.a.a.a.a_2();
                params.a = token;
                // This listener shows the same success toast whatever result it receives, so the
                // toast appears on every branch below.
                b.a.a.a.b_2 listener = new b.a.a.a.b_2() {
                    @Override
                    public void a(g billingResult) {
                        Toast.makeText(getApplicationContext(), "Full version activated successfully.", Toast.LENGTH_LONG).show();
                    }
                };
                d client = (d) billingClient;
                g result;
                // Each branch that cannot send the request gives its result straight to the
                // listener: n.l when not ready, n.i for an empty token, n.b without client.k, and
                // client.e() when f returns null.
                if (!client.b()) {
                    result = n.l;
                    listener.a(result);
                } else if (TextUtils.isEmpty(params.a)) {
                    b.b.a.a.a.a.a_2.f("BillingClient", "Please provide a valid purchase token.");
                    result = n.i;
                    listener.a(result);
                } else if (!client.k) {
                    result = n.b;
                    listener.a(result);
                } else if (client.f(new b.a.a.a.s(client, params, listener), 30000L, new b.a.a.a.r(listener), client.c()) == null) {
                    result = client.e();
                    listener.a(result);
                }
            }

            // Stop listening state if currently listening
            if (recording) {
                // After stopping, PremiumActivity is started and this activity stays open behind
                // it; repeated queries can start it again.
                stopListening();
            }

            // Start the premium activity
            startActivity(new Intent(FreemiumActivity.this, PremiumActivity.class));
        }
    }

    /**
     * Runs from the connection callback, onResume and showUpgrade; while billingClient is null, as
     * on the pro path, it does nothing.
     */
    public final void queryPurchases() {
        List<ProductSku> inAppList = new ArrayList<>();
        inAppList.add(new ProductSku("premium_version", "inapp"));

        for (ProductSku product : inAppList)
        {
            b.a.a.a.c_2 currentClient = FreemiumActivity.this.billingClient;
            if (currentClient != null)
            {
                String skuType = product.productType;
                d client = (d) currentClient;
                // Defaults to an error result: n.l when the client is not ready, n.f when the type
                // is empty.
                Purchase.a_2 purchaseResult;
                if (!client.b()) {
                    purchaseResult = new Purchase.a_2(n.l, null);
                } else if (TextUtils.isEmpty(skuType)) {
                    b.b.a.a.a.a.a_2.f("BillingClient", "Please provide a valid SKU type.");
                    purchaseResult = new Purchase.a_2(n.f, null);
                } else {
                    // Runs z for the SKU type on the client's handler and blocks the caller for up
                    // to 5000 ms.
                    Future<?> future = client.f(new z(client, skuType), 5000L, null, client.c);
                    try {
                        purchaseResult = (Purchase.a_2) future.get(5000L, TimeUnit.MILLISECONDS);
                    } catch (TimeoutException | CancellationException e) {
                        // A timeout or cancellation gives n.m; any other exception gives n.j, and
                        // neither leads to handlePurchase.
                        purchaseResult = new Purchase.a_2(n.m, null);
                    } catch (Exception e) {
                        purchaseResult = new Purchase.a_2(n.j, null);
                    }
                }
                // Only a result whose b.a is 0 and whose purchase list is non-null is searched.
                if (purchaseResult.b.a == 0 && purchaseResult.a != null)
                {
                    for (Purchase purchase : purchaseResult.a)
                    {
                        List<String> products = new ArrayList<>();
                    // Newer purchase JSON lists ids in a "productIds" array; the single
                    // "productId" field is read only when that array key is absent.
                    if (purchase.c.has("productIds")) {
                        JSONArray productIds = purchase.c.optJSONArray("productIds");
                        if (productIds != null) {
                            for (int i = 0; i < productIds.length(); i++) {
                                products.add(productIds.optString(i));
                            }
                        }
                    } else if (purchase.c.has("productId")) {
                        // Older purchases or certain purchase types might use productId
                        products.add(purchase.c.optString("productId"));
                    }
                        // A purchase goes to handlePurchase only when one of its ids is
                        // "premium_version".
                        if (products.contains(product.productId))
                        {
                            handlePurchase(purchase);
                        }
                    }
                }
            }
        }
    }


    /**
     * Recording is a locked feature, so the click only shows the upgrade overlay.
     */
    public void onRecordClick(View view) {
        showUpgrade();
    }

    /**
     * Opens the recordings list when write permission is held; otherwise asks for write and read
     * storage permission and does nothing more on this click.
     */
    public void onFolderClick(View view) {
        boolean writePermissionGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED);
        if (writePermissionGranted) {
            startActivity(new Intent(FreemiumActivity.this, FreemiumRecordingsActivity.class));
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 228);
            
        }
    }

    /**
     * Re-queries only after a purchase has been seen, so a confirmed purchase can open
     * PremiumActivity again from this overlay.
     */
    public void showUpgrade() {
        findViewById(R.id.layout_upgrade).setVisibility(View.VISIBLE);
        
        // If premium was purchased, query purchases again to verify
        if (premiumPurchased) {
           queryPurchases();
        }
    }

    /**
     * Only delegates to the superclass; no code here reacts to a grant, so the user has to repeat
     * the tap that asked for it.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results)
    {
        super.onRequestPermissionsResult(request, permissions, results);

    }

    /**
     * Keeps the volume bar in step with volume-key presses; setProgress then triggers the bar's
     * listener, which writes the same volume back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ((SeekBar) findViewById(R.id.seekbar_volume)).setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Same sync on key release, so the bar shows the final volume after a hold.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        ((SeekBar) findViewById(R.id.seekbar_volume)).setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Effects attached to the track's session are released before the track and the recorder; each
     * check is needed because none exist before the first listen.
     */
    @Override
    public void onDestroy() {
        recording = false; // ends the loop thread
        if (visualizer != null) {
            visualizer.release();
        }
        if (equalizer != null) {
            equalizer.release();
        }
        if (loudnessEnhancer != null) {
            loudnessEnhancer.release();
        }
        if (audioTrack != null) {
            audioTrack.release();
        }
        if (audioRecord != null) {
            audioRecord.release();
        }
        super.onDestroy();
    }

    /**
     * Re-checks purchases each time the activity returns to the foreground, for example after the
     * purchase screen closes.
     */
    @Override
    public void onResume() {
        super.onResume();
        queryPurchases();
    }

    /**
     * Does nothing below KitKat. From KitKat on, it stores progress as boostLevel; below 10 the
     * enhancer is disabled, otherwise the progress becomes the target gain and the boost switch
     * decides whether it is enabled: 2900 sets 2900 millibels, that is 29 dB.
     */
    public void applyBoostGain(int progress) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boostLevel = progress;
            if (loudnessEnhancer != null) {
                if (progress < 10) {
                    loudnessEnhancer.setEnabled(false);
                    // The small gain is still passed on while disabled, so a later enable starts
                    // from the stored level.
                    loudnessEnhancer.setTargetGain(boostLevel);
                } else {
                    loudnessEnhancer.setTargetGain(progress);
                    loudnessEnhancer.setEnabled(((SwitchCompat) findViewById(R.id.switch_boost)).isChecked());
                }

            }
        }
    }
}
