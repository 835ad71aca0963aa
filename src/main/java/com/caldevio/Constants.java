/*
 * Shared constants: an intent action, two intent extra keys for player commands, pause codes,
 * player command codes and an avatar size of 400.
 */
package com.caldevio;

public class Constants {
    public static final String SCHEMA = "hhdd";
    public static final String ACTION_CLEANUP = "com.caldevio.kada.cleanup";
    public static final String EXTRA_PLAYER_COMMAND = "com.caldevio.player_command";
    public static final String EXTRA_PLAYER_COMMAND_ARG = "com.caldevio.player_command_arg";

    public static final int PAUSE_AUDIOFOCUS = 0;
    public static final int PAUSE_MEDIABUTTON = 1;
    public static final int PAUSE_COUNT = 2;

    /**
     * The command codes 1, 3, 4 and 8 are distinct, so a receiver can tell them apart.
     */
    public static final int PLAYER_COMMAND_PLAY = 1;
    public static final int PLAYER_COMMAND_PAUSE = 3;
    public static final int PLAYER_COMMAND_STOP = 4;
    public static final int PLAYER_COMMAND_SEEK = 8;

    public static final int kAvatarSize = 400;
}
