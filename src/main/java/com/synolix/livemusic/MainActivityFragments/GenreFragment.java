/*
 * Declares an empty class with no fields, methods or superclass besides Object.
 */
package com.synolix.livemusic.MainActivityFragments;

public class GenreFragment {
}
