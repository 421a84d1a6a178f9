package fm.icelink.webrtc;

import android.content.Context;

import fm.Log;
import fm.audio.AndroidCapturer;
import fm.audio.Buffer;
import fm.audio.CaptureEvent;

/**
 * Captures audio from an Android audio capturer.
 */
public class AndroidAudioCaptureProvider extends AudioCaptureProvider implements CaptureEvent
{

    /**
     * Gets the default audio source used for capture.
     *
     * @return int
     */
    public static int getDefaultAudioSource() {
        return AndroidCapturer.getDefaultAudioSource();
    }

    /**
     * Sets the default audio source used for capture.
     *
     * @param value
     */
    public static void setDefaultAudioSource(int value) {
        AndroidCapturer.setDefaultAudioSource(value);
    }

    /**
     * Find out whether the system default audio acoustic echo canceler is used for capture.
     *
     * @return boolean
     */
    public static boolean getDefaultUseAcousticEchoCanceler() {
        return AndroidCapturer.getDefaultUseAcousticEchoCanceler();
    }

    /**
     * Set whether the system default audio acoustic echo canceler is used for capture.
     *
     * @param value
     */
    public static void setDefaultUseAcousticEchoCanceler(boolean value) {
        AndroidCapturer.setDefaultUseAcousticEchoCanceler(value);
    }

    /**
     * Find out whether the system default audio automatic gain control is used for capture.
     *
     * @return boolean
     */
    public static boolean getDefaultUseAutomaticGainControl() {
        return AndroidCapturer.getDefaultUseAutomaticGainControl();
    }

    /**
     * Set whether the system default audio automatic gain control is used for capture.
     *
     * @param value
     */
    public static void setDefaultUseAutomaticGainControl(boolean value) {
        AndroidCapturer.setDefaultUseAutomaticGainControl(value);
    }

    /**
     * Find out whether the system default audio noise suppressor is used for capture.
     *
     * @return boolean
     */
    public static boolean getDefaultUseNoiseSuppressor() {
        return AndroidCapturer.getDefaultUseNoiseSuppressor();
    }

    /**
     * Set whether the system default audio noise suppressor is used for capture.
     *
     * @param value
     */
    public static void setDefaultUseNoiseSuppressor(boolean value) {
        AndroidCapturer.setDefaultUseNoiseSuppressor(value);
    }

    /**
     * The per-instance settings below read and write this capturer directly; the static defaults
     * above go through AndroidCapturer.
     */
    private AndroidCapturer capturer;
    /**
     * Gets the audio source used for capture.
     *
     * @return int
     */
    public int getAudioSource() {
        return capturer.getAudioSource();
    }
    /**
     * Sets the audio source used for capture.
     *
     * @param value
     */
    public void setAudioSource(int value) {
        capturer.setAudioSource(value);
    }

    /**
     * Find out whether the audio acoustic echo canceler is used for capture.
     *
     * @return boolean
     */
    public boolean getUseAcousticEchoCanceler() {
        return capturer.getUseAcousticEchoCanceler();
    }
    /**
     * Set whether the audio acoustic echo canceler is used for capture.
     *
     * @param value
     */
    public void setUseAcousticEchoCanceler(boolean value) {
        capturer.setUseAcousticEchoCanceler(value);
    }

    /**
     * Find out whether the audio automatic gain control is used for capture.
     *
     * @return boolean
     */
    public boolean getUseAutomaticGainControl() {
        return capturer.getUseAutomaticGainControl();
    }
    /**
     * Set whether the audio automatic gain control is used for capture.
     *
     * @param value
     */
    public void setUseAutomaticGainControl(boolean value) {
        capturer.setUseAutomaticGainControl(value);
    }

    /**
     * Find out whether the audio noise suppressor is used for capture.
     *
     * @return boolean
     */
    public boolean getUseNoiseSuppressor() {
        return capturer.getUseNoiseSuppressor();
    }
    /**
     * Set whether the audio noise suppressor is used for capture.
     *
     * @param value
     */
    public void setUseNoiseSuppressor(boolean value) {
        capturer.setUseNoiseSuppressor(value);
    }

