/*
 * Route step stored as a Place at the origin, adding a point index and a distance in meters.
 */
package unnamed;

public final class Step extends Place {

    public int pointIndex;
    public int meters;

    public Step() {
        super(0.0F,0f);
    }

    public final String toString(){
        return "Segment....ptIdx:"+this.pointIndex+"\n"
                +"..meters:"+this.meters+"\n..Description:"+super.description+"\n";
    }

}
