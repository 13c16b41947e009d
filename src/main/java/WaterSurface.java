/*
 * Builds the arrow's vertices once in local space, with x across, z along and y left at zero, then
 * projects them into short coordinate arrays. computeProjection tilts by heightAngle, bends by
 * spin (more toward the far end), turns by sideAngle, adds the base point and drops 10 fraction
 * bits. The same arrays are passed to the polygon nodes of two groups, this one and a separate
 * shadow group, so detach, recompute, markAllDirty and collectVisible each repeat the call on
 * shadowBand. animate changes the angles from keys, a swing or a spin gauge, and marks both groups
 * dirty.
 */
import java.util.Vector;

/**
 * The shot-aiming arrow: a segmented strip drawn as two bands of polygons, the arrow and its flat
 * shadow; it is projected again when its angles change.
 */
public final class WaterSurface extends NodeGroup implements LayerItem {
    private int segments = 6;
    int spin;
    int heightAngle;
    int sideAngle;
    private int lengthFixed;
    private int baseX;
    private int baseY;
    private int baseZ;
    private boolean aiming;
    private int spinStep;
    private int minHeight;
    private int maxHeight;
    private int heightStep;
    private boolean swinging;
    private int swingPeriod;
    private int swingCounter;
    private int swingStep;
    int minAmp;
    int maxAmp;
    boolean spinning;
    private Vector shadowNodes;
    private NodeGroup shadowBand;
    private int[] vertexX;
    private int[] vertexY;
    private int[] vertexZ;
    private int[] rotatedX;
    private int[] rotatedY;
    private int[] rotatedZ;
    private short[][] segmentIndices;
    private short[][] arrowPolygons;
    private short[][] shadowPolygons;

    public WaterSurface(int baseX, int baseY, int baseZ, short length, short halfWidth, int variant, int topColor, int bottomColor, int shadowColor, int heightAngle, int sideAngle) {
        super(6);
        this.lengthFixed = length << 10;
        this.baseX = baseX;
        this.baseY = baseY;
        this.baseZ = baseZ;
        this.heightAngle = heightAngle;
        this.sideAngle = sideAngle;
        int vertexSlots = ((this.segments << 1) + 3) * 3;
        this.vertexX = new int[vertexSlots];
        this.vertexY = new int[vertexSlots];
        this.vertexZ = new int[vertexSlots];
        this.rotatedX = new int[vertexSlots];
        this.rotatedY = new int[vertexSlots];
        this.rotatedZ = new int[vertexSlots];
        this.segmentIndices = new short[this.segments][];
        this.arrowPolygons = new short[this.segments][];
        this.shadowPolygons = new short[this.segments][];
        // E.g. length 100 and halfWidth 4 give a head length of 20 and body steps of 80 / 6 = 13
        // units. The body edges then sit at z 0, 13, ... 65, the head base 8 units back at 57 with
        // half width 10, and the tip at 77.
        short headLength = (short) (halfWidth * 5);
        int z = 0;
        int segmentLength = (length - headLength) / this.segments << 10;
        int halfWidthFixed = halfWidth << 10;
        int headFixed = headLength << 10;
        int vertex = 0;
        int segment;
        // Quads along the body, two vertices per step
        for (segment = 0; segment < this.segments - 1; ++segment) {
            // Body segment s joins vertices 2s to 2s+3, its near and far pairs, and stores four
            // points of three shorts each.
            int first = segment + segment;
            this.segmentIndices[segment] = new short[]{(short) first, (short) (first + 1), (short) (first + 2), (short) (first + 3)};
            this.arrowPolygons[segment] = new short[12];
            this.shadowPolygons[segment] = new short[12];
            this.vertexX[vertex] = halfWidthFixed;
            this.vertexZ[vertex++] = z;
            this.vertexX[vertex] = -halfWidthFixed;
            this.vertexZ[vertex++] = z;
            z += segmentLength;
        }
        // The last segment is a triangular head
        int headFirst = segment + segment + 2;
        // After the loop, segment equals segments minus one, so the head joins vertices 12, 13 and
        // 14 for six segments; these come after the last body pair at 10 and 11.
        this.segmentIndices[segment] = new short[]{(short) headFirst, (short) (headFirst + 1), (short) (headFirst + 2)};
        this.arrowPolygons[segment] = new short[9];
        this.shadowPolygons[segment] = new short[9];
        this.vertexX[vertex] = halfWidthFixed;
        this.vertexZ[vertex++] = z;
        this.vertexX[vertex] = -halfWidthFixed;
        this.vertexZ[vertex++] = z;
        // 8192 is 8 units in the 10-bit fixed point and pulls the head base back into the body.
        z -= 8192;
        this.vertexX[vertex] = headFixed >> 1;
        this.vertexZ[vertex++] = z;
        this.vertexX[vertex] = -(headFixed >> 1);
        this.vertexZ[vertex++] = z;
        this.vertexZ[vertex] = z + headFixed;
        this.computeProjection();
        this.buildBand(this, this.arrowPolygons, topColor, bottomColor);
        this.shadowNodes = new Vector(this.segments);
        this.shadowBand = new NodeGroup(this.segments);
        this.buildBand(this.shadowBand, this.shadowPolygons, shadowColor, shadowColor);
        this.markAllDirty();
    }

