/*
 * Minimal voice card: its id, text content and source, as strings.
 */
package com.ralvelin.lanroza.model;

public class VoiceCard {
    public String card_id;
    public String content;
    public String source;
}
