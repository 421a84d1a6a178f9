package fm.icelink.webrtc;

/**
 * Provides IVF video container recording functionality.
 */
public class IvfVideoRenderProvider extends VideoRenderProvider {
	/**
	 * Destroys the provider.
	 */
	public void destroy() throws Exception {
		// Closes the recorder created in the constructor and opened in initialize.
		getRecorder().close();
	}

	private VideoCodec codec;

	/**
	 * Gets the video codec.
	 */
	public VideoCodec getCodec() {
		return codec;
	}

	/**
	 * Gets the control object.
	 */
	public Object getControl() {
		return null;
	}

	private IvfVideoRecorder recorder;

	/**
	 * Gets the recorder.
	 */
	public IvfVideoRecorder getRecorder() {
		return recorder;
	}

	/**
	 * Initializes the provider.
	 *
	 * @param renderArgs
	 *     The configuration options.
	 */
	public void initialize(VideoRenderInitializeArgs renderArgs) throws Exception {
		getRecorder().open();
	}

	/**
	 * Creates a new instance of the IvfVideoRenderProvider class.
	 *
	 * @param fileName
	 *     The output file name.
	 *
	 * @param codec
	 *     The video codec of the incoming video data.
	 */
	public IvfVideoRenderProvider(String fileName, VideoCodec codec) throws Exception {
		// This is checked before anything is stored, so a failed construction creates no recorder.
		if (!codec.getInitialized()) {
			throw new Exception("Codec must be initialized first (VideoCodec.Initialize).");
		}

		this.codec = codec;

		// The recorder is only created here. initialize opens it and destroy closes it.
		this.recorder = new IvfVideoRecorder(fileName, codec.getEncodingName(), codec.getClockRate());
	}

	/**
	 * Renders the provided buffer.
	 *
	 * @param buffer
	 *     The buffer to render.
	 */
	public void render(VideoBuffer buffer) {
		byte[] frameArray = buffer.encode(this.getCodec());
		// Frames the codec encodes to null are skipped, not written.
		if (frameArray != null) {
			this.getRecorder().write(frameArray, buffer.getWidth(), buffer.getHeight(), buffer.getPresentationTimestamp());
		}
	}
}
