/*
 * Mutable holder that bundles an android Path with the iPoint arrays behind it and its drawing
 * settings: a thickness, a two-line flag, a picto index and a mode. Setters store the references
 * they are given, so the Path and list stay shared with the caller, and unset fields stay null, 0
 * or false.
 */
package obdetro.cordova.obdetro;

import android.graphics.Path;

import java.util.List;

public class PathContainer {
    private Path path;
    private List<iPoint[]> lines;
    private int Thinkness;
    private boolean isTwoLine;
    private int pictoIndice;
    private int mode;

    public Path getPath() {
        return path;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    public List<iPoint[]> getLines() {
        return lines;
    }

    public void setLines(List<iPoint[]> lines) {
        this.lines = lines;
    }

    public int getThinkness() {
        return Thinkness;
    }

    public void setThinkness(int thinkness) {
        Thinkness = thinkness;
    }

    public boolean isTwoLine() {
        return isTwoLine;
    }

    public void setTwoLine(boolean twoLine) {
        isTwoLine = twoLine;
    }

    public int getPictoIndice() {
        return pictoIndice;
    }

    public void setPictoIndice(int pictoIndice) {
        this.pictoIndice = pictoIndice;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
