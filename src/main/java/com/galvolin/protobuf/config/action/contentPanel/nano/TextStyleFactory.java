/*
 * Integer codes for text style, covering the 0 to 4 range that text panel parsing keeps.
 */
package com.galvolin.protobuf.config.action.contentPanel.nano;

public interface TextStyleFactory {
  public static final int NORMAL = 0;
  public static final int BOLD = 1;
  public static final int ITALIC = 2;
  public static final int UNDERLINE = 3;
  public static final int STRIKETHROUGH = 4;
}
