/*
 * Generates fixed quad meshes for a winged horse figure and draws them through a pose stack.
 * Build's generators (quads, ellipsoids, tubes, spline curves, lofts, leaves, petals, stars,
 * eyelids, feathers) append vertices of nine floats each: position, normal and RGB color. Vertices
 * come in groups of four, and each group forms one quad. build() copies the list into a
 * SacredMesh, whose constructor derives three planar texture-coordinate sets. The static fields
 * run every part builder once at class initialization, and draw, textured and flow replay the same
 * array with different texture coordinates, alpha and light.
 */
package dev.belnerix.pegasus.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

/**
 * One finished mesh: a flat vertex array plus texture coordinates computed once by the
 * constructor; the meshes here are made by Build.build().
 */
final class SacredMesh {
    /**
     * Packed 0xRRGGBB colors without alpha; vertex() splits them into channels scaled to 0..1, and
     * blend() mixes them channel by channel.
     */
    static final int IVORY = 0xF2F0E5, WHITE = 0xFFFDF3, GOLD = 0xDCA94E, LIGHT_GOLD = 0xFFE4A0, BLUE = 0x79A3BB, SHADOW = 0xC6CBD0,
            COAT = 0xEEEADF, PEARL = 0xFCFBF5;
    /**
     * Nine floats per vertex: x, y, z, normal x, y, z, then red, green and blue in 0..1, already
     * multiplied by any shade. Its length is a multiple of 9, and every four vertices make one
     * quad.
     */
    final float[] data;
    /**
     * One (u, v) pair per vertex for each of three variants, indexed by the vertex number, that is
     * the data offset divided by 9.
     */
    final float[][] materialUv = new float[3][];

    /**
     * Keeps the given array itself, without copying it, and derives one texture-coordinate set per
     * variant from the mesh's bounding box.
     */
    SacredMesh(float[] data){
        this.data = data;
        // Bounding box over the first three floats of every 9-float record. On an empty array the
        // bounds stay infinite, the extents fall back to .6 below, and the UV arrays come out
        // empty.
        float[] lo={Float.POSITIVE_INFINITY,Float.POSITIVE_INFINITY,Float.POSITIVE_INFINITY}, hi={Float.NEGATIVE_INFINITY,Float.NEGATIVE_INFINITY,Float.NEGATIVE_INFINITY};
        for(int i=0;i<data.length;i+=9) for(int axis=0;axis<3;axis++){lo[axis]=Math.min(lo[axis],data[i+axis]); hi[axis]=Math.max(hi[axis],data[i+axis]);}
        // Sorts the axes by extent, largest first; the comparator compares b before a to get
        // descending order.
        Integer[] axes={0,1,2}; Arrays.sort(axes,(a,b)->Float.compare(hi[b]-lo[b],hi[a]-lo[a]));
        // u takes the longest axis and v the next, but y is never used as u: if y is longest it
        // becomes v and the second-longest becomes u. Example: extents x .8, y 1.2, z .3 give axes
        // {1,0,2}, so u = x and v = y.
        int u=axes[0], v=axes[1]; if(u==1){u=axes[1]; v=1;}
        // Extents below .6 are widened to .6, so small or flat parts map onto a smaller area
        // around the cell center instead of stretching over it, and a zero extent never divides.
        float du=Math.max(.6F,hi[u]-lo[u]), dv=Math.max(.6F,hi[v]-lo[v]);
        // The three variants differ only in which atlas cell the unsaturated vertices use.
        for(int variant=0;variant<3;variant++){
            var uv=materialUv[variant]=new float[(data.length/9)*2];
            for(int i=0;i<data.length;i+=9){
                // Strongly saturated vertices use the fourth atlas cell; the rest use the cell of the requested variant.
                float r=data[i+6],g=data[i+7],b=data[i+8];
                // Channel spread measures saturation on the shaded color. GOLD gives about .863 -
                // .306 = .557 and goes to cell 3; COAT gives about .933 - .875 = .058 and keeps
                // the variant's cell.
                int m=Math.max(r,Math.max(g,b))-Math.min(r,Math.min(g,b))>.18F?3:variant;
                // Each coordinate is centered on the box midpoint and divided by an extent at
                // least as large as the box, so uu and vv stay within 0..1.
                float uu=.5F+(data[i+u]-(lo[u]+hi[u])*.5F)/du, vv=.5F+(data[i+v]-(lo[v]+hi[v])*.5F)/dv;
                // 2x2 atlas: cell m sits at column m%2 and row m/2, each half a unit wide. The
                // .008 margin and .484 scale keep coordinates within [.008, .492] of the cell;
                // e.g. m = 3 and uu = 1 give .5 + .008 + .484 = .992.
                uv[(i/9)*2]=(m%2)*.5F+.008F+uu*.484F; uv[(i/9)*2+1]=(m/2)*.5F+.008F+vv*.484F;
            }
        }
    }

