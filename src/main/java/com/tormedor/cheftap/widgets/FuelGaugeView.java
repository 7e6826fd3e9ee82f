package com.tormedor.cheftap.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.tormedor.cheftap.beta.R;

/**
 * Square gauge with a 90-degree dial whose needle shows a level from 0 to 1. Below 100dp wide it
 * draws a simplified icon, and in interactive mode touch gestures change the level.
 */
public class FuelGaugeView extends View
{
	private FuelGaugeViewListener m_listener;

	//
	// Styleable properties from the XML layout
	//
	private float mLevel;
	private int mNeedleColor;
	private final int mTextColor;
	private final int mLineColor;
	private final int mLabelColor;
	private final int mEmptyColor;
	private final int mWarningColor;
	private final int mFullColor;
	private boolean m_iconMode = false;
	private boolean m_interactiveMode = false;
	private final String mLabel;

	private final Path mNeedlePath;
	private final Paint mPaint;

	private final float mDensity;

	private final float mDegreesStart;
	private final float mDegreesEnd;
	private final float mNumDegreesToShow; 
	private float mTickStart;
	private GestureDetector m_gestureDetector;

	private float mShortTickLength;
	private float mLongTickLength;
	private float mTickWidth;
	private Point mNeedlePivot;

	public FuelGaugeView ( Context context, AttributeSet attrs )
	{
		this( context, attrs, 0 );
	}

	public FuelGaugeView ( final Context context, final AttributeSet attrs, final int defStyle )
	{
		super( context, attrs, defStyle );

		final TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.FuelGaugeView, defStyle, 0 );
		// Defaults apply when an attribute is absent, so the level starts full.
		mLevel = a.getFloat( R.styleable.FuelGaugeView_fg_level, 1f );
		mNeedleColor = a.getColor( R.styleable.FuelGaugeView_fg_needleColor, 0xFF0000FF );
		mTextColor = a.getColor( R.styleable.FuelGaugeView_fg_textColor, 0xFF000000 );
		mLineColor = a.getColor( R.styleable.FuelGaugeView_fg_lineColor, 0xFF000000 );
		mLabelColor = a.getColor( R.styleable.FuelGaugeView_fg_labelColor, 0xFF000000 );
		mEmptyColor = a.getColor( R.styleable.FuelGaugeView_fg_emptyColor, 0xFFFF0000 );
		mWarningColor = a.getColor( R.styleable.FuelGaugeView_fg_warningColor, 0xFFFF00FF );
		mFullColor = a.getColor( R.styleable.FuelGaugeView_fg_fullColor, 0xFF00FF00 );
		mLabel = a.getString( R.styleable.FuelGaugeView_fg_label );
		m_interactiveMode = a.getBoolean( R.styleable.FuelGaugeView_fg_interactive, false );

		a.recycle();

		// The following members must come right now, because they're used via methods below, and elsewhere.
		mNeedlePath = new Path();
		mPaint = new Paint( Paint.ANTI_ALIAS_FLAG );

		mDensity = getResources().getDisplayMetrics().density;

		// Draw specifics: size and placement.  Which are determined upon layout.
		mNumDegreesToShow = 90f;
		// The dial is centred on vertical: -45 to +45 degrees.
		mDegreesStart = -(mNumDegreesToShow / 2f);
		mDegreesEnd = mDegreesStart + mNumDegreesToShow;

		if (m_interactiveMode)
		{
			// The detector exists only in interactive mode, and onTouchEvent reads it only under
			// the same flag.
			m_gestureDetector = new GestureDetector( context, new GaugeGestureDetector() );
		}

