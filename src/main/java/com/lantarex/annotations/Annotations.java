/*
 * Holds the whole current annotation array. Publishers swap in a new array, and readers such as
 * the overlay's onDraw get the latest one.
 */
package com.lantarex.annotations;

class Annotations {

  private static volatile Annotation[] annotations = new Annotation[] {};
  private static final Object lock = new Object();

  static Annotation[] getAnnotations() {
    synchronized(lock) {
      return annotations;
    }
  }

  static void publishAnnotations(Annotation[] newAnnotations) {
    synchronized(lock) {
      annotations = newAnnotations;
    }
  }

}
