package com.synolix.livemusic.Utils;

/**
 * Request codes must stay distinct from other codes handled by the same receiver.
 */
public class MainActionsConstants {

    //запрос сортировки плейлиста
    public final static int ACTION_SORT = 1;

}
