/*
 * Loads, imports and parses Markdown shadow-play scripts kept as .md files in a private app
 * folder. list() reads each saved file through read() and parse(), skipping any that fail, then
 * puts built-in plays first and sorts each group by Russian collation of the title. add() copies a
 * picked document into the folder under a random id, or under the id of a matching user play, and
 * returns the parsed play only after the bytes are committed. parse() turns the text into a title
 * and an ordered list of Scene values, each checked by scene().
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class HandPlay {
    /**
     * Largest script read() accepts, in bytes: exactly 65,536 bytes passes, one byte more fails.
     */
    private static final int LIMIT = 65_536;
    private static final String ASSETS = "hand-plays";
    final String id, title;
    /**
     * Wrapped unmodifiable in the constructor, so the parsed scene list cannot be changed through
     * this field.
     */
    final List<Scene> scenes;

    private HandPlay(String id, String title, List<Scene> scenes) {
        this.id = id;
        this.title = title;
        this.scenes = Collections.unmodifiableList(scenes);
    }

    /**
     * Built-in plays carry ids with the preset: prefix; list() sorts them first and add() never
     * reuses their id for an import.
     */
    boolean builtIn() {
        return id.startsWith("preset:");
    }

    static List<HandPlay> list(Context context) {
        var plays = new ArrayList<HandPlay>();
        // listFiles returns null when the folder is missing or unreadable, which the null check
        // treats as no saved plays.
        File[] files = folder(context).listFiles((d, name) -> name.endsWith(".md"));
        if (files != null) {
            for (var file : files) {
                // The file name becomes the id, so an add() that reuses this id overwrites this
                // same file.
                try (InputStream input = new FileInputStream(file)) {
                    plays.add(parse(file.getName(), read(input)));
                } catch (IOException exception) {
                    Log.w("HandPlay", "Cannot open saved play", exception);
                }
            }
        }
        var collator = Collator.getInstance(new Locale("ru"));
        // Example: imported plays titled Б and А plus a preset titled Я sort as Я, А, Б.
        plays.sort((a, b) -> a.builtIn() == b.builtIn()
                ? collator.compare(a.title, b.title)
                : a.builtIn() ? -1 : 1);
        return plays;
    }

    static HandPlay add(Context context, Uri document, List<HandPlay> existing)
            throws IOException {
        byte[] bytes;
        try (var input = context.getContentResolver().openInputStream(document)) {
            // openInputStream can return null, which is turned into an IOException with a
            // user-facing message.
            if (input == null) throw new IOException("Не удалось открыть файл.");
            bytes = read(input);
        }
        // Parsing before anything is written means an invalid document leaves the folder
        // untouched.
        var play = parse(UUID.randomUUID() + ".md", bytes);
        for (var item : existing) {
            // A user play with the same title, ignoring case, keeps its id, so the new file
            // replaces the old one instead of adding a duplicate.
            if (!item.builtIn() && item.title.equalsIgnoreCase(play.title)) {
                play = new HandPlay(item.id, play.title, play.scenes);
                break;
            }
        }
        var folder = folder(context);
        // The second isDirectory check covers the folder appearing between the first check and a
        // failed mkdirs.
        if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("Не удалось создать папку сценариев.");
        }
        AtomicFile target = new AtomicFile(new File(folder, play.id));
        FileOutputStream output = target.startWrite();
        try {
            // The original bytes, BOM included, are stored rather than a rebuilt script, so list()
            // later re-parses them under the same rules.
            output.write(bytes);
            target.finishWrite(output);
            return play;
        } catch (IOException exception) {
            // failWrite drops the partial write and keeps any previous file, then the error goes
            // on to the caller.
            target.failWrite(output);
            throw exception;
        }
    }

    private static File folder(Context context) {
        return new File(context.getFilesDir(), ASSETS);
    }

    private static byte[] read(InputStream input) throws IOException {
        var output = new ByteArrayOutputStream();
        var buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
            // The size check runs before each chunk is kept, so an oversized stream fails without
            // buffering the excess.
            if (output.size() + read > LIMIT) {
                throw new IOException("Сценарий Markdown должен быть меньше 64 КиБ.");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    static HandPlay parse(String id, byte[] bytes) throws IOException {
        // A fresh decoder reports malformed UTF-8 as a CharacterCodingException, an IOException,
        // instead of inserting replacement characters.
        String text = StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(bytes)).toString();
        String source = text.startsWith("\uFEFF") ? text.substring(1) : text;
        // Trimming removes leading blank lines so the title heading is lines[0]; the split accepts
        // both LF and CRLF endings.
        String[] lines = source.trim().split("\\r?\\n");
        // At least one line after the title is required, and the title after "# " must not be
        // blank.
        if (lines.length < 2 || !lines[0].startsWith("# ")
                || lines[0].substring(2).trim().isEmpty()) {
            throw new IOException("Первая строка сценария должна быть «# Название спектакля».");
        }
        var scenes = new ArrayList<Scene>();
        String title = null, direction = "";
        int figure = -1;
        var lyric = new StringBuilder();
        for (int index = 1; index < lines.length; index++) {
            String line = lines[index].trim();
            // A new heading flushes the previous scene and resets figure, direction and text, so
            // nothing carries over between scenes.
            if (line.startsWith("## ")) {
                if (title != null) scenes.add(scene(title, figure, direction, lyric));
                title = line.substring(3).trim();
                lyric.setLength(0);
                figure = -1;
                direction = "";
            } else if (title == null) {
                if (!line.isEmpty()) {
                    throw new IOException("Начните сцену строкой «## Название сцены».");
                }
            } else if (line.startsWith("Фигура:")) {
                // 7 is the length of the Фигура: prefix; the rest names the figure.
                String name = line.substring(7).trim();
                figure = -1;
                // The figure is the index into Stories.HANDS matched ignoring case; an unmatched
                // name throws.
                for (int choice = 0; choice < Stories.HANDS.length; choice++) {
                    if (Stories.HANDS[choice].equalsIgnoreCase(name)) figure = choice;
                }
                if (figure == -1) {
                    throw new IOException("Доступные фигуры: птица, заяц и собака.");
                }
            } else if (line.startsWith("Ремарка:")) {
                // Direction is optional and a later Ремарка: line replaces an earlier one.
                direction = line.substring(8).trim();
            } else {
                // Every other line, blank ones included, joins the text with a newline, keeping
                // paragraph breaks; outer blank lines are trimmed in scene().
                lyric.append(line).append('\n');
            }
        }
        // The last scene has no following heading, so it is flushed here.
        if (title != null) scenes.add(scene(title, figure, direction, lyric));
        if (scenes.isEmpty()) throw new IOException("Добавьте хотя бы одну сцену.");
        return new HandPlay(id, lines[0].substring(2).trim(), scenes);
    }

    private static Scene scene(String title, int figure, String direction,
                               StringBuilder lyric) throws IOException {
        // Direction may be empty; title, a chosen figure and non-blank text are required.
        if (title.isEmpty() || figure < 0 || lyric.toString().trim().isEmpty()) {
            throw new IOException("Для каждой сцены укажите название, фигуру и текст.");
        }
        return new Scene(title, figure, direction, lyric.toString().trim());
    }

    static final class Scene {
        final String name, direction, text;
        final int figure;

        Scene(String name, int figure, String direction, String text) {
            this.name = name;
            this.figure = figure;
            this.direction = direction;
            this.text = text;
        }
    }
}
