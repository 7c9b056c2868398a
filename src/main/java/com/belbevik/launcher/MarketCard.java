/*
 * Paints one AppEntry as a badge, an optional icon and two lines of text. It can slide from an
 * outgoing entry to the current one. When outgoingCard is set, onDraw shifts both drawings left by
 * slideProgress of the width. cancelSlide ends any slide, and detaching calls it so no animator
 * keeps running against a detached view.
 */
package com.belbevik.launcher;

import app.home.AppEntry;
import app.home.TextRenderer;
import app.home.TitleDataHelper;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class MarketCard extends View {
	public static final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm", Locale.US);
	public static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("d MMM", Locale.US);
	public final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.US);
	public final NumberFormat rupeeFormat = NumberFormat.getCurrencyInstance(new Locale("en", "IN"));
	public final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
	public final TextRenderer cardPainter;

	public float slideProgress = 1f;
	public int backgroundColor;
	public int highlightColor;
	public AppEntry currentCard;
	public AppEntry outgoingCard;
	public ValueAnimator slideAnimator;

	public MarketCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		cardPainter = new TextRenderer(context);
		numberFormat.setMinimumFractionDigits(2);
		numberFormat.setMaximumFractionDigits(2);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		if (currentCard == null) return;
		if (outgoingCard == null) {
			drawCard(canvas, currentCard);
			return;
		}

		canvas.save();
		canvas.clipRect(0, 0, getWidth(), getHeight());
		// On a 1000px-wide view, slideProgress 0 shows the outgoing card fully. At 0.5 the
		// outgoing card starts at -500 and the current one at 500. At 1 only the current card is
		// visible. The clip keeps both inside the view.
		canvas.translate(-getWidth() * slideProgress, 0);
		drawCard(canvas, outgoingCard);
		canvas.translate(getWidth(), 0);
		drawCard(canvas, currentCard);
		canvas.restore();
	}

	public final void drawCard(Canvas canvas, AppEntry card) {
		// on a dark background the accent is blended with the background color;
		// light backgrounds keep the accent unchanged
		int badgeColor = Color.luminance(backgroundColor) < 0.45f
				? TitleDataHelper.blendColor(card.key.accentColor, backgroundColor, 0.56f)
				: card.key.accentColor;
		cardPainter.drawBadge(canvas, badgeColor);
		float density = cardPainter.density;
		Drawable icon = card.icon;
		if (icon != null) {
			// Sizes are in dp: a 22dp icon at (10, 7). The text starts at 43dp and leaves a 9dp
			// right margin, so a 200dp-wide view gives 148dp of text width.
			int iconSize = Math.round(22 * density);
			int leftPx = Math.round(10 * density);
			int topPx = Math.round(7 * density);
			icon.setBounds(leftPx, topPx, leftPx + iconSize, topPx + iconSize);
			icon.draw(canvas);
		}
		cardPainter.drawTwoLines(canvas, card.title, card.subtitle, 43f,
				getWidth() / density - 43f - 9f, backgroundColor, highlightColor);
	}

	@Override
	public final void onDetachedFromWindow() {
		cancelSlide();
		super.onDetachedFromWindow();
	}

	public final void cancelSlide() {
		// slideProgress returns to 1 and outgoingCard to null, so the next draw shows the current
		// card alone.
		ValueAnimator animator = slideAnimator;
		if (animator != null) animator.cancel();
		slideAnimator = null;
		outgoingCard = null;
		slideProgress = 1f;
		invalidate();
	}
}
