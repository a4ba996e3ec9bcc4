/*
 * Has STREAM as its only constant, so there is a single playback path.
 */
package qq.abc4apps.esvaudio;

/**
 * How audio is played: streamed by the app's own player.
 */
public enum PlayerType {
    STREAM
}
