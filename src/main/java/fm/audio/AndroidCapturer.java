/*
 * Captures 16-bit PCM microphone audio on Android and hands it, in chunks of about 100 ms, to a
 * CaptureEvent delegate, along with text messages about each step. The constructor copies static
 * defaults for the audio source and the three platform effects into each instance. initialize
 * stores the delegate and registers a headset broadcast receiver, start tries rate and channel
 * pairs until startInternal opens a recorder, and stop and destroy undo those steps. startInternal
 * launches a background thread that reads the recorder in a loop; that thread shares threadActive,
 * audioRecord and resetTimestamp with the caller and with the receiver.
 */
package fm.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import java.util.Locale;

public class AndroidCapturer {

	private Thread thread = null;
	/**
	 * Cleared by stop to end the capture loop, and volatile so the capture thread sees the change;
	 * startInternal sets it true again before each new thread starts.
	 */
	private volatile boolean threadActive = true;
	private AudioRecord audioRecord = null;
	
	private static int defaultAudioSource;
	public static int getDefaultAudioSource() {
		return defaultAudioSource;
	}
	public static void setDefaultAudioSource(int value) {
		defaultAudioSource = value;
	}

	private static boolean defaultUseAcousticEchoCanceler;
	public static boolean getDefaultUseAcousticEchoCanceler() {
		return defaultUseAcousticEchoCanceler;
	}
	public static void setDefaultUseAcousticEchoCanceler(boolean value) {
		defaultUseAcousticEchoCanceler = value;
	}
	
	private static boolean defaultUseAutomaticGainControl;
	public static boolean getDefaultUseAutomaticGainControl() {
		return defaultUseAutomaticGainControl;
	}
	public static void setDefaultUseAutomaticGainControl(boolean value) {
		defaultUseAutomaticGainControl = value;
	}
	
	private static boolean defaultUseNoiseSuppressor;
	public static boolean getDefaultUseNoiseSuppressor() {
		return defaultUseNoiseSuppressor;
	}
	public static void setDefaultUseNoiseSuppressor(boolean value) {
		defaultUseNoiseSuppressor = value;
	}
	
	private int audioSource;
	public int getAudioSource() {
		return audioSource;
	}
	public void setAudioSource(int value) {
		audioSource = value;
	}
	
	private boolean useAcousticEchoCanceler;
	public boolean getUseAcousticEchoCanceler() {
		return useAcousticEchoCanceler;
	}
	public void setUseAcousticEchoCanceler(boolean value) {
		useAcousticEchoCanceler = value;
	}
	
	private boolean useAutomaticGainControl;
	public boolean getUseAutomaticGainControl() {
		return useAutomaticGainControl;
	}
	public void setUseAutomaticGainControl(boolean value) {
		useAutomaticGainControl = value;
	}
	
	private boolean useNoiseSuppressor;
	public boolean getUseNoiseSuppressor() {
		return useNoiseSuppressor;
	}
	public void setUseNoiseSuppressor(boolean value) {
		useNoiseSuppressor = value;
	}

	/**
	 * Desired values are requests read by start; the actual device number, rate and channels stay
	 * 0 until startInternal succeeds and then hold the format that opened.
	 */
	private int _desiredClockRate, _desiredChannels, _desiredDeviceNumber;
	private int _deviceNumber, _clockRate, _channels;
	
	public int getDesiredClockRate() { return _desiredClockRate; }
	public int getDesiredChannels() { return _desiredChannels; }
	public int getDesiredDeviceNumber() { return _desiredDeviceNumber; }
	public int getDeviceNumber() { return _deviceNumber; }
	public int getClockRate() { return _clockRate; }
	public int getChannels() { return _channels; }

	public void setDesiredClockRate(int value) { _desiredClockRate = value; } 
	public void setDesiredChannels(int value) { _desiredChannels = value; } 
	public void setDesiredDeviceNumber(int value) { _desiredDeviceNumber = value; }

	static {
		// Before Honeycomb the plain MIC source is the default, later versions use
		// VOICE_COMMUNICATION; echo cancelling starts off and gain control and noise suppression
		// start on.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
			defaultAudioSource = MediaRecorder.AudioSource.MIC;
		else defaultAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

		defaultUseAcousticEchoCanceler = false; 
		defaultUseAutomaticGainControl = true; 
		defaultUseNoiseSuppressor = true;
	}
	
	private Context context;
	
	private CaptureEvent delegate;
	/**
	 * Set by the headset receiver, handed to the next captured buffer, then cleared by the capture
	 * loop.
	 */
	private boolean resetTimestamp;
	
