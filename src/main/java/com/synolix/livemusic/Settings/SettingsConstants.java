package com.synolix.livemusic.Settings;

/**
 * Preference keys; renaming a value makes a previously stored setting unreadable under the new
 * key, so the old value is lost.
 */
public class SettingsConstants {

    /**
     * Only the key is defined here; the stored width's unit is set wherever it is written.
     */
    public static final String SCREEN_WIDTH = "screen_width";

    //количество колонок для списка доступных альбомов/артистов в списке
    public static final String MAIN_SCREEN_ALBUMS_COLS = "main_screen_albums_cols";
    public static final String MAIN_SCREEN_ARTISTS_COLS = "main_screen_artists_cols";

    //настройки размытия фона в окне проигрывания
    public static final String PLAYBACK_SCREEN_BLUR_ENABLED = "playback_screen_blur_enabled";
    public static final String PLAYBACK_SCREEN_BLUR_LEVEL = "playback_screen_blur_level";

    //настройки размера, отображения системных кнопок
    public static final String PLAYBACK_SCREEN_TRANS_BAR = "playback_screen_trans_bar";

    //кнопка включения отображения коротких файлов в текущей очереди
    public static final String PLAYING_DONT_SHOW_SHORT_AUDIO = "playing_dont_show_short_audio";

}
