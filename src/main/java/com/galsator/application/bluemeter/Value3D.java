/*
 * Keeps the latest three-axis sample, a smoothed average of its finite values, a subtractable
 * offset and per-axis rotation angles measured from a captured zero. The setters update both the
 * raw value and the average, and the getters subtract whichever offset was last chosen (average,
 * raw or zero). The rotation getters work from the raw components, not the offset-corrected ones,
 * and wrap results into [0, 2π).
 */
package com.galsator.application.bluemeter;

public class Value3D 
{
	private double mX;
	private double mY;
	private double mZ;
	
	private double mAvgX;
	private double mAvgY;
	private double mAvgZ;
	
	private double mRotationXOffset = 0;
	private double mRotationYOffset = 0;
	private double mRotationZOffset = 0;
	
	private double mOffsetX = 0;
	private double mOffsetY = 0;
	private double mOffsetZ = 0;
	
	public void setX(double x)
	{
		mX = x;
		if( 
				!Double.isNaN(x) &&
				!Double.isInfinite(x)
			)
		{
			final double filterAlpha = 0.25;
			// Exponential moving average with weight 0.25: from avg 0, two samples of 8 give 2,
			// then 3.5. NaN or infinite samples still land in mX but are kept out of the average.
			mAvgX = mAvgX * (1 - filterAlpha) + x * filterAlpha;
		}
	}
	
	public void setY(double y)
	{
		mY = y;
		if( 
				!Double.isNaN(y) &&
				!Double.isInfinite(y)
			)
		{
			final double filterAlpha = 0.25;
			mAvgY = mAvgY * (1 - filterAlpha) + y * filterAlpha;
		}

	}

	public void setZ(double z)
	{
		mZ = z;
		if( 
				!Double.isNaN(z) &&
				!Double.isInfinite(z)
			)
		{
			final double filterAlpha = 0.25;
			mAvgZ = mAvgZ * (1 - filterAlpha) + z * filterAlpha;
		}
	}
	
	public double getX()
	{
		return mX - mOffsetX;
	}
	
	public double getY()
	{
		return mY - mOffsetY;
	}
	
	public double getZ()
	{
		return mZ - mOffsetZ;
	}
	
	public double[] getValueArray()
	{
		return new double[]{getX(), getY(), getZ()};
	}
	
	public double[] getAverageValueArray()
	{
		// Unlike getValueArray, no offset is subtracted here.
		return new double[]{mAvgX, mAvgY, mAvgZ};
	}
	
	private boolean isAxisRotationValid(double value)
	{
		// Only magnitudes strictly below π/4 count as valid; outside that the raw rotation for
		// this axis is NaN.
		return Math.abs(value) < Math.PI/4.0;
	}
	
	private double getRawXRotation()
	{
		if(!isAxisRotationValid(mX))
			return Double.NaN;
		else
			return Math.atan2(Math.cos(mY), Math.cos(mZ));
	}
	
	public double getRawYRotation()
	{
		if(!isAxisRotationValid(mY))
			return Double.NaN;
		else
			return Math.atan2(Math.cos(mX), Math.cos(mZ));
	}
	
	public double getRawZRotation()
	{
		if(!isAxisRotationValid(mZ))
			return Double.NaN;
		else
			return Math.atan2(Math.cos(mX), Math.cos(mY));
	}
	
	public double getXRotation()
	{
		double value = getRawXRotation() - mRotationXOffset;
		// Adds 2π to a negative difference, then folds with modulo: raw 0.1 minus offset 0.3 gives
		// -0.2, which becomes about 6.083. NaN fails the comparison and passes through unchanged.
		if(value < 0)
			value += 2*Math.PI;
		return value % (2*Math.PI);
	}
	
	public double getYRotation()
	{
		double value = getRawYRotation() - mRotationYOffset;
		if(value < 0)
			value += 2*Math.PI;
		return value % (2*Math.PI);
	}
	
	public double getZRotation()
	{
		double value = getRawZRotation() - mRotationZOffset;
		if(value < 0)
			value += 2*Math.PI;
		return value % (2*Math.PI);
	}
	
	public void setRotationRelativeZero()
	{
		// Axes out of range keep their previous zero, so an NaN raw rotation is never stored as an
		// offset.
		if(isAxisRotationValid(mX))
			mRotationXOffset = getRawXRotation();
		
		if(isAxisRotationValid(mY))
			mRotationYOffset = getRawYRotation();
		
		if(isAxisRotationValid(mZ))
			mRotationZOffset = getRawZRotation();
	}
	
	public void resetAverage()
	{
		// Restarts the average from the current raw sample instead of letting it slowly converge
		// from its old value.
		mAvgX = mX;
		mAvgY = mY;
		mAvgZ = mZ;
	}
	
	public void useAverageValuesAsOffset() {
		mOffsetX = mAvgX;
		mOffsetY = mAvgY;
		mOffsetZ = mAvgZ;
	}
	
	void useRawValuesAsOffset() {
		mOffsetX = mX;
		mOffsetY = mY;
		mOffsetZ = mZ;
	}
	
	public void setOffsetToZero() {
		mOffsetX = 0;
		mOffsetY = 0;
		mOffsetZ = 0;
	}
}
