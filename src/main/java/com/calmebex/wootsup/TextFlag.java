/*
 * Holds a text string with a boolean flag, both set only by a constructor; the one-argument
 * constructor leaves the flag false.
 */
package com.calmebex.wootsup;

class TextFlag {
    private String text;
    private boolean flagged;

    TextFlag(String text) {
        this.text = text;
    }

    TextFlag(String text, boolean flagged) {
        this.text = text;
        this.flagged = flagged;
    }

    String getText() {
        return text;
    }

    boolean isFlagged() {
        return flagged;
    }
}
