/*
 * Runnable base class that carries a text fixed at construction and readable through getText.
 */
package org.zenvevex.neshan.tools;

public abstract class KeyedRunnable implements Runnable {
    private final String text;

    public KeyedRunnable(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
