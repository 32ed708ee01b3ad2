/*
 * Callback contract for observers told when video playback starts, pauses or seeks to a position.
 */
package mr.ultrasound.ruitong.widget.media;

public interface IVideoOperateObserver {
    void OnStart();

    void OnPause();

    void OnSeekTo(int position);
}
