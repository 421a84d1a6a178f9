package fm.icelink.webrtc;

import fm.icelink.Link;

/**
 * WebRTC extension methods.
 */
public abstract class LinkExtensions
{
    private static String _dataChannelSsrcMapKey;

    private static String _localAudioRenderKey;

    private static String _localVideoRenderKey;

    private static String _reliableDataManagerKey;

    private static String _remoteAudioRenderKey;

    private static String _remoteDataChannelCaptureKey;

    private static String _remoteDataChannelRenderKey;

    private static String _remoteStreamKey;

    private static String _remoteVideoRenderKey;

    /**
     * The map is stored as a dynamic value on the link; null is returned when none is set or the
     * stored value is not a HashMap.
     */
    static java.util.HashMap<String, String> getDataChannelSsrcMap(Link link)
    {
        // The unchecked cast relies on setDataChannelSsrcMap being the only writer of this key.
        return (java.util.HashMap<String, String>) fm.Global.tryCast(link.getDynamicValue(LinkExtensions._dataChannelSsrcMapKey), java.util.HashMap.class);
    }

    /**
     * Reading and unsetting happen under the link's monitor, so no other thread can see the stream
     * between the two steps. The stream is returned even though it is no longer attached; null
     * means none was set.
     */
    static MediaStream getDeleteRemoteStream(Link link)
    {
        synchronized (link)
        {
            MediaStream remoteStream = LinkExtensions.getRemoteStream(link);
            LinkExtensions.unsetRemoteStream(link);
            return remoteStream;
        }
    }

    /**
     * Get-or-create under the link's monitor. Two concurrent callers always end up with the same
     * MediaStream, built from the peer id and state at the time of first use.
     */
    static MediaStream getInsertRemoteStream(Link link)
    {
        synchronized (link)
        {
            MediaStream remoteStream = LinkExtensions.getRemoteStream(link);
            if (remoteStream == null)
            {
                remoteStream = new MediaStream(link.getPeerId(), link.getPeerState());
                LinkExtensions.setRemoteStream(link, remoteStream);
            }
            return remoteStream;
        }
    }

    /**
     * Dynamic Link value that holds the local AudioRenderProvider
     * for the given render group.
     * @return The AudioRenderProvider for the Link.
     */
    public static AudioRenderProvider getLocalAudioRenderProvider(Link link, int renderGroupId)
    {
        // Per-group keys are the base key with the decimal group id appended. For example, group 2
        // reads "fm.icelink.webrtc.localAudioRender2", and group 0 is the default used by the
        // overloads without a group.
        return fm.Global.<AudioRenderProvider>tryCast(link.getDynamicValue(fm.StringExtensions.concat(LinkExtensions._localAudioRenderKey, fm.IntegerExtensions.toString(renderGroupId))), AudioRenderProvider.class);
    }

    /**
     * Dynamic Link value that holds the local AudioRenderProvider
     * for the first render group.
     * @return The AudioRenderProvider for the Link.
     */
    public static AudioRenderProvider getLocalAudioRenderProvider(Link link)
    {
        // Render group 0 is the default group.
        return LinkExtensions.getLocalAudioRenderProvider(link, 0);
    }

    /**
     * Dynamic Link value that holds the local VideoRenderProvider
     * for the given render group.
     * @return The VideoRenderProvider for the Link.
     */
    public static VideoRenderProvider getLocalVideoRenderProvider(Link link, int renderGroupId)
    {
        return fm.Global.<VideoRenderProvider>tryCast(link.getDynamicValue(fm.StringExtensions.concat(LinkExtensions._localVideoRenderKey, fm.IntegerExtensions.toString(renderGroupId))), VideoRenderProvider.class);
    }

    /**
     * Dynamic Link value that holds the local VideoRenderProvider
     * for the first render group.
     * @return The VideoRenderProvider for the Link.
     */
    public static VideoRenderProvider getLocalVideoRenderProvider(Link link)
    {
        return LinkExtensions.getLocalVideoRenderProvider(link, 0);
    }

