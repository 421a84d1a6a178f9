import fm.SingleAction;
import fm.SingleFunction;
import fm.icelink.Conference;
import fm.icelink.ConferenceLinkOfferAnswerArgs;
import fm.icelink.Stream;
import fm.icelink.webrtc.CreateVideoRenderProviderArgs;
import fm.icelink.webrtc.LocalMediaStream;
import fm.icelink.webrtc.LocalStartArgs;
import fm.icelink.webrtc.PanelVideoRenderProvider;
import fm.icelink.webrtc.ScreenCaptureProvider;
import fm.icelink.webrtc.VideoBuffer;
import fm.icelink.webrtc.VideoRenderProvider;
import fm.icelink.webrtc.VideoStream;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Two conferences on this machine: one shares its screen as JPEG video, the other shows it in a
 * window. After a few seconds it prints what arrived and ends.
 */
public class ScreenShareExample
{
	/**
	 * Written by the receiver's render callback and read by main once, after the wait.
	 */
	private static int frames;
	private static String size = "none";

	public static void main(String[] args) throws Exception
	{
		VideoStream.registerJpegCodec();

		// The sender captures its screen at up to 320x240, 10 frames a second.
		LocalMediaStream sender = new LocalMediaStream();
		sender.setVideoCaptureProvider(new ScreenCaptureProvider());
		// The sender's factory hands back null instead of a renderer; only the receiver is given
		// the panel.
		sender.setCreateVideoRenderProvider(renderWith(null));
		sender.initialize();
		LocalStartArgs start = new LocalStartArgs();
		start.setVideo(true);
		start.setVideoWidth(320);
		start.setVideoHeight(240);
		start.setVideoFrameRate(10);
		sender.start(start);

		// The receiver shows the remote video in a window and counts its frames.
		PanelVideoRenderProvider panel = new PanelVideoRenderProvider()
		{
			@Override
			public void render(VideoBuffer frame) throws Exception
			{
				frames++;
				size = frame.getWidth() + "x" + frame.getHeight();
				super.render(frame);
			}
		};
		LocalMediaStream receiver = new LocalMediaStream();
		receiver.setCreateVideoRenderProvider(renderWith(panel));
		receiver.initialize();
		VideoStream receiverVideo = new VideoStream(receiver, false);

		JFrame window = new JFrame("Screen share");
		window.add((JPanel)panel.getControl());
		window.setSize(400, 300);
		window.setVisible(true);

		// The app relays offer and answer between the conferences, as its signalling would.
		Conference a = new Conference(new Stream[] { new VideoStream(sender, false) });
		Conference b = new Conference(new Stream[] { receiverVideo });
		// Each conference's offer or answer goes to the other, tagged with the sending side's peer
		// ID, so b's answer reaches a as coming from "b".
		relay(a, b, "a");
		relay(b, a, "b");
		// Only a starts the link; the ID "b" matches the one the relay uses for b's messages to a.
		a.link("b", null);

		// A fixed wait; at up to 10 frames a second, at most about 40 frames can be counted.
		Thread.sleep(4000);
		System.out.println("Received " + frames + " frames of " + size + ".");
		// Ends the process even though the window and media are still running.
		System.exit(0);
	}

	/**
	 * Every call to the factory returns the same provider, so one panel serves every remote video
	 * of that stream.
	 */
	private static SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider> renderWith(final VideoRenderProvider provider)
	{
		return new SingleFunction<CreateVideoRenderProviderArgs, VideoRenderProvider>()
		{
			public VideoRenderProvider invoke(CreateVideoRenderProviderArgs e) { return provider; }
		};
	}

	/**
	 * Forwards each offer or answer raised by one conference to the other, as the peer fromId.
	 */
	private static void relay(Conference from, final Conference to, final String fromId)
	{
		from.addOnLinkOfferAnswer(new SingleAction<ConferenceLinkOfferAnswerArgs>()
		{
			public void invoke(ConferenceLinkOfferAnswerArgs e)
			{
				try
				{
					// Failures are printed, not rethrown, so the callback never throws back into
					// the conference.
					to.receiveOfferAnswer(e.getOfferAnswer(), fromId, null);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}
}
