package com.solvelin.wallpaper.canvas.deviceinfo.helper;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Mount points of external and removable storage: the external storage directory and the
 * card/usb file systems listed in /proc/mounts.
 */
public class Storage {
	public int count = 0;
	public String[] paths = new String[0];

	public void determineStorageOptions() {
		ArrayList<String> list = new ArrayList<>();
		File external = Environment.getExternalStorageDirectory();
		if (external != null)
			list.add(external.getAbsolutePath());

		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// device mount-point type options ...
				String[] parts = line.split(" ");
				if (parts.length < 3)
					continue;
				String device = parts[0], path = parts[1].replace("\\040", " "), type = parts[2];
				boolean removableType = type.equals("vfat") || type.equals("exfat") || type.equals("sdcardfs")
						|| type.equals("fuse") || type.equals("ntfs") || type.startsWith("fuseblk");
				boolean storagePath = path.startsWith("/storage/") || path.startsWith("/mnt/")
						|| path.contains("sdcard") || path.toLowerCase().contains("usb");
				if ((device.startsWith("/dev/block/vold/") || removableType) && storagePath && !list.contains(path))
					list.add(path);
			}
		} catch (IOException e) {
			// no mount table: only the external storage directory is known
		}
		paths = list.toArray(new String[0]);
		count = paths.length;
	}
}