    static ReliableDataManager getReliableDataManager(Link link)
    {
        return fm.Global.<ReliableDataManager>tryCast(link.getDynamicValue(LinkExtensions._reliableDataManagerKey), ReliableDataManager.class);
    }

    static RemoteAudioRenderProvider getRemoteAudioRenderProvider(Link link, int renderGroupId)
    {
        // Uses the same key scheme as the local providers: the remote audio base key plus the
        // group id.
        return fm.Global.<RemoteAudioRenderProvider>tryCast(link.getDynamicValue(fm.StringExtensions.concat(LinkExtensions._remoteAudioRenderKey, fm.IntegerExtensions.toString(renderGroupId))), RemoteAudioRenderProvider.class);
    }

    /**
     * Dynamic Link value that represents the volume of remote audio.
     * @return A floating point value that represents the volume of remote audio,
     * or 1 if there is no remote stream.
     */
    public static float getRemoteAudioVolume(Link link)
    {
        // With no remote stream this reports full volume, 1, rather than failing.
        MediaStream remoteStream = LinkExtensions.getRemoteStream(link);
        if (remoteStream == null)
        {
            return 1f;
        }
        return remoteStream.getAudioVolume();
    }

    static RemoteDataChannelCaptureProvider getRemoteDataChannelCaptureProvider(Link link)
    {
        return fm.Global.<RemoteDataChannelCaptureProvider>tryCast(link.getDynamicValue(LinkExtensions._remoteDataChannelCaptureKey), RemoteDataChannelCaptureProvider.class);
    }

    static RemoteDataChannelRenderProvider getRemoteDataChannelRenderProvider(Link link)
    {
        return fm.Global.<RemoteDataChannelRenderProvider>tryCast(link.getDynamicValue(LinkExtensions._remoteDataChannelRenderKey), RemoteDataChannelRenderProvider.class);
    }

    /**
     * Dynamic Link value that represents the remote media stream.
     * @return A media stream to access the remote video and audio streams.
     */
    public static MediaStream getRemoteStream(Link link)
    {
        // This read takes no lock, so it can observe a stream that another thread is about to
        // unset. A stored value of another type yields null, as if absent.
        return fm.Global.<MediaStream>tryCast(link.getDynamicValue(LinkExtensions._remoteStreamKey), MediaStream.class);
    }

    /**
     * The control comes from the local video render provider for the group, despite the "remote"
     * in the name. Null means no provider is set for that group.
     */
    public static java.lang.Object getRemoteVideoControl(Link link, int renderGroupId)
    {
        VideoRenderProvider localVideoRenderProvider = LinkExtensions.getLocalVideoRenderProvider(link, renderGroupId);
        if (localVideoRenderProvider == null)
        {
            return null;
        }
        return localVideoRenderProvider.getControl();
    }

    public static java.lang.Object getRemoteVideoControl(Link link)
    {
        return LinkExtensions.getRemoteVideoControl(link, 0);
    }

    /**
     * Dynamic Link value that represents the height of remote video in pixels.
     * @return An integer that represents the height of remote video in pixels.
     */
    public static int getRemoteVideoHeight(Link link)
    {
        // 0 means no remote stream is attached, not a zero-sized video.
        MediaStream remoteStream = LinkExtensions.getRemoteStream(link);
        if (remoteStream == null)
        {
            return 0;
        }
        return remoteStream.getVideoHeight();
    }

    /**
     * The key is the remote video base key plus the group id, so providers for different groups
     * never overwrite each other.
     */
    static RemoteVideoRenderProvider getRemoteVideoRenderProvider(Link link, int renderGroupId)
    {
        return fm.Global.<RemoteVideoRenderProvider>tryCast(link.getDynamicValue(fm.StringExtensions.concat(LinkExtensions._remoteVideoRenderKey, fm.IntegerExtensions.toString(renderGroupId))), RemoteVideoRenderProvider.class);
    }

