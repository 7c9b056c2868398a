/*
 * Fills the whole view with one of three backgrounds, which onDraw checks in order. The first is a
 * cached three-color gradient when gradientColors is set. The second is a center-cropped wallpaper
 * under a vertical scrim when wallpaperAllowed is true. Otherwise a small 192x108 frame, built by
 * renderFrame from gradient, wallpaper, glow and scrim layers, is stretched over the view.
 * renderFrame keeps the prior frame when asked to fade, so onDraw can cross-fade over 450 ms.
 * onSizeChanged drops the size-dependent shader and re-picks the layer type.
 */
package com.belbevik.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class Backdrop extends View {
	/**
	 * Gradients end at this fraction of the width on the bottom edge, giving a steep diagonal. On
	 * a 192-wide frame the end point is x 38.4.
	 */
	private static final float GRADIENT_END_FRACTION = 0.2f;
	private static final long TRANSITION_MS = 450;
	private static final int FRAME_WIDTH = 192;
	private static final int FRAME_HEIGHT = 108;
	public final android.graphics.RectF destRect = new android.graphics.RectF();
	public final android.graphics.RectF bounds = new android.graphics.RectF();
	public final android.graphics.Paint scratchPaint = new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);
	public boolean wallpaperAllowed;
	public boolean darkMode;
	public int focusGlow;
	public int startColor;
	public int endColor;
	public int scrimTopColor;
	public int scrimMidColor;
	public int scrimBottomColor;
	public android.graphics.Bitmap wallpaper;
	public float wallpaperAlpha;
	public int[] scrimStops;
	public android.graphics.Paint scrimPaint;
	public int scrimHeight;
	public android.graphics.Bitmap currentFrame;
	public android.graphics.Bitmap previousFrame;
	public long transitionStartTime;
	public int[] gradientColors;
	public android.graphics.LinearGradient gradientShader;
	public boolean hasTriColors;
	public int triColorA;
	public int triColorB;
	public int triColorC;

	public Backdrop(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void setWallpaper(android.graphics.Bitmap wallpaper) {
		// A non-null bitmap switches to direct wallpaper drawing, and null drops back to rendered
		// frames. In wallpaper mode, renderFrame only discards frames.
		wallpaperAllowed = wallpaper != null;
		this.wallpaper = wallpaper;
		wallpaperAlpha = 1f;
		updateLayerType(getWidth(), getHeight());
		renderFrame(false);
	}

	public void setScrimStops(int[] stops) {
		scrimStops = stops;
		renderFrame(false);
	}

	public void setGlow(int color) {
		// Acts only outside wallpaper mode, and only when there is a wallpaper to drop or the
		// color changed. The wallpaper is cleared because the glow layer is drawn only when there
		// is none.
		if (!wallpaperAllowed && (wallpaper != null || color != focusGlow)) {
			wallpaper = null;
			focusGlow = color;
			renderFrame(true);
		}
	}

	public final void setGradientColors(int startColor, int midColor, int endColor) {
		// Identical colors return early, so the shader is not rebuilt. A change nulls the shader
		// so onDraw recreates it at the current size.
		if (gradientColors != null
				&& gradientColors[0] == startColor
				&& gradientColors[1] == midColor
				&& gradientColors[2] == endColor) {
			return;
		}
		gradientColors = new int[]{startColor, midColor, endColor};
		gradientShader = null;
		invalidate();
	}

	public final void setTriColorStops(int color1, int color2, int color3) {
		// Nothing shown ever clears hasTriColors. Once it is set, frames use only the tri-color
		// gradient and skip the wallpaper, glow and scrim layers.
		if (hasTriColors
				&& triColorA == color1
				&& triColorB == color2
				&& triColorC == color3) {
			return;
		}
		hasTriColors = true;
		triColorA = color1;
		triColorB = color2;
		triColorC = color3;
		renderFrame(true);
	}

	public final void updateLayerType(int width, int height) {
		boolean exactWallpaper = wallpaperAllowed;
		// The limit is 2,073,600 pixels, and the long multiply keeps large sizes from overflowing
		// int. A 3840x2160 view (8,294,400) gets LAYER_TYPE_NONE.
		boolean hardwareWallpaper = exactWallpaper
				&& isHardwareAccelerated()
				&& width > 0
				&& height > 0
				&& (long) width * height <= 1920L * 1080L;
		int layerType = hardwareWallpaper ? LAYER_TYPE_HARDWARE : LAYER_TYPE_NONE;
		if (getLayerType() != layerType) setLayerType(layerType, null);
	}

	@Override
	public final boolean hasOverlappingRendering() {
		return false;
	}

	@Override
	public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// The shader's end point comes from the view size, so it must be rebuilt after a resize.
		gradientShader = null;
		updateLayerType(width, height);
	}

	public final void renderFrame(boolean fade) {
		// scrimPaint is nulled so onDraw rebuilds it from the current stops.
		if (wallpaperAllowed) {
			previousFrame = null;
			currentFrame = null;
			scrimPaint = null;
			invalidate();
			return;
		}

		android.graphics.Bitmap next = android.graphics.Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, android.graphics.Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(next);
		android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
		paint.setShader(hasTriColors
				? new android.graphics.LinearGradient(0, 0, FRAME_WIDTH * GRADIENT_END_FRACTION, FRAME_HEIGHT,
						new int[]{triColorA, triColorB, triColorC},
						new float[]{0f, 0.55f, 1f},
						android.graphics.Shader.TileMode.CLAMP)
				: new android.graphics.LinearGradient(0, 0, FRAME_WIDTH, FRAME_HEIGHT,
						startColor, endColor, android.graphics.Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT, paint);
		paint.setShader(null);

		if (wallpaper != null && !hasTriColors) {
			// Center-crop: the larger ratio makes the bitmap cover the frame. A 1000x1000
			// wallpaper scales by max(0.192, 0.108) = 0.192 to 192x192, with its top at -42.
			float scale = Math.max((float) FRAME_WIDTH / wallpaper.getWidth(),
					(float) FRAME_HEIGHT / wallpaper.getHeight());
			float drawnWidth = wallpaper.getWidth() * scale;
			float drawnHeight = wallpaper.getHeight() * scale;
			paint.setAlpha(Math.round(255 * wallpaperAlpha));
			canvas.drawBitmap(wallpaper, null, new android.graphics.RectF(
					(FRAME_WIDTH - drawnWidth) / 2, (FRAME_HEIGHT - drawnHeight) / 2,
					(FRAME_WIDTH + drawnWidth) / 2, (FRAME_HEIGHT + drawnHeight) / 2), paint);
			paint.setAlpha(255);
		}

		if (focusGlow != 0 && wallpaper == null && !hasTriColors) {
			// Masking strips the glow color's own alpha. In dark mode the glow runs from alpha 120
			// at the center, to 48 at 0.4 of the radius, to 0 at the edge. Light mode starts at
			// 240 and adds a tighter 0x66 core.
			int alpha = darkMode ? 120 : 240;
			int color = focusGlow & 0xffffff;
			paint.setShader(new android.graphics.RadialGradient(FRAME_WIDTH * 0.36f, FRAME_HEIGHT * 0.5f, FRAME_WIDTH * 0.62f,
					new int[]{alpha << 24 | color, (alpha * 2 / 5) << 24 | color, color},
					new float[]{0f, 0.4f, 1f}, android.graphics.Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT, paint);
			if (!darkMode) {
				paint.setShader(new android.graphics.RadialGradient(FRAME_WIDTH * 0.36f, FRAME_HEIGHT * 0.5f, FRAME_WIDTH * 0.3f,
						new int[]{0x66 << 24 | color, color}, null, android.graphics.Shader.TileMode.CLAMP));
				canvas.drawRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT, paint);
			}
		}

		if (!hasTriColors) {
			// wallpaperAllowed is false at this point because of the early return, so the three
			// scrim color fields are drawn.
			int[] scrim = wallpaperAllowed && scrimStops != null
				? scrimStops
				: new int[]{scrimTopColor, scrimMidColor, scrimBottomColor};
			paint.setShader(new android.graphics.LinearGradient(0, 0, 0, FRAME_HEIGHT,
				scrim, null, android.graphics.Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT, paint);
		}

		// The old frame is kept only when fading was requested and one exists, and the fade clock
		// restarts on every render.
		previousFrame = fade && currentFrame != null ? currentFrame : null;
		currentFrame = next;
		transitionStartTime = SystemClock.uptimeMillis();
		invalidate();
	}

	@Override
	public final void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		bounds.set(0, 0, w, h);

		// This mode takes precedence even over a wallpaper. A zero height skips it, because a
		// gradient would then be degenerate.
		if (gradientColors != null && bounds.height() > 0) {
			if (gradientShader == null) {
				gradientShader = new android.graphics.LinearGradient(0, 0,
					bounds.width() * GRADIENT_END_FRACTION, bounds.height(),
					gradientColors, null, android.graphics.Shader.TileMode.CLAMP);
			}
			scratchPaint.setAlpha(255);
			scratchPaint.setShader(gradientShader);
			canvas.drawRect(bounds, scratchPaint);
			scratchPaint.setShader(null);
			return;
		}

		if (wallpaperAllowed && wallpaper != null) {
			float scale = Math.max(bounds.width() / wallpaper.getWidth(),
					bounds.height() / wallpaper.getHeight());
			float drawnWidth = wallpaper.getWidth() * scale;
			float drawnHeight = wallpaper.getHeight() * scale;
			scratchPaint.setAlpha(255);
			destRect.set((bounds.width() - drawnWidth) / 2, (bounds.height() - drawnHeight) / 2,
					(bounds.width() + drawnWidth) / 2, (bounds.height() + drawnHeight) / 2);
			canvas.drawBitmap(wallpaper, null, destRect, scratchPaint);
			// The scrim paint is cached until the height changes or renderFrame clears it.
			if (scrimPaint == null || scrimHeight != getHeight()) {
				int[] scrim = scrimStops != null ? scrimStops
					: new int[]{scrimTopColor, scrimMidColor, scrimBottomColor};
				scrimPaint = new android.graphics.Paint();
				scrimPaint.setShader(new android.graphics.LinearGradient(0, 0, 0, getHeight(),
					scrim, null, android.graphics.Shader.TileMode.CLAMP));
				scrimHeight = getHeight();
			}
			canvas.drawRect(bounds, scrimPaint);
			return;
		}

		if (currentFrame == null) return;
		// With 225 ms elapsed, progress is 0.5 and remaining is 0.5, so the new frame's alpha is
		// 255 × 0.75 ≈ 191. This is an ease-out, and postInvalidateOnAnimation repeats it until
		// progress reaches 1.
		float progress = previousFrame == null ? 1f
				: Math.min(1f, (SystemClock.uptimeMillis() - transitionStartTime) / (float) TRANSITION_MS);
		if (progress < 1f) {
			scratchPaint.setAlpha(255);
			canvas.drawBitmap(previousFrame, null, bounds, scratchPaint);
			float remaining = 1f - progress;
			scratchPaint.setAlpha(Math.round(255 * (1f - remaining * remaining)));
			canvas.drawBitmap(currentFrame, null, bounds, scratchPaint);
			postInvalidateOnAnimation();
		} else {
			// Releasing the old frame here makes later draws take the single-bitmap path
			// immediately.
			previousFrame = null;
			scratchPaint.setAlpha(255);
			canvas.drawBitmap(currentFrame, null, bounds, scratchPaint);
		}
	}
}
