/*
 * Holds a message as an ordered list of parts, each one text optionally carrying a command, a run
 * flag and hover text. The factory methods create a message with one part, and the append methods
 * add more parts to that same mutable instance. parts() gives a read-only view, and plain() joins
 * only the text of the parts, dropping commands and hovers.
 */
package codes.castled.allium.portable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Tiny rich-text carrier made of plain, clickable and hoverable parts. */
public final class NativeText {
    public static final class Part {
        public final String text;
        public final String command;
        public final boolean run;
        public final String hover;

        Part(String text, String command, boolean run, String hover) {
            // A null text becomes the empty string, so plain() never appends "null".
            this.text = text == null ? "" : text;
            this.command = command;
            this.run = run;
            this.hover = hover;
        }
        /**
         * A part counts as interactive when it has either a command or a hover text.
         */
        public boolean interactive() {
            return command != null || hover != null;
        }
    }

    private final List<Part> parts = new ArrayList<>();

    public static NativeText of(String text) {
        return new NativeText().append(text);
    }
    public static NativeText running(String text, String command, String hover) {
        return new NativeText().append(text, command, true, hover);
    }
    public static NativeText suggesting(String text, String command, String hover) {
        return new NativeText().append(text, command, false, hover);
    }

    public NativeText append(String text) {
        parts.add(new Part(text, null, false, null));
        return this;
    }
    public NativeText append(String text, String command, boolean run, String hover) {
        parts.add(new Part(text, command, run, hover));
        return this;
    }
    public List<Part> parts() {
        // The view is read-only but live: parts appended later show up in it.
        return Collections.unmodifiableList(parts);
    }
    public String plain() {
        final StringBuilder out = new StringBuilder();
        for (Part part : parts) out.append(part.text);
        return out.toString();
    }
}
