/*
 * Draws a focus ring that grows outward from the rectangle in bounds. Compact mode draws one 2dp
 * border. Otherwise it draws six fading glow rings outside a solid 4dp border (5dp while moving),
 * plus a thin dark outline in day mode. The setters only store state and invalidate. bounds and
 * cornerRadius have no setter here and are changed as public fields.
 */
package com.belbevik.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class HighlightView extends View {
	public HighlightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		densityScale = context.getResources().getDisplayMetrics().density;
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(0xffffffff);
		shadowPaint.setStyle(Paint.Style.STROKE);
		shadowPaint.setColor(0x33000000);
		shadowPaint.setStrokeWidth(densityScale);
		glowPaint.setStyle(Paint.Style.STROKE);
		setFocusable(false);
		setWillNotDraw(false);
	}

	private static final int GLOW_RINGS = 6;
	public final RectF bounds = new RectF();
	public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final RectF insetRect = new RectF();
	public final float densityScale;
	public float cornerRadius;
	public boolean compact;
	public boolean day;
	public int accentColor;
	public boolean moving;

	public void setAccent(int color) {
		accentColor = color;
		// Zero means no accent, so the border falls back to white.
		borderPaint.setColor(color == 0 ? 0xffffffff : color);
		invalidate();
	}

	public void setCompact(boolean compact) {
		if (this.compact == compact) return;
		this.compact = compact;
		invalidate();
	}

	public void setMoving(boolean moving) {
		this.moving = moving;
		invalidate();
	}

	public void setDay(boolean day) {
		this.day = day;
		invalidate();
	}

	@Override
	public final void onDraw(Canvas canvas) {
		// Nothing is drawn until bounds has a non-empty area.
		if (bounds.isEmpty()) return;

		if (compact) {
			borderPaint.setStrokeWidth(2f * densityScale);
			insetRect.set(bounds);
			// A negative inset grows the rectangle, and the corner radius grows by the same amount
			// so the curve stays concentric with bounds.
			insetRect.inset(-2f * densityScale, -2f * densityScale);
			canvas.drawRoundRect(insetRect, cornerRadius + 2f * densityScale,
					cornerRadius + 2f * densityScale, borderPaint);
			return;
		}

		float borderWidth = (moving ? 5f : 4f) * densityScale;

		// glow ring color: accent when set, otherwise white (day: black)
		int accentRgb = accentColor != 0 ? (accentColor & 0xffffff)
				: day ? 0x000000 : 0xffffff;
		int glowAlpha = day ? 34 : 52;
		float ringSpacing = 2f * densityScale;
		glowPaint.setStrokeWidth(ringSpacing);
		for (int i = 0; i < GLOW_RINGS; i++)
		{
			// With a night glowAlpha of 52, ring 0 gets alpha 52, ring 1 gets 43, and ring 5 gets
			// round(52 × 1/6) = 9.
			int alpha = Math.round(glowAlpha * (1 - i / (float) GLOW_RINGS));
			glowPaint.setColor(alpha << 24 | accentRgb);
			// Each 2dp stroke is centered at its inset, so with a 4dp border the rings cover 4dp
			// to 16dp outside bounds without gaps.
			float inset = borderWidth + i * ringSpacing + ringSpacing / 2;
			insetRect.set(bounds);
			insetRect.inset(-inset, -inset);
			canvas.drawRoundRect(insetRect, cornerRadius + inset, cornerRadius + inset, glowPaint);
		}

		// solid border drawn just outside the bounds
		borderPaint.setStrokeWidth(borderWidth);
		insetRect.set(bounds);
		// Insetting by half the stroke puts the border's inner edge exactly on bounds.
		insetRect.inset(-borderWidth / 2, -borderWidth / 2);
		canvas.drawRoundRect(insetRect, cornerRadius + borderWidth / 2,
				cornerRadius + borderWidth / 2, borderPaint);

		if (day) {
			// contrast stroke lines the ring off the pale backdrop
			insetRect.inset(-borderWidth / 2 - densityScale / 2,
					-borderWidth / 2 - densityScale / 2);
			canvas.drawRoundRect(insetRect, cornerRadius + borderWidth + densityScale / 2,
					cornerRadius + borderWidth + densityScale / 2, shadowPaint);
		}
	}
}
