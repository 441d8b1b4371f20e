/*
 * Holds string names for broadcast actions and extra keys used around the music service. Four of
 * them are built by prefixing MusicService's fully qualified class name, which ties those names to
 * that class's package and name; the rest are plain literals.
 */
package com.synolix.livemusic.Utils;

import com.synolix.livemusic.Services.MusicService;

public class BroadcastConstants {

    public final static String BROADCAST_MUSIC_CONTROL = MusicService.class.getName() + "MusicServiceControl";
    public final static String STATE_PLAYING = "StatePlaying";
    /**
     * Built from STATE_PLAYING, so editing that constant also changes this broadcast name, while
     * the short key on its own stays usable.
     */
    public final static String BROADCAST_STATE_PLAYING = MusicService.class.getName() + STATE_PLAYING;
    public final static String TRACK_ITEM = MusicService.class.getName() + "TrackItem";
    public final static String TRACK_ERROR = MusicService.class.getName() + "TrackError";


    public static final String ACTION_CLOSE = "action_close";
    public static final String BROADCAST_TAB = "broadcast_tab";
    public static final String TAB_SELECTED = "tab_selected";
    public static final String TAB_OPTIONS = "tab_options";
    //ключи значений скролла списка
    public static final String RECYCLER_VIEW_SCROLL = "recycler_view_scroll";
    public static final String RECYCLER_VIEW_SCROLL_STATE = "recycler_view_scroll_state";
    /**
     * Playback commands are plain literals with no class prefix, unlike the broadcast names above.
     */
    public final static String ACTION_PLAY = "action_play";
    public final static String ACTION_PAUSE = "action_pause";
    public final static String ACTION_NEXT = "action_next";
    public final static String ACTION_PREVIOUS = "action_previous";
}