    /**
     * Dynamic Link value that represents the width of remote video in pixels.
     * @return An integer that represents the width of remote video in pixels.
     */
    public static int getRemoteVideoWidth(Link link)
    {
        // 0 means no remote stream is attached.
        MediaStream remoteStream = LinkExtensions.getRemoteStream(link);
        if (remoteStream == null)
        {
            return 0;
        }
        return remoteStream.getVideoWidth();
    }

    /**
     * Mute remote audio.
     * @return True if remote audio was muted, false otherwise.
     */
    public static boolean muteRemoteAudio(Link link)
    {
        // False covers both a missing stream and a refusal by the stream itself.
        MediaStream remoteStream = LinkExtensions.getRemoteStream(link);
        if (remoteStream == null)
        {
            return false;
        }
        return remoteStream.muteAudio();
    }

    /**
     * Mute remote video.
     * @return True if remote video was muted, false otherwise.
     */
    public static boolean muteRemoteVideo(Link link)
    {
        MediaStream remoteStream = LinkExtensions.getRemoteStream(link);
        if (remoteStream == null)
        {
            return false;
        }
        return remoteStream.muteVideo();
    }

    /**
     * Dynamic Link value that represents whether remote audio is muted.
     * @return True if remote audio is muted, false otherwise.
     */
    public static boolean remoteAudioIsMuted(Link link)
    {
        // A missing stream reports "not muted", so toggling with no stream falls into the mute
        // branch and returns false.
        MediaStream remoteStream = LinkExtensions.getRemoteStream(link);
        if (remoteStream == null)
        {
            return false;
        }
        return remoteStream.getAudioIsMuted();
    }

    /**
     * Dynamic Link value that represents whether remote video is muted.
     * @return True if remote video is muted, false otherwise.
     */
    public static boolean remoteVideoIsMuted(Link link)
    {
        MediaStream remoteStream = LinkExtensions.getRemoteStream(link);
        if (remoteStream == null)
        {
            return false;
        }
        return remoteStream.getVideoIsMuted();
    }

    /**
     * Render an audio buffer to the Link's remote stream, if there is one.
     * @param buffer The AudioBuffer to render.
     */
    public static void renderRemoteAudio(Link link, AudioBuffer buffer)
    {
        MediaStream remoteStream = LinkExtensions.getRemoteStream(link);
        // With no remote stream the buffer is dropped without any signal to the caller.
        if (remoteStream != null)
        {
            remoteStream.renderAudio(buffer);
        }
    }

    /**
     * Render a video buffer to the Link's remote stream, if there is one.
     * @param buffer The VideoBuffer to render.
     */
    public static void renderRemoteVideo(Link link, VideoBuffer buffer)
    {
        MediaStream remoteStream = LinkExtensions.getRemoteStream(link);
        if (remoteStream != null)
        {
            remoteStream.renderVideo(buffer);
        }
    }

    /**
     * Send a string over the specified DataChannel.
     * @param channelInfo The DataChannelInfo to send data over.
     * @param data The data to send.
     * @return The result of rendering the data, or -1 if no data channel render provider is set.
     */
    public static int sendData(Link link, DataChannelInfo channelInfo, String data)
    {
        // -1 is returned when no data channel render provider is stored on the link; any other
        // value is whatever the provider's render returns.
        int result = -1;
        RemoteDataChannelRenderProvider remoteDataChannelRender = LinkExtensions.getRemoteDataChannelRenderProvider(link);
        if (remoteDataChannelRender != null)
        {
            // The buffer is tagged with the channel's synchronization source, so channelInfo must
            // be non-null even though data may be empty.
            result = remoteDataChannelRender.render(new DataChannelBuffer(data, channelInfo.getSynchronizationSource()));
        }
        return result;
    }

