/*
 * Holds the message log and table counters of one extraction. The setters overwrite the counts
 * rather than add to them, so the caller keeps the running totals.
 */
package com.pelvelin.sourcebuilder;

import java.util.ArrayList;

/**
 * Progress of an extraction: its messages, and the total and processed numbers of tables.
 */
public class ExtractStatus {
  private final ArrayList<String> messages = new ArrayList<String>();
  private int totalTables, processedTables;

  public void addMessage(String msg) {
    messages.add(msg);
  }

  /**
   * Returns the field itself, so messages added through this list also show up here.
   */
  public ArrayList<String> getMessages() {
    return messages;
  }

  public int getTotalTables() {
    return totalTables;
  }

  public void setTotalTables(int totalTables) {
    this.totalTables = totalTables;
  }

  public int getProcessedTables() {
    return processedTables;
  }

  public void setProcessedTables(int processedTables) {
    this.processedTables = processedTables;
  }
}
