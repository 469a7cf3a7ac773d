/*
 * Shows a list of project news, or a single article whose id can arrive in the "newsId" intent
 * extra. While resumed, it observes ProjectNews and asks for a due refresh, and it redraws the
 * list on change only when no article is open. Articles render Markdown. Their links open a
 * browser on handheld devices and a QR screen otherwise, and on non-handheld devices the links are
 * also offered as selectable rows.
 */
package ru.melredor.shadowlantern;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;

import java.util.LinkedHashSet;
import java.util.Set;

import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Link;
import org.commonmark.node.Node;

/** Shows the cached list first, then renders and opens one selected article. */
public final class ProjectNewsActivity extends TvActivity {
    private ProjectNews news;
    private String opened = "";
    /**
     * Notifications that arrive while an article is open are ignored, so a background refresh
     * never replaces the article being read.
     */
    private final Runnable changed = () -> {
        if (opened.isEmpty()) showList();
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        news = ProjectNews.get(this);
        // An id that matches no cached item falls back to the list in show.
        opened = getIntent().getStringExtra("newsId");
        if (opened == null) opened = "";
        show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered before check, so completion of the refresh it may start is
        // not missed.
        news.observe(changed);
        news.check(false);
    }

    @Override
    protected void onPause() {
        news.forget(changed);
        super.onPause();
    }

    private void show() {
        // Linear search by id; the first match is opened.
        for (ProjectNews.Item item : news.items()) if (item.id.equals(opened)) {
            article(item);
            return;
        }
        opened = "";
        showList();
    }

    private void showList() {
        page("Новости проекта", "", true);
        // With no items, shows loading while a check runs, then either the error or an empty-list
        // message.
        if (news.items().isEmpty()) rows.addView(text(news.busy() ? "Загрузка новостей…"
                : news.error().isEmpty() ? "Новостей нет." : news.error(), 18));
        for (ProjectNews.Item item : news.items()) {
            // Unread items get a marker after the title. opened is set before article, because
            // article marks the item read, and the resulting change notification must already see
            // an open article.
            TextView row = option(item.title + (news.unread(item) ? " · " + UiTexts.text(this, "Новое") : ""), () -> {
                opened = item.id;
                article(item);
            });
            row.setTextSize(21);
            if (!item.summary.isEmpty()) rows.addView(text(item.summary, 17));
        }
        // A failed refresh with cached items still shows the error below the list.
        if (!news.items().isEmpty() && !news.error().isEmpty()) rows.addView(text(news.error(), 15));
    }

    private void article(ProjectNews.Item item) {
        page("Новости проекта", "");
        // Marking read posts a change notification, which the changed runnable ignores because an
        // article is open.
        news.read(item);
        rows.addView(text(item.title, 28));
        TextView body = text("", 20);
        body.setLineSpacing(dp(5), 1.15f);
        Markwon markwon = Markwon.builder(this).usePlugin(new AbstractMarkwonPlugin() {
            @Override
            public void configureConfiguration(MarkwonConfiguration.Builder builder) {
                // Taps on rendered links go through openLink, so the same scheme and user-info
                // checks apply.
                builder.linkResolver((view, destination) -> openLink(item, destination));
            }
        }).build();
        markwon.setMarkdown(body, item.body);
        rows.addView(body);
        // Without handheld UI the Markdown is parsed again, and each distinct link destination in
        // document order becomes a selectable row.
        if (!HandheldUi.enabled(this)) {
            Node document = markwon.parse(item.body);
            Set<String> destinations = new LinkedHashSet<>();
            document.accept(new AbstractVisitor() {
                @Override
                public void visit(Link link) {
                    destinations.add(link.getDestination());
                    super.visit(link);
                }
            });
            for (String destination : destinations) {
                String link = item.link(destination);
                // Destinations that do not resolve to an allowed link get no row.
                if (!link.isEmpty()) option(link, () -> openLink(item, destination));
            }
        }
        startOfPage();
    }

    private void openLink(ProjectNews.Item item, String destination) {
        String resolved = item.link(destination);
        if (resolved.isEmpty()) return;
        // Without handheld UI the link is shown as a QR code instead of opening a browser.
        if (!HandheldUi.enabled(this)) {
            startActivity(LinkQrActivity.intent(this, "Новости проекта", resolved));
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(resolved)));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, UiTexts.text(this, "Нет приложения для открытия ссылки."), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from an article returns to the list; back from the list leaves the screen.
        if (!opened.isEmpty()) {
            opened = "";
            showList();
        } else super.onBackPressed();
    }
}
