package com.QuaveTec.SongsMusicMp3.Insurance;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Resizes the drawable to fit the allowed space while keeping its aspect ratio; which axes are
 * fitted comes from a bit mask attribute.
 */
public class AspectRatioImageView     extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int ratioViewId;

	public AspectRatioImageView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	public AspectRatioImageView(Context contxt, AttributeSet   attr, int defStyle) {
		// 該当のスタイルを適用します。
		super(contxt, attr, defStyle);

		// 属性を読み込みます。

		TypedArray attrArray = contxt.obtainStyledAttributes(  attr, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of the fit attribute turns on width fitting and bit 2 turns on height fitting, so
		// a value of 3 fits both axes.
		fitWidth = (attrArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1)
				== 1 ? true : false;
		fitHeight = (attrArray.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2)
				== 2 ? true : false;
		// NO_ID means no reference view, which also turns off the ancestor search in onMeasure.
		ratioViewId = attrArray.getResourceId(R.styleable.AspectRatioImageView_ratioView, View.NO_ID);
		// Both ratios default to 1.0, and with both at 1.0 the reference view is ignored even when
		// an id is set.
		widthRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attrArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attrArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 現在許容されている幅・高さのサイズモードを取得します。
		// {@link MeasureSpec#UNSPECIFIED}は無制限。{@link MeasureSpec#EXACTLY}はmatch_parent(完全一致)、{@link MeasureSpec#AT_MOST}はwrap_content(上限あり)
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// 現在許容されている幅・高さを取得します。
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// パディングのサイズを取得します。
		int hPadding = getPaddingLeft()
				+ getPaddingRight();
		int vPadding = getPaddingTop()
				+ getPaddingBottom();

		// 現在許容されている全体のサイズを取得します。
		double widthAllocation = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double heightAllocation = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// specified ratio by other view
		// 他のViewで設定されたサイズを取得します。
		// 幅・高さの制限を他のViewのサイズから取る
		// 自分は アタッチした時点で まだ親ではないので 
		// getParent()で 一つ上のノードを取る

		if (ratioViewId != View.NO_ID && 
				(widthRatio != 1 || heightRatio != 1)) {
			View ratioView = null;
			// Only ancestors are searched, by walking up getParent(), so siblings with a matching
			// id are never found. The walk ends at the first parent that is not a View.
			for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
				View view = (View)parent;
				int viewId = view.getId();
				if (viewId == ratioViewId) {
					ratioView = view;
					break;
				}
			}

			if (ratioView != null) {
				ViewGroup.LayoutParams ratioLp = ratioView.getLayoutParams();
				if (ratioLp != null) {
					// widthtが指定値計算
					double ratioWidth = (ratioLp.width > 0 
							? ratioLp.width : ratioView.getMeasuredWidth()) * widthRatio
							- hPadding;
					double ratioHeight = (ratioLp.height > 0 
							? ratioLp.height * heightRatio : ratioView.getMeasuredHeight() * heightRatio) 
							- vPadding;

					// The reference view can only shrink the allocation, and a non-positive result
					// is ignored.
					if (ratioWidth > 0 && widthAllocation > ratioWidth) {
						widthAllocation = ratioWidth;
					}
					if (ratioHeight > 0 && heightAllocation > ratioHeight) {
						heightAllocation = ratioHeight;
					}
				}
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			// if the view have drawable the view size changed with ratio same as drawable
			//  Both width and height are specified.
			// 幅・高さともに設定されている場合
			if (fitWidth && fitHeight) {
				double width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();

				// Drawables with no intrinsic size, such as colors, fall back to normal ImageView
				// measuring.
				if (width <= 0 || height <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// The smaller scale keeps the whole image inside both limits. For example, a
				// 200x100 drawable in a 300x300 allocation gives min(1.5, 3.0) = 1.5, so it is
				// measured at 300x150 plus padding.
				double ratio = Math.min(Math.abs(widthAllocation / width), 
						Math.abs(heightAllocation / height));
				// Adding 0.5 before the int cast rounds to the nearest pixel.
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width * ratio + 0.5) + hPadding, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec((int)(height * ratio + 0.5) + vPadding, MeasureSpec.EXACTLY));

				// If only the width is specified
				// 幅のみが設定されている場合
			} else if (fitWidth) {
				double width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();

				if (width <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// Only the height is forced. The width spec is passed through unchanged, so the
				// final width may differ from the allocation used for the ratio.
				double ratio = widthAllocation / width;
				super.onMeasure(widthMeasureSpec, 
						MeasureSpec.makeMeasureSpec((int)(height * ratio + 0.5) + vPadding, MeasureSpec.EXACTLY));

				// If only the height has been specified
				// 高さのみが設定されている場合
			} else if(fitHeight) {
				double width = drawable.getIntrinsicWidth();
				double height = drawable.getIntrinsicHeight();

				if (height <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// Mirrors the width-only case: the height spec is passed through and the width
				// follows the drawable's ratio.
				double ratio = heightAllocation / height;
				super.onMeasure(MeasureSpec.makeMeasureSpec((int)(width * ratio + 0.5) + hPadding, MeasureSpec.EXACTLY), 
						heightMeasureSpec);

				// Both width and height are unspecified
				// 幅・高さの二つとも設定されていない場合
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

			// Layout(no drawable)
			// Drawableがない場合のレイアウト処理を行います。
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
