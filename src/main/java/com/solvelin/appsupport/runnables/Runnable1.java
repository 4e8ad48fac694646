/*
 * Callback that takes one value of type T and returns nothing.
 */
package com.solvelin.appsupport.runnables;

public interface Runnable1<T> {
	void run(T value);
}
