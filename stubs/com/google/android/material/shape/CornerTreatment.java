// Stand-in for Material Components' com.google.android.material.shape.CornerTreatment (not
// served as a jar): how a corner of a shape is drawn.
package com.google.android.material.shape;

public class CornerTreatment {
}
