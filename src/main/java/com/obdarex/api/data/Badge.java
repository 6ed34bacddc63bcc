/*
 * Badge levels as int constants, ordered from 0 through 3.
 */
package com.obdarex.api.data;

public interface Badge {

    static final int BADGE_BEGINNER = 0;
    static final int BADGE_NOVICE = 1;
    static final int BADGE_ENLIGHTENDED = 2;
    static final int BADGE_GURU = 3;

}
