/*
 * Acts either as the film player or as the home screen, chosen once in onCreate from the start
 * intent. In the player role it forwards lifecycle, key, back, result and save calls to
 * FilmPlayer. In the home role show rebuilds the page from the blocks TvInterfaceEngine lists, on
 * creation, on a new intent, on an update or news change, and on resume when recent playback
 * changed. Resume-card previews load on one background thread and are set on the UI thread.
 */
package ru.melredor.shadowlantern;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's start and home screen: the update notice, the section portals, the resume grid and
 * the news, in the order of the UI plan. Started with a film to play (FilmPlayerActivity), it is
 * the film player instead.
 */
public class LanternActivity extends TvActivity {
    /**
     * KINDS and ART are parallel arrays, so index i pairs a kind with its art; the order also
     * fixes the card order in sections and resume.
     */
    private static final String[] KINDS = {"film", "slides", "theatre", "hands"};
    private static final int[] ART = {LanternArt.FILM, LanternArt.SLIDES, LanternArt.PLAY, LanternArt.HAND};
    /**
     * A single thread loads the previews one at a time; onDestroy shuts it down.
     */
    private final ExecutorService previews = Executors.newSingleThreadExecutor();
    /**
     * Held as one instance, so forget removes the very observer that observe registered.
     */
    private final Runnable changed = this::show;
    /**
     * The recent-playback stamp of the last build, compared in onResume.
     */
    private String shownStamp = "";
    /** Set in the player role; the home's parts then stay unused. */
    private FilmPlayer film;
    /** The home's opener of the resume grid's archive copies. */
    private FilmOpener opener;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The player role returns early, so it has no opener and no observers.
        if (player()) {
            film = new FilmPlayer(this, state);
            return;
        }
        // Status reports from the opener are ignored.
        opener = new FilmOpener(this, status -> {});
        AppUpdates.get(this).observe(changed);
        ProjectNews.get(this).observe(changed);
        show();
    }

    /** The player role is taken when the intent names a film. */
    private boolean player() {
        Intent intent = getIntent();
        // Any one of the three extras selects the player.
        return intent.hasExtra("savedFilm") || intent.hasExtra("savedFilmPath") || intent.hasExtra("onlineFilm");
    }

    /** MediaNavigation.home comes back here with showHome or homeOrigin. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets sections read the new homeOrigin.
        setIntent(intent);
        show();
    }

    @Override protected void onResume() {
        super.onResume();
        if (film != null) {
            film.resume();
            return;
        }
        // Reached only in the home role, where opener exists.
        opener.resume();
        // Playback remembered elsewhere changes the resume grid.
        if (!shownStamp.equals(RecentPlayback.stamp(this))) show();
    }

    @Override protected void onPause() {
        if (film != null) film.pause();
        super.onPause();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // The film gets the key first; otherwise normal dispatch handles it.
        return film != null && film.key(event) || super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed() {
        // Back goes to the film first, and the activity handles it only when the film declines.
        if (film == null || !film.back()) super.onBackPressed();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        if (film != null) film.save(state);
        super.onSaveInstanceState(state);
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // In the home role, only the install-permission request is handled, and its answer goes
        // back to AppUpdates.
        if (film != null) film.result(code, result, data);
        else if (code == AppUpdates.INSTALL_PERMISSION) AppUpdates.get(this).returnFromSettings(this);
    }

    @Override protected void onDestroy() {
        if (film != null) film.close();
        else opener.close();
        // Removing the observers keeps the update and news singletons from holding this activity.
        AppUpdates.get(this).forget(changed);
        ProjectNews.get(this).forget(changed);
        previews.shutdownNow();
        super.onDestroy();
    }

    private void show() {
        // Taken before the page is built, so onResume compares against what is on screen.
        shownStamp = RecentPlayback.stamp(this);
        page("Главная", "");
        // TvActivity's "Главная" action goes home by closing this screen, which here is the app.
        View home = findViewById(android.R.id.content).findViewWithTag("header:home");
        // Removed because going home from here would close the app.
        if (home != null) ((ViewGroup) home.getParent()).removeView(home);
        for (TvInterfaceEngine.HomeCommand command : TvInterfaceEngine.homeCommands(this))
            headerAction(command.title, () -> command(command.action)).setTag("home:command:" + command.id);
        // Blocks appear in the engine's order, and unknown block names are skipped.
        for (String block : TvInterfaceEngine.home(this)) {
            switch (block) {
                case "update": update(); break;
                case "sections": sections(); break;
                case "resume": resume(); break;
                case "news": news(); break;
                default: break;
            }
        }
    }

    private void command(String action) {
        switch (action) {
            case "global_search": startActivity(new Intent(this, GlobalSearchActivity.class).putExtra("query", "")); break;
            case "project_news": startActivity(new Intent(this, ProjectNewsActivity.class)); break;
            case "app_settings": startActivity(new Intent(this, AppSettingsActivity.class)); break;
            // An action with no binding fails immediately.
            default: throw new IllegalStateException("Unbound home command " + action);
        }
    }

    private void update() {
        AppUpdates updates = AppUpdates.get(this);
        // Hidden when the settings hide it or no update is pending.
        if (!AppUpdateSettings.visible(this) || !updates.hasUpdate()) return;
        option(updates.homeTitle(), () -> updates.show(this)).setTag("home:update");
    }

    private void sections() {
        LinearLayout portals = row();
        // homeOrigin names the section just left; that section's card takes focus.
        String origin = getIntent().getStringExtra("homeOrigin");
        for (int index = 0; index < KINDS.length; index++) {
            String kind = KINDS[index];
            HomePreview frame = new HomePreview(this, dp(180));
            LanternArt art = new LanternArt(this, ART[index], 0, 0);
            art.fillPreview();
            frame.addView(art, new ViewGroup.LayoutParams(-1, -1));
            LinearLayout card = card("section_entry", UiTexts.text(this, MediaNavigation.title(kind)), frame,
                    () -> startActivity(MediaNavigation.enter(this, kind)));
            card.setTag("home:section:" + kind);
            portals.addView(card, weighted());
            // Posted so focus is requested once the card is attached.
            if (kind.equals(origin)) card.post(card::requestFocus);
        }
        rows.addView(portals);
    }

    private void resume() {
        Map<String, RecentPlayback.Resume> resumes = RecentPlayback.read(this);
        // With nothing to resume, not even the heading is added.
        if (resumes.isEmpty()) return;
        rows.addView(text("Продолжить просмотр", 20));
        LinearLayout grid = row();
        // One thumbnail cache serves all preview tasks.
        FrameCache thumbnails = FrameCache.open(getCacheDir(), FilmLibrary.open(getFilesDir()));
        for (String kind : KINDS) {
            // At most one card per kind, in KINDS order; stored kinds missing from KINDS are not
            // shown.
            RecentPlayback.Resume resume = resumes.get(kind);
            if (resume == null) continue;
            ImageView cover = new ImageView(this);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(110)));
            LinearLayout card = card("resume_entry", resume.title + "\n" + resume.positionLabel(this), cover,
                    () -> RecentPlayback.chooseStart(this, resume, again -> open(kind, resume, again), () -> {}));
            card.setTag("home:resume:" + kind);
            grid.addView(card, weighted());
            // The preview loads off the UI thread; only setting the image runs on it.
            previews.execute(() -> {
                try {
                    Bitmap preview = resume.preview(this, thumbnails);
                    if (preview != null) runOnUiThread(() -> cover.setImageBitmap(preview));
                } catch (Exception unavailable) {
                    // The card keeps its empty cover.
                }
            });
        }
        rows.addView(grid);
    }

    private void open(String kind, RecentPlayback.Resume resume, boolean again) {
        // The first source present wins: archive copy, local file, hands package, theatre
        // production, and otherwise just the section.
        if (resume.archive != null) {
            if (again) opener.resumeCopy(resume.archive); else opener.openCopy(resume.archive);
        } else if (resume.local != null) {
            startActivity(MediaShelf.open(this, resume.local).putExtra(RecentPlayback.EXTRA_RESUME, again));
        } else if (resume.hands != null) {
            startActivity(new Intent(this, HandsLibraryActivity.class).putExtra("contentKind", kind)
                    .putExtra("handsShelf", resume.hands.kind).putExtra("handsCollection", resume.collection)
                    .putExtra("handsOpen", resume.hands.key()).putExtra(RecentPlayback.EXTRA_RESUME, again));
        } else if (resume.production != null) {
            startActivity(MediaNavigation.enter(this, kind).putExtra("theatreOpen", resume.production.toString())
                    .putExtra(RecentPlayback.EXTRA_RESUME, again));
        } else {
            startActivity(MediaNavigation.enter(this, kind));
        }
    }

    private void news() {
        if (!AppUpdateSettings.newsVisible(this)) return;
        ProjectNews news = ProjectNews.get(this);
        List<ProjectNews.Item> items = news.items();
        if (items.isEmpty()) return;
        // Unread items are counted over the whole list, though only the first three are shown.
        int unread = 0;
        for (ProjectNews.Item item : items) if (news.unread(item)) unread++;
        rows.addView(text(unread > 0 ? UiTexts.text(this, "Новости") + " · " + unread : "Новости", 20));
        for (ProjectNews.Item item : items.subList(0, Math.min(3, items.size()))) {
            String mark = news.unread(item) ? " · " + UiTexts.text(this, "Новое") : "";
            TextView row = option(item.title + mark, () -> startActivity(
                    new Intent(this, ProjectNewsActivity.class).putExtra("newsId", item.id)));
            row.setText(item.title + mark);
            row.setTag("home:news:" + item.id);
        }
    }

    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        // Compact screens stack the cards vertically.
        row.setOrientation(HandheldUi.compact(this) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(8), 0, dp(8));
        return row;
    }

    private LinearLayout.LayoutParams weighted() {
        boolean vertical = HandheldUi.compact(this);
        // Horizontally, width 0 with weight 1 splits the row equally; vertically, each card fills
        // the width without weight.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(vertical ? -1 : 0, -2, vertical ? 0 : 1);
        params.setMargins(dp(6), dp(6), dp(6), dp(6));
        return params;
    }

    /** A focusable card: a picture above its label (shown as given), drawn with the plan's card profile. */
    private LinearLayout card(String role, String label, View picture, Runnable action) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(8), dp(8), dp(8), dp(8));
        card.setFocusable(true);
        card.setClickable(true);
        card.setBackground(UiModel.card(this, role, false));
        // The card's background follows focus.
        card.setOnFocusChangeListener((view, focused) -> card.setBackground(UiModel.card(this, role, focused)));
        card.setOnClickListener(view -> action.run());
        card.addView(picture);
        TextView title = contentText(label, 17);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        card.addView(title);
        HandheldUi.touchTarget(card);
        return card;
    }
}
