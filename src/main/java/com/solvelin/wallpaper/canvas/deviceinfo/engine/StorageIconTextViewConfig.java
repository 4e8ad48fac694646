/*
 * Builds the list of storage drives shown as stacked rows and refreshes them whenever the
 * wallpaper becomes visible. updateDrives probes a fixed set of candidate paths, plus volumes from
 * AH, Storage and /mnt, with StatFs through getDrive. getDrive keeps volumes with a nonzero size
 * and recurses into usb folders. addDrive then drops duplicates, lists non-system drives and sums
 * system ones into a single System Usage row placed last. A Memory Usage row is appended when
 * fewer than three rows exist. setCalendar and refresh fan out to every row.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.NonNull;

import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.Hardware;
import com.solvelin.appsupport.helper.VolumeInfo;
import com.solvelin.wallpaper.canvas.deviceinfo.helper.Storage;
import com.solvelin.wallpaper.canvas.engine.CanvasEngineRenderer;
import com.solvelin.wallpaper.canvas.engine.CanvasParams;
import com.solvelin.wallpaper.canvas.engine.TextViewConfig;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class StorageIconTextViewConfig extends IconTextViewConfig {
	public String TEXT = "";
	// drives
	public List<DriveIconTextViewConfig> drives = new ArrayList<DriveIconTextViewConfig>(); // list of all drives displayed
	public DriveIconTextViewConfig driveSystem = null;
	public DriveIconTextViewConfig dirApplications;
	Paint.Align HOR_ALIGN = Paint.Align.LEFT;
	TextViewConfig.VAlign VER_ALIGN = TextViewConfig.VAlign.TOP;

	public StorageIconTextViewConfig(CanvasParams params, float x, float y) {
		super(params, x, y);
	}

	@Override
	public void initialize(@NonNull String name) {
        // Guards against a second initialize, which would append every drive again and add another
        // visibility listener.
        if (initialised) return;
		updateDrives(this.params.context);

		for (int i = 0; i < drives.size(); i++) {
			DriveIconTextViewConfig driveView = drives.get(i);
			// Stacks rows 0.122 apart, so the third drive sits at Y 0.244.
			driveView.POSITION.Y = i * 0.122f;
			driveView.setFontName(FONT_FAMILY_NAME);
			driveView.setFontSize(FONT_SIZE);
		}
		super.initialize(name);

		this.params.renderer.addOnVisibilityChangedListener(new CanvasEngineRenderer.OnVisibilityChangedListener() {
			@Override
			public void onVisibilityChanged(boolean visible) {
				// Skips the refresh once params is null.
				if (StorageIconTextViewConfig.this.params == null)
					return;

				// became visible => refresh data
				if (visible)
					refresh();
			}
		});
	}

	void refresh() {
		for (DriveIconTextViewConfig driveView : drives)
			driveView.refresh();
	}

	public void updateDrives(Context context) {
		// This local list shadows the field: it collects every probed volume, and addDrive later
		// filters them into the field.
		List<DriveIconTextViewConfig> drives = new ArrayList<DriveIconTextViewConfig>();
		List<VolumeInfo> possibleVolumes = new ArrayList<>();

		// internal system dirs
		possibleVolumes.add(new VolumeInfo("/boot", false));
		possibleVolumes.add(new VolumeInfo("/system", false));
		possibleVolumes.add(new VolumeInfo("/recovery", false));
		possibleVolumes.add(new VolumeInfo("/cache", false));
		possibleVolumes.add(new VolumeInfo("/misc", false));

		// data directory for apps
		possibleVolumes.add(new VolumeInfo("/data", true));

		// volumes found by AH.getVolumesInfo()
		ArrayList<VolumeInfo> pathList = null;
		// A failure inside AH.getVolumesInfo only loses its volumes; the other sources are still
		// probed.
		try {
			pathList = AH.getVolumesInfo(context);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (pathList != null)
			for (VolumeInfo info : pathList) {
				possibleVolumes.add(info);
			}

		// volumes reported by Storage
		Storage storage = new Storage();
		storage.determineStorageOptions();
		for (int i = 0; i < storage.count; i++) {
			String newPath = storage.paths[i];

			D.w("add from Storage.determineStorageOptions(): newPath=" + newPath);
			possibleVolumes.add(new VolumeInfo(newPath, true));
		}

		// everything mounted under /mnt
		File mnt = new File("/mnt");
		File[] mntPaths = mnt.listFiles();
		if (mntPaths != null)
			for (File pathFile : mntPaths) {
				String abs = pathFile.getAbsolutePath();
				possibleVolumes.add(new VolumeInfo(abs, true));
			}

		// usbStorage
		possibleVolumes.add(new VolumeInfo("/sdcard/usbStorage", true));

		for (int i = 0; i < possibleVolumes.size(); i++) {
			VolumeInfo volume = possibleVolumes.get(i);
			getDrive(drives, volume);
		}
		// also add the usb folders from /storage
		getDrivesFromPath(drives, "/storage", 0);
		// Collects the used and total bytes of each system drive that addDrive merges.
		driveSystem = new DriveIconTextViewConfig(params, 0, 0, "/");
		driveSystem.isNonSystemDrive = false;
		driveSystem.name = "System Usage";

		// system drives are merged into driveSystem, the others are listed
		for (DriveIconTextViewConfig drive : drives)
			addDrive(drive);
		// after all drives are added to their correct place, append system drive to display it as last
		this.drives.add(driveSystem);

		// few drives found: also show the memory usage
		if (this.drives.size() < 3) {
			// The count includes driveSystem, so one listed drive plus System Usage gives two rows
			// and adds this one.
			DriveIconTextViewConfig driveView = new DriveIconTextViewConfig(params, 0, 0, "/");
			driveView.isMemory = true;
			driveView.total = Hardware.getTotalMemoryBytes(params.context);
			// Used memory is total minus free, the same as for disks.
			driveView.progress = driveView.total - Hardware.getFreeMemoryBytes(params.context);
			driveView.name = "Memory Usage";
			driveView.setRefreshDelay(5000); // memory changes fast
			this.drives.add(driveView);
		}

		// Clears the local candidate list, not the field.
		drives.clear();
	}

	public void setCalendar(Calendar calendar) {
		for (DriveIconTextViewConfig driveView : drives)
			driveView.setCalendar(calendar);
	}

	protected void getDrive(List<DriveIconTextViewConfig> drives, VolumeInfo paths) {
		getDrive(drives, paths, 0, "");
	}

	protected void getDrive(List<DriveIconTextViewConfig> drives, VolumeInfo volInfo, int deepLevel, String name) {
		try {
			StatFs stat = new StatFs(volInfo.path);

			long blockSize = 0;
			long availBlocks = 0;
			long totalBlocks = 0;
			// The long getters exist only from API 18; older releases use the int versions.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				blockSize = stat.getBlockSize();
				availBlocks = stat.getFreeBlocks();
				totalBlocks = stat.getBlockCount();
			} else {
				blockSize = stat.getBlockSizeLong();
				availBlocks = stat.getFreeBlocksLong();
				totalBlocks = stat.getBlockCountLong();
			}
			long totalBytes = (totalBlocks * blockSize);
			// Used space: 1000 blocks of 4096 bytes with 250 free gives 3,072,000.
			long usedBytes = (totalBlocks * blockSize) - (availBlocks * blockSize);

			if (volInfo.equals("/data")) {
				dirApplications.progress = usedBytes;
				dirApplications.total = totalBytes;
				dirApplications.blockSize = blockSize;
				dirApplications.freeBlocksCount = availBlocks;
				dirApplications.totalBlocksCount = totalBlocks;
				dirApplications.name = "Apps Usage";
				return;
			}

			if (totalBytes > 0) {// skip empty or unavailable volumes
				// A candidate marked non-system is demoted when it is not writable and none of its
				// path segments is storage, sdcard or usb. For example, /mnt/sdcard stays
				// non-system, but an unwritable /mnt/secure is merged as system.
				if (volInfo.isNonSystemDrive && !isWritable(volInfo.path) && !pathContainsFolder(volInfo.path, "storage") && !pathContainsFolder(volInfo.path, "sdcard") && !pathContainsFolder(volInfo.path, "usb"))
					volInfo.isNonSystemDrive = false; // system non-writable drive
				if (volInfo.isNonSystemDrive) {
					DriveIconTextViewConfig driveView = new DriveIconTextViewConfig(params, 0, 0, volInfo.path);
					driveView.progress = usedBytes;
					driveView.total = totalBytes;
					driveView.blockSize = blockSize;
					driveView.freeBlocksCount = availBlocks;
					driveView.totalBlocksCount = totalBlocks;
					// A name passed from getDrivesFromPath wins over the default SD-Card Usage,
					// and a primary volume is relabelled Storage Usage below.
					if (name.length() > 0)
						driveView.name = name;
					else
						driveView.name = "SD-Card Usage";

					if ((volInfo.primary != null && volInfo.primary) || volInfo.equals("/mnt/sdcard"))
						driveView.name = "Storage Usage";

					drives.add(driveView);
				} else {
					DriveIconTextViewConfig driveView = new DriveIconTextViewConfig(params, 0, 0, volInfo.path);
					driveView.isNonSystemDrive = false;
					driveView.progress = usedBytes;
					driveView.total = totalBytes;
					driveView.blockSize = blockSize;
					driveView.freeBlocksCount = availBlocks;
					driveView.totalBlocksCount = totalBlocks;
					drives.add(driveView);

					// A system volume whose path contains usb is also scanned for subfolders at
					// the same depth.
					getDrivesFromPath(drives, volInfo.path, deepLevel);
				}
			}
		} catch (Throwable t) {
			// unreadable volume, skipped
		}
	}

	void getDrivesFromPath(List<DriveIconTextViewConfig> drives, String folderPath, int deepLevel) {
		// Only paths containing usb, matched case-insensitively with Locale.US, are listed.
		// getDrive calls back here with deepLevel+1, so at most three folder levels under the
		// first scanned path are reached.
		if (deepLevel < 3 && folderPath.toLowerCase(Locale.US).indexOf("usb") > -1) // contains "usb"
		{
			File file = new File(folderPath);
			File[] files = file.listFiles();
			if (files != null)
				for (File folder : files) {
					String absPath = folder.getAbsolutePath();
					// Each child becomes a non-system candidate named from its folder name;
					// getDrive demotes it if it fails the writable and folder checks.
					getDrive(drives, new VolumeInfo(absPath, true), deepLevel + 1, Str.capitalize(folder.getName()));
				}
		}
	}

	protected void addDrive(DriveIconTextViewConfig driveView) {
		// Duplicates are checked against the field, which holds the drives already listed, so a
		// system drive matching a listed one is skipped.
		if (!driveExists(driveView, drives)) {
			if (driveView.isNonSystemDrive)
				drives.add(driveView);
			else {
				// Summing makes driveSystem's bar show all system volumes combined, and
				// systemDrivePaths records which ones they are.
				driveSystem.progress = driveSystem.progress + driveView.progress;
				driveSystem.total = driveSystem.total + driveView.total;
				if (driveSystem.systemDrivePaths == null)
					driveSystem.systemDrivePaths = new ArrayList<String>();
				driveSystem.systemDrivePaths.add(driveView.path);
			}
		}
	}

	private boolean driveExists(DriveIconTextViewConfig toAdd, List<DriveIconTextViewConfig> arrayForCheck) {
		for (int i = 0; i < arrayForCheck.size(); i++) {
			DriveIconTextViewConfig currentDrive = arrayForCheck.get(i);
			long usedDifference = Math.abs(currentDrive.progress - toAdd.progress);
			// The same size with used bytes within 1 MiB counts as one volume mounted twice: with
			// equal totals, used values of 10,000,000 and 10,500,000 differ by 500,000, so they
			// match.
			if (currentDrive.path.equals(toAdd.path) // paths are equal
					|| (currentDrive.total == toAdd.total // or they have Same size
					&& usedDifference <= 1024 * 1024 // and the difference in written size is <= 1MB
			))
				return true;
		}
		return false;
	}

	protected boolean isWritable(String path) {
		File test = new File(path);
		return test.canWrite();
	}

	boolean pathContainsFolder(String path, String name) {
		// Matches a whole path segment: /mnt/sdcard and /mnt/sdcard/x match sdcard, but
		// /mnt/sdcard2 does not.
		return path.endsWith("/" + name) || path.contains("/" + name + "/");
	}
}
