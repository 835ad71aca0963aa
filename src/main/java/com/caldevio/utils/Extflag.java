/*
 * Seven long masks with the values 1 through 64. Each is a single distinct bit, so they combine
 * with OR and are tested with AND.
 */
package com.caldevio.utils;

public class Extflag {

	
	public final static long EXT_FLGA_1 = 0x1L;
	
	public final static long EXT_FLGA_2 = 0x1<<1;
	
	public final static long EXT_FLGA_4 = 0x1<<2;
	
	public static final long EXT_FLGA_8 = 0x1<<3;
	
	public final static long EXT_FLGA_16 = 0x1<<4;
	
	public static final long EXT_FLGA_32 = 0x1<<5;
	
	public static final long EXT_FLGA_64 = 0x1<<6;
}
