package com.solvelin.appsupport.helper;

public class AR {
	/** Index of the first element equal to value, -1 when absent. */
	public static <T> int indexOf(T[] array, T value) {
		if (array != null)
			for (int i = 0; i < array.length; i++)
				if (array[i] == null ? value == null : array[i].equals(value)) return i;
		return -1;
	}
}