    // Adds one polygon per segment, blending the color from start to end
    private void buildBand(NodeGroup group, short[][] polygons, int startColor, int endColor) {
        int startA = startColor >>> 24;
        int startR = startColor >> 16 & 255;
        int startG = startColor >> 8 & 255;
        int startB = startColor & 255;
        int endA = endColor >>> 24;
        int endR = endColor >> 16 & 255;
        int endG = endColor >> 8 & 255;
        int endB = endColor & 255;
        // Channels step in 10-bit fixed point over the segments, so the end color itself is never
        // reached: red going from 0 to 255 gives 0, 42, 85, 127, 170 and 212.
        int stepA = (endA - startA << 10) / this.segments;
        int stepR = (endR - startR << 10) / this.segments;
        int stepG = (endG - startG << 10) / this.segments;
        int stepB = (endB - startB << 10) / this.segments;
        int a = startA << 10;
        int r = startR << 10;
        int g = startG << 10;
        int b = startB << 10;
        for (int segment = 0; segment < this.segments; ++segment) {
            SceneNode polygon = new FilledPolygon(polygons[segment], (a >> 10 << 24) + (r >> 10 << 16) + (g >> 10 << 8) + (b >> 10));
            // Polygons beyond the group's children capacity are dropped.
            if (group.count < group.children.length) {
                polygon.parent = group;
                group.children[group.count++] = polygon;
            }
            a += stepA;
            r += stepR;
            g += stepG;
            b += stepB;
        }
    }

    public final void detach() {
        super.detach();
        // The shadow band isn't a child of this group, so it has to be detached separately.
        this.shadowBand.detach();
    }

    private void computeProjection() {
        int tilt = -this.heightAngle;
        int turn = -this.sideAngle;
        // The lookups are treated as scaled by 1024, since each product is shifted right by 10;
        // both angles are negated before use.
        int sinTilt = FootballGame.sinLookup(tilt);
        int cosTilt = FootballGame.cosLookup(tilt);
        int sinTurn = FootballGame.sinLookup(turn);
        int cosTurn = FootballGame.cosLookup(turn);
        int vertexCount = this.vertexX.length;
        // The bend grows with z, so spin curves the strip more toward its far end.
        int bendFactor = (int) (((long) -this.spin << 10) / this.lengthFixed);
        int vertex = 0;
        while (vertex < vertexCount) {
            int y = this.vertexY[vertex];
            int z = this.vertexZ[vertex];
            int x = this.vertexX[vertex];
            // vertexY is never written, so this reduces to minus z times sin(tilt) for y and z
            // times cos(tilt) for depth.
            this.rotatedY[vertex] = y * cosTilt - z * sinTilt >> 10;
            int depth = y * sinTilt + z * cosTilt >> 10;
            // At z equal to lengthFixed the bend is minus spin, e.g. -8192 with the gauge at its
            // top; a length of 0 makes the bendFactor division throw.
            int bend = z * bendFactor >> 10;
            int cosBend = FootballGame.cosLookup(bend);
            int sinBend = FootballGame.sinLookup(bend);
            // This rotates x and depth about the vertical axis by the bend angle.
            this.rotatedX[vertex] = x * cosBend + depth * sinBend >> 10;
            this.rotatedZ[vertex++] = x * -sinBend + depth * cosBend >> 10;
        }

        int segment = 0;
        while (segment < this.segments) {
            short[] indices = this.segmentIndices[segment];
            short[] arrowPoints = this.arrowPolygons[segment];
            short[] shadowPoints = this.shadowPolygons[segment];
            int pos = 0;
            // Each index yields three shorts, x, y and z, after turning by sideAngle. The base
            // values are added before the 10-bit shift, so they are in the same fixed point as the
            // rotated coordinates.
            for (short index : indices) {
                // The shadow band shares x and z with the arrow band but keeps its y unset, giving
                // a flat shadow.
                shadowPoints[pos] = arrowPoints[pos++] = (short) (this.baseX + (this.rotatedX[index] * cosTurn + this.rotatedZ[index] * sinTurn >> 10) >> 10);
                arrowPoints[pos++] = (short) (this.baseY + this.rotatedY[index] >> 10);
                shadowPoints[pos] = arrowPoints[pos++] = (short) (this.baseZ - (-this.rotatedX[index] * sinTurn + this.rotatedZ[index] * cosTurn >> 10) >> 10);
            }

            ++segment;
        }

    }