    /**
     * Emits each vertex with its position through the pose matrix, its stored color with the given
     * alpha, the fixed texture coordinate (.5, .5), the overlay value, the given packed light and
     * its normal through the pose's normal matrix. The buffer receives the vertices in the
     * four-per-quad order that Build wrote.
     */
    void draw(PoseStack stack, VertexConsumer buffer, int light, float alpha){
        PoseStack.Pose pose=stack.m_85850_();
        // Steps nine floats at a time: normals are at offsets 3..5 and colors at 6..8.
        for(int i=0;i<data.length;i+=9)
            buffer.m_252986_(pose.m_252922_(),data[i],data[i+1],data[i+2]).m_85950_(data[i+6],data[i+7],data[i+8],alpha)
                    .m_7421_(.5F,.5F).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(),data[i+3],data[i+4],data[i+5]).m_5752_();
    }

    /**
     * Like draw, but takes the constructor's per-vertex coordinates for the chosen variant.
     * variant must be 0, 1 or 2, since materialUv has three entries; vertex i/9 reads uv[2k] and
     * uv[2k+1].
     */
    void textured(PoseStack stack, VertexConsumer buffer, int light, float alpha, int variant){
        PoseStack.Pose pose=stack.m_85850_(); var uv=materialUv[variant];
        for(int i=0;i<data.length;i+=9)
            buffer.m_252986_(pose.m_252922_(),data[i],data[i+1],data[i+2]).m_85950_(data[i+6],data[i+7],data[i+8],alpha)
                    .m_7421_(uv[(i/9)*2],uv[(i/9)*2+1]).m_86008_(OverlayTexture.f_118083_).m_85969_(light).m_252939_(pose.m_252943_(),data[i+3],data[i+4],data[i+5]).m_5752_();
    }

    // A sharpened sine wave moves the alpha along the mesh over time; drawn at full brightness.
    void flow(PoseStack stack, VertexConsumer buffer, float age, float alpha){
        // Alpha varies per vertex, and the light is fixed instead of taken from a parameter.
        PoseStack.Pose pose=stack.m_85850_();
        for(int i=0;i<data.length;i+=9){
            // Phase is 19y - 12z - .19·age, so as age grows a crest moves toward larger 19y - 12z.
            // Raising .5 + .5·sin to the fourth power stays in 0..1 but narrows the crests; at sin
            // = 0 it gives only .0625.
            float stream=(float)Math.pow(.5+.5*Math.sin(data[i+1]*19F-data[i+2]*12F-age*.19),4);
            // Maps stream onto .3..1 of alpha so no vertex vanishes: the .0625 example gives
            // .344·alpha, and a crest gives the full alpha.
            float value=alpha*(.3F+.7F*stream);
            // 15<<20|15<<4 puts level 15 into both halves of the packed light value, the maximum
            // for each, so world lighting has no effect.
            buffer.m_252986_(pose.m_252922_(),data[i],data[i+1],data[i+2]).m_85950_(data[i+6],data[i+7],data[i+8],value)
                    .m_7421_(.5F,.5F).m_86008_(OverlayTexture.f_118083_).m_85969_(15<<20|15<<4).m_252939_(pose.m_252943_(),data[i+3],data[i+4],data[i+5]).m_5752_();
        }
    }

    /**
     * Accumulates vertices from the shape generators below, each of which appends whole quads.
     * build() copies the current list, and the builder may keep growing afterwards without
     * changing that mesh.
     */
    static final class Build{
        /**
         * Boxed floats in the same nine-per-vertex layout as SacredMesh.data.
         */
        final List<Float> data = new ArrayList<>();
        /**
         * shade multiplies each channel after scaling it to 0..1: 1 keeps the color, and
         * ellipsoid's .94..1 darkens it slightly.
         */
        void vertex(Vec3 p,Vec3 n,int color,double shade){
            for(double v:new double[]{p.f_82479_,p.f_82480_,p.f_82481_,n.f_82479_,n.f_82480_,n.f_82481_,((color>>16)&255)/255.0*shade,((color>>8)&255)/255.0*shade,(color&255)/255.0*shade})data.add((float)v);
        }
        /**
         * All four vertices share one flat normal from the cross product of edges a→b and a→c,
         * which points toward the side from which a, b, c appear counter-clockwise.
         */
        void quad(Vec3 a,Vec3 b,Vec3 c,Vec3 d,int color){
            Vec3 normal=b.m_82546_(a).m_82537_(c.m_82546_(a));
            // When a, b and c are collinear, for instance with a repeated corner, the triangle a,
            // c, d supplies the normal instead.
            if(normal.m_82556_()<1.0e-18)normal=c.m_82546_(a).m_82537_(d.m_82546_(a));
            // If both triangles are degenerate, the whole quad is dropped, which keeps the vertex
            // count a multiple of four.
            if(normal.m_82556_()<1.0e-18)return;
            normal=unit(normal); vertex(a,normal,color,1); vertex(b,normal,color,1); vertex(c,normal,color,1); vertex(d,normal,color,1);
        }
        /**
         * Emits an 18 by 28 grid of latitude/longitude cells with four corners each, 2016 vertices
         * in all. Cells at the poles collapse to triangles but are still emitted.
         */
        void ellipsoid(double cx,double cy,double cz,double rx,double ry,double rz,int color){
            int latitudes=18,longitudes=28;
            for(int i=0;i<latitudes;i++)for(int j=0;j<longitudes;j++)for(int[] cell:new int[][]{{i,j},{i+1,j},{i+1,j+1},{i,j+1}}){
                double a=-Math.PI/2+cell[0]*Math.PI/latitudes, b=Math.PI*2*cell[1]/longitudes;
                // Dividing each component by its radius gives the direction perpendicular to the
                // ellipsoid surface, so normals stay correct when the radii differ.
                Vec3 n=new Vec3(Math.cos(a)*Math.cos(b)/rx,Math.sin(a)/ry,Math.cos(a)*Math.sin(b)/rz).m_82541_();
                // A slight shade ripple between .94 and 1 that varies with latitude and longitude.
                double soft=.94+.06*(.5+.5*Math.sin(b*3+a*2));
                vertex(new Vec3(cx+rx*Math.cos(a)*Math.cos(b),cy+ry*Math.sin(a),cz+rz*Math.cos(a)*Math.sin(b)),n,color,soft);
            }
        }
        /**
         * An open tube with no end caps, tapering from radius rs at start to re at end; start and
         * end must differ for the axis to have a direction.
         */
        void tube(Vec3 start,Vec3 end,double rs,double re,int color){
            Vec3 axis=end.m_82546_(start).m_82541_();
            // The frame comes from crossing the axis with y, or with x when the axis is within
            // about 26° of vertical, so the cross product never vanishes.
            Vec3 side=axis.m_82537_(Math.abs(axis.f_82480_)<.9?new Vec3(0,1,0):new Vec3(1,0,0)).m_82541_();
            Vec3 up=axis.m_82537_(side).m_82541_();
            // Thin tubes, with a start radius under .012, get 5 sides; others get 12.
            int sides=rs<.012?5:12;
            // Normals are the radial unit directions na and nb and do not tilt with the taper.
            for(int i=0;i<sides;i++){double a=Math.PI*2*i/sides,b=Math.PI*2*(i+1)/sides;Vec3 na=side.m_82490_(Math.cos(a)).m_82549_(up.m_82490_(Math.sin(a))),nb=side.m_82490_(Math.cos(b)).m_82549_(up.m_82490_(Math.sin(b)));vertex(start.m_82549_(na.m_82490_(rs)),na,color,1);vertex(end.m_82549_(na.m_82490_(re)),na,color,1);vertex(end.m_82549_(nb.m_82490_(re)),nb,color,1);vertex(start.m_82549_(nb.m_82490_(rs)),nb,color,1);}
        }
        /**
         * With the default tip radius, the curve narrows to 6% of its radius at the end.
         */
        void curve(Vec3[] knots,double radius,int color){curve(knots,radius,color,.06);}
        /**
         * Sweeps a tapered tube along a Catmull-Rom spline through the knots, which needs at least
         * two knots.
         */
        void curve(Vec3[] knots,double radius,int color,double tipRadius){
            // Seven samples per knot span: three knots give 14 steps and 15 path points. The side
            // count follows the same .012 rule as tube.
            int steps=(knots.length-1)*7, sides=radius<.012?5:12; Vec3[] path=new Vec3[steps+1];
            for(int step=0;step<=steps;step++){
                // The span is capped at length - 2, so the final step uses the last span with u =
                // 1 instead of reading past the array.
                double value=(double)step/steps*(knots.length-1); int span=Math.min(knots.length-2,(int)value); double u=value-span;
                // Neighbour indices are clamped, so the first and last spans reuse their end knots
                // as outer control points.
                Vec3 p0=knots[Math.max(0,span-1)],p1=knots[span],p2=knots[span+1],p3=knots[Math.min(knots.length-1,span+2)];
                // Uniform Catmull-Rom: .5·(2p1 + (p2-p0)u + (2p0-5p1+4p2-p3)u² +
                // (3p1-p0-3p2+p3)u³). It returns p1 at u = 0 and p2 at u = 1, so the path passes
                // through every knot; with three knots, step 7 lands exactly on knots[1].
                path[step]=p1.m_82490_(2).m_82549_(p2.m_82546_(p0).m_82490_(u)).m_82549_(p0.m_82490_(2).m_82546_(p1.m_82490_(5)).m_82549_(p2.m_82490_(4)).m_82546_(p3).m_82490_(u*u)).m_82549_(p3.m_82546_(p0).m_82549_(p1.m_82490_(3)).m_82546_(p2.m_82490_(3)).m_82490_(u*u*u)).m_82490_(.5);
            }
            Vec3[][] wall=new Vec3[steps+1][sides],normal=new Vec3[steps+1][sides]; Vec3 last=null;
            for(int step=0;step<=steps;step++){
                // The tangent is a central difference, one-sided at the ends. The first frame
                // crosses the tangent with x, or with y when the tangent is nearly along x. Each
                // later frame projects the previous axis1 onto the plane normal to the new
                // tangent, so the cross-section does not twist along the curve.
                Vec3 tangent=path[Math.min(steps,step+1)].m_82546_(path[Math.max(0,step-1)]).m_82541_(), axis1=last==null?tangent.m_82537_(Math.abs(tangent.f_82479_)<.9?point(1,0,0):point(0,1,0)).m_82541_():last.m_82546_(tangent.m_82490_(last.m_82526_(tangent))).m_82541_(), axis2=tangent.m_82537_(axis1).m_82541_(); last=axis1;
                // Radius shrinks along t^1.5 from radius to radius·tipRadius. With the default .06
                // at halfway: 1 - .94·.354 ≈ .67 of the radius.
                double radiusHere=radius*(1-(1-tipRadius)*Math.pow((double)step/steps,1.5));
                for(int i=0;i<sides;i++){double a=Math.PI*2*i/sides; normal[step][i]=axis1.m_82490_(Math.cos(a)).m_82549_(axis2.m_82490_(Math.sin(a))); wall[step][i]=path[step].m_82549_(normal[step][i].m_82490_(radiusHere));}
            }
            // Consecutive rings are joined by quads; (i+1)%sides closes the seam between the last
            // and first side, and the ends stay open.
            for(int step=0;step<steps;step++)for(int i=0;i<sides;i++)for(int[] cell:new int[][]{{step,i},{step+1,i},{step+1,(i+1)%sides},{step,(i+1)%sides}})vertex(wall[cell[0]][cell[1]],normal[cell[0]][cell[1]],color,1);
        }
        /**
         * A ring made of 28 straight tube segments, lying in the XY plane when facingZ and in the
         * XZ plane otherwise.
         */
        void ring(double cx,double cy,double cz,double radius,double thickness,int color,boolean facingZ){
            int sides=28;
            // Each segment has the same thickness at both ends, so a thickness below .012 makes
            // 5-sided segments.
            for(int i=0;i<sides;i++){double a=Math.PI*2*i/sides,b=Math.PI*2*(i+1)/sides;Vec3 a1=facingZ?new Vec3(cx+Math.cos(a)*radius,cy+Math.sin(a)*radius,cz):new Vec3(cx+Math.cos(a)*radius,cy,cz+Math.sin(a)*radius),b1=facingZ?new Vec3(cx+Math.cos(b)*radius,cy+Math.sin(b)*radius,cz):new Vec3(cx+Math.cos(b)*radius,cy,cz+Math.sin(b)*radius);tube(a1,b1,thickness,thickness,color);}
        }
        // Each centerline is smoothed and offset by local elliptical dimensions.
        void loft(double[][] sections,int color){
            // Each row is {y, z, x radius, second radius}, a station on a centerline in the x = 0
            // plane. There are 28 sides and seven steps per span, so at least two rows are needed.
            int steps=(sections.length-1)*7,sides=28; Vec3[][] point=new Vec3[steps+1][sides]; Vec3[] center=new Vec3[steps+1];
            for(int step=0;step<=steps;step++){
                double value=(double)step/steps*(sections.length-1); int span=Math.min(sections.length-2,(int)value); double u=value-span; double[] s=new double[4];
                // Applies the same Catmull-Rom formula as curve to each of the four row values
                // separately.
                for(int k=0;k<4;k++){double p0=sections[Math.max(0,span-1)][k],p1=sections[span][k],p2=sections[span+1][k],p3=sections[Math.min(sections.length-1,span+2)][k]; s[k]=.5*(2*p1+(p2-p0)*u+(2*p0-5*p1+4*p2-p3)*u*u+(p3-p0+3*p1-3*p2)*u*u*u);}
                // right is the raw span direction rotated 90° in the YZ plane, constant within a
                // span, so the second radius lies across the centerline.
                center[step]=point(0,s[0],s[1]); double dy=sections[span+1][0]-sections[span][0],dz=sections[span+1][1]-sections[span][1]; Vec3 right=point(0,-dz,dy).m_82541_();
                // Each ring is an ellipse with the x radius along world x and the second radius
                // along right; both radii are floored at .002 so the end rings stay open ellipses.
                for(int i=0;i<sides;i++){double angle=Math.PI*2*i/sides; point[step][i]=center[step].m_82520_(Math.max(.002,s[2])*Math.cos(angle),0,0).m_82549_(right.m_82490_(Math.max(.002,s[3])*Math.sin(angle)));}
            }
            // Unlike curve, each vertex gets a normal computed from the surface itself.
            for(int step=0;step<steps;step++)for(int i=0;i<sides;i++)for(int[] cell:new int[][]{{step,i},{step+1,i},{step+1,(i+1)%sides},{step,(i+1)%sides}}){
                int a=cell[0],b=cell[1]; Vec3 radial=point[a][b].m_82546_(center[a]);
                // Central differences along the length and around the ring, where the ring index
                // wraps; along the length they are one-sided at the ends.
                Vec3 lengthwise=point[Math.min(steps,a+1)][b].m_82546_(point[Math.max(0,a-1)][b]),around=point[a][(b+1)%sides].m_82546_(point[a][(b+sides-1)%sides]);
                // The cross product's sign depends on the ring order, so it is flipped whenever it
                // points toward the center.
                Vec3 surfaceNormal=unit(lengthwise.m_82537_(around)); if(surfaceNormal.m_82526_(radial)<0)surfaceNormal=surfaceNormal.m_82490_(-1);
                // A normal pointing straight down gives underside 1 and an 18% blend toward
                // 0xAEBAC5; horizontal or upward normals get no tint.
                double underside=Math.max(0,-surfaceNormal.f_82480_);
                vertex(point[a][b],surfaceNormal,blend(color,0xAEBAC5,underside*.18),1);
            }
        }
        // A ridged two-faced leaf with a thin gold midrib.
        void leaf(Vec3 base,Vec3 tip,double width,int color){
            // side is the axis turned 90° in the XY plane and scaled to width, so an axis along z
            // leaves it without a direction. The ridge is the point 48% along the axis, pushed
            // .018 toward -z.
            Vec3 axis=tip.m_82546_(base),side=new Vec3(-axis.f_82480_,axis.f_82479_,0).m_82541_().m_82490_(width),mid=base.m_82549_(axis.m_82490_(.48)),ridge=mid.m_82520_(0,0,-.018);
            // Two faces meet at the ridge, the second lightened 35% toward LIGHT_GOLD; the midrib
            // tapers from .003 to .001.
            quad(base,mid.m_82549_(side),tip,ridge,color);quad(base,ridge,tip,mid.m_82546_(side),blend(color,LIGHT_GOLD,.35));tube(base,tip,.003,.001,LIGHT_GOLD);
        }
        /**
         * A kite-shaped plate from base to tip, width to each side and raised along out. When
         * material is false it draws two gold faces and three edge curves; when true it draws only
         * thinner, paler curves lifted .006 along out, just above the plate pass.
         */
        void petal(Vec3 base,Vec3 tip,double width,Vec3 out,boolean material){
            // side is perpendicular to both axis and out, so out must not be parallel to the axis;
            // the .025 ridge lift scales with out's length.
            Vec3 axis=tip.m_82546_(base),side=axis.m_82537_(out).m_82541_().m_82490_(width),mid=base.m_82549_(axis.m_82490_(.48)),l=mid.m_82549_(side),r=mid.m_82546_(side),ridge=mid.m_82549_(out.m_82490_(.025));
            if(!material){quad(base,l,tip,ridge,0xB67D28);quad(base,ridge,tip,r,0xF3CC73);}
            double dl=material?.006:0; Vec3 shift=out.m_82490_(dl); double cw=material?.0045:.008; int lf=material?0xFFF3C5:GOLD,hf=material?0xFFF3C5:LIGHT_GOLD;
            // Each edge curve runs base, corner, tip; these widths are under .012, so the curves
            // have 5 sides, and the middle curve is 65% as thick.
            curve(new Vec3[]{base.m_82549_(shift),l.m_82549_(shift),tip.m_82549_(shift)},cw,hf);curve(new Vec3[]{base.m_82549_(shift),r.m_82549_(shift),tip.m_82549_(shift)},cw,lf);curve(new Vec3[]{base.m_82549_(shift),ridge.m_82549_(shift),tip.m_82549_(shift)},cw*.65,material?WHITE:LIGHT_GOLD);
        }
        /**
         * Sixteen wedges, each a quad from the center to two rim points and a peak lifted along
         * out, so the star forms a low pyramid.
         */
        void star(Vec3 center,Vec3 out,double radius,boolean material){
            // The star's plane comes from crossing y with out, so out must not be vertical.
            out=out.m_82541_();Vec3 right=point(0,1,0).m_82537_(out).m_82541_(),up=out.m_82537_(right).m_82541_();
            // Even rim points reach the full radius and odd ones .35; i%4 == 2 shortens alternate
            // long points to .8, giving four long and four medium points. Example: i = 2 gives
            // .8·radius, i = 3 gives .35·radius. The plate pass alternates two golds by wedge.
            for(int i=0;i<16;i++){double a=Math.PI*i/8,b=Math.PI*(i+1)/8,ra=(i%2==0?1:.35)*radius*(i%4==2?.8:1),rb=((i+1)%2==0?1:.35)*radius*((i+1)%4==2?.8:1);Vec3 pa=center.m_82549_(right.m_82490_(Math.cos(a)*ra)).m_82549_(up.m_82490_(Math.sin(a)*ra)),pb=center.m_82549_(right.m_82490_(Math.cos(b)*rb)).m_82549_(up.m_82490_(Math.sin(b)*rb));Vec3 peak=center.m_82549_(out.m_82490_(material?.019:.014));quad(center,pa,pb,peak,material?0xFFF4D5:i%2==0?0xAF7E35:LIGHT_GOLD);}
        }
        /**
         * Twenty slices along a fixed almond path on the head, each adding an upper and a lower
         * quad that open by height from the center line.
         */
        void eye(int side,double yaw,double height,int color){
            int inner=20;
            for(int i=0;i<inner;i++){
                double u0=i/(double)inner,u1=(i+1)/(double)inner;
                Vec3 x0=eyePoint(side,u0,0,yaw),x1=eyePoint(side,u1,0,yaw);
                // The opening follows sin(πu)^.85, zero at both corners and widest at u = .5; the
                // upper lid reaches .66 of the lower.
                double h0=Math.pow(Math.sin(Math.PI*u0),.85)*height,h1=Math.pow(Math.sin(Math.PI*u1),.85)*height;
                // Lid points use yaw - .002, which pulls them .002 toward the midline from the
                // center line.
                Vec3 top0=eyePoint(side,u0,h0*.66,yaw-.002),top1=eyePoint(side,u1,h1*.66,yaw-.002);
                Vec3 bot0=eyePoint(side,u0,-h0,yaw-.002),bot1=eyePoint(side,u1,-h1,yaw-.002);
                // Mirroring across x reverses the winding, so the side < 0 branch lists the
                // corners in the opposite order to keep quad normals facing outward on both sides.
                if(side>0){quad(x0,x1,top1,top0,color);quad(x0,bot0,bot1,x1,color);}
                else{quad(x0,top0,top1,x1,color);quad(x0,x1,bot1,bot0,color);}
            }
        }
        /**
         * side = ±1 mirrors x. The path runs from z = -1.095 to -1.305, drops .057 and bulges .02
         * outward at u = .5, plus yaw.
         */
        Vec3 eyePoint(int side,double u,double y,double yaw){
            double centerX=0.174+0.02*Math.sin(Math.PI*u)+yaw,z=-1.095-0.21*u;
            return point(side*centerX,2.399-0.057*u+y,z);
        }
        /**
         * A domed, flattened tube from rachis to tip whose width swells and shrinks along its
         * length, with tinted rows near the tip and on its lower half.
         */
        void feather(Vec3 rachis,Vec3 tip,double width,int colour){
            // around is horizontal and perpendicular to the feather direction.
            Vec3 v=tip.m_82546_(rachis),around=new Vec3(-v.f_82481_,0,v.f_82479_).m_82541_();
            // A vertical feather direction leaves around too short after normalizing, so x is used
            // instead.
            if(around.m_82556_()<.1)around=new Vec3(1,0,0);
            int span=14,circle=8;
            Vec3[][] face=new Vec3[span+1][circle];
            for(int step=0;step<=span;step++){
                // halfWidth follows sin(πs)^.48, floored at .0001 so the ends keep about 1.2% of
                // width, and narrows by up to 22% toward the tip; at s = .5 it is .89·width. dome
                // lifts the spine by up to .085 at the middle.
                double s=step/(double)span,halfWidth=width*Math.pow(Math.max(.0001,Math.sin(Math.PI*s)),.48)*(1-.22*s),dome=0.085*Math.sin(Math.PI*s);
                Vec3 spine=rachis.m_82549_(v.m_82490_(s)).m_82520_(0,dome,0);
                for(int i=0;i<circle;i++){
                    double a=Math.PI*2*i/circle;
                    // The cross-section is an ellipse, halfWidth wide and at most .014 tall.
                    face[step][i]=spine.m_82549_(around.m_82490_(halfWidth*Math.cos(a))).m_82520_(0,(0.012*Math.sin(Math.PI*s)+0.002)*Math.sin(a),0);
                }
            }
            for(int step=0;step<span;step++)for(int i=0;i<circle;i++){
                // quill covers the last two of the 14 rows; edge covers ring indices 4..7, where
                // sin(a) ≤ 0, the lower half.
                boolean quill=step>11,edge=i>=4;
                int mark=quill?LIGHT_GOLD:0xBDC9D3;
                // Quill rows blend 12% toward LIGHT_GOLD, lower rows 12% toward grey-blue, and the
                // rest 2.5%.
                quad(face[step][i],face[step+1][i],face[step+1][(i+1)%circle],face[step][(i+1)%circle],blend(colour,mark,quill?.12:edge?.12:.025));
            }
            // A narrow raised rachis along the feather.
            curve(new Vec3[]{rachis.m_82520_(0,.022,0),rachis.m_82549_(v.m_82490_(.5)).m_82520_(0,.108,0),tip.m_82520_(0,.012,0)},.004,0xE4DFCC);
        }

        /**
         * Unboxes the list into a new array, so later vertex calls on this Build leave the
         * returned mesh unchanged; the mesh computes its UVs here.
         */
        SacredMesh build(){float[] result=new float[data.size()];for(int i=0;i<result.length;i++)result[i]=data.get(i);return new SacredMesh(result);}
    }

    /**
     * Linear mix per channel: value 0 gives a, 1 gives b, and the int cast truncates. Example
     * blend(COAT, 0xAEBAC5, .18): red is 238·.82 + 174·.18 = 226.48 → 226.
     */
    static int blend(int a,int b,double value){
        int r=(int)(((a>>16)&255)*(1-value)+((b>>16)&255)*value),
            g=(int)(((a>>8)&255)*(1-value)+((b>>8)&255)*value),
            c=(int)((a&255)*(1-value)+(b&255)*value);
        return (r<<16)|(g<<8)|c;
    }
    static Vec3 point(double x,double y,double z){return new Vec3(x,y,z);}
    /**
     * Normalizes using the squared length; a squared length of at most 1e-24 returns straight up
     * instead of dividing by zero.
     */
    static Vec3 unit(Vec3 value){double q=value.m_82556_();return q>1.0e-24?value.m_82490_(1/Math.sqrt(q)):point(0,1,0);}

    /**
     * Each part is generated once during class initialization, in declaration order.
     * horseReins(.2) gives the same reins lowered toward the front.
     */
    static final SacredMesh BODY=body(),HORSE_REINS=horseReins(0),HORSE_REINS_LOW=horseReins(.2),NECK=neck(),HEAD=head(),CROWN_LIGHT=crownLight(),ROOT=wingRoot(),WING_TRIM=wingTrim(),UPPER=wingBone(false),OUTER=wingBone(true),LEG=leg(false),HIND=leg(true),MANE=mane(),
    TAIL=tail(),REINS=reins(),HALO=halo(),COMET=comet(),ARMOR=armor(false),ARMOR_LIGHT=armor(true),HOOF_ARMOR=hoofArmor(false),HOOF_LIGHT=hoofArmor(true),EYE_CORE=eyes(false),EYE_LIGHT=eyes(true);
    /**
     * PRIMARY and COVERT_OUT hold 10 meshes, SECONDARY and COVERT_IN hold 8; the second flag
     * switches to the short covert length.
     */
    static final SacredMesh[] SECONDARY=feathers(false,false),PRIMARY=feathers(true,false),COVERT_IN=feathers(false,true),COVERT_OUT=feathers(true,true);

    static SacredMesh body(){
        Build b=new Build();
        // Graduated stations taper the torso to a point at both ends.
        b.loft(new double[][]{{1.43,-.90,.015,.025},{1.47,-.72,.285,.320},{1.47,-.42,.405,.465},{1.46,.02,.355,.345},{1.49,.44,.385,.370},{1.51,.70,.355,.350},{1.57,.95,.015,.022}},COAT);
        // Shoulder bands with a row of petals on each side.
        for(int side:new int[]{-1,1}){
            // Both sides' bands end at x = 0 in front of the chest, and a thin gold line follows
            // just ahead of each.
            b.curve(new Vec3[]{point(side*.300,1.76,-.650),point(side*.305,1.49,-.800),point(0,1.41,-.927)},.022,0xAD813A);
            b.curve(new Vec3[]{point(side*.300,1.76,-.672),point(side*.305,1.49,-.824),point(0,1.41,-.947)},.006,LIGHT_GOLD);
            // Five petals per side step inward, down and forward as t goes 0..1, each tip leaning
            // .048 outward.
            for(int i=0;i<5;i++){double t=i/4.0,x=side*(.26-.18*t),y=1.68-.20*t,z=-.79-.10*t;b.petal(point(x,y,z),point(x+side*.048,y+.054,z-.017),.022,point(0,0,-1),false);}        }
        // A flat blue pad with a gold rim on top of the torso.
        b.ellipsoid(0,1.83,.07,.32,.045,.30,0x354D61);b.ellipsoid(0,1.865,.07,.29,.025,.275,BLUE);
        // A gold rim at the pad's edge; twelve ticks from radius .272 to .286 follow every 30°.
        b.ring(0,1.87,.07,.275,.009,GOLD,false);
        for(int i=0;i<12;i++){double a=i*Math.PI/6;b.tube(point(Math.cos(a)*.272,1.885,.07+Math.sin(a)*.272),point(Math.cos(a)*.286,1.885,.07+Math.sin(a)*.286),.004,.004,LIGHT_GOLD);} 
        // Gold-ringed chest star.
        b.ring(0,1.46,-.943,.112,.011,GOLD,true);b.ellipsoid(0,1.46,-.950,.081,.082,.016,0x4A6579);b.star(point(0,1.46,-.974),point(0,0,-1),.134,false);
        // Three petals per side step outward and upward below the chest star.
        for(int side:new int[]{-1,1})for(int i=0;i<3;i++)b.petal(point(side*(.07+.026*i),1.36+.043*i,-.97),point(side*(.12+.026*i),1.41+.047*i,-.982),.025,point(0,0,-1),false);
        return b.build();
    }
    /**
     * dip lowers the front knots most and leaves the last one fixed: with dip .2 the y values
     * become 1.95, 1.81, 1.76 and 1.82.
     */
    static SacredMesh horseReins(double dip){
        Build b=new Build();
        // Reins run from the muzzle back along the neck on each side.
        for(int side:new int[]{-1,1})b.curve(new Vec3[]{point(side*.145,2.15-dip,-1.59),point(side*.29,1.94-dip*.65,-.82),point(side*.33,1.79-dip*.15,-.14),point(side*.26,1.82,.18)},.010,0x54748C);
        return b.build();
    }
    /**
     * Stations rise from the body toward the head while the radii narrow from .255/.290 to .090.
     */
    static SacredMesh neck(){Build b=new Build();b.loft(new double[][]{{1.46,-.55,.255,.290},{1.73,-.64,.224,.282},{1.99,-.77,.180,.235},{2.24,-.94,.145,.190},{2.43,-1.015,.119,.140},{2.52,-1.005,.090,.090}},PEARL);return b.build();}
    static SacredMesh head(){
        Build b=new Build();
        // Head profile tapering from the brow down to the muzzle.
        b.loft(new double[][]{{2.35,-.92,.035,.050},{2.35,-1.03,.170,.230},{2.25,-1.23,.150,.185},{2.12,-1.47,.128,.120},{2.08,-1.62,.145,.112},{2.08,-1.70,.020,.040}},COAT);
        for(int side:new int[]{-1,1}){
            b.leaf(point(side*.090,2.49,-1.00),point(side*.158,2.735,-1.025),.058,PEARL);b.leaf(point(side*.100,2.51,-1.022),point(side*.151,2.69,-1.040),.027,0xD7C5AF);
            // Open eye lids.
            b.eye(side,0,.032,0x786B55);
            // Profile lines along the cheek and jaw.
            b.curve(new Vec3[]{point(side*.174,2.40,-1.095),point(side*.195,2.398,-1.166),point(side*.192,2.376,-1.245),point(side*.174,2.342,-1.305)},.009,COAT);
            // A thinner, darker line just inside the profile curve.
            b.curve(new Vec3[]{point(side*.174,2.397,-1.095),point(side*.193,2.34,-1.203),point(side*.174,2.342,-1.305)},.003,0xBDB9A6);
            // Nostril.
            b.ellipsoid(side*.121,2.105,-1.624,.015,.027,.037,7630435);
            // Jaw and lip lines.
            b.curve(new Vec3[]{point(side*.154,2.31,-1.125),point(side*.167,2.252,-1.205),point(side*.148,2.181,-1.356)},.008,PEARL);
            b.curve(new Vec3[]{point(side*.145,2.224,-1.220),point(side*.137,2.155,-1.370),point(side*.129,2.089,-1.513)},.003,0xC4C6BC);
            b.curve(new Vec3[]{point(side*.126,2.132,-1.596),point(side*.141,2.113,-1.619),point(side*.135,2.082,-1.645)},.004,PEARL);
            b.curve(new Vec3[]{point(side*.131,2.030,-1.633),point(side*.133,2.016,-1.560),point(side*.115,2.043,-1.468)},.003,0x989B91);
            // Cheek strap ending at a gold ring.
            b.curve(new Vec3[]{point(side*.140,2.51,-.990),point(side*.185,2.35,-1.005),point(side*.185,2.23,-1.130),point(side*.160,2.15,-1.380),point(side*.145,2.100,-1.580)},.013,0xB58A46);
            // A gold ring at the muzzle end of the cheek strap.
            b.ring(side*.150,2.060,-1.560,.040,.007,GOLD,true);
            // Gold browband with petals.
            b.curve(new Vec3[]{point(side*.025,2.49,-1.170),point(side*.095,2.47,-1.145),point(side*.155,2.44,-1.080)},.009,GOLD);
            // Four petals per side fan along the browband, with out tilted upward as (0, .20, -1).
            for(int i=0;i<4;i++){double t=i/3.0;b.petal(point(side*(.025+.035*i),2.48-.025*t,-1.170+.060*t),point(side*(.050+.035*i),2.55-.030*t,-1.180+.060*t),.018,point(0,.20,-1),false);}
        }
        // Noseband across the muzzle.
        b.curve(new Vec3[]{point(-.140,2.110,-1.610),point(0,2.150,-1.720),point(.140,2.110,-1.610)},.010,GOLD);
        // Forehead medallion with a star.
        b.ellipsoid(0,2.475,-1.192,.049,.059,.012,0x526E82);b.star(point(0,2.475,-1.211),point(0,0,-1),.088,false);
        return b.build();
    }
    /**
     * A small star .008 in front of the forehead star.
     */
    static SacredMesh crownLight(){Build b=new Build();b.star(point(0,2.475,-1.219),point(0,0,-1),.022,true);return b.build();}
    /**
     * When material is true, the same positions produce the thin glowing counterpart instead of
     * plates.
     */
    static SacredMesh armor(boolean material){
        Build b=new Build();
        // Petal plates, trim lines and stars on each flank; the light pass adds thin glowing lines instead.
        for(int side:new int[]{-1,1}){
            Vec3 out=point(side,0,0);
            // Three front plates with t = 0, .5 and 1, losing .006 of width each.
            for(int i=0;i<3;i++){double t=i/2.0;b.petal(point(side*(.365+.030*t),1.77-.100*t,-.610+.110*t),point(side*(.405+.018*t),1.61-.150*t,-.390+.130*t),.058-i*.006,out,material);}
            // Four rear plates .12 apart in z, bowed outward in the middle by .045·sin(πt).
            for(int i=0;i<4;i++){double t=i/3.0,x=.35+.045*Math.sin(t*Math.PI);b.petal(point(side*x,1.81-.08*t,.25+.12*i),point(side*(x+.018),1.66-.10*t,.36+.12*i),.048,out,material);}
            // Flank trim line.
            b.curve(new Vec3[]{point(side*.34,1.82,.18),point(side*.402,1.80,.45),point(side*.36,1.75,.78)},material?.0025:.010,material?0xFFF0C1:GOLD);
            // The plate pass adds a flank star and one lower petal; the light pass adds only a
            // small star slightly further out.
            if(!material){b.star(point(side*.404,1.73,.42),out,.082,false);b.petal(point(side*.415,1.55,-.36),point(side*.419,1.32,-.27),.032,out,false);}
            else b.star(point(side*.423,1.73,.42),out,.017,true);
            // Rear flank trim.
            b.curve(new Vec3[]{point(side*.18,1.84,.54),point(side*.160,1.85,.75),point(side*.075,1.80,.91)},material?.002:.008,material?LIGHT_GOLD:GOLD);
        }
        // Glow over the chest star.
        if(material)b.star(point(0,1.46,-.985),point(0,0,-1),.023,true);
        return b.build();
    }
    static SacredMesh hoofArmor(boolean material){
        Build b=new Build();
        // Front and side plates over the hoof.
        b.petal(point(0,-1.173,-.190),point(0,-.830,-.071),.072,point(0,0,-1),material);
        // The side plates face outward along ±x.
        for(int side:new int[]{-1,1}) b.petal(point(side*.088,-1.160,-.050),point(side*.061,-.880,.018),.068,point(side,0,0),material);
        if(!material){b.ring(0,-1.105,-.045,.080,.009,GOLD,false);b.star(point(0,-1.060,-.160),point(0,0,-1),.035,false);}
        b.curve(new Vec3[]{point(-.071,-1.178,-.132),point(0,-1.189,-.190),point(.071,-1.178,-.132)},material?.005:.009,material?PEARL:LIGHT_GOLD);
        return b.build();
    }
    static SacredMesh eyes(boolean material){
        Build b=new Build();
        // Each layer uses a larger yaw (.006, .011, .013), so it sits further out than head()'s
        // lids at yaw 0, with lower heights than their .032.
        for(int side:new int[]{-1,1}){
            // The core pass draws the iris; the light pass adds a highlight and glowing lines.
            if(!material){b.eye(side,.006,.026,0xFFCE53);b.eye(side,.011,.010,0xFFF4D5);}
            else{
                b.eye(side,.013,.020,0xFFE6A2);
                b.curve(new Vec3[]{point(side*.195,2.400,-1.100),point(side*.226,2.430,-1.035),point(side*.224,2.416,-.991),point(side*.215,2.421,-.970)},.006,0xFFF1B5);
                b.curve(new Vec3[]{point(side*.200,2.386,-1.123),point(side*.230,2.391,-1.040),point(side*.229,2.375,-1.005),point(side*.221,2.390,-.984)},.004,PEARL);
                b.curve(new Vec3[]{point(side*.204,2.393,-1.182),point(side*.217,2.410,-1.107),point(side*.224,2.447,-1.016)},.004,0xFFD477);
            }
        }
        return b.build();
    }
    /**
     * Nine strands step down and back with t, their radius cycling through .067, .075 and .083,
     * and every third strand is blue-grey. Three forelock curves sit at x = -.03, 0 and .03.
     */
    static SacredMesh mane(){Build b=new Build();for(int i=0;i<9;i++){double t=i/8.0;b.curve(new Vec3[]{point(.012,2.600-.770*t,-.985+.33*t),point(.030,2.550-.730*t,-.730+.35*t),point(.095,2.360-.650*t,-.480+.34*t),point(.120,2.210-.63*t,-.380+.29*t)},.067+(i%3)*.008,i%3==0?0xDBE2E4:PEARL);}for(int i=0;i<3;i++)b.curve(new Vec3[]{point((i-1)*.03,2.600,-1.050),point((i-1)*.043,2.550,-1.200),point((i-1)*.026,2.440,-1.300)},.029,COAT);return b.build();}
    /**
     * Three overlapping feathers, each starting slightly higher and further forward than the last.
     */
    static SacredMesh wingRoot(){Build b=new Build();b.feather(point(-.06,.01,-.05),point(.32,.035,.23),.145,COAT);b.feather(point(-.035,.07,-.11),point(.34,.085,.12),.130,PEARL);b.feather(point(.01,.12,-.12),point(.38,.13,.015),.100,PEARL);return b.build();}
    /**
     * A gold bar along the wing root with three petals facing +y.
     */
    static SacredMesh wingTrim(){Build b=new Build();b.curve(new Vec3[]{point(0,.115,-.105),point(.22,.160,-.100),point(.43,.120,-.105)},.009,GOLD);for(int i=0;i<3;i++)b.petal(point(.06+i*.09,.128,-.100),point(.12+i*.09,.145,-.190),.020,point(0,1,0),false);return b.build();}
    static SacredMesh wingBone(boolean tip){
        Build b=new Build();double l=tip?1.25:.85;
        // tipRadius .52 leaves about half the radius at the far end instead of the default 6%.
        b.curve(new Vec3[]{point(0,0,0),point(l*.36,.075,-.080),point(l*.72,.080,-.140),point(l,.045,-.100)},tip?.084:.126,COAT,.52);
        b.feather(point(0,.045,-.035),point(l*.65,.060,.19),tip?.100:.130,PEARL);return b.build();
    }
    static SacredMesh[] feathers(boolean primary,boolean coverts){
        int n=primary?10:8;SacredMesh[] result=new SacredMesh[n];
        // t runs 0..1 across the row. Primaries fan sideways from .18 to .60 and shorten from 1.27
        // to .93; secondaries keep span .10 and length .87; coverts are .46 long. A .035 sine bump
        // lifts the middle feathers, and every third feather uses COAT.
        for(int i=0;i<n;i++){double t=i/(double)(n-1);Build b=new Build();double span=primary?.18+.42*t:.10,len=coverts?.46:(primary?1.27-.34*t:.87);b.feather(point(0,0,0),point(span,.035*Math.sin(t*Math.PI),len),coverts?.155:(primary?.164:.150),i%3==0?COAT:PEARL);result[i]=b.build();}
        return result;
    }
    // Front or hind leg; the hind leg bends backwards below the knee.
    static SacredMesh leg(boolean hind){
        Build b=new Build();
        // rearX shifts the lower leg along z: backward for the hind leg, slightly forward for the
        // front.
        double rearX=hind?.160:-.035;
        // Stations run from y = .27 down to -1.08, with the z column bending through rearX·.40,
        // rearX and rearX·.85.
        double[][] section={{.270,0,.090,.120},{.070,0,.145,.200},{-.170,hind?-.040:0,.126,.173},{-.360,rearX*.40,.090,.120},
            {-.570,rearX,.068,.080},{-.700,rearX*.85,.052,.055},{-.940,.015,.045,.053},{-1.035,-.015,.056,.067},{-1.080,-.040,.054,.066}};
        b.loft(section,COAT);
        // Hoof.
        b.loft(new double[][]{{-1.035,-.025,.050,.060},{-1.080,-.040,.074,.092},{-1.160,-.063,.088,.122},{-1.190,-.062,.087,.120}},0xD1BE91);
        // A gold band around the top of the hoof, with two leaves on its front.
        b.ring(0,-1.060,-.025,.064,.012,GOLD,false);
        for(int side:new int[]{-1,1})b.leaf(point(side*.025,-1.060,-.092),point(side*.035,-.940,-.067),.015,GOLD);
        return b.build();
    }
    /**
     * The thick root curve is drawn first, and ten strands start from points spread around it.
     */
    static SacredMesh tail(){Build b=new Build();b.curve(new Vec3[]{point(0,.030,-.030),point(0,.020,.160),point(.015,-.070,.340)},.085,COAT);for(int i=0;i<10;i++){
        // Golden-angle spacing spreads the strands around the root.
        double a=i*2.399,radius=.068*Math.sqrt(i/10.0),baseX=Math.cos(a)*radius,baseY=Math.sin(a)*radius,spread=1.8;
        // The radius .068·sqrt(i/10) keeps the bases evenly spread, with i = 0 at the center.
        // Strands bow outward, drop .88 and reach z = .98, plus .055 per i%3 step.
        b.curve(new Vec3[]{point(baseX,baseY,.090),point(baseX*1.45,baseY-.025,.310),point(baseX*spread+.045,baseY-.170,.600),point(baseX*spread+.130,baseY-.480,.860),point(baseX*.80+.190,baseY-.880,.980+(i%3)*.055)},.075+(i%3)*.012,i%4==0?0xD4DFE3:PEARL);} 
        // Two petals cover the sides of the root.
        for(int side:new int[]{-1,1})b.petal(point(side*.052,.055,.080),point(side*.073,-.105,.340),.023,point(side,0,0),false);
        return b.build();
    }
    static SacredMesh comet(){
        // Three crossed planes that taper along the trail.
        Build b=new Build();
        // The side directions lie at 0°, 60° and 120° around z.
        for(int plane=0;plane<3;plane++){double angle=plane*Math.PI/3;Vec3 side=point(Math.cos(angle),Math.sin(angle),0);
            // Eight segments run from z = -.40 to 4.40 at height 1.18.
            for(int i=0;i<8;i++){double a=i/8.0,c=(i+1)/8.0;Vec3 tail0=point(0,1.18,-.40+4.8*a),tail1=point(0,1.18,-.40+4.8*c);
                // The half-width .72·(1-a)² is .72 at the front and .18 halfway, and it reaches 0
                // at the end, so the last quad closes to a point. The color blends toward
                // LIGHT_GOLD by up to .525 at a = 7/8.
                double r0=.72*(1-a)*(1-a),r1=.72*(1-c)*(1-c);b.quad(tail0.m_82549_(side.m_82490_(-r0)),tail1.m_82549_(side.m_82490_(-r1)),tail1.m_82549_(side.m_82490_(r1)),tail0.m_82549_(side.m_82490_(r0)),blend(PEARL,LIGHT_GOLD,a*.6));}
        }
        return b.build();
    }
    /**
     * A gold ring of radius .16 facing z, around a small flattened disc.
     */
    static SacredMesh halo(){Build b=new Build();b.ring(0,0,0,.160,.007,LIGHT_GOLD,true);b.ellipsoid(0,0,0,.025,.035,.012,PEARL);return b.build();}
    static SacredMesh reins(){
        Build b=new Build();
        // Reins with gold loops, white tufts and a central blue knot with a gold rosette.
        for(int side:new int[]{-1,1}){
            // The outer strap rises to x = 0, where both sides meet; a blue strap joins them lower
            // down and further back.
            b.curve(new Vec3[]{point(side*.19,-.32,0),point(side*.27,-.03,.02),point(side*.24,.28,.04),point(side*.14,.40,.10),point(0,.44,.17)},.036,0xA37330);
            b.curve(new Vec3[]{point(side*.17,-.31,0),point(side*.24,-.34,.20),point(side*.16,-.31,.32),point(0,-.29,.35)},.032,BLUE);

            // Gold loop and its trailing strap.
            b.ring(side*.23,-.18,.04,.075,.016,LIGHT_GOLD,true);
            // The strap leaves the loop's center, swings outward and back, and returns inward.
            b.curve(new Vec3[]{point(side*.23,-.18,.04),point(side*.39,-.40,.34),point(side*.46,-.30,.64),point(side*.35,.02,.67),point(side*.10,.08,.30)},.028,GOLD);
            // A small white tuft on each side.
            for(int i=0;i<5;i++){
                // Five small feathers per side climb and spread further as i grows.
                b.feather(point(side*.20,.25+i*.020,.02),point(side*(.29+.022*i),.43+i*.035,.035),.025,WHITE);
            }
        }
        // A blue knot with a gold rosette joins the reins.
        b.curve(new Vec3[]{point(-.23,.27,.04),point(0,.28,-.02),point(.23,.27,.04)},.035,BLUE);
        b.ring(0,.28,-.06,.072,.017,GOLD,true);
        b.ellipsoid(0,.28,-.068,.044,.045,.012,BLUE);
        // Eight leaves radiate every 45° from radius .014 to .065 in front of the knot.
        for(int i=0;i<8;i++){double a=Math.PI*i/4;b.leaf(point(Math.cos(a)*.014,.28+Math.sin(a)*.014,-.087),point(Math.cos(a)*.065,.28+Math.sin(a)*.065,-.087),.009,LIGHT_GOLD);}
        // A thin gold line retraces the outer strap .025 further toward -z, and five small leaves
        // per side line the knot.
        for(int side:new int[]{-1,1}){b.curve(new Vec3[]{point(side*.19,-.32,-.025),point(side*.27,-.03,-.005),point(side*.24,.28,.015),point(side*.14,.40,.075),point(0,.44,.145)},.009,LIGHT_GOLD);for(int i=0;i<5;i++)b.leaf(point(side*(.08+i*.029),.29,0),point(side*(.11+i*.029),.34+i*.012,-.006),.015,GOLD);}
        return b.build();
    }
}