	/**
	 * With a null context the RECORD_AUDIO check is skipped, and so is the headset receiver later
	 * in initialize.
	 */
	public AndroidCapturer(Context context) throws Exception {
		if (context != null)
			if (context.checkCallingOrSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
				throw new Exception("Audio capture permission has not been granted. Please add android.permission.RECORD_AUDIO to your application manifest.");
		
		this.context = context;
		this.resetTimestamp = false;
		
		// Instance settings copy the static defaults here, so changing a default afterwards
		// affects only capturers built later.
		setAudioSource(getDefaultAudioSource());
		setUseAcousticEchoCanceler(getDefaultUseAcousticEchoCanceler());
		setUseAutomaticGainControl(getDefaultUseAutomaticGainControl());
		setUseNoiseSuppressor(getDefaultUseNoiseSuppressor());
	}
	
	private HeadsetStateReceiver headsetStateReceiver;
	
	class HeadsetStateReceiver extends BroadcastReceiver {
		private AndroidCapturer capturer;
		
		public HeadsetStateReceiver(AndroidCapturer capturer) {
			this.capturer = capturer;
		}
		
		public void onReceive(Context context, Intent intent) {
			// Any HEADSET_PLUG broadcast, plug or unplug alike, flags the next buffer for a
			// timestamp reset.
			capturer.resetTimestamp = true;
		}
	}
	
	/**
	 * Must run before start, since start, startInternal and the capture thread all report through
	 * delegate.
	 */
	public void initialize(CaptureEvent delegate) {
		this.delegate = delegate;
		
		if (this.context != null) {
			this.headsetStateReceiver = new HeadsetStateReceiver(this);
			this.context.registerReceiver(this.headsetStateReceiver, new 
				IntentFilter("android.intent.action.HEADSET_PLUG"));
		}
	}
	
	/**
	 * Unregisters only a receiver that initialize registered; it does not stop capture, which is
	 * left to stop.
	 */
	public void destroy() {
		if (this.context != null && this.headsetStateReceiver != null)
			this.context.unregisterReceiver(this.headsetStateReceiver);
	}
	
	public boolean start() {
		int desiredClockRate = getDesiredClockRate();
		int desiredChannels = getDesiredChannels();
		
		int[] possibleClockRates;
		
		// Each list begins with the desired rate and then falls back to other common rates, with
		// 44100 tried last unless it is the desired rate. Any other value, including an unset 0,
		// is tried first and is followed by all five standard rates.
		if (desiredClockRate == 48000)
			possibleClockRates = new int[] { desiredClockRate, 32000, 16000, 8000, 44100 };
		else if (desiredClockRate == 32000)
			possibleClockRates = new int[] { desiredClockRate, 16000, 8000, 48000, 44100 };
		else if (desiredClockRate == 16000)
			possibleClockRates = new int[] { desiredClockRate, 8000, 32000, 48000, 44100 };
		else if (desiredClockRate == 8000)
			possibleClockRates = new int[] { desiredClockRate, 16000, 32000, 48000, 44100 }; 
		else if (desiredClockRate == 44100)
			possibleClockRates = new int[] { desiredClockRate, 48000, 32000, 16000, 8000 };
		else
			possibleClockRates = new int[] { desiredClockRate, 48000, 32000, 16000, 8000, 44100 };
		
		int[] possibleChannels;
		
		// Any value other than 1 or 2 tries both standard counts, stereo first.
		if (desiredChannels == 2)
			possibleChannels = new int[] { desiredChannels, 1 };
		else if (desiredChannels == 1)
			possibleChannels = new int[] { desiredChannels, 2 };
		else
			possibleChannels = new int[] { 2, 1 };
		
		// Rates form the outer loop, so both channel counts are tried at one rate before moving
		// on: desired 16000 mono tries 16000/1, 16000/2, 8000/1, 8000/2 and so on, up to 10
		// attempts. The first attempt that does not throw wins; false means every attempt failed.
		for (int clockRate : possibleClockRates) {
			for (int channels : possibleChannels) {
				try {
					this.startInternal(clockRate, channels);
					this.delegate.onInfoMessageLogged(String.format(Locale.getDefault(), "Audio capture: %dHz, %d channels", clockRate, channels));
					return true;
				} catch (Exception ex) {
					// A failed attempt is reported and the search moves on to the next pair.
					this.delegate.onErrorMessageLogged(String.format(Locale.getDefault(), "Audio capture format not supported: %dHz, %d channels", clockRate, channels));
				}
			}
		}
		return false;
	}
	
	private AcousticEchoCanceler aec = null;
	private AutomaticGainControl agc = null;
	private NoiseSuppressor ns = null;
	
	private boolean startInternal(int clockRate, int channels) throws Exception {
		// Only a count of 1 maps to CHANNEL_IN_MONO; any other count opens stereo.
		int channelConfig = channels == 1 ? 
			AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
		int encoding = AudioFormat.ENCODING_PCM_16BIT;
		// The platform minimum buffer for this format serves as the recorder's buffer size and as
		// the floor for the capture chunk size below.
		int bufferSizeInBytes = 
			AudioRecord.getMinBufferSize(clockRate, channelConfig, encoding);
		if (bufferSizeInBytes == 0)
			throw new Exception("Audio capture min buffer size must be greater than 0.");

		// Briefly open and close the plain microphone source before using another source.
		if (this.getAudioSource() != MediaRecorder.AudioSource.MIC) {
			// Any failure here is ignored. Capture goes on with the configured source either way,
			// and the probe recorder is always released.
			try {
				AudioRecord ar = null;

				try {
					ar = new AudioRecord(MediaRecorder.AudioSource.MIC, clockRate, channelConfig, encoding, bufferSizeInBytes);
					// The probe is started only if it initialized, since startRecording on an
					// uninitialized recorder throws.
					if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
						ar.startRecording();
						ar.stop();
					}
				} catch (Exception ex) { } finally { if (ar != null) ar.release(); }
			} catch (Exception ex) { }
		}
		
		this.audioRecord = new AudioRecord(getAudioSource(), clockRate, channelConfig, encoding, bufferSizeInBytes);
		// A recorder that failed to initialize is released and cleared before throwing, so start's
		// next attempt begins with no recorder held.
		if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			this.audioRecord.release();
			this.audioRecord = null;
			throw new Exception("Could not start audio capture using specified configuration.");
		}
			
