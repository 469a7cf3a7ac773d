/*
 * Builds and shows a modal dialog that asks whether to continue a saved playback or start it over.
 * The choice goes to a boolean callback, and cancelling goes to a separate runnable. show places a
 * cover image beside the title, the watched position and two command buttons, and sizes them all
 * from the screen width. On handheld devices it measures the buttons to choose a side-by-side or
 * stacked row, then passes the same relayout step to HandheldOrientation.follow. The cover starts
 * as a placeholder and is replaced by a preview loaded on a background thread, which is cancelled
 * when the dialog is dismissed.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

/** Continue/start-over dialog for resumable playback. */
final class ResumeDialog {
  /**
   * Each button dismisses the dialog before calling onChoice: true means continue and false means
   * start over. onCancel runs only when the dialog is cancelled, not when a button dismisses it.
   */
  static void show(
      Activity activity,
      RecentPlayback.Resume resume,
      Consumer<Boolean> onChoice,
      Runnable onCancel) {
    CinemaTheme.apply(activity);
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setOnCancelListener(ignored -> onCancel.run());
    boolean handheld = HandheldUi.enabled(activity);
    boolean compact = HandheldUi.compact(activity);
    int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
    // On handheld, HandheldUi.width minus 24 is clamped to 1..620 and then converted by
    // HandheldUi.dp. Otherwise the width is 64% of the screen, kept between dp 490 and dp 640, and
    // at least dp 40 narrower than the screen. For example, at 1920 px with dp equal to px: 1229
    // is capped to 640, stays above 490, and is below 1880, so the width is 640.
    int dialogWidth =
        handheld ? HandheldUi.dp(activity, Math.min(620, Math.max(1, HandheldUi.width(activity) - 24))) :
            Math.min(screenWidth - HandheldUi.dp(activity, 40), Math.max(HandheldUi.dp(activity, 490), Math.min(HandheldUi.dp(activity, 640), Math.round(screenWidth * 0.64f))));
    int padding = HandheldUi.dp(activity, compact ? 16 : 24);
    // Three paddings are subtracted: the body's left and right padding plus the cover's end
    // margin. For example, 640 - 3*24 = 568, so the cover is round(568*0.29) = 165.
    int contentWidth = Math.max(0, dialogWidth - padding * 3);
    int coverWidth = Math.round(contentWidth * 0.29f);
    LinearLayout body = new LinearLayout(activity);
    body.setGravity(Gravity.CENTER_VERTICAL);
    body.setPadding(padding, padding, padding, padding);
    GradientDrawable bodyBackground = new GradientDrawable();
    bodyBackground.setColor(CinemaTheme.SURFACE);
    bodyBackground.setCornerRadius(HandheldUi.dp(activity, 12));
    body.setBackground(bodyBackground);
    ImageView cover = new ImageView(activity);
    cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
    cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    cover.setImageDrawable(new CoverPlaceholder());
    LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(coverWidth, HandheldUi.dp(activity, compact ? 80 : 104));
    coverParams.setMarginEnd(padding);
    body.addView(cover, coverParams);
    LinearLayout text = new LinearLayout(activity);
    text.setOrientation(LinearLayout.VERTICAL);
    // A zero width with weight 1 lets the text column take whatever width the cover leaves.
    body.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView title = new TextView(activity);
    title.setText(resume.title);
    title.setTextColor(CinemaTheme.TEXT);
    title.setTextSize(compact ? 21 : 26);
    title.setTypeface(Typeface.create("serif", Typeface.NORMAL));
    title.setMaxLines(2);
    title.setEllipsize(TextUtils.TruncateAt.END);
    text.addView(title);
    String position = resume.positionLabel(activity);
    // An empty position label adds no second line, so the buttons sit directly under the title.
    if (!position.isEmpty()) {
      TextView watched = new TextView(activity);
      watched.setText(position);
      watched.setTextColor(CinemaTheme.MUTED);
      watched.setTextSize(16);
      watched.setPadding(0, HandheldUi.dp(activity, 6), 0, 0);
      text.addView(watched);
    }
    LinearLayout actions = new LinearLayout(activity);
    actions.setPadding(0, HandheldUi.dp(activity, 12), 0, 0);
    // -2 is WRAP_CONTENT.
    text.addView(actions, new LinearLayout.LayoutParams(-2, -2));
    TextView startOver = command(activity, "С начала", false, () -> { dialog.dismiss(); onChoice.accept(false); });
    TextView continueButton = command(activity, "Продолжить", true, () -> { dialog.dismiss(); onChoice.accept(true); });
    int buttonGap = HandheldUi.dp(activity, 12);
    boolean stackButtons;
    // Buttons are measured with no width limit to get their natural widths. They stack when those
    // widths plus the gap exceed the text column's width (content minus cover). For example, 150 +
    // 12 + 170 = 332 fits in 568 - 165 = 403, so they stay side by side.
    if (handheld) {
      int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      startOver.measure(unspecified, unspecified);
      continueButton.measure(unspecified, unspecified);
      int available = contentWidth - coverWidth;
      stackButtons = startOver.getMeasuredWidth() + buttonGap + continueButton.getMeasuredWidth() > available;
    } else {
      stackButtons = false;
    }
    if (stackButtons) {
      actions.setOrientation(LinearLayout.VERTICAL);
      LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      startParams.bottomMargin = HandheldUi.dp(activity, 4);
      actions.addView(startOver, startParams);
      actions.addView(continueButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // These focus links rely on the ids that command assigns, so D-pad moves between the buttons
      // along the axis they are laid out on.
      startOver.setNextFocusDownId(continueButton.getId());
      continueButton.setNextFocusUpId(startOver.getId());
    } else {
      LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(-2, -2, 1);
      startParams.setMarginEnd(buttonGap);
      actions.addView(startOver, startParams);
      actions.addView(continueButton, new LinearLayout.LayoutParams(-2, -2, 1));
      startOver.setNextFocusRightId(continueButton.getId());
      continueButton.setNextFocusLeftId(startOver.getId());
    }
    // On handheld, the body scrolls when it is taller than the window. The ScrollView itself takes
    // no focus, so focus lands on the buttons.
    if (handheld) {
      ScrollView scroll = new ScrollView(activity);
      scroll.setFocusable(false);
      scroll.addView(body);
      dialog.setContentView(scroll);
    } else {
      dialog.setContentView(body);
    }
    Window window = dialog.getWindow();
    HandheldUi.fitDialog(activity, window);
    // A transparent window background leaves only the rounded body background visible.
    window.setBackgroundDrawable(new ColorDrawable(0));
    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    window.setDimAmount(0.68f);
    window.setGravity(Gravity.CENTER);
    dialog.show();
    window.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
    if (handheld) {
      // Recomputes the handheld width from the current HandheldUi.width. The content width is
      // floored at 1 here, whereas the first pass floors it at 0. The step then resizes the cover,
      // remeasures the buttons, switches the row's orientation and resizes the window.
      Runnable relayout = () -> {
        int available = HandheldUi.width(activity) - 24;
        int nextWidth = HandheldUi.dp(activity, Math.min(620, Math.max(1, available)));
        int nextContentWidth = Math.max(1, nextWidth - padding * 3);
        int nextCoverWidth = Math.round(nextContentWidth * 0.29f);
        LinearLayout.LayoutParams nextCoverParams = (LinearLayout.LayoutParams) cover.getLayoutParams();
        nextCoverParams.width = nextCoverWidth;
        cover.setLayoutParams(nextCoverParams);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        startOver.measure(unspecified, unspecified);
        continueButton.measure(unspecified, unspecified);
        boolean vertical = startOver.getMeasuredWidth() + buttonGap + continueButton.getMeasuredWidth() > nextContentWidth - nextCoverWidth;
        actions.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Stacked buttons fill the width with weight 0; side-by-side buttons wrap their text and
        // split the leftover space through weight 1.
        LinearLayout.LayoutParams startParams = new LinearLayout.LayoutParams(vertical ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, vertical ? 0 : 1);
        startParams.bottomMargin = vertical ? HandheldUi.dp(activity, 4) : 0;
        startParams.setMarginEnd(vertical ? 0 : buttonGap);
        startOver.setLayoutParams(startParams);
        continueButton.setLayoutParams(new LinearLayout.LayoutParams(vertical ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, vertical ? 0 : 1));
        window.setLayout(nextWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
      };
      relayout.run();
      HandheldOrientation.follow(activity, window, relayout);
    }
    // In touch mode on handheld, no button is given focus, so neither shows the focused
    // background. Otherwise Continue starts focused as the default choice.
    if (!handheld || !continueButton.isInTouchMode()) continueButton.requestFocus();
    // Opens the frame cache and film library from the app's cache and files directories, then asks
    // the resume entry for a preview. Any exception, or a null preview, leaves the placeholder.
    // The bitmap is applied on the UI thread only if the dialog is still showing and the activity
    // is alive.
    FutureTask<Void> coverLoad = new FutureTask<>(() -> {
      FrameCache covers;
      try {
        covers = FrameCache.open(activity.getCacheDir(), FilmLibrary.open(activity.getFilesDir()));
        Bitmap preview = resume.preview(activity, covers);
        if (preview != null) activity.runOnUiThread(() -> { if (dialog.isShowing() && !activity.isDestroyed()) cover.setImageBitmap(preview); });
      } catch (Exception ignored) {
      }
      return null;
    });
    // A cancelled dialog is also dismissed, so this listener interrupts the load on both buttons
    // and cancel.
    dialog.setOnDismissListener(ignored -> coverLoad.cancel(true));
    new Thread(coverLoad, "resume-cover").start();
  }

  /**
   * The label passes through UiTexts.text. On handheld, the primary button keeps a resting card
   * background. Focus swaps in the highlighted card, and losing focus restores the resting card,
   * or no background for the other button.
   */
  private static TextView command(Activity activity, String label, boolean primary, Runnable action) {
    TextView view = new TextView(activity);
    view.setId(View.generateViewId());
    view.setText(UiTexts.text(activity, label));
    view.setTextColor(CinemaTheme.TEXT);
    view.setTextSize(18);
    view.setGravity(Gravity.CENTER);
    view.setMinimumHeight(HandheldUi.dp(activity, 44));
    HandheldUi.touchTarget(view);
    view.setPadding(HandheldUi.dp(activity, 10), HandheldUi.dp(activity, 4), HandheldUi.dp(activity, 10), HandheldUi.dp(activity, 4));
    view.setFocusable(true);
    view.setOnClickListener(ignored -> action.run());
    if (primary && HandheldUi.enabled(activity)) view.setBackground(CinemaTheme.card(false));
    view.setOnFocusChangeListener((ignored, focused) -> view.setBackground(focused ? CinemaTheme.card(true) : (primary && HandheldUi.enabled(activity) ? CinemaTheme.card(false) : null)));
    return view;
  }

  private ResumeDialog() {}
}
