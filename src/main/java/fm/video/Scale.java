package fm.video;

/**
 * How a preview fits the picture into its view.
 */
public enum Scale {
    /**
     * Fills the view, changing the picture's aspect ratio if needed.
     */
    Stretch,
    /**
     * Shows the whole picture at its aspect ratio, leaving bars where it does not fill the view.
     */
    Contain,
    /**
     * Fills the view at the picture's aspect ratio, cropping what does not fit.
     */
    Cover
}
