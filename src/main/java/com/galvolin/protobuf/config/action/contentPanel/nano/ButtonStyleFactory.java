/*
 * Integer codes for button style; button parsing keeps exactly these two.
 */
package com.galvolin.protobuf.config.action.contentPanel.nano;

public interface ButtonStyleFactory {
  public static final int RAISED = 0;
  public static final int FLAT = 1;
}
