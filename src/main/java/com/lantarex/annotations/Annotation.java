/*
 * Holds what every drawn annotation shares: its kind, owner id, colour and whether it blends with
 * the pixels beneath. Subclasses add the shape, and the overlay switches on the kind to cast and
 * draw it.
 */
package com.lantarex.annotations;

class Annotation {

  public enum AnnotationType {
    LINE_SEQUENCE;

    // returns all values, indexed by their ordinals
    public static final AnnotationType[] values = AnnotationType.values();
  }

  private AnnotationType type;
  private long ownerId;
  private int colour;
  private boolean applyByBlending;

  Annotation(AnnotationType type, long ownerId, int colour, boolean applyByBlending) {
    this.type = type;
    this.ownerId = ownerId;
    this.colour = colour;
    this.applyByBlending = applyByBlending;
  }

  public AnnotationType getType() {
    return type;
  }

  public long getOwnerId() {
    return ownerId;
  }

  public int getColour() {
    return colour;
  }

  public boolean applyByBlending() {
    return applyByBlending;
  }
}