    /**
     * Send data over the specified reliable DataChannel.
     * @param channel The reliable DataChannel to send data over.
     * @param data The data to send.
     * @return True if the data was passed on for sending, false otherwise.
     */
    public static boolean sendReliableBytes(Link link, ReliableDataChannel channel, byte[] data)
        throws Exception
    {
        // Null and zero-length arrays both count as empty; the choice only affects the ppid passed
        // to the manager, and the data is still sent as given.
        boolean empty = (data == null) || (fm.ArrayExtensions.getLength(data) == 0);

        // Binary payloads use ppid 53, or 57 when empty. Keep these distinct from the string ppids
        // in sendReliableString so the receiver can tell binary from text.
        long ppid = empty ? 57 : 53;

        // With no ReliableDataManager stored on the link, nothing is sent and the caller gets
        // false. True only means the data was handed off, not that it was delivered.
        ReliableDataManager reliableDataManager = LinkExtensions.getReliableDataManager(link);
        if (reliableDataManager != null)
        {
            reliableDataManager.sendData(channel, data, ppid);
            return true;
        }
        return false;
    }

    /**
     * Send a UTF-8 encoded string over the specified reliable DataChannel.
     * @param channel The reliable DataChannel to send data over.
     * @param data The data to send.
     * @return True if the data was passed on for sending, false otherwise.
     */
    public static boolean sendReliableString(Link link, ReliableDataChannel channel, String data)
        throws Exception
    {
        // Null and zero-length strings both count as empty and select the empty-string ppid.
        boolean empty = (data == null) || (fm.StringExtensions.getLength(data) == 0);

        // String payloads use ppid 51, or 56 when empty. These pair with the binary values 53 and
        // 57.
        long ppid = empty ? 56 : 51;

        ReliableDataManager reliableDataManager = LinkExtensions.getReliableDataManager(link);
        if (reliableDataManager != null)
        {
            // The string is encoded as UTF-8 before it is handed to the manager, so the ppid
            // describes text bytes.
            reliableDataManager.sendData(channel, fm.Encoding.getUTF8().getBytes(data), ppid);
            return true;
        }
        return false;
    }

    static void setDataChannelSsrcMap(Link link, java.util.HashMap<String, String> remoteDataSsrcMap)
    {
        link.setDynamicValue(LinkExtensions._dataChannelSsrcMapKey, remoteDataSsrcMap);
    }

    /**
     * Set the incoming FEC protection parameters for delta (non-key) frames.
     */
    public static void setDeltaFecParameters(Link link, int renderGroupId, FecProtectionParameters value)
    {
        // If no provider is stored for this group, the parameters are silently dropped and nothing
        // records them for later.
        RemoteVideoRenderProvider remoteVideoRenderProvider = LinkExtensions.getRemoteVideoRenderProvider(link, renderGroupId);
        if (remoteVideoRenderProvider != null)
        {
            remoteVideoRenderProvider.setDeltaFecParameters(value);
        }
    }

    /**
     * Set the incoming FEC protection parameters for delta (non-key) frames.
     */
    public static void setDeltaFecParameters(Link link, FecProtectionParameters value)
    {
        LinkExtensions.setDeltaFecParameters(link, 0, value);
    }

    /**
     * Set the incoming FEC protection parameters for key frames.
     */
    public static void setKeyFecParameters(Link link, int renderGroupId, FecProtectionParameters value)
    {
        // If no provider is stored for this group, the parameters are silently dropped, the same
        // as for delta frames.
        RemoteVideoRenderProvider remoteVideoRenderProvider = LinkExtensions.getRemoteVideoRenderProvider(link, renderGroupId);
        if (remoteVideoRenderProvider != null)
        {
            remoteVideoRenderProvider.setKeyFecParameters(value);
        }
    }

    /**
     * Set the incoming FEC protection parameters for key frames.
     */
    public static void setKeyFecParameters(Link link, FecProtectionParameters value)
    {
        LinkExtensions.setKeyFecParameters(link, 0, value);
    }

    static void setLocalAudioRenderProvider(Link link, AudioRenderProvider localAudioRenderProvider, int renderGroupId)
    {
        link.setDynamicValue(fm.StringExtensions.concat(LinkExtensions._localAudioRenderKey, fm.IntegerExtensions.toString(renderGroupId)), localAudioRenderProvider);
    }

