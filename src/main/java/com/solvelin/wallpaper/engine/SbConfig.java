package com.solvelin.wallpaper.engine;

/**
 * A group of fields shown together as seekbars.
 */
public class SbConfig extends Config<Params> {

	public SbConfig(Params params) {
		super(params);
	}
}
