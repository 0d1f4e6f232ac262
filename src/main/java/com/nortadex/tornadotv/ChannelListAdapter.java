/*
 * Declares an empty public class with no fields or methods.
 */
package com.nortadex.tornadotv;

public class ChannelListAdapter {}
