/*
 * Per-pad settings held in parallel arrays indexed by pad number. A preset is built one of three
 * ways: from file names, ready at once; blank for a pad count, with default fadeouts and tempo; or
 * from raw resource ids. The last two start not ready until setReady is called. Getters and
 * setters index straight into the arrays, and toJson writes them out with pads numbered from 1.
 */
package com.melvatia.drumpadmachine.kit;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

/**
 * A kit of pad settings: one entry per pad number in each array. Samples are either files
 * (downloaded presets and the dev preset) or raw resources (built-in kits).
 */
public class Preset {
    /** Colour names in SoundEngine's padColorRes order, as the presets config names them. */
    public static final String[] COLOR_NAMES = {"blue", "purple", "green", "yellow", "red"};

    private String name;
    private String id;
    private String[] filenames;
    private int[] sampleResIds;
    private byte[] colors;
    private boolean[] stops;
    private boolean[] loops;
    private int[] chokes;
    private int[] fadeouts;
    private int tempo;
    private boolean ready;
    private boolean fromRawResources;

    /**
     * The arrays are stored as given, so later changes by the caller show through. They all need
     * the same length, because toJson walks every array by colors.length.
     */
    public Preset(String name, String id, String[] filenames, byte[] colors, boolean[] stops,
                  boolean[] loops, int[] chokes, int[] fadeouts, int tempo) {
        this.name = name;
        this.id = id;
        this.filenames = filenames;
        this.colors = colors;
        this.stops = stops;
        this.loops = loops;
        this.chokes = chokes;
        this.fadeouts = fadeouts;
        this.tempo = tempo;
        this.ready = true;
        this.fromRawResources = false;
    }

    /**
     * Blank kit: no files, colour 0, no stop, loop or choke, tempo 120 and every fadeout 125, then
     * marked not ready.
     */
    public Preset(String name, String id, int padCount) {
        this(name, id, new String[padCount], new byte[padCount], new boolean[padCount],
                new boolean[padCount], new int[padCount], new int[padCount], 120);
        for (int i = 0; i < padCount; i++) {
            fadeouts[i] = 125;
        }
        this.ready = false;
    }

    public Preset(String name, String id, int[] sampleResIds, byte[] colors, boolean[] stops,
                  boolean[] loops, int[] chokes, int[] fadeouts, int tempo) {
        // filenames gets a fresh null-filled array sized to the resource count, so getFileName
        // returns null for each pad until setPadSample fills it.
        this(name, id, new String[sampleResIds.length], colors, stops, loops, chokes, fadeouts, tempo);
        this.sampleResIds = sampleResIds;
        this.ready = false;
        this.fromRawResources = true;
    }

    public String getId() {
        return id;
    }

    public byte getColor(int pad) {
        return colors[pad];
    }

    public boolean isStopOnRelease(int pad) {
        return stops[pad];
    }

    public boolean isLooped(int pad) {
        return loops[pad];
    }

    public int getChoke(int pad) {
        return chokes[pad];
    }

    /**
     * @return the numbers of the pads in the given choke group
     */
    public Iterable<Integer> getChokeGroup(int choke) {
        // Scans every pad, so choke 0, the default, groups every pad left unset. For example,
        // chokes [0,2,2] with choke 2 gives [1,2].
        ArrayList<Integer> group = new ArrayList<>();
        for (int i = 0; i < chokes.length; i++) {
            if (chokes[i] == choke) group.add(i);
        }
        return group;
    }

    /**
     * @return the pad's fadeout
     */
    public int getFadeout(int pad) {
        return fadeouts[pad];
    }

    public String getFileName(int pad) {
        return filenames[pad];
    }

    public int getSampleResId(int pad) {
        // sampleResIds only exists for presets built from raw resources.
        return sampleResIds[pad];
    }

    public boolean isFromRawResources() {
        return fromRawResources;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setTempo(int tempo) {
        this.tempo = tempo;
    }

    public void setPadSample(int pad, String path) {
        filenames[pad] = path;
    }

    public void setPadColorNum(int pad, byte colorNum) {
        colors[pad] = colorNum;
    }

    public void setPadStopOnRelease(int pad, boolean stopOnRelease) {
        stops[pad] = stopOnRelease;
    }

    public void setPadLooped(int pad, boolean looped) {
        loops[pad] = looped;
    }

    public void setPadChoke(int pad, int choke) {
        chokes[pad] = choke;
    }

    /**
     * The preset in the presets config form, with "files" keyed "1" to "n".
     *
     * @param fileNamesOnly true to give each sample by its file name alone, as a preset's zip holds
     *                      it; false to keep the full path, as loadPreset("-1") reads it back
     */
    public JSONObject toJson(boolean fileNamesOnly) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("tempo", tempo);
        JSONObject files = new JSONObject();
        // Walks colors.length pads, and pad i is stored under key i+1, so pad 0 becomes "1".
        for (int i = 0; i < colors.length; i++) {
            JSONObject file = new JSONObject();
            String filename = filenames[i];
            // A null name stays null, and JSONObject.put with a null value removes the key, so a
            // pad without a sample has no filename entry.
            if (filename != null && fileNamesOnly) filename = new File(filename).getName();
            file.put("filename", filename);
            // The stored byte indexes COLOR_NAMES, so it must be between 0 and 4.
            file.put("color", COLOR_NAMES[colors[i]]);
            // stopOnRelease is written as the string "1" or "0", while looped is written as a JSON
            // boolean.
            file.put("stopOnRelease", stops[i] ? "1" : "0");
            file.put("looped", loops[i]);
            file.put("choke", chokes[i]);
            files.put(Integer.toString(i + 1), file);
        }
        json.put("files", files);
        return json;
    }
}
