/*
 * Builds work cards and the grid that holds them, and fits both to the height the grid is given.
 * LibraryGrid.onMeasure estimates the text height from font metrics. It then sets the preview
 * height, the side-mode flag, the side-mode height limit and, on handheld, the column count, and
 * only after that measures its children. AdaptiveCard reads the flag and the limit from its parent
 * grid during its own measure. Both rely on the child order card() builds: cover image, title,
 * subtitle.
 */
package ru.melredor.shadowlantern;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
	Grid cards for works: cover above, then a title and a secondary line.
 */
final class MediaCards {
	/**
		Card that switches to a side-by-side layout (cover left, text right)
		when its grid is in side mode.
	 */
	private static final class AdaptiveCard extends LinearLayout {
		final TvActivity host;

		AdaptiveCard (TvActivity host) {
			super (host);
			this.host = host;
		}

		/**
		 * Returns the parent grid only when the card sits directly in a LibraryGrid that is in
		 * side mode; null selects the vertical layout.
		 */
		private LibraryGrid side () {
			return getParent () instanceof LibraryGrid
				&& ((LibraryGrid) getParent ()).side
				? (LibraryGrid) getParent () : null;
		}

		@Override
		protected void onMeasure (int width, int height) {
			LibraryGrid grid = side ();
			if (grid == null || getChildCount () < 3) {
				/* Restore a subtitle hidden by the side layout before the
				   normal layout. */
				if (getChildCount () > 2
					&& getChildAt (2).getVisibility () != VISIBLE)
					getChildAt (2).setVisibility (VISIBLE);
				super.onMeasure (width, height);
				return;
			}
			int totalWidth = MeasureSpec.getSize (width);
			int availableWidth = totalWidth - getPaddingLeft ()
				- getPaddingRight ();
			int gap = host.dp (10);
			// The cover takes a third of the inner width, at least 48 dp and at most the device
			// width value. At density 1, with 300 px of inner width and the 96 default, min(96,
			// max(48, 100)) = 96, which leaves 300 − 96 − 10 = 194 px for text.
			int coverWidth = Math.min (
				host.dp (UiModel.device (host, "compact_work_preview_width", 96)),
				Math.max (host.dp (48), availableWidth / 3));
			View cover = getChildAt (0);
			View title = getChildAt (1);
			View subtitle = getChildAt (2);
			int textWidth = Math.max (1, availableWidth - coverWidth - gap);
			title.measure (
				MeasureSpec.makeMeasureSpec (textWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec (0, MeasureSpec.UNSPECIFIED));
			subtitle.measure (
				MeasureSpec.makeMeasureSpec (textWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec (0, MeasureSpec.UNSPECIFIED));
			int twoLineHeight
				= title.getMeasuredHeight () + subtitle.getMeasuredHeight ()
				+ getPaddingTop () + getPaddingBottom ();
			// The subtitle stays only if title, subtitle and padding together fit within the
			// grid's sideLimit. Otherwise it is set GONE, and the branch above restores it on the
			// next vertical measure.
			boolean hasSecondLine
				= twoLineHeight <= grid.sideLimit;
			int secondLineVisibility = hasSecondLine ? VISIBLE : GONE;
			if (subtitle.getVisibility () != secondLineVisibility)
				subtitle.setVisibility (secondLineVisibility);
			int naturalCoverHeight = Math.max (1, coverWidth * 9 / 16);
			cover.measure (
				MeasureSpec.makeMeasureSpec (coverWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec (naturalCoverHeight, MeasureSpec.EXACTLY));
			// Height is the taller of cover (16:9, so 96 px wide gives 54) and text, plus padding,
			// and at least 48 dp. For example, title 40, subtitle 20 and padding 12 give 72.
			int cardHeight
				= Math.max (naturalCoverHeight,
				title.getMeasuredHeight ()
				+ (hasSecondLine ? subtitle.getMeasuredHeight () : 0))
				+ getPaddingTop () + getPaddingBottom ();
			setMeasuredDimension (totalWidth, Math.max (host.dp (48), cardHeight));
		}

		/**
		 * Mirrors onMeasure: the cover and the text block are each centred vertically within the
		 * content height.
		 */
		@Override
		protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
			if (side () == null || getChildCount () < 3) {
				super.onLayout (changed, left, top, right, bottom);
				return;
			}
			View cover = getChildAt (0);
			View title = getChildAt (1);
			View subtitle = getChildAt (2);
			int currentLeft = getPaddingLeft ();
			int contentHeight = getHeight () - getPaddingTop ()
				- getPaddingBottom ();
			int coverTop = getPaddingTop ()
				+ (contentHeight - cover.getMeasuredHeight ()) / 2;
			cover.layout (currentLeft, coverTop,
				currentLeft + cover.getMeasuredWidth (),
				coverTop + cover.getMeasuredHeight ());
			// This 10 dp gap must equal the gap subtracted in onMeasure, or the exactly measured
			// text runs past the card's right edge.
			int textLeft = currentLeft + cover.getMeasuredWidth ()
				+ host.dp (10);
			int textHeight = title.getMeasuredHeight ()
				+ (subtitle.getVisibility () == VISIBLE
				? subtitle.getMeasuredHeight () : 0);
			int textTop = getPaddingTop ()
				+ (contentHeight - textHeight) / 2;
			title.layout (textLeft, textTop,
				textLeft + title.getMeasuredWidth (),
				textTop + title.getMeasuredHeight ());
			int subtitleTop = textTop + title.getMeasuredHeight ();
			if (subtitle.getVisibility () == VISIBLE)
				subtitle.layout (textLeft, subtitleTop,
				textLeft + subtitle.getMeasuredWidth (),
				subtitleTop + subtitle.getMeasuredHeight ());
		}
	}

	/**
	 * The order image, title, subtitle is relied on by AdaptiveCard and by LibraryGrid's preview
	 * update, which looks for an ImageView at index 0.
	 */
	static LinearLayout card (TvActivity activity, String title, String year, Bitmap cover, boolean activated) {
		LinearLayout card = new AdaptiveCard (activity);
		card.setOrientation (LinearLayout.VERTICAL);
		card.setPadding (activity.dp (5), activity.dp (5), activity.dp (5), activity.dp (7));
		card.setBackground (HandheldUi.enabled (activity)
			? UiModel.states (activity, "work_entry")
			: UiModel.card (activity, "work_entry", activated));
		if (!HandheldUi.enabled (activity))
			UiModel.trace (card, activity, "library", "work_grid");
		ImageView image = new ImageView (activity);
		image.setScaleType (ImageView.ScaleType.FIT_CENTER);
		image.setBackgroundColor (CinemaTheme.SURFACE);
		image.setImageDrawable (new CoverPlaceholder ());
		if (cover != null) image.setImageBitmap (cover);
		// Width -1 is MATCH_PARENT. Inside a LibraryGrid, the grid's onMeasure overwrites this
		// height with its computed preview height.
		card.addView (image,
			new LinearLayout.LayoutParams (-1,
				activity.cardImageHeight (HandheldUi.enabled (activity)
				? activity.coverHeight (activity.libraryWidth ()) : 130)));
		boolean side = HandheldUi.compact (activity);
		TextView label = activity.contentText (title, side ? 16 : 17);
		label.setEllipsize (TextUtils.TruncateAt.END);
		label.setPadding (activity.dp (7), activity.dp (7), activity.dp (7), 0);
		twoLines (label);
		card.addView (label);
		TextView subtitle = activity.text (year, 12);
		subtitle.setTextColor (CinemaTheme.MUTED);
		subtitle.setPadding (activity.dp (7), activity.dp (3), activity.dp (7), 0);
		twoLines (subtitle);
		// In compact mode the subtitle is cut to one line with a one-line height, matching the
		// single subtitle line LibraryGrid counts for that mode.
		if (side) {
			subtitle.setMinLines (1);
			subtitle.setMaxLines (1);
			subtitle.setEllipsize (TextUtils.TruncateAt.END);
			subtitle.setLayoutParams (new LinearLayout.LayoutParams (
				-1, subtitle.getLineHeight () + subtitle.getPaddingTop ()));
		}
		card.addView (subtitle);
		return card;
	}

	/**
	 * Fixes the height at two lines plus padding even for one-line text, so cards in a row line
	 * up. Font padding is off so the line height matches the drawn text.
	 */
	private static void twoLines (TextView view) {
		view.setMaxLines (2);
		view.setMinLines (2);
		view.setIncludeFontPadding (false);
		view.setLayoutParams (new LinearLayout.LayoutParams (-1,
			view.getLineHeight () * 2 + view.getPaddingTop ()
			+ view.getPaddingBottom ()));
	}

	private static final class LibraryGrid extends GridView {
		private final TvActivity host;

		/**
		 * Preview height in pixels, set by onMeasure; it stays 0 until the first measure.
		 */
		int image;

		boolean side;

		/**
		 * Largest card height in pixels that may keep the subtitle in side layout: one row's share
		 * of the available height, and at least 48 dp.
		 */
		int sideLimit;

		LibraryGrid (TvActivity host) {
			super (host);
			this.host = host;
		}

		@Override
		protected void onMeasure (int width, int height) {
			// This local compact flag is distinct from the field. It picks the row count and text
			// sizes, while the field decides side layout.
			boolean side = HandheldUi.compact (host);
			int rows = side ? 1 : 2;
			int available
				= MeasureSpec.getSize (height)
				- getPaddingTop () - getPaddingBottom ()
				- (rows - 1) * getVerticalSpacing ();
			TextPaint titlePaint = new TextPaint ();
			TextPaint subtitlePaint = new TextPaint ();
			float density = getResources ().getDisplayMetrics ().scaledDensity;
			titlePaint.setTextSize ((side ? 16 : 17) * density);
			subtitlePaint.setTextSize (12 * density);
			Paint.FontMetricsInt title = titlePaint.getFontMetricsInt ();
			Paint.FontMetricsInt subtitle = subtitlePaint.getFontMetricsInt ();
			// Estimated text height: two title lines, one or two subtitle lines, and 24 dp of
			// padding.
			int textHeight
				= 2 * (title.bottom - title.top)
				+ (side ? 1 : 2) * (subtitle.bottom - subtitle.top)
				+ host.dp (24);
			// Side layout applies only on handheld, when the preview left in a row would fall
			// below the minimum. At density 1, with 400 px in two rows and 100 px of text, 200 −
			// 100 = 100 is not below 48, so the cards stay vertical.
			this.side = HandheldUi.enabled (host)
				&& available / rows - textHeight
				< host.dp (UiModel.device (host, "minimum_preview_height", 48));
			sideLimit = Math.max (host.dp (48), available / rows);
			if (HandheldUi.enabled (host)) {
				int usable
					= MeasureSpec.getSize (width)
					- getPaddingLeft () - getPaddingRight ();
				// Side mode gives one column per 300 dp default width, and at least one. Otherwise
				// libraryColumns gets the usable width converted to dp.
				int columns = this.side
					? Math.max (1, usable / host.dp (
					UiModel.device (host, "compact_work_min_width", 300)))
					: host.libraryColumns (Math.round (usable
					/ getResources ().getDisplayMetrics ().density));
				if (getNumColumns () != columns) setNumColumns (columns);
			}
			/* The texts keep their height; the preview gets the remaining
			   row height, within a minimum and a maximum. */
			image = Math.max (host.dp (side ? 8 : 48),
				Math.min (host.dp (130), available / rows - textHeight));
			/* Update the preview height of existing cells in place. */
			for (int i = 0; i < getChildCount (); i++) {
				if (!(getChildAt (i) instanceof ViewGroup)) continue;
				ViewGroup cell = (ViewGroup) getChildAt (i);
				if (cell.getChildCount () > 0
					&& cell.getChildAt (0) instanceof ImageView) {
					View preview = cell.getChildAt (0);
					ViewGroup.LayoutParams params = preview.getLayoutParams ();
					// Setting params only when the height differs avoids a layout request from
					// every cell on each measure.
					if (params.height != image) {
						params.height = image;
						preview.setLayoutParams (params);
					}
				}
			}
			super.onMeasure (width, height);
		}
	}

	static GridView grid (TvActivity activity) {
		return grid (activity, true);
	}

	/** Only library grids are bound through bindLibraryGrid(). */
	static GridView grid (TvActivity activity, boolean library) {
		GridView grid = new LibraryGrid (activity);
		// Starting column count only; on handheld, LibraryGrid.onMeasure replaces it.
		grid.setNumColumns (activity.libraryColumns (activity.libraryWidth ()));
		grid.setHorizontalSpacing (activity.dp (14));
		grid.setVerticalSpacing (activity.dp (12));
		grid.setPadding (activity.dp (4), activity.dp (8), activity.dp (4), activity.dp (8));
		grid.setClipToPadding (true);
		// The transparent selector leaves tile highlighting to the backgrounds set by highlight().
		grid.setSelector (android.R.color.transparent);
		if (library) activity.bindLibraryGrid (grid);
		return grid;
	}

	/** Measured preview height of a library grid, or the given dp fallback. */
	static int imageHeight (TvActivity activity, GridView grid, int fallback) {
		// image stays 0 until the grid's first measure, so earlier calls and non-library grids get
		// the dp fallback.
		return grid instanceof LibraryGrid && ((LibraryGrid) grid).image > 0
			? ((LibraryGrid) grid).image : activity.dp (fallback);
	}

	/** Highlights the selected tile while the grid has focus. */
	static void highlight (GridView grid) {
		if (grid == null) return;
		int selected = grid.getSelectedItemPosition ();
		for (int i = 0; i < grid.getChildCount (); i++) {
			// Child index plus first visible position gives the adapter position. With position 6
			// first and 8 selected, only child 2 is highlighted, and none is while the grid lacks
			// focus.
			boolean wanted = grid.hasFocus ()
				&& grid.getFirstVisiblePosition () + i == selected;
			// In handheld touch mode the state-list background replaces the fixed highlight.
			grid.getChildAt (i).setBackground (HandheldUi.enabled (grid.getContext ())
				&& grid.isInTouchMode ()
				? UiModel.states (grid.getContext (), "work_entry")
				: UiModel.card (grid.getContext (), "work_entry", wanted));
		}
	}
}
