package com.velvidor.android.util;

import java.util.ArrayList;

/**
 * Helpers for building lists with their type inferred.
 */
public class Lists {

	private Lists() {
	}

	public static <E> ArrayList<E> newArrayList() {
		return new ArrayList<E>();
	}
}
