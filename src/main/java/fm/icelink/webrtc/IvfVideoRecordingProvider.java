package fm.icelink.webrtc;

/**
 * Provides IVF video container recording functionality.
 */
public class IvfVideoRecordingProvider extends IvfVideoRenderProvider {

    /**
     * Creates a new instance of the IvfVideoRecordingProvider class.
     *
     * @param fileName
     *     The output file name.
     *
     * @param codec
     *     The video codec of the incoming video data.
     */
    public IvfVideoRecordingProvider(String fileName, VideoCodec codec) throws Exception {
        // Adds nothing to the base class. An uninitialized codec makes the base constructor throw.
        super(fileName, codec);
    }

}
