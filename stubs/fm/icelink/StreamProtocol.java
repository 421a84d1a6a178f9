// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * The protocol a stream is carried over.
 */
public enum StreamProtocol
{
	Rtp
}