    static void setLocalVideoRenderProvider(Link link, VideoRenderProvider localVideoRenderProvider, int renderGroupId)
    {
        link.setDynamicValue(fm.StringExtensions.concat(LinkExtensions._localVideoRenderKey, fm.IntegerExtensions.toString(renderGroupId)), localVideoRenderProvider);
    }

    static void setReliableDataManager(Link link, ReliableDataManager reliableDataManager)
    {
        link.setDynamicValue(LinkExtensions._reliableDataManagerKey, reliableDataManager);
    }

    static void setRemoteAudioRenderProvider(Link link, RemoteAudioRenderProvider remoteAudioRenderProvider, int renderGroupId)
    {
        link.setDynamicValue(fm.StringExtensions.concat(LinkExtensions._remoteAudioRenderKey, fm.IntegerExtensions.toString(renderGroupId)), remoteAudioRenderProvider);
    }

    /**
     * Set the volume of remote audio.
     * @param value A floating point value that represents the volume of remote audio.
     * @return True if the volume was set, false otherwise.
     */
    public static boolean setRemoteAudioVolume(Link link, float value)
    {
        // The volume is applied to the stream only; with no stream the value is not remembered and
        // false is returned.
        MediaStream remoteStream = LinkExtensions.getRemoteStream(link);
        if (remoteStream == null)
        {
            return false;
        }
        remoteStream.setAudioVolume(value);
        return true;
    }

    static void setRemoteDataChannelCaptureProvider(Link link, RemoteDataChannelCaptureProvider remoteDataChannelCaptureProvider)
    {
        link.setDynamicValue(LinkExtensions._remoteDataChannelCaptureKey, remoteDataChannelCaptureProvider);
    }

    static void setRemoteDataChannelRenderProvider(Link link, RemoteDataChannelRenderProvider remoteDataChannelRenderProvider)
    {
        link.setDynamicValue(LinkExtensions._remoteDataChannelRenderKey, remoteDataChannelRenderProvider);
    }

    /**
     * This locks on the same link monitor as getInsertRemoteStream and getDeleteRemoteStream, so
     * replacing the stream cannot interleave with their check-then-act steps.
     */
    static void setRemoteStream(Link link, MediaStream remoteStream)
    {
        synchronized (link)
        {
            link.setDynamicValue(LinkExtensions._remoteStreamKey, remoteStream);
        }
    }

    static void setRemoteVideoRenderProvider(Link link, RemoteVideoRenderProvider remoteVideoRenderProvider, int renderGroupId)
    {
        link.setDynamicValue(fm.StringExtensions.concat(LinkExtensions._remoteVideoRenderKey, fm.IntegerExtensions.toString(renderGroupId)), remoteVideoRenderProvider);
    }

    /**
     * Toggle mute on remote audio.
     * @return The result of unmuting or muting remote audio.
     */
    public static boolean toggleRemoteAudioMute(Link link)
    {
        // The mute state is read and then changed in two separate steps without a lock, so a
        // concurrent change between them can make the toggle act on a stale state.
        if (LinkExtensions.remoteAudioIsMuted(link))
        {
            return LinkExtensions.unmuteRemoteAudio(link);
        }
        else
        {
            return LinkExtensions.muteRemoteAudio(link);
        }
    }

    /**
     * Toggle mute on remote video.
     * @return The result of unmuting or muting remote video.
     */
    public static boolean toggleRemoteVideoMute(Link link)
    {
        // The video toggle reads and changes state in two separate steps, the same as the audio
        // toggle.
        if (LinkExtensions.remoteVideoIsMuted(link))
        {
            return LinkExtensions.unmuteRemoteVideo(link);
        }
        else
        {
            return LinkExtensions.muteRemoteVideo(link);
        }
    }

