package com.bradefen.tools;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Converter {
	
	private static final String TAG = "Converter";
/** 
 * Decodes an encoded URL component and returns the decoded string.
 * If the decoding fails or the input is null, it returns a default string.
 *
 * @param str     The encoded URL component to be decoded.
 * @param failStr The default string to be returned in case of decoding failure or null input.
 * @return        The decoded string if successful, otherwise the failStr.
 */
public static String DecodeURL(String str, String failStr) {
	if(str == null ) {
		Log.e(TAG, "DecodeURL: parameter is null");
		return failStr;
	}
	try {
		// '+' becomes a space and %XX escapes are read as UTF-8 bytes, e.g. "a%20b+c" gives "a b
		// c".
		return URLDecoder.decode(str, "UTF-8");
	} catch (UnsupportedEncodingException | IllegalArgumentException e) {
		e.printStackTrace();
	    return failStr;
	}
}

/**
 * Creates an array of integers with the specified length in ascending order.
 *
 * @param arraySize The length of the integer array.
 * @return          An array of integers in ascending order from 0 to arraySize-1.
 */
public static int[] GetIntegerArray(int arraySize) {
	// A size of 0 gives an empty array. A negative size throws NegativeArraySizeException.
	// Example: 4 gives {0,1,2,3}.
	int[] arr = new int[arraySize];
	for(int i = 0; i < arraySize; i++){
		arr[i] = i;
	}
	return arr;
}

/**
 * Shuffles the elements of the given integer array in place by swapping each
 * element with a randomly chosen one.
 * The shuffled array is returned.
 *
 * @param arr The integer array to be shuffled.
 * @return    The shuffled integer array.
 */
public static int[] ShuffleIntegerArray(int[] arr) {
	// The array is modified in place and the same array is returned. An empty array is returned
	// unchanged.
	int r, tmp;
	for (int i = 0; i < arr.length; i++) {
		// Math.random() is below 1, so r stays within 0..i and every order is equally likely.
		r = (int)(Math.random() * (i + 1));
		tmp = arr[r];
		arr[r] = arr[i];
		arr[i] = tmp;
	}
	return arr;
}
}
