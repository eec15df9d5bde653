/*
 * Stand-in for the maker's libffmpeg.so and libomx-<SDK>.so, which can't be had: the player loads
 * them before libvvplayer.so, and here they only have to load.
 */
