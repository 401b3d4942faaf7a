package com.torlatec.webrtcclient.commonutils;

import com.torlatec.webrtcclient.R;

import java.util.Random;

/** The same id always gets the same colour, so a person keeps one colour in every list. */
public class AvatarColors {

    private static final int[] BACKGROUNDS = {
            R.drawable.avatar_bg_blue, R.drawable.avatar_bg_green, R.drawable.avatar_bg_orange,
            R.drawable.avatar_bg_purple, R.drawable.avatar_bg_red
    };
    private static final Random RANDOM = new Random();

    public static int getAvatarBackground(String id) {
        if (id == null) {
            return BACKGROUNDS[0];
        }
        return BACKGROUNDS[(id.hashCode() & 0x7fffffff) % BACKGROUNDS.length];
    }

    public static int pickRandomColor() {
        return BACKGROUNDS[RANDOM.nextInt(BACKGROUNDS.length)];
    }
}