		// Effects are attached only on Jelly Bean and later, each bound to the recorder's audio
		// session id. Each effect has its own try block, so a failure in one is reported and the
		// others are still tried.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {

			try {
				// The else branch runs both when the setting is off and when the device lacks the
				// effect.
				if (this.getUseAcousticEchoCanceler() && AcousticEchoCanceler.isAvailable()) {

					this.aec = AcousticEchoCanceler.create(this.audioRecord.getAudioSessionId());
					if (this.aec != null) {
						// Enabled state is read back after setEnabled, so the message reflects
						// what the platform accepted.
						if (!this.aec.getEnabled())
							this.aec.setEnabled(true);

						if (this.aec.getEnabled())
							this.delegate.onInfoMessageLogged("Acoustic echo canceler is active.");
						else
							this.delegate.onWarnMessageLogged("Acoustic echo canceler was created, but could not be enabled.");

					} else {
						this.delegate.onWarnMessageLogged("Acoustic echo canceler is available, but could not be created.");	
					}
				} else this.delegate.onInfoMessageLogged("Acoustic echo canceler is not available.");
			} catch (Exception ex) {
				this.delegate.onErrorMessageLogged(String.format(Locale.getDefault(), "Acoustic echo canceler could not be enabled. %s", ex.getMessage()));
			}

			try {
				if (this.getUseAutomaticGainControl() && AutomaticGainControl.isAvailable()) {
					this.agc = AutomaticGainControl.create(this.audioRecord.getAudioSessionId());
					if (this.agc != null) {
						if (!this.agc.getEnabled())
							this.agc.setEnabled(true);

						if (this.agc.getEnabled())
							this.delegate.onInfoMessageLogged("Automatic gain control is active.");
						else this.delegate.onWarnMessageLogged("Automatic gain control was created, but could not be enabled.");
					} else {
						this.delegate.onWarnMessageLogged("Automatic gain control is available, but could not be created.");	
					}
				} else this.delegate.onInfoMessageLogged("Automatic gain control is not available.");
			} catch (Exception ex) {
				this.delegate.onErrorMessageLogged(String.format(Locale.getDefault(), "Automatic gain control could not be enabled. %s", ex.getMessage()));
			}

