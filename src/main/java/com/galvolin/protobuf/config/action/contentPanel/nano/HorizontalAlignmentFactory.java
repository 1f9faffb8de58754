/*
 * Integer codes for horizontal alignment, the 0 to 2 range panels keep.
 */
package com.galvolin.protobuf.config.action.contentPanel.nano;

public interface HorizontalAlignmentFactory {
  public static final int CENTER = 0;
  public static final int LEFT = 1;
  public static final int RIGHT = 2;
}
