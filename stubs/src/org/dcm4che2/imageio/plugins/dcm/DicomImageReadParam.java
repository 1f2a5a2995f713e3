/*
 * Stand-in for dcm4che2's DICOM read parameters (dcm4che2 is not on Maven Central).
 * dcmToJpeg only casts the reader's default parameters to this type.
 */
package org.dcm4che2.imageio.plugins.dcm;

import javax.imageio.ImageReadParam;

/**
 * Lacks dcm4che2's windowing setters.
 */
public class DicomImageReadParam extends ImageReadParam {
}