    public final void recompute() {
        this.computeProjection();
        super.recompute();
        this.shadowBand.recompute();
    }

    public final void markAllDirty() {
        super.markAllDirty();
        this.shadowBand.markAllDirty();
    }

    public final void collectVisible(Vector visible) {
        super.collectVisible(visible);
        this.shadowNodes.removeAllElements();
        // Only the shadow band is collected into shadowNodes, which paintLayer then draws.
        this.shadowBand.collectVisible(this.shadowNodes);
    }

    public final void animate() {
        boolean changed = false;
        // Left raises and right lowers the angle. The limit is checked before each step, so the
        // angle can pass a limit by less than one step unless it sits on the step grid; from a
        // multiple of 2048 it stops exactly at 30720.
        if (this.aiming) {
            if (GameCore.keyLeft && this.heightAngle < this.maxHeight) {
                this.heightAngle += this.heightStep;
                changed = true;
            }
            if (GameCore.keyRight && this.heightAngle > this.minHeight) {
                this.heightAngle -= this.heightStep;
                changed = true;
            }
        }
        if (this.swinging) {
            this.sideAngle += this.swingStep;
            // The angle moves by swingStep each call and reverses every swingPeriod calls; e.g.
            // step 100 and period 10 sweep between the start angle and 1000 above it.
            if (--this.swingCounter <= 0) {
                this.swingCounter = this.swingPeriod;
                this.swingStep = -this.swingStep;
            }
            changed = true;
        }
        if (this.spinning) {
            this.spin += this.spinStep;
            // spin is clamped to the limits and the gauge direction reverses there.
            if (this.spin >= this.maxAmp) {
                this.spin = this.maxAmp;
                this.spinStep = -this.spinStep;
            } else if (this.spin <= this.minAmp) {
                this.spin = this.minAmp;
                this.spinStep = -this.spinStep;
            }
            changed = true;
        }
        // Any change marks both bands for redraw; the projection itself is rebuilt in recompute.
        if (changed) this.markAllDirty();
    }

    public final boolean isActive() {
        return this.inScene;
    }

    public final void paintLayer(int layer) {
        // The layer number is ignored; the shadow nodes gathered by the last collectVisible are
        // updated in order.
        int count = this.shadowNodes.size();
        for (int index = 0; index < count; ++index) {
            SceneNode node = (SceneNode) this.shadowNodes.elementAt(index);
            node.update();
        }
    }

    public final void startHeightAim(int minHeight) {
        this.minHeight = minHeight;
        // Height aiming always runs from minHeight up to 30720, in steps of 2048.
        this.maxHeight = 30720;
        this.heightStep = 2048;
        this.aiming = true;
    }

    public final void stopHeightAim() {
        this.aiming = false;
    }

    public final void startSwing(int step, int period) {
        this.swingStep = step;
        // The counter starts full, so the first reversal comes after period calls.
        this.swingCounter = period;
        this.swingPeriod = period;
        this.swinging = true;
    }

    public final void stopSwing() {
        this.swinging = false;
    }

    public final void startSpinGauge(int step) {
        this.spinStep = step;
        // The spin gauge bounces between -8192 and 8192, moving by step each call.
        this.minAmp = -8192;
        this.maxAmp = 8192;
        this.spinning = true;
    }

    public final void stopSpinGauge() {
        this.spinning = false;
    }
}
