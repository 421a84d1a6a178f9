// Part of the small working replacement of the product's core library (package fm.icelink).

package fm.icelink;

/**
 * The kind of media a stream carries.
 */
public enum StreamType
{
	Audio,
	Video,
	Application
}
