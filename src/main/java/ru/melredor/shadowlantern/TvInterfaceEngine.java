/*
 * Answers layout and behaviour questions for the library, home screen and playback panel, choosing
 * between two configuration sources. When HandheldUi.enabled is true, answers come from bundled
 * JSON assets such as ui/interactions.json, which is validated by its schema string and cached.
 * Otherwise they come from the UiModel plan's policy, surface, header and partition entries. Fixed
 * Java lists also build library commands and plans. Missing or malformed configuration is turned
 * into IllegalStateException rather than a default, except where opt lookups on the plan yield
 * empty strings.
 */
package ru.melredor.shadowlantern;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TvInterfaceEngine {
    /**
     * Shared across threads through the synchronized accessor and loaded on first use. After a
     * failed load it stays null, so the next call tries the asset again.
     */
    private static JSONObject interactions;
    private static synchronized JSONObject interactions(Context context) {
        if (interactions == null) {
            try (InputStream input = context.getAssets().open("ui/interactions.json")) {
                var document = new JSONObject(TheatrePackage.text(input));
                if (!"teny-ui-interactions-1".equals(document.getString("schema"))) throw new IllegalStateException("Interaction schema");
                interactions = document;
            } catch (Exception exception) {
                throw new IllegalStateException("В сборке нет модели взаимодействий.", exception);
            }
        }
        return interactions;
    }
    /**
     * Returns the region focus should jump to, or an empty string for no jump. Nothing is returned
     * unless seatSide is true. The plan branch reads optional keys, so absent entries give an
     * empty result. The interactions branch uses getters, so absent keys throw.
     */
    static String libraryTransition(Context context, String source, String direction, boolean leading, boolean seatSide) {
        if (!seatSide) return "";
        if (!HandheldUi.enabled(context)) {
            // The plan's rules name the header, so a menu source is treated as the header.
            if ("menu".equals(source)) source = "header";
            var policy = UiModel.object(UiModel.object(UiModel.plan(context), "policy"), "source_navigation");
            if ("sources".equals(source) && ("right".equals(direction) || "back".equals(direction))) return policy.optString("right_or_back");
            // A leading left press jumps to sources only from a region listed in left_edge_from;
            // any other source gets no jump.
            if ("left".equals(direction) && leading) {
                JSONArray regions = UiModel.array(policy, "left_edge_from");
                for (int index = 0; index < regions.length(); index++) if (regions.optString(index).equals(source)) return "sources";
            }
            return "";
        }
        try {
            var policy = interactions(context).getJSONObject("library");
            if ("sources".equals(source)) {
                JSONArray events = policy.getJSONArray("source_return_events");
                for (int index = 0; index < events.length(); index++) if (events.getString(index).equals(direction)) return policy.getString("source_return_target");
            }
            if ("left".equals(direction) && leading) {
                JSONArray regions = policy.getJSONArray("source_entry_regions");
                for (int index = 0; index < regions.length(); index++) if (regions.getString(index).equals(source)) return "sources";
            }
            return "";
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }
    /**
     * Reads library.navigation.<key>.label from the interactions asset; an unknown key throws
     * instead of returning a blank label.
     */
    static String libraryNavigationLabel(Context context, String key) {
        try {
            return interactions(context).getJSONObject("library").getJSONObject("navigation").getJSONObject(key).getString("label");
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }
    /**
     * Looks up the behaviour by enum constant name, such as CONTINUE. The plan branch yields an
     * empty string for an unlisted role, while the handheld branch throws.
     */
    static String panelBehavior(Context context, Transport role) {
        try {
            return HandheldUi.enabled(context) ? interactions(context).getJSONObject("playback").getString(role.name()) : UiModel.object(UiModel.object(UiModel.object(UiModel.plan(context), "policy"), "playback"), "control_behavior").optString(role.name());
        } catch (JSONException exception) { throw new IllegalStateException(exception); }
    }
    /**
     * True only when the plan's playback policy says exactly restore_prior_play_state; this reads
     * the plan whatever the handheld setting.
     */
    static boolean restorePlaybackOnPanelClose(Context context) {
        return "restore_prior_play_state".equals(UiModel.object(UiModel.object(UiModel.plan(context), "policy"), "playback").optString("close_panel"));
    }
    /**
     * True when the configured slot for active conditions is choices.trailing, read from the
     * interactions asset on handheld and from the plan geometry otherwise.
     */
    static boolean inlineConditions(Context context) {
        try {
            return HandheldUi.enabled(context) ? "choices.trailing".equals(interactions(context).getJSONObject("library").getString("conditions_slot")) : "choices.trailing".equals(UiModel.geometry(context).optString("active_conditions"));
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }
    /**
     * Off handheld, the speechVolume field of the plan's sound_item config is turned into an
     * object with min, max and keyboard_step, the last copied from the field's step. If that field
     * is absent, or on handheld, the volume property comes from the interactions asset.
     */
    static JSONObject volumeProperty(Context context) {
        if (!HandheldUi.enabled(context)) {
            for (var item : UiModel.objects(UiModel.array(UiModel.object(UiModel.object(UiModel.plan(context), "config"), "sound_item"), "fields"))) if ("speechVolume".equals(item.optString("id"))) {
                var property = new JSONObject();
                try {
                    return property.put("min", item.getInt("min")).put("max", item.getInt("max")).put("keyboard_step", item.getInt("step"));
                } catch (JSONException exception) { throw new IllegalStateException(exception); }
            }
        }
        try { return interactions(context).getJSONObject("properties").getJSONObject("volume"); }
        catch (JSONException exception) { throw new IllegalStateException(exception); }
    }
    /**
     * Returns home section roles in display order. Off handheld, they follow the plan's home body:
     * known block types map to update, sections, resume and news, and unknown types are skipped,
     * so the list may be shorter than four.
     */
    static List<String> home(Context context) {
        if (!HandheldUi.enabled(context)) {
            var result = new ArrayList<String>();
            for (var block : UiModel.objects(UiModel.array(UiModel.surface(context, "home"), "body"))) {
                String type = block.optString("type");
                if ("notice".equals(type)) result.add("update");
                else if ("portals".equals(type)) result.add("sections");
                else if ("resume_grid".equals(type)) result.add("resume");
                else if ("news_block".equals(type)) result.add("news");
            }
            return result;
        }
        try (InputStream source = context.getAssets().open("client-notifications.json")) {
            var document = new JSONObject(TheatrePackage.text(source));
            // The asset is rejected if its schema differs or if runtime_reorder is true, since the
            // order returned here is fixed.
            if (!"teny-client-notifications-1".equals(document.getString("schema")) || document.getBoolean("runtime_reorder")) throw new IllegalStateException("Home policy");
            var order = new ArrayList<String>();
            JSONArray keys = document.getJSONArray("home_order");
            for (int index = 0; index < keys.length(); index++) order.add(keys.getString(index));
            // Exactly four entries whose set equals the four roles means each role appears once,
            // with no duplicates.
            if (order.size() != 4 || !new HashSet<>(order).equals(new HashSet<>(Arrays.asList("update", "sections", "resume", "news")))) throw new IllegalStateException("Home roles");
            return order;
        } catch (Exception exception) {
            throw new IllegalStateException("В сборке нет плана главной.", exception);
        }
    }
    static final class HomeCommand {
        final String id, title, action;
        /**
         * Each of id, title and action_ref is required; getString throws when one is missing or
         * null.
         */
        HomeCommand(JSONObject item) throws JSONException {
            id = item.getString("id");
            title = item.getString("title");
            action = item.getString("action_ref");
        }
    }
    static List<HomeCommand> homeCommands(Context context) {
        try (InputStream source = context.getAssets().open("ui/home-commands.json")) {
            var document = new JSONObject(TheatrePackage.text(source));
            if (!"teny-home-commands-1".equals(document.getString("schema"))) throw new IllegalStateException("Home command schema");
            var result = new ArrayList<HomeCommand>();
            JSONArray commands = document.getJSONArray("commands");
            for (int index = 0; index < commands.length(); index++) {
                var command = commands.getJSONObject(index);
                // A command marked device.tv is dropped only on handheld; every other command is
                // kept in asset order.
                if (!"device.tv".equals(command.optString("availability")) || !HandheldUi.enabled(context)) result.add(new HomeCommand(command));
            }
            return result;
        } catch (Exception exception) {
            throw new IllegalStateException("В сборке нет команд главной.", exception);
        }
    }
    enum Role { SCOPE, COLLECTION, SEARCH, REFINE, STATUS_FILTER, SETTINGS, INSPECT, OPEN, RETURN, MODE, AUDIO, TEXT }
    /**
     * Declaration order sets the handheld playback panel order used by transport.
     */
    enum Transport { RETURN, CONTINUE, REHEARSE, MODE, AUDIO, TEXT, VIEW, PARAMETERS }
    static final class LibraryView {
        final String id, label;
        LibraryView(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }
    static final class Command {
        final String id, label;
        final Role role;
        Command(String id, Role role) { this(id, role, ""); }
        Command(String id, Role role, String label) {
            this.id = id;
            this.role = role;
            this.label = label;
        }
    }
    /**
     * Sorts commands into header, locations and content lists. reserveLocations is never set by
     * the builders here.
     */
    static final class LibraryPlan {
        final List<Command> header = new ArrayList<>(), locations = new ArrayList<>(), content = new ArrayList<>();
        boolean reserveLocations;
    }
    static List<Command> library(boolean catalogAvailable, boolean syncedCatalog) {
        return library(catalogAvailable, syncedCatalog, false);
    }

    /**
     * Defaults allWorksVisible to syncedCatalog.
     */
    static List<Command> library(boolean catalogAvailable, boolean syncedCatalog, boolean hasCollections) {
        return library(catalogAvailable, syncedCatalog, hasCollections, syncedCatalog);
    }

    /**
     * with_sound sits right after catalog when the catalog is available, otherwise after the
     * refine commands. For example, no catalog with a synced catalog and no collections gives
     * device, usb, favorites, search, topics, with_sound, all_works, kids, settings.
     */
    static List<Command> library(boolean catalogAvailable, boolean syncedCatalog, boolean hasCollections, boolean allWorksVisible) {
        var result = new ArrayList<Command>();
        if (catalogAvailable) result.add(new Command("catalog", Role.SCOPE));
        if (catalogAvailable && syncedCatalog) result.add(new Command("with_sound", Role.STATUS_FILTER));
        for (var id : new String[] {"device", "usb", "favorites"}) result.add(new Command(id, Role.SCOPE));
        result.add(new Command("search", Role.SEARCH));
        result.add(new Command("topics", Role.REFINE));
        if (hasCollections) result.add(new Command("collections", Role.REFINE));
        if (syncedCatalog && !catalogAvailable) result.add(new Command("with_sound", Role.STATUS_FILTER));
        if (allWorksVisible) {
            result.add(new Command("all_works", Role.COLLECTION));
            result.add(new Command("kids", Role.COLLECTION));
        }
        result.add(new Command("settings", Role.SETTINGS));
        return result;
    }
    /**
     * COLLECTION and the inspect, open, return and playback roles are not primary.
     */
    static boolean primaryLibraryCommand(Role role) {
        return role == Role.SCOPE || role == Role.SEARCH || role == Role.REFINE || role == Role.STATUS_FILTER || role == Role.SETTINGS;
    }
    /**
     * Film and slides sections add artist and year to the hint; unknown sections get the general
     * one.
     */
    static String searchHint(String section) {
        if ("figures".equals(section)) return "Название фигуры";
        if ("film".equals(section) || "slides".equals(section)) return "Название, автор, художник или год";
        return "Название или автор";
    }
    /**
     * Takes only the scope, search and settings commands from library. Search is followed by a
     * filters command, and status filters and refine entries such as topics are dropped. Content
     * is rebuilt separately, so it is empty unless allWorksVisible.
     */
    static LibraryPlan libraryPlan(boolean catalogAvailable, boolean syncedCatalog, boolean hasCollections, boolean allWorksVisible) {
        var commands = library(catalogAvailable, syncedCatalog, hasCollections, allWorksVisible);
        var result = new LibraryPlan();
        for (var command : commands) {
            if (command.role == Role.SCOPE) result.locations.add(command);
            else if (command.role == Role.SEARCH) {
                result.header.add(command);
                result.header.add(new Command("filters", Role.REFINE));
            } else if (command.role == Role.SETTINGS) result.header.add(command);
        }
        if (allWorksVisible) {
            for (var id : new String[] {"all_works", "kids", "topics"}) result.content.add(new Command(id, Role.COLLECTION));
            if (syncedCatalog) result.content.add(new Command("with_sound", Role.COLLECTION));
        }
        return result;
    }
    /**
     * Off handheld, the header comes from the plan's library header without home and back; search
     * and settings keep their roles and every other item becomes REFINE.
     */
    static LibraryPlan libraryPlan(Context context, String area, boolean catalogAvailable, boolean syncedCatalog, boolean hasCollections, boolean allWorksVisible) {
        if (HandheldUi.enabled(context)) return libraryPlan(catalogAvailable, syncedCatalog, hasCollections, allWorksVisible);
        var result = new LibraryPlan();
        for (var item : UiModel.header(context, "library")) {
            String id = item.optString("id");
            if ("home".equals(id) || "back".equals(id)) continue;
            result.header.add(new Command(id, "search".equals(id) ? Role.SEARCH : "settings".equals(id) ? Role.SETTINGS : Role.REFINE, item.optString("title")));
        }
        for (var item : UiModel.areas(context)) {
            if (!catalogAvailable && "catalog".equals(item.optString("id"))) continue;
            result.locations.add(new Command(item.optString("id"), Role.SCOPE, item.optString("title")));
        }
        // The hands area has no content partitions here; its views come from handsViews.
        if (!"hands".equals(area)) {
            for (var item : UiModel.partitions(context, area)) {
                String id = item.optString("id");
                if ("sound".equals(id)) id = "with_sound";
                // Because && binds tighter than ||, each clause skips one partition: kids without
                // all works visible, with_sound without a synced catalog, and collections without
                // collections.
                if ("kids".equals(id) && !allWorksVisible || "with_sound".equals(id) && !syncedCatalog || "collections".equals(id) && !hasCollections) continue;
                result.content.add(new Command(id, Role.COLLECTION, item.optString("title")));
            }
        }
        return result;
    }
    static List<LibraryView> handsViews() {
        return Arrays.asList(new LibraryView("show", "Спектакли"), new LibraryView("bank", "Фигуры"), new LibraryView("lesson", "Обучение"));
    }
    /**
     * Off handheld, ids and titles come from the plan's hands partitions, in plan order.
     */
    static List<LibraryView> handsViews(Context context) {
        if (HandheldUi.enabled(context)) return handsViews();
        var result = new ArrayList<LibraryView>();
        for (var item : UiModel.partitions(context, "hands")) result.add(new LibraryView(item.optString("id"), item.optString("title")));
        return result;
    }
    /**
     * Orders commands by the Transport declaration and skips roles missing from the map.
     */
    static <T> List<T> transport(Map<Transport, T> commands) {
        var result = new ArrayList<T>();
        for (var role : Transport.values()) {
            T command = commands.get(role);
            if (command != null) result.add(command);
        }
        return result;
    }
    /**
     * Off handheld, the order follows the panel surface's body ids through the id-to-role table. A
     * listed id whose role has no command is skipped, and an id listed twice adds its command
     * twice.
     */
    static <T> List<T> transport(Context context, Map<Transport, T> commands) {
        if (HandheldUi.enabled(context)) return transport(commands);
        var result = new ArrayList<T>();
        var ids = new HashMap<String, Transport>();
        ids.put("play", Transport.CONTINUE);
        ids.put("mode", Transport.MODE);
        ids.put("sound", Transport.AUDIO);
        ids.put("captions", Transport.TEXT);
        ids.put("rehearse", Transport.REHEARSE);
        ids.put("hands_view", Transport.VIEW);
        ids.put("view_options", Transport.PARAMETERS);
        for (var action : UiModel.objects(UiModel.array(UiModel.surface(context, "panel"), "body"))) {
            var role = ids.get(action.optString("id"));
            T command = commands.get(role);
            if (command != null) result.add(command);
        }
        // Return always goes last, whatever the panel layout says.
        T back = commands.get(Transport.RETURN);
        if (back != null) result.add(back);
        return result;
    }
    /**
     * One column per 208 pixels, clamped to two through five: 1000 gives 4, 300 gives 2 and 1920
     * gives 5.
     */
    static int libraryColumns(int width) {
        return Math.max(2, Math.min(5, width / 208));
    }
    /**
     * One entry per letter of the alphabet string in order, followed by A–Z and # buckets.
     */
    static List<String> libraryInitials() {
        var result = new ArrayList<String>();
        for (char letter : "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ".toCharArray()) result.add(String.valueOf(letter));
        result.add("A–Z");
        result.add("#");
        return result;
    }
    /**
     * Uses a 16:9 height from the column width less 16, capped at 168. Width 1000 gives 4 columns,
     * so (250 − 16) × 9 / 16 = 131, and width 1920 gives 207, which is capped to 168.
     */
    static int coverHeight(int width) {
        return Math.min(168, (width / libraryColumns(width) - 16) * 9 / 16);
    }

    /**
     * Only static members are used, so instances are never created.
     */
    private TvInterfaceEngine() { }
}
