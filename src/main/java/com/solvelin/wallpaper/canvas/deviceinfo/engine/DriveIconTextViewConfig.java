/*
 * Shows one storage gauge: a label with the name and percent used, USED/FREE/TOTAL texts, and a
 * ten-step progress bar. refresh picks the data source: device memory, the sum of
 * systemDrivePaths, or StatFs on path. setCalendar is called each frame and calls refresh at most
 * once per delay interval, and never on its first call. initialize only renders the fields already
 * stored, so callers set name, the flags and systemDrivePaths before refreshes begin.
 */
package com.solvelin.wallpaper.canvas.deviceinfo.engine;

import android.graphics.Paint;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.NonNull;

import com.solvelin.appsupport.helper.Hardware;
import com.solvelin.wallpaper.canvas.engine.CanvasParams;
import com.solvelin.wallpaper.canvas.engine.TextViewConfig;
import com.solvelin.wallpaper.engine.Config;
import com.oajoo.wallpaper.canvas.deviceinfo.R;
import com.zalvotec.analytics.A;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class DriveIconTextViewConfig extends IconTextViewConfig {
	public String path;
	public String name;
	public boolean isNonSystemDrive = true;
	public boolean isMemory = false;
	// total
	public long progress = 0;
	public long total = 0;
	// other
	public long freeBlocksCount = 0;
	public long totalBlocksCount = 0;
	public long blockSize = 0;
	float row1Y = 0.033f;
	/**
	 * Refresh interval in ms; setCalendar buckets time by millis / delay.
	 */
	int delay = 30000;
	public ArrayList<String> systemDrivePaths;
	
	TextViewConfig USAGE = new TextViewConfig(params, 0, row1Y, "USAGE 0GB");
	TextViewConfig FREE = new TextViewConfig(params, 0.295f, row1Y, "FREE 0GB") {
		Paint.Align HOR_ALIGN = Paint.Align.RIGHT;
	};
	
	TextViewConfig TOTAL = new TextViewConfig(params, 0, 0.073f, "TOTAL 0GB");
	ProgressViewConfig progressViewConfig = new ProgressViewConfig(params, 0, 0.058f);
	
	public DriveIconTextViewConfig(CanvasParams params, float xPct, float yPct, String inputPath) {
		super(params, xPct, yPct);
		path = inputPath;
	}
	
	public void setRefreshDelay(int delayMs) {
		delay = delayMs;
	}
	
	/**
	 * Divides by 1024 while the value is strictly above 1024, so 1024 bytes stays "1024 B".
	 * Example: 1536 becomes 1.5, which is under 10 and keeps two truncated decimals, giving "1.5
	 * KB". Values under 100 keep one decimal and larger values none. The long is converted to
	 * float, so very large sizes lose precision.
	 */
	public static String fileSize(long fsize) {
		String filesize;
		
		float valSize = fsize;
		final String B = "B";
		final String KB = "KB";
		final String MB = "MB";
		final String GB = "GB";
		final String TB = "TB";
		
		// We hope that the values will never be negative
		
		if(valSize > 1024) {
			valSize /= 1024;
			filesize = KB;
			if(valSize > 1024) {
				valSize /= 1024;
				filesize = MB;
				if(valSize > 1024) {
					valSize /= 1024;
					filesize = GB;
					if(valSize > 1024) {
						valSize /= 1024;
						filesize = TB;
					}
				}
			}
		} else {
			filesize = B;
		}
		
		if(valSize < 10) {
			valSize = (float) (Math.floor(valSize * 100) / 100.);
			filesize = valSize + " " + filesize;
			
		} else if(valSize < 100) {
			valSize = (float) (Math.floor(valSize * 10) / 10);
			filesize = valSize + " " + filesize;
			
		} else {
			filesize = (int) Math.floor(valSize) + " " + filesize;
		}
		return filesize;
	}
	
	private long lastTimeId = 0;
	
	public void setCalendar(Calendar calendar) {
		// Example with delay 30000: times 60000..89999 all give timeId 2, so only the first frame
		// of each 30 s bucket gets past the check.
		long timeId = calendar.getTimeInMillis() / delay;
		if(timeId == lastTimeId)
			// still within the same refresh interval
			return;
		
		// lastTimeId 0 means "no call yet". The first call only records its bucket, so the first
		// refresh happens when the next bucket starts, up to one delay later.
		if(lastTimeId == 0) {
			lastTimeId = timeId;
			return;
		}
		// refresh interval elapsed
		lastTimeId = timeId;
		refresh();
	}
	
	
	@Override
	public void initialize(@NonNull String settingKey) {
		runForEachFieldRecursively(TextViewConfig.class, new Config.FieldInstanceRunnable<TextViewConfig>() {
			@Override
			public void run(TextViewConfig textViewConfig) {
				textViewConfig.setFontName(FONT_FAMILY_NAME);
				textViewConfig.setFontSize(FONT_SIZE);
			}
		});
		
		super.initialize(settingKey);
		// Renders the stored fields, which stay zero until the first refresh, so the label reads
		// "<name> 0%".
		update();
		
		progressViewConfig.setColor(COLOR);
		progressViewConfig.setStretchedBar(R.drawable.battery_inactive,
				R.drawable.battery_active,
				0.295f, 0.012f);
	}
	
	
	void update() {
		// Integer percent and a ten-step bar, both guarded against total 0. Example: 3 GB used of
		// 8 GB gives 37% and a bar value of 3.
		int totalB = 0;
		if(total != 0) {
			totalB = (int) (progress * 100 / total);
		}
		setText(name + " " + totalB + "%");
		progressViewConfig.setProgress(total == 0 ? 0 : (int) (progress * 10 / total));
		USAGE.setText("USED " + fileSize(progress));
		FREE.setText("FREE " + fileSize(total - progress));
		TOTAL.setText("TOTAL " + fileSize(total));
	}
	
	@Override
	public void setColor(int color) {
		super.setColor(color);
		progressViewConfig.setColor(COLOR);
	}
	
	public void refresh() {
		// isMemory takes priority over isNonSystemDrive.
		StorageUsage usage
				= isMemory ? getMemoryUsage()
				: isNonSystemDrive == false ? getSystemDriveUsage() : getDriveUsage(path);
		progress = usage.used;
		total = usage.total;
		blockSize = usage.blockSize;
		freeBlocksCount = usage.freeBlocksCount;
		totalBlocksCount = usage.totalBlocksCount;
		update();
	}
	
	class StorageUsage {
		public long total = 0;
		public long used = 0;
		public long free = 0;
		public long totalBlocksCount = 0;
		public long freeBlocksCount = 0;
		public long blockSize = 0;
	}
	
	public StorageUsage getMemoryUsage() {
		
		StorageUsage usage = new StorageUsage();
		usage.total = Hardware.getTotalMemoryBytes(params.context);
		usage.free = Hardware.getFreeMemoryBytes(params.context);
		usage.used = usage.total - usage.free;
		return usage;
	}
	
	public StorageUsage getSystemDriveUsage() {
		
		StorageUsage usage = new StorageUsage();
		// systemDrivePaths must be assigned before this runs. Only total and used are summed, so
		// refresh stores zero block counts and block size for system drives.
		for(String path : systemDrivePaths) {
			StorageUsage usage_ = getDriveUsage(path);
			usage.total += usage_.total;
			usage.used += usage_.used;
		}
		usage.free = usage.total - usage.used;
		return usage;
	}
	
	public StorageUsage getDriveUsage(String path) {
		
		StatFs stat;
		long freeSize;
		long totalSize;
		long freeBlocks;
		long totalBlocks;
		long blockSize;
		// If StatFs fails, the path's exists/read/write flags are reported and an all-zero usage
		// is returned, which update shows as 0%.
		try {
			stat = new StatFs(path);
		} catch(Throwable e) {
			File file = new File(path);
			A.sendDebugEvent("StatFs error", "StatFs error for path=" + path
					+ ", exists=" + file.exists()
					+ ", canRead=" + file.canRead()
					+ ", canWrite=" + file.canWrite());
			return new StorageUsage();
		}
		// the *Long getters are only available from API 18
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			blockSize = stat.getBlockSize();
			freeBlocks = stat.getFreeBlocks();
			totalBlocks = stat.getBlockCount();
		} else {
			blockSize = stat.getBlockSizeLong();
			freeBlocks = stat.getFreeBlocksLong();
			totalBlocks = stat.getBlockCountLong();
		}
		
		// Used space is derived as total minus free blocks times the block size.
		freeSize = freeBlocks * blockSize;
		totalSize = totalBlocks * blockSize;
		long usage = totalSize - freeSize;
		StorageUsage stat_ = new StorageUsage();
		stat_.total = totalSize;
		stat_.used = usage;
		stat_.free = freeSize;
		stat_.blockSize = blockSize;
		stat_.freeBlocksCount = freeBlocks;
		stat_.totalBlocksCount = totalBlocks;
		return stat_;
	}
}
