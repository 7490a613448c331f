// Stand-in for M3G (JSR-184) javax.microedition.m3g.Graphics3D, which MicroEmulator lacks. It
// renders nothing; getProperties() reports the least the M3G specification lets a renderer
// offer.
package javax.microedition.m3g;

import java.util.Hashtable;

public class Graphics3D {

    private Graphics3D() {
    }

    public static Hashtable getProperties() {
        Hashtable p = new Hashtable();
        p.put("supportAntialiasing", Boolean.FALSE);
        p.put("supportTrueColor", Boolean.FALSE);
        p.put("supportDithering", Boolean.FALSE);
        p.put("supportMipmapping", Boolean.FALSE);
        p.put("supportPerspectiveCorrection", Boolean.FALSE);
        p.put("supportLocalCameraLighting", Boolean.FALSE);
        p.put("maxLights", new Integer(8));
        p.put("maxViewportWidth", new Integer(256));
        p.put("maxViewportHeight", new Integer(256));
        p.put("maxViewportDimension", new Integer(256));
        p.put("maxTextureDimension", new Integer(256));
        p.put("maxSpriteCropDimension", new Integer(256));
        p.put("maxTransformsPerVertex", new Integer(2));
        p.put("numTextureUnits", new Integer(1));
        return p;
    }
}