			try {
				if (this.getUseNoiseSuppressor() && NoiseSuppressor.isAvailable()) {
					this.ns = NoiseSuppressor.create(this.audioRecord.getAudioSessionId());
					if (this.ns != null) {
						if (!this.ns.getEnabled())
							this.ns.setEnabled(true);

						if (this.ns.getEnabled())
							this.delegate.onInfoMessageLogged("Noise suppressor is active.");
						else this.delegate.onWarnMessageLogged("Noise suppressor was created, but could not be enabled.");
					} else {
						this.delegate.onWarnMessageLogged("Noise suppressor is available, but could not be created.");	
					}
				} else this.delegate.onInfoMessageLogged("Noise suppressor is not available.");
			} catch (Exception ex) {
				this.delegate.onErrorMessageLogged(String.format(Locale.getDefault(), "Noise suppressor could not be enabled. %s", ex.getMessage()));
			}
		}
		// Recording starts before the capture thread is created, and the actual format fields are
		// set only once startRecording has returned.
		this.audioRecord.startRecording();
		
		this._clockRate = clockRate;
		this._channels = channels;
		// Only one device is offered, matching getDeviceNames.
		this._deviceNumber = 0;
		
		this.thread = new Thread(new Runnable() { 
			@Override
			public void run() { 
				int threadID = android.os.Process.myTid();
				
				// Raises the capture thread to urgent audio priority unless it already has it.
				if (android.os.Process.getThreadPriority(threadID) != android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
					
				// 100 ms of 16-bit samples: channels times rate times 0.1 s times 2 bytes, so
				// 48000 Hz stereo gives 19200 bytes and 8000 Hz mono 1600 bytes, raised to the
				// minimum buffer size when smaller.
				int byteChunkSize = (int)(channels * clockRate * 0.10f * (16 / 8));
				if (byteChunkSize < bufferSizeInBytes) byteChunkSize = bufferSizeInBytes;
				
				delegate.onDebugMessageLogged(String.format(Locale.getDefault(), "Capturing audio in %d byte chunks.", byteChunkSize));
				
				// One array is reused for every read, so each Buffer handed out wraps the same
				// bytes that the next read overwrites; index stays 0.
				byte[] data = new byte[byteChunkSize];
				int count = 0, index = 0;
				
				while (threadActive) {
					count = audioRecord.read(data, index, byteChunkSize);
					// Zero or negative read results carry no audio and are skipped; the loop reads
					// again while threadActive holds.
					if (count > 0) {
						try {
							Buffer frame = new Buffer();
							frame.setData(data);
							frame.setIndex(index);
							frame.setLength(count);
							// The flag is copied and then cleared, so only the first buffer after
							// a headset broadcast carries true.
							frame.setResetTimestamp(resetTimestamp);
							
							resetTimestamp = false;
							delegate.onBufferCaptured(frame);
						} catch (Exception ex) {
							// An exception thrown while building or delivering the frame is
							// reported, and capture goes on with the next read.
							delegate.onErrorMessageLogged(String.format(Locale.getDefault(), "Could not resample/convert captured Android audio. %s", ex.getMessage()));
						}
					}
				}
			}
		} );
		
		// Set true right before the thread starts, so a capturer stopped earlier can run a new
		// loop.
		this.threadActive = true;
		this.thread.start(); 
		return true;
	}

	public void stop() {
		// The capture loop exits only after its current read returns, which stopping the recorder
		// brings about; the recorder is released only once the loop is gone.
		this.threadActive = false;
		// stop called before audio rec instance created...
		if (this.audioRecord != null) this.audioRecord.stop();
		// The join is skipped when stop runs on the capture thread itself, which would otherwise
		// wait on its own end.
		try { if (this.thread != null && this.thread != Thread.currentThread()) this.thread.join(); } catch (InterruptedException ex) { }

		// Each effect is released in its own try, so one failure does not keep the others or the
		// recorder from being released.
		try { if (this.aec != null) this.aec.release(); } catch (Exception ex) { }
		try { if (this.agc != null) this.agc.release(); } catch (Exception ex) { }
		try { if (this.ns != null) this.ns.release(); } catch (Exception ex) { }

		// stop called before audio rec instance created...
		if (this.audioRecord != null) this.audioRecord.release();
	}
	
	/**
	 * Names the two standard sources; any other source is shown by its number, so 6 gives Android
	 * Microphone (6).
	 */
	public String getLabel() { 
		if (this.audioSource == MediaRecorder.AudioSource.MIC)
			return "Android Microphone (Mic)";
		else if (this.audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION)
			return "Android Microphone (Voice Communication)";
		return "Android Microphone (" + this.audioSource + ")";
	}
	
	public String[] getDeviceNames() {
		// A single entry, since this capturer only ever reports device number 0.
		return new String[] { getLabel() };
	}
}
