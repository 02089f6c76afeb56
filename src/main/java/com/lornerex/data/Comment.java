/*
 * Mutable holder for a log's comment text; LogEntry edits it in place.
 */
package com.lornerex.data;

public class Comment {
  private String text;

  public Comment(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }
}
