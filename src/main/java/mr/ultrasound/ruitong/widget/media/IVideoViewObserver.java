/*
 * Single-method callback that a media player's initialization has finished.
 */
package mr.ultrasound.ruitong.widget.media;

public interface IVideoViewObserver {
    void IjkMediaPlayerInitFinished();
}