    /**
     * Unmute remote audio.
     * @return True if remote audio was unmuted, false otherwise.
     */
    public static boolean unmuteRemoteAudio(Link link)
    {
        MediaStream remoteStream = LinkExtensions.getRemoteStream(link);
        if (remoteStream == null)
        {
            return false;
        }
        return remoteStream.unmuteAudio();
    }

    /**
     * Unmute remote video.
     * @return True if remote video was unmuted, false otherwise.
     */
    public static boolean unmuteRemoteVideo(Link link)
    {
        MediaStream remoteStream = LinkExtensions.getRemoteStream(link);
        if (remoteStream == null)
        {
            return false;
        }
        return remoteStream.unmuteVideo();
    }

    static boolean unsetDataChannelSsrcMap(Link link)
    {
        // Returns whatever unsetDynamicValue reports for the key.
        return link.unsetDynamicValue(LinkExtensions._dataChannelSsrcMapKey);
    }

    static boolean unsetLocalAudioRenderProvider(Link link, int renderGroupId)
    {
        return link.unsetDynamicValue(fm.StringExtensions.concat(LinkExtensions._localAudioRenderKey, fm.IntegerExtensions.toString(renderGroupId)));
    }

    static boolean unsetLocalVideoRenderProvider(Link link, int renderGroupId)
    {
        return link.unsetDynamicValue(fm.StringExtensions.concat(LinkExtensions._localVideoRenderKey, fm.IntegerExtensions.toString(renderGroupId)));
    }

    static boolean unsetReliableDataManager(Link link)
    {
        return link.unsetDynamicValue(LinkExtensions._reliableDataManagerKey);
    }

    static boolean unsetRemoteAudioRenderProvider(Link link, int renderGroupId)
    {
        return link.unsetDynamicValue(fm.StringExtensions.concat(LinkExtensions._remoteAudioRenderKey, fm.IntegerExtensions.toString(renderGroupId)));
    }

    static boolean unsetRemoteDataChannelCaptureProvider(Link link)
    {
        return link.unsetDynamicValue(LinkExtensions._remoteDataChannelCaptureKey);
    }

    static boolean unsetRemoteDataChannelRenderProvider(Link link)
    {
        return link.unsetDynamicValue(LinkExtensions._remoteDataChannelRenderKey);
    }

    /**
     * This takes the same lock as setRemoteStream, so removal is ordered with inserts.
     */
    static void unsetRemoteStream(Link link)
    {
        synchronized (link)
        {
            link.unsetDynamicValue(LinkExtensions._remoteStreamKey);
        }
    }

    static boolean unsetRemoteVideoRenderProvider(Link link, int renderGroupId)
    {
        return link.unsetDynamicValue(fm.StringExtensions.concat(LinkExtensions._remoteVideoRenderKey, fm.IntegerExtensions.toString(renderGroupId)));
    }

    /**
     * These keys name the dynamic values on a Link. Changing a key string orphans values that were
     * stored under the old one, and the per-group keys depend on these prefixes being stable.
     */
    static
    {
        LinkExtensions._localAudioRenderKey = "fm.icelink.webrtc.localAudioRender";
        LinkExtensions._localVideoRenderKey = "fm.icelink.webrtc.localVideoRender";
        LinkExtensions._reliableDataManagerKey = "fm.icelink.webrtc.reliableDataManager";
        LinkExtensions._remoteAudioRenderKey = "fm.icelink.webrtc.remoteAudioRender";
        LinkExtensions._remoteStreamKey = "fm.icelink.webrtc.remoteStream";
        LinkExtensions._remoteVideoRenderKey = "fm.icelink.webrtc.remoteVideoRender";
        LinkExtensions._remoteDataChannelRenderKey = "fm.icelink.webrtc.remoteDataChannelRender";
        LinkExtensions._remoteDataChannelCaptureKey = "fm.icelink.webrtc.remoteDataChannelCapture";
        LinkExtensions._dataChannelSsrcMapKey = "fm.icelink.webrtc.dataChannelSsrcMap";
    }
}
