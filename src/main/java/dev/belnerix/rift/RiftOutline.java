/*
 * Recomputes in place a closed, wavy crack outline from a time value and a seed, with 65 points
 * per bank at shared positions u from 0 to 1. A taper that is zero at both ends pins the two banks
 * together at x of ±2.15 and y of 0. Between the ends, spine curves, per-bank waves and fixed
 * spikes push the banks apart.
 */
package dev.belnerix.rift;

public final class RiftOutline {
	public static final int SEGMENTS = 64,POINTS=SEGMENTS*2+2;
	/**
	 * Overwritten by every update call. Other code pairs index i with POINTS-1-i as the top and
	 * bottom of the same u.
	 */
	public final float[] X=new float[POINTS],Y=new float[POINTS];
	// Top bank fills indices 0..SEGMENTS, bottom bank runs back from POINTS-1.
	public void update(float time,int seed) {float phase=(seed&255)*.024f;for(int i=0;i<=SEGMENTS;i++){float u=i/(float)SEGMENTS;float x=u*2-1;float taper=(float)Math.pow(Math.max(0,1-x*x),.58);float spine=.07f*(float)Math.sin(u*7.4+phase)+.045f*(float)Math.sin(u*13.1+1.3);for(int bank=0;bank<2;bank++){int k=bank==0?i:POINTS-1-i;float sign=bank==0?1f:-1f;float wave=.030f*(float)Math.sin(u*29+time*1.4+bank*3.7)+.017f*(float)Math.sin(u*63-time*.85+phase);float spikes=0;float[] peaks=bank==0?TOP:BOTTOM;for(int p=0;p<peaks.length;p+=3) spikes+=peaks[p+2]*Math.max(0,1-Math.abs(u-peaks[p])/peaks[p+1]);X[k]=x*2.15f+.028f*(float)Math.sin(u*42+phase)*taper;Y[k]=spine*taper+sign*((.32f+.07f*(float)Math.sin(u*17+bank*2.1))*taper+wave*taper+spikes);}}}
	// Spike triples: position along the outline, half-width, height.
	private static final float[] TOP={.10f,.025f,.12f,.21f,.025f,.32f,.39f,.020f,.17f,.56f,.033f,.26f,.73f,.023f,.22f,.86f,.020f,.13f};
	/**
	 * A spike adds height*(1-|u-position|/half-width) where that is positive: the .30 spike gives
	 * .28 at u=.30 and .14 at u=.315.
	 */
	static final float[] BOTTOM={.14f,.025f,.18f,.30f,.030f,.28f,.48f,.025f,.18f,.67f,.020f,.31f,.81f,.030f,.16f,.93f,.015f,.10f};
}
