/*
 * Integer codes for button size, matching the values button parsing keeps.
 */
package com.galvolin.protobuf.config.action.contentPanel.nano;

public interface ButtonSizeFactory {
  public static final int MEDIUM = 0;
  public static final int LARGE = 1;
  public static final int SMALL = 2;
}
