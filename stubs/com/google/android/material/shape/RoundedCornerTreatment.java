// Stand-in for Material Components' com.google.android.material.shape.RoundedCornerTreatment
// (not served as a jar): a corner drawn as a quarter circle.
package com.google.android.material.shape;

public class RoundedCornerTreatment extends CornerTreatment {
}
