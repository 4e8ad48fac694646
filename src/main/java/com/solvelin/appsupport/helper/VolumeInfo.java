package com.solvelin.appsupport.helper;

/** A storage volume: its mount path, whether it holds user data, and whether it is the primary one. */
public class VolumeInfo {
	public String path;
	public boolean isNonSystemDrive;
	public Boolean primary;

	public VolumeInfo(String path, boolean isNonSystemDrive) {
		this.path = path;
		this.isNonSystemDrive = isNonSystemDrive;
	}

	/** Callers compare a volume with a path String: equal when the paths are. */
	@Override
	public boolean equals(Object o) {
		if (o instanceof String) return o.equals(path);
		return o instanceof VolumeInfo && path != null && path.equals(((VolumeInfo) o).path);
	}

	@Override
	public int hashCode() {
		return path == null ? 0 : path.hashCode();
	}

	@Override
	public String toString() {
		return path;
	}
}
