package com.lornerex.data;

public class Measurement {
  private String label;
  private int score;
  private int count;

  /**
   * The argument order is label, count, score, so count comes before score.
   */
  public Measurement(String label, int count, int score) {
    this.label = label;
    this.score = score;
    this.count = count;
  }

  public int getScore() {
    return score;
  }

  public void setScore(int score) {
    this.score = score;
  }

  public String getLabel() {
    return label;
  }

  public int getCount() {
    return count;
  }
}
