/*
 * An annotation whose shape is a polyline, built once into a Path that the overlay strokes at the
 * stored width.
 */
package com.lantarex.annotations;

import android.graphics.Path;

class LineSequenceAnnotation extends Annotation {

  private int width;
  private Path path;

  private LineSequenceAnnotation(long ownerId, int colour, boolean applyByBlending, int width, float[] points) {
    super(AnnotationType.LINE_SEQUENCE, ownerId, colour, applyByBlending);
    this.width = width;

    path = new Path();
    path.moveTo(points[0], points[1]);

    // points holds flat x,y pairs and needs at least one pair. For example, {0,0, 10,0, 10,5}
    // moves to (0,0) and then adds two segments.
    for(int i = 2; i < points.length; i=i+2) {
      path.lineTo(points[i], points[i + 1]);
    }
  }

  public int getWidth() {
    return width;
  }

  public Path getPath() {
    return path;
  }
}
