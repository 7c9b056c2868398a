/*
 * Shows a row of label and value pairs for free memory, free storage and uptime, each switched on
 * by a home preference. refreshMetrics rebuilds the index-aligned labels and values lists, sets a
 * spoken description, and requests a new layout and a redraw. onMeasure and onDraw both size items
 * with itemWidth, so measured and drawn widths agree. Empty lists measure as 18dp of padding.
 */
package com.belbevik.launcher;

import app.home.DeviceCapabilities;
import app.home.HomeUtils;
import app.home.TextRenderer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

public class Meters extends View {
	public Meters(Context context, AttributeSet attrs) {
		super(context, attrs);
		painter = new TextRenderer(context);
		density = painter.density;
	}

	public final ArrayList<String> labels = new ArrayList<>();
	public final ArrayList<String> values = new ArrayList<>();
	public int valueColor;
	public int labelColor;
	public final TextRenderer painter;
	public final float density;
	public String description = "";

	public final void refreshMetrics() {
		Context context = getContext();
		SharedPreferences prefs = HomeUtils.homePrefs(context);
		// Every branch below adds to both lists together, which keeps each label at the same index
		// as its value.
		labels.clear();
		values.clear();
		if (prefs.getBoolean(DeviceCapabilities.getWidgetPrefKey(1),
				DeviceCapabilities.isHdQuality(1))) {
			ActivityManager activityManager =
					context.getSystemService(ActivityManager.class);
			if (activityManager != null) {
				ActivityManager.MemoryInfo memoryInfo =
						new ActivityManager.MemoryInfo();
				activityManager.getMemoryInfo(memoryInfo);
				double freeBytes = memoryInfo.availMem;
				// Decimal units are used: 850,000,000 bytes gives "850 MB", and 2,345,000,000
				// gives "2.3 GB".
				String memoryText = freeBytes < 1_000_000_000
						? Math.round(freeBytes / 1_000_000) + " MB"
						: String.format(Locale.getDefault(), "%.1f GB", freeBytes / 1_000_000_000);
				labels.add("RAM");
				values.add(memoryText);
			}
		}
		if (prefs.getBoolean("widget_storage", true)) {
			try {
				// If StatFs throws, the storage item is left out. Amounts under 1 GB keep two
				// decimals, such as "0.45 GB".
				StatFs storage = new StatFs(Environment.getDataDirectory().getPath());
				long freeBytes = storage.getAvailableBytes();
				labels.add("Storage");
				values.add(String.format(Locale.getDefault(),
						freeBytes < 1_000_000_000 ? "%.2f GB" : "%.1f GB",
						freeBytes / 1_000_000_000d));
			} catch (RuntimeException ignored) {}
		}
		if (prefs.getBoolean("widget_uptime", false)) {
			// 200 minutes since boot gives "3h 20m".
			long totalMinutes = SystemClock.elapsedRealtime() / 60_000;
			long hours = totalMinutes / 60;
			long minutes = totalMinutes % 60;
			labels.add("Uptime");
			values.add(hours + "h " + minutes + "m");
		}
		ArrayList<String> descriptions = new ArrayList<>();
		for (int i = 0; i < labels.size(); i++) {
			String label = labels.get(i);
			String value = values.get(i);
			// Produces text such as "RAM 850 MB free, Uptime 3h 20m".
			descriptions.add(label + " " + value + ("Uptime".equals(label) ? "" : " free"));
		}
		description = String.join(", ", descriptions);
		setContentDescription(description);
		requestLayout();
		invalidate();
	}

	public final float itemWidth(int index) {
		float labelWidth = painter
				.paintFor(8.5f, labelColor, false).measureText(labelFor(index));
		float valueWidth = painter
				.paintFor(11.5f, valueColor, true).measureText(values.get(index));
		// The text widths are in pixels and are converted to dp, rounded up, with a 42dp minimum
		// per item.
		return Math.max(42f, (float) Math.ceil(Math.max(labelWidth, valueWidth) / density));
	}

	public final String labelFor(int index) {
		String label = labels.get(index);
		return "Uptime".equals(label) ? label : label + " free";
	}

	public final int computeWidth() {
		// There is 9dp of padding on each side and an 8dp gap between items. Two 42dp items
		// measure 18 + 84 + 8 = 110dp.
		float width = 9f + 9f;
		for (int i = 0; i < values.size(); i++) width += itemWidth(i);
		width += 8f * Math.max(0, values.size() - 1);
		return Math.round(width * density);
	}

	@Override
	public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(
				resolveSize(computeWidth(), widthMeasureSpec),
				resolveSize(Math.round(36 * density), heightMeasureSpec));
	}

	@Override
	public final void onDraw(Canvas canvas) {
		float x = 9f;
		for (int i = 0; i < labels.size(); i++) {
			float itemWidth = itemWidth(i);
			// When the view is narrower than computeWidth, the last items shrink so they stop at
			// the right padding.
			float drawnWidth = Math.min(itemWidth, getWidth() / density - x - 9f);
			painter.drawTwoLines(canvas, labelFor(i), values.get(i), x, drawnWidth, valueColor, labelColor);
			x += itemWidth + 8f;
		}
	}
}
