/*
 * Animates copies of one bitmap that burst out from a start point and then fly to a target point,
 * invoking callbacks when the first copy and then all copies arrive. emit creates count
 * BitmapHolder entries at the start point, adds them as one group to groups, and runs playScatter.
 * When every scatter animation has ended, its listener calls runAnimation, which starts
 * playConvergence from wherever the holders landed. Each holder is hidden by setting alpha to 0
 * when it arrives, and onDraw skips such holders.
 */
package com.callevex.ai.puzzle.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import app.util.BitmapRecycler;

public class PropAnimView extends View {

	private Random random;
	private Paint paint;
	/**
	 * Each element is the list of holders created by one emit call, walked by onDraw and recycle.
	 */
	private List groups = new ArrayList();

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Iterator iterator = groups.iterator();
		while (iterator.hasNext()) {
			Iterator iterator2 = ((List) iterator.next()).iterator();
			while (iterator2.hasNext()) {
				BitmapHolder bitmapHolder = (BitmapHolder) iterator2.next();
				if (BitmapHolder.getAlpha((bitmapHolder)) <= 0.0
						|| (BitmapHolder.getScale((bitmapHolder))) <= 0.0) {
					continue;
				}

				if (!BitmapRecycler.INSTANCE.isUsable(BitmapHolder.getBitmap((bitmapHolder)))) {
					continue;
				}

				int sc = (int) (BitmapHolder.getAlpha((bitmapHolder)) * 255);
				this.paint.setAlpha(sc);

				// x and y are the bitmap's top-left corner, and the scale is applied about that
				// corner, so a holder at scale s covers s times the bitmap size from (x, y). save
				// and restore keep one holder's transform from leaking into the next.
				canvas.save();
				canvas.translate(BitmapHolder.getX((bitmapHolder)),
						(BitmapHolder.getY((bitmapHolder))));
				canvas.scale(BitmapHolder.getScale((bitmapHolder)),
						(BitmapHolder.getScale((bitmapHolder))));

				canvas.drawBitmap((BitmapHolder.getBitmap((bitmapHolder))), 0, 0,
						this.paint);

				canvas.restore();
			}
		}
	}

	/**
	 * Static entry point used by playScatter's end listener to start the convergence phase on the
	 * given view.
	 */
	static void runAnimation(final PropAnimView view, List bitmapHolders, int[] targetBound,final  Function0 onFirstArrived, Function0 onAllArrived) {
		view.playConvergence(bitmapHolders, targetBound, onFirstArrived, onAllArrived);
	}

	/**
	 * Every holder shares the same bitmap and starts with its top-left offset by half the bitmap
	 * size, so at scale 1 it is centred on (startBound[0], startBound[1]). Scale 0 keeps it
	 * invisible until the scatter phase grows it.
	 */
	private List createHolders(Bitmap bitmap, int[] startBound, int count) {
		List list = new ArrayList();
		for (int i = 0; i < count; i++) {
			BitmapHolder bitmapHolder = new BitmapHolder(this);
			BitmapHolder.setX3(bitmapHolder,

				startBound[0] - (bitmap.getWidth()) / 2.0F);

			BitmapHolder.setY3(bitmapHolder,

				startBound[1] - (bitmap.getHeight()) / 2.0F);
			BitmapHolder.setScale3(bitmapHolder, 0.0F);
			BitmapHolder.setAlpha(bitmapHolder, 1.0F);
			BitmapHolder.setBitmap(bitmapHolder, bitmap);
			list.add(bitmapHolder);
		}
		return list;
	}

	/**
	 * Moves each holder so its bitmap is centred on targetBound over 1000 ms, starting the holders
	 * 100 ms apart in list order. Start values are the holders' current positions, so they come
	 * from where the scatter phase left them.
	 */
	private void playConvergence(List bitmapHolders, int[] targetBound, final Function0 onFirstArrived, Function0 onAllArrived) {
		List list = new ArrayList();
		// A one-element array lets the anonymous listeners share and flip one flag, so
		// onFirstArrived runs once per call, for whichever holder finishes first.
		final boolean[] zArr = {false};
		int i = 0;
		for (final BitmapHolder bitmapHolder : (List<BitmapHolder>) bitmapHolders) {
			ObjectAnimator ofFloat = ObjectAnimator.ofFloat(bitmapHolder, "x",


				BitmapHolder.getX(bitmapHolder),
				targetBound[0]
					- (BitmapHolder.getBitmap(bitmapHolder).getWidth()) / 2.0F);
			ObjectAnimator ofFloat2 = ObjectAnimator.ofFloat(bitmapHolder,
				"y", BitmapHolder.getY(bitmapHolder),
				targetBound[1]
					- (BitmapHolder.getBitmap(bitmapHolder).getHeight())
					/ 2.0F);
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.playTogether(


				new Animator[]{ofFloat, ofFloat2} );
			animatorSet.setDuration(1000L);
			animatorSet.setStartDelay((i++) * 100L);
			animatorSet.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
				}

				@Override
				public void onAnimationEnd(Animator animator) {
					// An arrived holder is hidden by zeroing its alpha, and the explicit
					// invalidate repaints it away because setAlpha does not redraw.
					BitmapHolder.setAlpha(bitmapHolder, 0.0F);
					PropAnimView.this.invalidate();
					if (!zArr[0] && onFirstArrived != null) {
						zArr[0] = true;
						onFirstArrived.invoke();
					}
				}

				@Override
				public void onAnimationCancel(Animator animator) {
				}

				@Override
				public void onAnimationRepeat(Animator animator) {
				}
			});
			list.add(animatorSet);
		}
		AnimatorSet animatorSet2 = new AnimatorSet();
		animatorSet2.playTogether(list);
		animatorSet2.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animator) {
			}

			public void onAnimationEnd(Animator animator) {
				if (onAllArrived != null) {
					onAllArrived.invoke();
				}
			}

			public void onAnimationCancel(Animator animator) {
			}

			public void onAnimationRepeat(Animator animator) {
			}
		});
		animatorSet2.start();
	}

	/**
	 * Spreads the holders within radius of their start, offsetting each axis independently, while
	 * scaling them from their current scale to 1 over 600 ms with deceleration, 100 ms apart.
	 * Timing for count 5: the last scatter ends at 1000 ms and convergence starts; the first
	 * holder arrives at 2000 ms and the last at 2400 ms.
	 */
	private void playScatter(final List bitmapHolders, final int[] targetBound, final int radius, final Function0 onFirstArrived, final Function0 onAllArrived) {
		List list = new ArrayList();
		DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
		int i = 0;
		for (final BitmapHolder bitmapHolder : (List<BitmapHolder>) bitmapHolders) {
			float x = BitmapHolder.getX(bitmapHolder);

			float random_x = (random.nextFloat())*
				(random.nextBoolean() ? -1 : 1) * radius + x;


			float y = BitmapHolder.getY(bitmapHolder);

			float random_y = (random.nextFloat()) *
				(random.nextBoolean() ? -1 : 1) * radius + y;

			ObjectAnimator ofFloat = ObjectAnimator.ofFloat(bitmapHolder, "x",
				BitmapHolder.getX(bitmapHolder),
				random_x);
			ObjectAnimator ofFloat2 = ObjectAnimator.ofFloat(bitmapHolder,
				"y", BitmapHolder.getY(bitmapHolder),
				random_y);
			ObjectAnimator ofFloat3 = ObjectAnimator.ofFloat(bitmapHolder,
				"scale", BitmapHolder.getScale(bitmapHolder),
				1.0F);
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.playTogether(


				new Animator[]{ofFloat, ofFloat2, ofFloat3} );
			animatorSet.setInterpolator(decelerateInterpolator);
			animatorSet.setDuration(600L);
			animatorSet.setStartDelay((i++) * 100L);
			list.add(animatorSet);
		}
		AnimatorSet animatorSet2 = new AnimatorSet();
		animatorSet2.playTogether(list);
		animatorSet2.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animator) {
			}

			public void onAnimationEnd(Animator animator) {
				PropAnimView.runAnimation(PropAnimView.this, bitmapHolders, targetBound, onFirstArrived, onAllArrived);
			}

			public void onAnimationCancel(Animator animator) {
			}

			public void onAnimationRepeat(Animator animator) {
			}
		});
		animatorSet2.start();
	}

	/**
	 * Every constructor calls this, so paint and random exist before emit or onDraw can use them.
	 */
	private void initialize() {
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.random = new Random();
	}

	public PropAnimView(Context context) {
		super(context);
		initialize();
	}

	/**
	 * Hands each holder's bitmap to BitmapRecycler. Because all holders of a group share the
	 * bitmap given to emit, the same bitmap is passed once per holder.
	 */
	public void recycle() {
		Iterator iterator = this.groups.iterator();
		while (iterator.hasNext()) {
			Iterator iterator2 = ((List) iterator.next()).iterator();
			while (iterator2.hasNext()) {
				BitmapRecycler.INSTANCE.recycle((BitmapHolder.getBitmap((BitmapHolder) iterator2.next())));
			}
		}
	}

	public PropAnimView(Context context, @Nullable AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * startBound and targetBound are read as x at index 0 and y at index 1.
	 */
	public void emit(Bitmap bitmap, int[] startBound, int[] targetBound, int radius, int count, Function0 onFirstArrived, Function0 onAllArrived) {
		List list = createHolders(bitmap, startBound, count);
		this.groups.add(list);
		playScatter(list, targetBound, radius, onFirstArrived, onAllArrived);
	}

	public PropAnimView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public static class BitmapHolder {
		private float x, y;
		private float scale;
		private float alpha = 1;
		private Bitmap bitmap;
		private PropAnimView view;

		static float getAlpha(BitmapHolder bitmapHolder) {
			return bitmapHolder.alpha;
		}

		static Bitmap getBitmap(BitmapHolder bitmapHolder) {
			return bitmapHolder.bitmap;
		}

		static float getScale(BitmapHolder bitmapHolder) {
			return bitmapHolder.scale;
		}

		static float getX(BitmapHolder bitmapHolder) {
			return bitmapHolder.x;
		}

		static float getY(BitmapHolder bitmapHolder) {
			return bitmapHolder.y;
		}

		static void setAlpha(BitmapHolder bitmapHolder, float a) {
			bitmapHolder.alpha = a;
		}

		static void setBitmap(BitmapHolder bitmapHolder, Bitmap b) {
			bitmapHolder.bitmap = b;
		}

		static void setScale3(BitmapHolder bitmapHolder, float s) {
			bitmapHolder.scale = s;
		}

		static void setX3(BitmapHolder bitmapHolder, float x) {
			bitmapHolder.x = x;
		}

		static void setY3(BitmapHolder bitmapHolder, float y) {
			bitmapHolder.y = y;
		}

		@Keep
		public void setScale(float f) {
			this.scale = f;

		}

		@Keep
		public void setX(float f) {
			this.x = f;

			this.view.invalidate();

		}

		@Keep
		public void setY(float f) {
			this.y = f;

		}

		public BitmapHolder(PropAnimView view) {
			this.view = view;
		}
	}

}
