/*
 * MIDlet entry point that publishes itself as a static instance, builds the MainCanvas engine and
 * saves through it when destroyed. It also serves strings loaded from a resource that holds a
 * count followed by that many UTF strings.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    public static String[] texts;
    private MainCanvas engine;

    public GameMidlet() {
        // Set before MainCanvas is constructed, so code in that constructor already sees instance.
        instance = this;
        engine = new MainCanvas(this);
    }

    public final void startApp() {
    }

    public final void pauseApp() {
        if (engine != null) {
            MainCanvas.pendingResume = true;
        }
    }

    public final void destroyApp(boolean b) {
        engine.saveData(0);
        MainCanvas.running = false;
    }

    public static final void loadTexts(String resourcePath) {
        // A failed read is swallowed, so texts keeps its old value or holds nulls after the last
        // string read.
        try {
            InputStream is = instance.getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);
            texts = new String[dis.readInt()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception ex) {
        }
    }

    public static final String getText(int textIndex) {
        // Needs a loaded table; an index past its end returns a marker string instead of throwing.
        if (textIndex < texts.length) {
            return texts[textIndex];
        }
        return "No text: " + textIndex;
    }

    public static final String getFormattedText(int textIndex, String[] params) {
        String result = getText(textIndex);
        if (params.length == 1) {
            result = replacePlaceholder(result, "%U", params[0]);
        } else {
            // Each pass replaces only the first remaining %U, so "%U of %U" with {"3","5"} gives
            // "3 of 5".
            for (int i = 0; i < params.length; i++) {
                result = replacePlaceholder(result, "%U", params[i]);
            }
        }
        return result;
    }

    public static final String replacePlaceholder(String text, String placeholder, String value) {
        int idx = 0;
        String result = text;
        if ((idx = text.indexOf(placeholder)) != -1) {
            result = text.substring(0, idx) + value + text.substring(idx + placeholder.length());
        }
        return result;
    }
}
