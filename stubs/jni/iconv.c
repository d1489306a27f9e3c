/*
 * Stand-in for libiconv.so, which ZBarDecoder loads before scanning. The ZBar stand-in is
 * pure Java, so the library only has to load: it is empty.
 */
