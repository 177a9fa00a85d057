/*
 * Plain result holder for one analysed frame: face region, presence and per-eye openness.
 */
package zallenix.zfacelive;

import zallenix.base.Rect;

public class ZFaceInfo {
    public Rect region;
    public boolean detectedFace;
    public boolean leftEyeOpen;
    public boolean rightEyeOpen;
    public float leftEyeValue;
    public float rightEyeValue;
}
