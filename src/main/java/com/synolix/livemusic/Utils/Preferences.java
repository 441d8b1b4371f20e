/*
 * Holds the key names under which the shuffle and repeat settings are stored.
 */
package com.synolix.livemusic.Utils;

public class Preferences {
    //ключи настроек воспроизведения
    public static final String SHUFFLE_PREF = "shuffle";
    public static final String REPEAT_PREF = "repeat";
}
