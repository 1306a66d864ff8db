package com.selmero.common.model;

import java.util.ArrayList;
import java.util.List;

public class NoGpuAdvice {
    /**
     * An entry is either plain text or a hyperlink; toString shows any non-null text and then
     * ignores the link fields.
     */
    public static class Entry {
        public String text;
        public String hyperlinkText;
        public String hyperlinkUrl;
        public boolean bold;

        public Entry() {
        }

        public Entry(String text) {
            this.text = text;
        }

        public Entry(String hyperlinkText, String hyperlinkUrl) {
            this.hyperlinkText = hyperlinkText;
            this.hyperlinkUrl = hyperlinkUrl;
        }

        /**
         * Returns this so it can be chained straight after a constructor.
         */
        public Entry bold() {
            this.bold = true;
            return this;
        }

        @Override
        public String toString() {
            return text != null ? text : hyperlinkText + "[" + hyperlinkUrl + "]";
        }
    }

    public List<Entry> entries = new ArrayList<>();

    /**
     * Each label becomes its own entry, in order; calling it with no labels adds nothing.
     */
    public NoGpuAdvice addLabels(String... s) {
        for (String s1 : s) {
            entries.add(new Entry(s1));
        }
        return this;
    }

    public NoGpuAdvice addHyperlink(String text, String url) {
        entries.add(new Entry(text, url));
        return this;
    }

    public NoGpuAdvice addEntry(Entry e) {
        entries.add(e);
        return this;
    }

    @Override
    public String toString() {
        return "NoGpuAdvice{" + entries +
                '}';
    }
}
