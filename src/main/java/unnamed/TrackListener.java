package unnamed;

/**
 * Receives events from Track when a track finishes loading or is added.
 */
public interface TrackListener
{
    /**
     * Called when the track has been read, or reading it failed (see Track.failed).
     */
    public void onTrackLoaded(final Track track);
    /**
     * Called when a track is added to Track.tracks.
     */
    public void onTrackAdded(final Track track);
}