    /**
     * A failure to create the capturer is logged and rethrown, so no provider is left without one.
     */
    public AndroidAudioCaptureProvider(Context context) throws Exception {
        try {
            capturer = new AndroidCapturer(context);
        }
        catch (Exception ex) {
            Log.error("Could not create Android audio capturer.", ex);
            throw ex;
        }
    }

    private Resampler resampler;

    /**
     * Before the capturer is initialized, the desired device, clock rate and channels are copied
     * onto it; -1 is passed when no device number is set. This object is the capturer's
     * CaptureEvent sink.
     */
    public void initialize(AudioCaptureInitializeArgs captureArgs) {
        capturer.setDesiredDeviceNumber(
            getDesiredDeviceNumber().getHasValue() ? getDesiredDeviceNumber().getValue() : -1);
        capturer.setDesiredClockRate(getDesiredClockRate());
        capturer.setDesiredChannels(getDesiredChannels());
        capturer.initialize(this);
    }
    public void destroy() {
        capturer.destroy();
    }
    public boolean start() throws Exception {
        // The desired settings are copied again on every start, so changes made after initialize
        // take effect.
        capturer.setDesiredDeviceNumber(
            getDesiredDeviceNumber().getHasValue() ? getDesiredDeviceNumber().getValue() : -1);
        capturer.setDesiredClockRate(getDesiredClockRate());
        capturer.setDesiredChannels(getDesiredChannels());
        boolean success = capturer.start();
        if (success) {
            // Only after a successful start are the device number recorded and the resampler
            // chosen from the rate the capturer actually runs at.
            this.setDeviceNumber(capturer.getDeviceNumber());
            // A resampler is built only when the rates differ. For example, capturing at 44100 Hz
            // with 48000 Hz desired gives a 44100 to 48000 resampler. When the rates match, none
            // is used, not even one left from an earlier start.
            this.resampler = null;
            if (capturer.getClockRate() != capturer.getDesiredClockRate()) {
                this.resampler =
                    new Resampler(capturer.getClockRate(), capturer.getDesiredClockRate());
            }
        }
        return success;
    }
    public void stop() {
        capturer.stop();
    }

    /**
     * Called by the capturer for each buffer. Any exception is logged and the buffer is dropped;
     * nothing is thrown back to the capturer.
     */
    public void onBufferCaptured(Buffer buffer) {
        try {
            AudioBuffer audioBuffer = new AudioBuffer(
                buffer.getData(),
                buffer.getIndex(),
                buffer.getLength()
            );
            // The capturer's reset-timestamp flag is carried onto the outgoing frame.
            audioBuffer.setResetTimestamp(buffer.getResetTimestamp());

            // resample and/or convert if necessary
            if (Resampler.resampleAndConvert(audioBuffer, resampler, capturer.getChannels(), getDesiredChannels())) {

                // raise a frame
                raiseFrame(audioBuffer);
            }
            else {
                Log.error("Could not resample/convert captured Android audio.");
            }
        }
        catch (Exception ex) {
            Log.error("Could not process captured Android audio.", ex);
        }
    }

    public String getLabel() {
        return capturer.getLabel();
    }
    public String[] getDeviceNames() {
        // Always exactly one device, named by the capturer's label.
        return new String[] { this.getLabel() };
    }

    /**
     * CaptureEvent log callbacks forward the capturer's messages at the same level.
     */
    public void onDebugMessageLogged(String message) {
        Log.debug(message);
    }
    public void onInfoMessageLogged(String message) {
        Log.info(message);
    }
    public void onWarnMessageLogged(String message) {
        Log.warn(message);
    }
    public void onErrorMessageLogged(String message) {
        Log.error(message);
    }
    public void onFatalMessageLogged(String message) {
        Log.fatal(message);
    }

}
