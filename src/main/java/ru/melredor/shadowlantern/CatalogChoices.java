/*
 * Opens a full-screen dialog for choosing one collection or rubric from a list. It dismisses
 * itself, then passes the chosen id to the consumer, or "" from the "all" button. The top row
 * holds the title, the "all" button and header commands described by UiModel. Below it sits a grid
 * whose column count fits the screen width. Card backgrounds are repainted on selection and focus
 * changes to show the focused cell. Closing the dialog returns focus to whatever view had it
 * before.
 */
package ru.melredor.shadowlantern;

import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Full-screen grid for choosing a catalogue collection or rubric. */
final class CatalogChoices {
    /**
     * id is what gets reported on selection and matched against selected. collection is used only
     * to bind collection images and is null from the three-argument constructor.
     */
    static final class Item {
        final String id, title, detail;
        final JSONObject collection;
        Item(String id, String title, String detail) {
            this(id, title, detail, null);
        }
        Item(String id, String title, String detail, JSONObject collection) {
            this.id = id;
            this.title = title;
            this.detail = detail;
            this.collection = collection;
        }
    }

    /**
     * collection switches both the UiModel group ("collection" or "topics") and the image binder;
     * an empty selected means nothing is chosen yet.
     */
    static Dialog show(TvActivity activity, String kind, boolean collection, String title,
                       String selected, List<Item> items, Consumer<String> selection) {
        String group = collection ? "collection" : "topics";
        JSONObject spec = UiModel.surface(activity, group);
        JSONObject body = UiModel.body(activity, group, "choice_grid");
        String card = body.optString("role");
        // Handheld devices keep the status bar; other devices get the fullscreen theme.
        Dialog dialog = new Dialog(activity, HandheldUi.enabled(activity)
                ? android.R.style.Theme_Material_NoActionBar
                : android.R.style.Theme_Material_NoActionBar_Fullscreen);
        // Captured before the dialog takes focus, so the dismiss listener can hand focus back.
        View previous = activity.getCurrentFocus();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int safeX = UiModel.device(activity, "safe_x", 24);
        int safeY = UiModel.device(activity, "safe_y", 18);
        root.setPadding(activity.dp(safeX), activity.dp(safeY),
                activity.dp(safeX), activity.dp(safeY));
        root.setBackground(CinemaTheme.background());
        root.setTag("catalog-choice:" + group);
        ModelHeaderLayout heading = new ModelHeaderLayout(activity);
        TextView heroText = activity.text(title, 27);
        heroText.setTypeface(Typeface.SERIF);
        heading.addView(heroText, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView all = activity.button(collection ? "Все" : "Все рубрики",
                () -> {
                    dialog.dismiss();
                    selection.accept("");
                });
        TvActivity.markChoice(all, collection ? "Все" : "Все рубрики",
                selected.isEmpty());
        heading.addView(all, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        UiModel.trace(all, body);
        // Only "back" and "home" references are bound; any other throws while the dialog is being
        // built. Back cancels the dialog, so the consumer is never called.
        for (JSONObject spec_header : UiModel.header(activity, group)) {
            String reference = spec_header.optString("action_ref");
            Runnable action;
            if (reference.equals("back")) action = dialog::cancel;
            else if (reference.equals("home")) action = () -> {
                    dialog.dismiss();
                    MediaNavigation.home(activity, kind);
                };
            else throw new IllegalStateException(
                    "Unbound catalogue choice command: " + reference);
            TextView command = activity.button(spec_header.optString("title"), action);
            command.setTag("catalog-choice:command:" + spec_header.optString("id"));
            UiModel.trace(command, spec_header);
            AppIcons.attach(command, spec_header.optString("id"));
            LinearLayout.LayoutParams commandParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            commandParams.leftMargin = activity.dp(UiModel.device(activity, "gap", 14));
            heading.addView(command, commandParams);
        }
        root.addView(heading, new LinearLayout.LayoutParams(
                -1, LinearLayout.LayoutParams.WRAP_CONTENT));

        GridView grid = MediaCards.grid(activity, false);
        int gap = UiModel.device(activity, "gap", 14);
        int minWidth = UiModel.device(activity, "choice_min_card", 240);
        // Example: screenWidthDp 960 with safe_x 24 gives 912. With gap 14 and minimum card 240,
        // (912+14)/(240+14) = 3, so columns = max(2, min(4, 3)) = 3. Narrow screens still get 2
        // columns.
        int screen = activity.getResources().getConfiguration().screenWidthDp - safeX * 2;
        int byWidth = (screen + gap) / (minWidth + gap);
        int columns = Math.max(2, Math.min(spec.optInt("columns", 4), byWidth));
        grid.setNumColumns(columns);
        grid.setTag("catalog-choice:grid");
        UiModel.trace(grid, body);
        root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Item item = items.get(position);
                boolean highlighted = item.id.equals(selected);
                LinearLayout cell = MediaCards.card(activity, item.title
                                + (highlighted ? "  ✓" : ""),
                        item.detail, null, grid.hasFocus()
                                && grid.getSelectedItemPosition() == position);
                UiModel.trace(cell, body);
                cell.setTag("catalog-choice:" + item.id);
                ImageView image = (ImageView) cell.getChildAt(0);
                CatalogResources resources = CatalogResources.get(activity);
                if (collection) resources.bindCollection(kind, item.collection, image);
                else resources.bindRubric(kind, item.id, image);
                return cell;
            }
        });
        // Repaints only the cells on screen: child i sits at adapter position
        // getFirstVisiblePosition() + i, and only the focused grid shows a highlighted card.
        Runnable fillFocus = () -> {
            int focused = grid.getSelectedItemPosition();
            for (int i = 0; i < grid.getChildCount(); i++) {
                grid.getChildAt(i).setBackground(UiModel.card(activity, card,
                        grid.hasFocus() && focused == grid.getFirstVisiblePosition() + i));
            }
        };
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                fillFocus.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                fillFocus.run();
            }
        });
        grid.setOnFocusChangeListener((view, focused) -> fillFocus.run());
        grid.setOnItemClickListener((parent, view, position, id) -> {
            String value = items.get(position).id;
            dialog.dismiss();
            selection.accept(value);
        });
        // Focus is restored only if the earlier view is still attached, covering dismiss, cancel
        // and item clicks alike.
        dialog.setOnDismissListener(ended -> {
            if (previous != null && previous.isAttachedToWindow()) previous.requestFocus();
        });

        dialog.setContentView(root);
        dialog.show();
        dialog.getWindow().setLayout(-1, -1);
        HandheldUi.fitDialog(activity, dialog.getWindow());
        // Focus the selected item, or "All" when nothing is selected.
        if (items.isEmpty() || selected.isEmpty()) all.requestFocus();
        else {
            // The first item whose id matches is selected; if none matches, the grid still has
            // focus with its default selection.
            grid.requestFocus();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id.equals(selected)) {
                    grid.setSelection(i);
                    break;
                }
            }
        }
        return dialog;
    }

    private CatalogChoices() {}
}