		// Without this, onDraw may never be called for this view.
		this.setWillNotDraw( false );
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Make it a Square.
		int min = Math.min(widthSize, heightSize);
		// Both sides take the smaller available size; 300 by 200 measures as 200 by 200.
		setMeasuredDimension(min, min);
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);

		if (mNeedlePivot == null || changed)
		{
			setNeedlePath();
		}
	}

	private void setNeedlePath()
	{
		final int h = getHeight();
		final int w = getWidth();

		// Pivot is centred horizontally, three quarters down, with integer division; h 401 gives y
		// 300.
		final Point pivot = new Point( w / 2, h / 4 * 3 );
		// Geometry is rebuilt only when the pivot moves, so calling this from every onDraw stays
		// cheap.
		if (  mNeedlePivot == null
				|| pivot.x != mNeedlePivot.x
				|| pivot.y != mNeedlePivot.y )
		{

			final float widthInDp = w / mDensity;
			// The flag follows the current width, so icon mode ends once the view is 100dp or wider.
			m_iconMode = widthInDp < 100;

			// Sizes are capped by fixed dp and by a fraction of height. With density 2 and h 300:
			// short 20, long 40, width 8.
			mShortTickLength = Math.min( 10f * mDensity, h / 10 );
			mLongTickLength = Math.min( 20f * mDensity, h / 6 );
			mTickWidth = Math.min( 4f * mDensity, h / 10 );
			mNeedlePivot = new Point( w / 2, h / 4 * 3 );

			mTickStart = h/2;

			mNeedlePath.reset();

			// The needle base sits h/6 below the pivot, or at the pivot in icon mode. The tip
			// reaches 5dp past the inner end of the ticks.
			final float y1 = mNeedlePivot.y + (m_iconMode ? 0 : (h / 6) );
			final float y2 = mNeedlePivot.y - mTickStart - 5f*mDensity;

			// Tip width x1 is narrower than base width x2, giving a tapered needle.
			final float x1 = Math.min( 3f*mDensity, w / 20 );
			final float x2 = Math.min( 8f*mDensity, w / 10 );

			mNeedlePath.moveTo( mNeedlePivot.x - x2 / 2, y1 );
			mNeedlePath.lineTo( mNeedlePivot.x - x1 / 2, y2 );
			mNeedlePath.lineTo( mNeedlePivot.x + x1 / 2, y2 );
			mNeedlePath.lineTo( mNeedlePivot.x + x2 / 2, y1 );
			mNeedlePath.close();
			mNeedlePath.lineTo( mNeedlePivot.x - x2 / 2, y1 );

			final float end = Math.min( 15f * mDensity, w / 8 );
			mNeedlePath.addCircle( mNeedlePivot.x, mNeedlePivot.y, end, Path.Direction.CW );
		}
	}

	@Override
	protected void onDraw( final Canvas canvas )
	{
		// Draw-time sizing covers a first draw before layout has built the path.
		setNeedlePath();
		drawGrid( canvas, mNeedlePivot );
		drawGridLabels( canvas, mNeedlePivot );
		drawNeedle( canvas, mNeedlePivot );
		if ( !TextUtils.isEmpty( mLabel ) )
		{
			drawLabel( canvas );
		}
	}

	public void setFuelLevel ( final float level )
	{
		// Out-of-range input is clamped, and redraws happen only on a real change.
		final float checkedLevel = constrain( level, 0f, 1f );
		if ( checkedLevel != mLevel )
		{
			mLevel = checkedLevel;
			invalidate();
		}
	}

	public float getFuelLevel ()
	{
		return mLevel;
	}

	public void setListener( FuelGaugeViewListener listener)
	{
		m_listener = listener;
	}

	protected void drawGrid( Canvas canvas, Point pivot )
	{
		// 90 / 4 / 2 = 11.25 degrees, so 9 ticks cover 0 to 90. Even indices (0, 22.5, 45, 67.5,
		// 90) are long.
		final float degreesStep = mNumDegreesToShow / 4 / 2;

		// Start of indented line.
		final float startX = pivot.x;
		final float startY = pivot.y - mTickStart;

		// End of 'long' (i.e., normal) line.
		final float endX = pivot.x;
		final float endY = startY - mLongTickLength;

		// End of 'short' line.
		final float shortY = startY - mShortTickLength;

		// The first tick and its arc use mainColor; every later tick switches to tickColor.
		int mainColor = mEmptyColor;
		int tickColor = mLineColor;
		if (m_iconMode)
		{
			if (mLevel <= 0.125f)
			{
				mainColor = mEmptyColor;
				tickColor = mainColor;
			}
			else if (mLevel <= 0.5f)
			{
				mainColor = mWarningColor;
				tickColor = mainColor;
			}
			else if (mLevel <= 1f)
			{
				mainColor = mFullColor;
				tickColor = mainColor;
			}
		}

		// Default: large gauge uses the empty color first, then the line color for the ticks.
		// Icon: small gauge is colored by level.
		mPaint.setColor( mainColor );
		mPaint.setStyle( Paint.Style.STROKE );
		mPaint.setStrokeWidth( mTickWidth );

		int i = 0;
		boolean needTick;
		boolean isLongTick;
		canvas.save();
		{
			canvas.rotate( mDegreesStart, pivot.x, pivot.y );
			needTick = true;
			isLongTick = true;

			for ( i = 0; i < 9; i++ )
			{
				// In icon mode only the long ticks are drawn.
				needTick = m_iconMode ? (m_iconMode && isLongTick ? true : false) : true;

				final float newY = isLongTick ? endY : shortY;

				if (needTick)
					canvas.drawLine( startX, startY, endX, newY, mPaint );

				if (i == 0)
				{
					if (!m_iconMode)
					{
						// No arcs in icon mode.
						// Now, draw an arc next to the first tick, in the empty color.
						float start = (90f * 2.5f) - mDegreesStart;
						float sweep = degreesStep - 1;
						// Stroke width: length of a short tick.
						float width = startY - shortY;
						mPaint.setStrokeWidth(width);
						// Size: give it the same footprint as the small tick, being centered.
						float radius = Math.round(
								mNeedlePivot.y  				// Y-Center
								- shortY 						// starting from its outer side, to top of short ticks
								- width / 2);					// minus half the stroke width, to center the stroke on the tick.
						final RectF oval = new RectF(
								mNeedlePivot.x - radius,
								mNeedlePivot.y - radius,
								mNeedlePivot.x + radius,
								mNeedlePivot.y + radius);
						canvas.drawArc(oval, Math.round(start), Math.round(sweep), false, mPaint);
					}

					// Restores colour and stroke width, which the arc changed, for the remaining
					// ticks.
					mPaint.setColor( tickColor );
					mPaint.setStrokeWidth( mTickWidth );
				}

				canvas.rotate( degreesStep, pivot.x, pivot.y );
				// Alternates long and short ticks.
				isLongTick = isLongTick ^ true;
			}
		}
		canvas.restore();
	}

	protected void drawGridLabels( Canvas canvas, Point pivot )
	{
		if (m_iconMode)
			return;

		mPaint.setColor( mTextColor );
		mPaint.setTextSize( 15f * mDensity );
		mPaint.setStrokeWidth( 0 );
		mPaint.setStyle( Paint.Style.FILL_AND_STROKE );

		final String textMiddle = getResources().getString( R.string.half );
		final float halfWidth50 = mPaint.measureText( textMiddle );
		canvas.drawText( textMiddle
					   , pivot.x - halfWidth50 / 2f
					   , pivot.y - mTickStart - mLongTickLength - mShortTickLength
					   , mPaint
					   );

		float startX;
		float startY;

		canvas.save();
		{
			canvas.translate( pivot.x, pivot.y );
			// Distance from the pivot to the middle label's baseline.
			final float radius = pivot.y - (pivot.y  - mTickStart - mLongTickLength - mShortTickLength);

			final String textFill = getResources().getString( R.string.empty );
			final float halfWidth0 = mPaint.measureText( textFill );
			// -135 degrees from +x, with y pointing down, lands upper left on the first tick. The
			// full label uses -45, upper right.
			double rotation = Math.toRadians( mDegreesStart - 90 );

			startX = (float) (Math.cos( rotation ) * radius) - halfWidth0 / 2f;
			startY = (float) (Math.sin( rotation ) * radius);
			canvas.drawText( textFill, startX, startY, mPaint );

			final String textFull = getResources().getString( R.string.full );
			final float halfWidth100 = mPaint.measureText( textFull );
			rotation = Math.toRadians( mDegreesEnd - 90 );

			startX = (float) (Math.cos( rotation ) * radius) - halfWidth100 / 2f;
			startY = (float) (radius * Math.sin( rotation ));
			canvas.drawText( textFull, startX, startY, mPaint );
		}
		canvas.restore();

	}

	protected void drawNeedle( Canvas canvas, Point pivot )
	{
		// Needle color by level.
		if (mLevel <= 0.125f)
		{
			mNeedleColor = mEmptyColor;
		}
		else if (mLevel <= 0.5f)
		{
			mNeedleColor = mWarningColor;
		}
		else if (mLevel <= 1f)
		{
			mNeedleColor = mFullColor;
		}

		mPaint.setColor( mNeedleColor );
		mPaint.setStyle( Paint.Style.FILL );

		canvas.save();
		{
			// Level 0.5 gives 45 degrees, which after the -45 start points straight up. Whole
			// degrees only.
			float degrees = mNumDegreesToShow * mLevel;
			degrees = constrain( Math.round( degrees ), 0f, mNumDegreesToShow );
			/* Degrees of fill */

			//NOW do the rotation stuff
			canvas.rotate( mDegreesStart, pivot.x, pivot.y );
			canvas.rotate( degrees, pivot.x, pivot.y );

			canvas.drawPath( mNeedlePath, mPaint );
		}
		canvas.restore();
	}

	protected void drawLabel( Canvas canvas )
	{
		if (m_iconMode)
			return;

		mPaint.setColor( mLabelColor );
		mPaint.setTextSize( 20f * mDensity );
		final float halfWidth = mPaint.measureText( mLabel );
		canvas.drawText( mLabel, getWidth() / 2 - halfWidth / 2f, getHeight() / 2, mPaint );
	}

	protected float constrain( final float value, final float min, final float max )
	{
		return Math.max( min, Math.min( value, max ) );
	}

	//
	// Event Handlers
	//
	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		if (m_interactiveMode)
		{
			// In interactive mode every touch event is consumed.
			m_gestureDetector.onTouchEvent( event );
			return true;
		}

		return super.onTouchEvent( event );
	}
	class GaugeGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		private static final int FLING_MIN_DISTANCE = 120;
		private static final int FLING_MAX_OFF_PATH = 250;
		private static final int FLING_THRESHOLD_VELOCITY = 50;

		@Override
		public boolean onDown( MotionEvent event )
		{
			// Returning true here lets the detector go on to report scrolls and flings.
			return true;
		}

		@Override
		public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY )
		{
			// Rest of this is moved into separate method, to allow reuse by onFling.
			moveNeedle(distanceX);
			return true;
		}

		private void moveNeedle(float distanceX)
		{
			// The full width of the view spans the whole gauge.
			final float w = getWidth();
			// The view width spans the whole range. With w 400, a 100px drag left lowers the level
			// by 0.25, and a drag right raises it.
			final float percent = 100f / w;
			setNewLevel( mLevel - (distanceX * percent) / 100f );
		}

		private void setNewLevel(float newRawPercent)
		{
			float newLevel;
			// Clamped before notifying, so the listener only sees 0 to 1.
			if (newRawPercent > 1)
				newLevel = 1;
			else if (newRawPercent < 0)
				newLevel = 0;
			else
				newLevel = newRawPercent;

			FuelGaugeView.this.setFuelLevel(newLevel);
			// The listener is called even when the level did not change.
			if (m_listener != null)
				m_listener.onNewLevel( newLevel );
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, final float velocityY)
		{
			try
			{
				// The sign is flipped so a rightward fling raises the level, as a rightward drag
				// does.
				final float onePercent = -velocityX / 40f;

				// Too much vertical travel means this is not a horizontal fling.
				if (Math.abs(e1.getY() - e2.getY()) > FLING_MAX_OFF_PATH)
					return false;

				// right to left swipe
				boolean needFlutter;
				// Needs 120px of horizontal travel and more than 50 px/s, in either direction.
				needFlutter = (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_THRESHOLD_VELOCITY);

				// left to right swipe
				if (!needFlutter)
					needFlutter |= (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_THRESHOLD_VELOCITY);

				// Setup the ongoing flutter.
				if (needFlutter)
				{
					// One large step now, then a series of small delayed steps.
					Handler h = new Handler();
					// One full step now plus 30 tenth-steps: 4 steps in all. Velocity 2000 moves
					// the needle like a 200px drag.
					h.post(() ->
					{
						moveNeedle(onePercent);
					});

					for (int i = 0; i < 30; i++)
					{
						final int delay = i;
						// The steps are spaced 5ms apart, from 0 to 145ms.
						h.postDelayed(() ->
						{
							moveNeedle(onePercent / 10);
						}, delay * 5);
					}
				}
			}
			catch (Exception exc)
			{
			}
			return true;
		}

		@Override
		public boolean onDoubleTap( MotionEvent event )
		{
			///layout: x=0 is LHS.
			float maxX = FuelGaugeView.this.getWidth();
			// Split into three zones:
			// 0 < 1/4
			// 1/4	< x < 3/4
			// 3/4	< x
			// Taps in the outer zones are pushed further towards their edge.
			float xTaps = event.getX();

			final float clicksPerSide = 10;

			// Outer taps are pushed by a tenth of the width. With w 400: a tap at 80 gives 0.1, at
			// 350 gives 0.975, and at 20 is clamped to 0.
			if (xTaps < (maxX * .25))
				xTaps = xTaps - (maxX / clicksPerSide);
			else if (xTaps > (maxX * .75))
				xTaps = xTaps + (maxX / clicksPerSide);

			float newRawPercent = xTaps / maxX;
			setNewLevel(newRawPercent);
			return true;
		}
	}

	/**
	 * Receives level changes made by touch, already clamped to 0 to 1.
	 */
	public interface FuelGaugeViewListener
	{
		void onNewLevel( float level );
	}

}
